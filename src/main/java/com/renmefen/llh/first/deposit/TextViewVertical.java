/*
 * TextView that draws its text one char per line, each char centred horizontally. onMeasure sizes
 * the view to the widest char and to one font line per char. onDraw centres that column
 * vertically.
 */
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

	/** 宽为最宽的一个字，高为每字一行 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		String text = getText().toString();
		float width = 0;
		// The width is that of the widest single char, not the sum of all chars.
		for (int i = 0; i < text.length(); i++) {
			width = Math.max(width, getPaint().measureText(text, i, i + 1));
		}
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// resolveSize lets an exact or at-most spec override the wanted size. Example: 5 chars
		// with a line height of 20 and 4px padding top and bottom want a height of 108.
		setMeasuredDimension(resolveSize((int) Math.ceil(width) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) Math.ceil((fm.descent - fm.ascent) * text.length()) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = getText().toString();
		TextPaint paint = getPaint();
		// getPaint is the TextView's own paint, so its colour and alignment are set before
		// drawing.
		paint.setColor(getCurrentTextColor());
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		// This is the centring offset. It is negative when the view is shorter than the text, and
		// then chars run off both ends.
		float top = (getHeight() - lineHeight * text.length()) / 2;
		for (int i = 0; i < text.length(); i++) {
			// Subtracting ascent moves from the line top to the baseline: with an ascent of -16,
			// line i's baseline is top + lineHeight*i + 16.
			canvas.drawText(text.substring(i, i + 1), getWidth() / 2f,
					top + lineHeight * i - fm.ascent, paint);
		}
	}
}
