/*
 * Application subclass that publishes itself through getInstance and, on creation, builds the
 * WeChat IWXAPI and registers the app id with it.
 */
package com.renmefen.llh.sys;

import android.app.Application;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class LLH extends Application
{
	private static LLH instance;
	/**
	 * Null until onCreate runs; LaunchReceiver reuses it to re-register.
	 */
	private static IWXAPI wxapi = null;

	public static LLH getInstance()
	{
		return instance;
	}

	public static IWXAPI getWxApi()
	{
		return wxapi;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		wxapi.registerApp("YOUR_WX_APP_ID");
	}

}
