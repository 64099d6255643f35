/*
 * A FrameLayout that inflates R.layout.waterload into itself and shows progress by setting the
 * level of the ClipDrawable on its iv_progress image, which crops how much of that image is drawn.
 */
package com.renmefen.llh.activity.main;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renmefen.llh.R;

public class WaterLoad extends FrameLayout{
	/**
	 * Top of the ClipDrawable level range: 10000 draws the whole image, and 5000 draws half of it.
	 */
	private static final int MAX_PROGRESS = 10000;

	/**用于按进度裁剪显示图片的Drawable*/
	private ClipDrawable mClipDrawable;

	/**进度*/
	private int mProgress = 0;

	/**是否在运动中*/

	private boolean running;

	public WaterLoad(Context context) {
		// Both shorter constructors chain to the three-argument one, so init runs on every
		// creation path.
		this(context, null);
	}

	public WaterLoad(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public WaterLoad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}


	/**
	 * 初始化
	 */
	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.waterload, null);
		addView(view);

		ImageView imageView = (ImageView) findViewById(R.id.iv_progress);
		// The cast requires the image in the layout to be a clip drawable; any other drawable
		// throws ClassCastException.
		mClipDrawable = (ClipDrawable) imageView.getDrawable();

	}


	public void setProgress(int progress) {
		// The value goes straight to the drawable with no clamping, so callers pass 0 to
		// MAX_PROGRESS.
		mClipDrawable.setLevel(progress);
	}
	
	

	public void stop() {
		// Resets only the fields; the drawable keeps its current level until it is set again.
		mProgress = 0;
		running = false;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 291) {
				mClipDrawable.setLevel(mProgress);
			}
		};
	};
}
