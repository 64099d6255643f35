// Stand-in for Tencent GDT ads' SplashAd (ad service): no ad is ever served; the listener hears onAdFailed on the main thread.
package com.qq.e.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class SplashAd {

	/** 无广告 */
	public static final int NO_AD = 501;

	public SplashAd(Activity activity, FrameLayout container, String appId, String posId, final SplashAdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAdFailed(NO_AD);
			}
		});
	}
}
