/*
 * Draws a water gauge: two sine waves, each filled down to the bottom edge, with the translucent
 * one behind the opaque one. The water line height comes from a 0 to 100 progress value.
 */
package com.renmefen.llh.activity.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水波进度：水面高度为进度(0-100)，水面画成前后两层波浪
 */
public class WaveView extends View {
	private int progress = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		// Clamps to 0..100, so 130 becomes 100 and -5 becomes 0, then requests a redraw.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The front wave is offset by π, half a period, so its crests sit over the back wave's
		// troughs.
		drawWave(canvas, 0x8033b5e5, 0f);// 后面的波浪
		drawWave(canvas, 0xff33b5e5, (float) Math.PI);// 前面的波浪
	}

	private void drawWave(Canvas canvas, int color, float phase) {
		int w = getWidth();
		int h = getHeight();
		// The water line is measured from the top: h=300 with progress 40 gives 180, leaving the
		// lower 40% filled.
		float level = h * (100 - progress) / 100f;
		// The amplitude is one thirtieth of the height, for example 10px when the height is 300.
		float amp = h / 30f;
		path.reset();
		// The path starts and ends at the bottom corners, so the fill covers everything under the
		// wave.
		path.moveTo(0, h);
		// Samples every 4px, and one sine period spans the full width. When the width is not a
		// multiple of 4, the lineTo(w, h) below closes the short final gap.
		for (int x = 0; x <= w; x += 4) {
			path.lineTo(x, level + amp * (float) Math.sin(2 * Math.PI * x / w + phase));
		}
		path.lineTo(w, h);
		path.close();
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}
}
