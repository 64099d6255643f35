/*
 * Shows a splash screen that loads its image and countdown length from a web service, then opens
 * Main when the countdown ends or the user taps the enter label. onCreate starts
 * GetServiceImageTask, which calls startImge off the UI thread. Its onPostExecute applies the JSON
 * result and then starts ShowThread. That thread posts tick and jump messages to handler, and
 * processMessage acts on them. The jumpStates flag is shared between onClick and ShowThread and
 * ends the countdown early.
 */
package com.renmefen.llh.sys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Welcome extends Activity implements View.OnClickListener {

	private ImageView ivWelcome;
	private TextView tvShownumber;
	private TextView tvEnter;
	private FinalBitmap fb;// 图片
	private Handler handler;// 消息处理器

	private boolean jumpStates;// 用于判断是否跳到主界面

	private int showTime;// 显示时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_welcome);
		
		ivWelcome = (ImageView) findViewById(R.id.iv_advertisement);
		tvShownumber = (TextView) findViewById(R.id.tv_shownumber);
		tvEnter = (TextView) findViewById(R.id.tv_enter);
		tvEnter.setVisibility(View.VISIBLE);
		tvEnter.setOnClickListener(this);
		fb = FinalBitmap.create(this);
		jumpStates = false;
		// Default of 5 seconds, kept when the service returns no showtime, returns null or fails
		// to parse.
		showTime = 5;

		// Created on the UI thread, so messages from ShowThread are handled there, where the views
		// may be touched.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				processMessage(msg);
			};
		};

		new GetServiceImageTask().execute();
	};
	/**
	 * 处理接收到的消息
	 * 
	 * @param msg
	 */
	private void processMessage(Message msg) {
		String text = (String) msg.obj;
		// Ignores messages that arrive after finish(), so Main is not started a second time.
		if (isFinishing()) {
			return;
		}
		if (!jumpStates) {
			switch (msg.what) {
			case 1: // 刷新跳过标记
				tvShownumber.setTextColor(this.getResources().getColor(R.color.white));
				tvShownumber.setText("跳过 " + text);
				break;
			case 2: // 跳到主界面
				Intent intent = new Intent(Welcome.this, Main.class);
				startActivity(intent);
				finish();
				break;
			}
		} else {
			Intent intent = new Intent(Welcome.this, Main.class);
			startActivity(intent);
			this.finish();
		}
	}
	public String startImge() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String temp ="";
		try {
			// The stored phone number is DES-encrypted; if that throws, an empty mobile value is
			// still sent.
			temp = DES.encryptDES(new Config(this).getStringKey("phone"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		proInfo.setValue(temp);
		proInfoList.add(proInfo);

		final String SERVICE_FILE = "/SystemInterface/SystemInterface.asmx";
		final String METHODNAME = "QuerySysParam";
		Webservice inStance = Webservice.getInStance();
		// Blocking network call, so it must only run from doInBackground.
		String jsondata = inStance.connectLLH(SERVICE_FILE, METHODNAME,proInfoList);
		AdvLog.d("Welcome", "Welcome--jsondata------>" + jsondata);
		return jsondata;
	}
	private class GetServiceImageTask extends AsyncTask<Void, Void, String> {

		// 后台执行长时间操作
		@Override
		protected String doInBackground(Void... params) {
			String jsondata = startImge();
			return jsondata;
		}

		// 后台操作完成刷新主界面
		@Override
		protected void onPostExecute(String jsondata) {
			// On a null response the countdown still starts, using the default showTime.
			if (jsondata != null) {
				try {
					JSONObject jsonObject = new JSONObject(jsondata);
					if (jsonObject.has("data")) {

						JSONObject picInfo = jsonObject.getJSONObject("data");
						// getString throws if a key is missing, which skips the rest of this
						// block. A non-numeric showtime throws after the image is shown, so uid is
						// not saved.
						String imgPath = picInfo.getString("eventimagepath");
						String showtime = picInfo.getString("showtime");
						String uid = picInfo.getString("uid");


						if (imgPath != null && !imgPath.equals("")) {
							fb.display(ivWelcome, imgPath);
						} else {
							fb.configLoadfailImage(R.drawable.sys_welcome);
						}
						if (showtime != null && !showtime.equals("")) {
							showTime = Integer.parseInt(showtime);
						}

						Config config = new Config(Welcome.this);
						config.writeKey("uid", 1, uid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} 
			
			fb.configLoadfailImage(R.drawable.sys_welcome);
			// The countdown starts only after the response is handled, so a slow service lengthens
			// the splash.
			ShowThread thread = new ShowThread(showTime);
			thread.start();
		}
	}
	/**
	 * 倒计时线程类
	 */
	class ShowThread extends Thread {
		private int sum;

		public ShowThread(int sum) {
			this.sum = sum;
		}

		@Override
		public void run() {
			// With sum 5, labels 5 to 1 are sent one second apart. At i = 0 the thread waits 100
			// ms and sends what 2, about 5.1 s in all.
			for (int i = sum; i >= 0; i--) {
				// The flag is checked once per tick, so a tap ends the loop within about a second.
				if (!jumpStates) {
					Message msg = new Message();
					msg.obj = String.valueOf(i);
					if (i > 0) {
						msg.what = 1;
						handler.sendMessage(msg);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {// 显示完毕
						try {
							Thread.sleep(100);
							Message msg1 = new Message();
							msg1.what = 2;
							handler.sendMessage(msg1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				} else {
					break;
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_enter:
			// Set before sending, so processMessage takes the jump branch and ShowThread stops
			// looping.
			jumpStates = true;
			Message msg1 = new Message();
			msg1.what = 2;
			handler.sendMessage(msg1);
			break;
		}	
	}
}
