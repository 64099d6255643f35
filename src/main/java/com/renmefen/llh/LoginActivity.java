/*
 * Runs a phone-number login screen. The user first asks a web service to send a verification code
 * by SMS, then submits the number and code to log in. Both requests run in AsyncTasks: the
 * background step builds a list of SOAP PropertyInfo parameters, with the phone DES-encrypted, and
 * the UI step maps the JSON "state" value to a toast. The fields phone and code are set on click
 * and read later by the background work. After a successful code request, a ContentObserver
 * watches the SMS provider and fills the code field from the matching message; a successful login
 * saves the phone and closes the screen.
 */
package com.renmefen.llh;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.activity.main.FragmentMain;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.system.UserHelpActivity;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class LoginActivity extends Activity implements View.OnClickListener{
	private ImageView imageview_back;
	private EditText edt_phone;
	private Button btn_code;
	private EditText edt_code;
	private Button btn_login;
	private TextView tv_question;
	
	private ProgressBar pb_loading;
	
	/**
	 * Set from the input fields in onClick and read later by the background step of each task, so
	 * they hold the values from the most recent click.
	 */
	private String phone;
	private String code;
	
	/**
	 * Filled by findMobileMessage, with empty strings in place of null, and sent as login
	 * parameters.
	 */
	private String imei = "";
	private String imsi = "";
	/**
	 * Countdown that locks the code button; each code request replaces it with a new one.
	 */
	private TimeCount time;
	
	private SharedPreferences sp;
	
	private Uri SMS_INBOX = Uri.parse("content://sms/");
	/**
	 * Non-null only while the SMS observer is registered; the null check before registering keeps
	 * a repeated code request from adding a second observer.
	 */
	private SmsObserver smsObserver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(this);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		btn_code = (Button) findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		edt_code = (EditText) findViewById(R.id.edt_code);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		tv_question = (TextView) findViewById(R.id.tv_question);
		tv_question.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imageview_back:
			onBackPressed();
			break;
		case R.id.btn_code:
			// The text is trimmed, so input of only spaces counts as empty and shows the prompt
			// instead of sending a request.
			phone = edt_phone.getText().toString().trim();
			if(phone!=null && !phone.equals("")){
				searchCodeTask();
			}else{
				Util.showToast(this, "请输入手机号");
			}
			break;
		case R.id.btn_login:
			phone = edt_phone.getText().toString().trim();
			code = edt_code.getText().toString().trim();
			if(phone!=null && !phone.equals("")){
				if(code!=null && !code.equals("")){
					// The device identifiers are read on the UI thread before the task starts,
					// because login() sends imei and imsi from its background thread.
					findMobileMessage();
					loginTask();
				}else{
					Util.showToast(this, "请输入验证码");
				}
			}else{
				Util.showToast(this, "请输入手机号");
			}
			break;
		case R.id.tv_question:
			Intent intent = new Intent();
			intent.setClass(this, UserHelpActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	private void searchCodeTask(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// The 60-second lockout starts before the reply arrives, so it runs whatever the
				// result turns out to be.
				changeBtnCode();
				pb_loading.setVisibility(View.VISIBLE);
			}
			@Override
			protected String doInBackground(Void... params) {
				String jsondata = searchCode();
				return jsondata;
			}
			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// A null or empty reply maps to 23, the network-failure branch. If the state could
				// not be parsed, the bundle has no "state" key, so ret is 0 and the default
				// message is shown.
				if (jsondata != null && !jsondata.equals("")) {
					Bundle bundle = praseCodeData(jsondata);
					String strState = bundle.getString("state");
					ret = strState == null ? 0 : Integer.parseInt(strState);
				} else {
					ret = 23;
				}
				switch (ret) {
				case 1:// 验证码已发送，会在收到短信后自动填写，在5分钟内输入有效
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "验证码已发送，会在收到短信后自动填写，在5分钟内输入有效");
					System.out.println("smsObserver============"+smsObserver);
					if(smsObserver==null){
						smsObserver = new SmsObserver(LoginActivity.this, smsHandler);
						// With notifyForDescendants set to true, a change anywhere under the SMS
						// URI triggers getSmsFromPhone.
						getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
					}
					break;
				case 7:// 该手机号并非移动号码
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "该手机号并非移动号码");
					break;
				case 21:// 获取验证码已达到今日上限
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "获取验证码已达到今日上限");
					break;
				case 23:// 网络连接失败，请稍后重试
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "网络连接失败，请稍后重试");
					break;
				default:// 获取验证码失败，请稍后重试
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "获取验证码失败，请稍后重试");
					break;
				}
			}
		}.execute();
	}
	/**
	 * Runs on the background thread and returns the raw JSON reply.
	 */
	private String searchCode() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		// If encryption throws, the mobile parameter is sent as an empty string.
		try {
			str = DES.encryptDES(phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		String jsondata;
		// In debug mode a canned reply with state 1 is returned and no network call is made.
		if (Util.debug) {
			jsondata = "{'state':1,'yzm':'999999'}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Users,
					Util.third_level_Users, Util.getcode_url, proInfoList);
		}
		System.out.println("yzm============="+jsondata);
		return jsondata;
	}
	private Bundle praseCodeData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			// On any parse error, the bundle is returned holding only the keys added before the
			// failure, possibly none.
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("yzm")) {
				String yzm = jsonObject.getString("yzm");
				bundle.putString("yzm", yzm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	protected void changeBtnCode() {
		// The total is 60000 ms with a tick every 1000 ms, which gives about 60 label updates.
		time = new TimeCount(60000, 1000);
		time.start();
	}
	
	private void findMobileMessage(){
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Both IDs are read from TelephonyManager, and a null result becomes "" so the login
		// parameters never carry null.
		imei = telephonyManager.getDeviceId();
		if (imei == null) {
			imei = "";
		}
		imsi = telephonyManager.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
	}

	private void loginTask(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				pb_loading.setVisibility(View.VISIBLE);
			}
			@Override
			protected String doInBackground(Void... params) {
				String jsondata = login();
				return jsondata;
			}
			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// Uses the same mapping as the code request: an empty reply gives 23, and a
				// missing state gives 0.
				if (jsondata != null && !jsondata.equals("")) {
					Bundle bundle = praseLoginData(jsondata);
					String strState = bundle.getString("state");
					ret = strState == null ? 0 : Integer.parseInt(strState);
				} else {
					ret = 23;
				}
				switch (ret) {
				// Three different state values all count as success.
				case 1:
				case 18:
				case 19:// 登录成功
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "登录成功");
					loginsuccess();
					break;
				case 3:
				case 17:// 验证码不正确
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "验证码不正确");
					break;
				case 7:// 该手机号并非移动号码
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "该手机号并非移动号码");
					break;
				case 8:// 手机号不存在
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "手机号不存在");
					break;
				case 16:// 验证码已过期
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "验证码已过期");
					break;
				case 23:// 网络连接失败，请稍后重试
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "网络连接失败，请稍后重试");
					break;
				default:// 登录失败，请稍后重试
					pb_loading.setVisibility(View.GONE);
					Util.showToast(LoginActivity.this, "登录失败，请稍后重试");
					break;
				}
			}
		}.execute();
	}
	/**
	 * Sends six parameters: the encrypted phone, the typed code, both device IDs, Util.no, and the
	 * first-login flag.
	 */
	private String login() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			str = DES.encryptDES(phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("code");
		proInfo1.setValue(code);
		proInfoList.add(proInfo1);
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("imei");
		proInfo2.setValue(imei);
		proInfoList.add(proInfo2);
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("imsi");
		proInfo3.setValue(imsi);
		proInfoList.add(proInfo3);
		PropertyInfo proInfo4 = new PropertyInfo();
		proInfo4.setName("no");
		proInfo4.setValue(Util.no);
		proInfoList.add(proInfo4);
		PropertyInfo proInfo5 = new PropertyInfo();
		proInfo5.setName("isfirstlogin");
		// Always sent as 1 from this screen.
		proInfo5.setValue(1);
		proInfoList.add(proInfo5);
		
		String jsondata;
		if (Util.debug) {
			// The debug reply includes a "data" block, so praseLoginData also fills the
			// main-screen figures.
			jsondata = "{'state':1,'data':{'flowwarn':'30','ifwarn':'1','autoupdate':'1','totalflow':'100','usedflow':'60','restflow':'40','point':'200','userpoint':'50','todaypoint':'5','ranking':'121'}}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Users,
					Util.third_level_Users, Util.login_url, proInfoList);
		}
		System.out.println("jsondata========="+jsondata);
		return jsondata;
	}
	private Bundle praseLoginData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// The data block is copied whenever it is present, whatever the state, into the static
			// Util.phone and FragmentMain.bundle. This is how the main screen receives the traffic
			// and point figures. If a key is missing, getString throws: later keys are skipped and
			// earlier ones stay written.
			if(jsonObject.has("data")){
				JSONObject job = jsonObject.getJSONObject("data");
				Util.phone = phone;
				FragmentMain.bundle.putString("TotalFlow", job.getString("totalflow"));
				FragmentMain.bundle.putString("UsedFlow", job.getString("usedflow"));
				FragmentMain.bundle.putString("RestFlow", job.getString("restflow"));
				FragmentMain.bundle.putString("Point", job.getString("point"));
				FragmentMain.bundle.putString("Userpoint", job.getString("userpoint"));
				FragmentMain.bundle.putString("TodayPoint", job.getString("todaypoint"));
				FragmentMain.bundle.putString("Ranking", job.getString("ranking"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * While counting, the code button is disabled and shows the seconds left; when the count
	 * finishes, the button's label, background and clickability are restored.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数millisInFuture表示以毫秒为单位倒计时的总数，参数countDownInterval表示间隔多少毫秒调用onTick()方法一次  
		}
		@Override
		public void onFinish() {// 计时完毕时触发  
			btn_code.setText("获取验证码");
			btn_code.setBackgroundResource(R.drawable.get_code_click);
			btn_code.setClickable(true);
			time.cancel();
		}
		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示  
			btn_code.setClickable(false);
			// Integer division truncates, so 59400 ms left shows "(59)".
			btn_code.setText("(" + millisUntilFinished / 1000 + ")"+"重新获取");
			btn_code.setBackgroundResource(R.drawable.get_code_unclick);
		}
	}
	protected void loginsuccess() {
		// Stores the phone in the private "llh" preferences. commit writes synchronously, before
		// onBackPressed closes the screen.
		sp = getSharedPreferences("llh", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("phone", phone);
		editor.commit();
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Removes the observer if it is still waiting for an SMS, so it does not outlive the
		// activity.
		if(smsObserver!=null){
			getContentResolver().unregisterContentObserver(smsObserver);
			smsObserver = null;
		}
		super.onDestroy();
	}

	/**
	 * Rechecks the inbox on every change notification, however many messages arrive.
	 */
	class SmsObserver extends ContentObserver {
		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getSmsFromPhone();
		}
	}
	
	/**
	 * The Handler is created on the UI thread and bound to its looper, so observer callbacks run
	 * on the UI thread and may update edt_code directly.
	 */
	public Handler smsHandler = new Handler() {

	};
	
	public void getSmsFromPhone() {
		System.out.println("1=============");
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { "body" };
		// 只查找最近一分钟内来自短信服务号码的短信
		String where = " address = '10650000000001' AND date >  "
				+ (System.currentTimeMillis() - (1*60*1000));
		// Sorted newest first, so only the most recent matching message is examined.
		Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
		if (cur != null && cur.moveToNext()) {
			String body = cur.getString(cur.getColumnIndex("body"));
			// 验证码位于短信正文的方括号之间
			int start = body.indexOf("[");
			// For example, the body "code [482913] ok" gives start 5 and end 12, and substring(6,
			// 12) yields "482913".
			int end = body.indexOf("]");
			if (start >= 0 && end > start) {
				body = body.substring(start+1, end);
				edt_code.setText(body);
				// The observer is removed once a code has been filled in. If no bracketed text was
				// found, it stays registered for the next message.
				getContentResolver().unregisterContentObserver(smsObserver);
				smsObserver = null;
			}
		}
	}
	
}
