// Stand-in for Tencent GDT ads' banner AdListener (ad service).
package com.qq.e.ads;

public interface AdListener {

	void onNoAd();

	void onAdReceiv();

	void onAdExposure();

	void onBannerClosed();

	void onAdClicked();
}
