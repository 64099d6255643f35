/*
 * Shows a splash screen with a full-screen splash advertisement, then opens the guide screen on
 * first launch or the main sliding screen otherwise. onCreate first loads the first-launch flag
 * and warning settings from shared preferences, then starts the floating-window service before
 * requesting the ad. If the ad is dismissed, the next screen opens at once; if the ad fails, a
 * background thread waits about two seconds first.
 */
package com.renmefen.llh.activity.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;
import com.renmefen.llh.guide.GuideActivity;
import com.renmefen.llh.service.FloatWindowService;
import com.renmefen.llh.util.Util;
import com.qq.e.splash.SplashAd;
import com.qq.e.splash.SplashAdListener;

/**
 * 欢迎界面
 * 
 */

public class WelcomeActivity extends Activity {

	/**
	 * Read in init from the "isFirstIn" preference, which defaults to true when it was never
	 * stored; when true, the guide screen is chosen over home.
	 */
	private boolean isFirstIn = false;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private String phone="";
	private Bundle bundle = new Bundle();
	private String imei="";
	private String imsi="";
	private boolean login_flag=false;//验证是否自动登陆标识
	private boolean version_flag=false;//验证更新标识
	/**
	 * Counter for the fallback thread's one-second waits. It is never reset, so the thread waits
	 * at most two seconds in total.
	 */
	private int i = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// init must run before the ad is created, because the ad callbacks and the thread read
		// isFirstIn.
		init();
		startWindowService();
	    FrameLayout container = (FrameLayout)this.findViewById(R.id.splashcontainer);
	    //广告位ID
	    new SplashAd(this, container, "YOUR_APP_ID", "YOUR_POSITION_ID",new SplashAdListener() {
			//广告展示
			@Override
			public void onAdPresent() {
				Log.i("gdt_ad_log","msg");
			}
			
			//广告无法正确显示
			@Override
			public void onAdFailed(int arg0) {
				// thread is a field created with the activity, and a Thread can be started only
				// once, so this relies on the failure callback arriving at most once.
				thread.start();
			}
			
			//广告显示完毕
			@Override
			public void onAdDismissed() {
				if (!isFirstIn) {
					System.out.println("goHome();==" + "isFirstIn--"+ isFirstIn);
					goHome();
				} else {
					System.out.println("goGuide()====" + "isFirstIn--" + isFirstIn);
					goGuide();
				}
			}
		});
	}
	
	private void startWindowService(){
		Intent intent = new Intent(WelcomeActivity.this,FloatWindowService.class);
		startService(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 返回键
		case KeyEvent.KEYCODE_BACK:
			// The back key is consumed so the splash cannot be left before it moves on.
			return true;
		// HOME键
		case KeyEvent.KEYCODE_HOME:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	Thread thread = new Thread() {
		@Override
		public void run() {
			while (i < 2 ) {
				try {
					Thread.sleep(1000);
					i++;
					System.out.println("wait=============");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!isFirstIn) {
				System.out.println("goHome();==" + "isFirstIn--"+ isFirstIn);
				goHome();
			} else {
				System.out.println("goGuide()====" + "isFirstIn--" + isFirstIn);
				goGuide();
			}
		}

	};

	protected void goHome() {
		Intent intent = new Intent(WelcomeActivity.this, SlidingActivity.class);
		// bundle is never filled in this class, so the home screen receives an empty set of
		// extras.
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	private void goGuide() {
		Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);	
		System.out.println("跳转====" + "isFirstIn--" + isFirstIn+"===GuideActivity-----");
		startActivity(intent);
		finish();
	}

	private void init() {
		// The flag is only read here; this class never writes it.
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		//获取系统设置信息
		SharedPreferences sp1 = getSharedPreferences("SystemSet", MODE_PRIVATE);
		Util.ifwarn=sp1.getBoolean("ifwarn", false);
		Util.flowwarn=sp1.getString("flowwarn", "");
	}
}
