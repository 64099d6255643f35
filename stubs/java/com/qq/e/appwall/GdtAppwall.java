// Stand-in for Tencent GDT ads' app wall (ad service): there are no apps to show, so it shows nothing.
package com.qq.e.appwall;

import android.app.Activity;

public class GdtAppwall {

	public GdtAppwall(Activity activity, String appId, String posId, boolean testAd) {
	}

	public void doShowAppWall() {
	}
}
