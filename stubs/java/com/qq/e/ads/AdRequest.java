// Stand-in for Tencent GDT ads' AdRequest (ad service): the banner's settings, unused since no ad is served.
package com.qq.e.ads;

public class AdRequest {

	public void setRefresh(int seconds) {
	}

	public void setShowCloseBtn(boolean show) {
	}
}
