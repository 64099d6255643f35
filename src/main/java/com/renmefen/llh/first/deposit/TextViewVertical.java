package com.renmefen.llh.first.deposit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 竖排文字的TextView：每行一个字，水平居中
 */
public class TextViewVertical extends TextView {

	public TextViewVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = getText().toString();
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		float top = (getHeight() - lineHeight * text.length()) / 2;
		for (int i = 0; i < text.length(); i++) {
			canvas.drawText(text.substring(i, i + 1), getWidth() / 2f,
					top + lineHeight * i - fm.ascent, paint);
		}
	}
}
