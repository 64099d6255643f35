/*
 * Shows an overlay text label in the top right corner of the screen that holds the llh preference
 * popflow after a fixed prefix, and hides the label while that value is empty. onCreate builds and
 * adds the view, shows the current value, then registers a listener that re-renders the label on
 * each popflow change. onDestroy unregisters the listener and removes the view only if it is
 * attached.
 */
package com.renmefen.llh.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 悬浮窗：显示首页记下的剩余流量百分比(llh.popflow)，数值变化时随之更新
 */
public class FloatWindowService extends Service {
	private WindowManager wm;
	private TextView tv_flow;
	private SharedPreferences sp;
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// Changes to other keys in the same preference file are ignored.
			if ("popflow".equals(key)) {
				showFlow();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sp = getSharedPreferences("llh", MODE_PRIVATE);
		tv_flow = new TextView(this);
		tv_flow.setBackgroundColor(0xcc1e88e5);
		tv_flow.setTextColor(0xffffffff);
		tv_flow.setPadding(12, 6, 12, 6);
		// Android 8 (API 26) and newer require TYPE_APPLICATION_OVERLAY for app overlays; older
		// levels use TYPE_PHONE.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// When adding fails, the service keeps running with a detached view, so onDestroy checks
		// getParent before removing it.
		try {
			wm.addView(tv_flow, params);
		} catch (Exception e) {
			// 没有悬浮窗权限
			e.printStackTrace();
		}
		showFlow();
		sp.registerOnSharedPreferenceChangeListener(listener);
	}

	private void showFlow() {
		String flow = sp.getString("popflow", "");
		tv_flow.setText("剩余流量 " + flow);
		// A missing key yields the empty default, which hides the label instead of showing the
		// bare prefix.
		tv_flow.setVisibility(flow.equals("") ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		sp.unregisterOnSharedPreferenceChangeListener(listener);
		if (tv_flow.getParent() != null) {
			wm.removeView(tv_flow);
		}
		super.onDestroy();
	}
}
