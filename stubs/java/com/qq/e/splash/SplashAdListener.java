// Stand-in for Tencent GDT ads' SplashAdListener (ad service).
package com.qq.e.splash;

public interface SplashAdListener {

	void onAdPresent();

	void onAdFailed(int errorCode);

	void onAdDismissed();
}
