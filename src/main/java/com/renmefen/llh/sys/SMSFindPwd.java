/*
 * Runs a two-step password reset by SMS: the user asks for a verification code for a phone number,
 * then sends that code with a new password to the Users web service. Each step is an AsyncTask.
 * Its background half builds a PropertyInfo list and calls Webservice.connectLLH, and its UI half
 * turns the JSON "state" into an integer and shows a toast for that value. Once a code is reported
 * sent, a ContentObserver on the SMS provider reads recent messages and fills in the code field,
 * while a 60-second CountDownTimer locks the send button. On a successful reset, the phone and new
 * password are saved through Config and the activity closes.
 */
package com.renmefen.llh.sys;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class SMSFindPwd extends Activity implements View.OnClickListener {

	private LinearLayout ll_back;
	private ImageView imageview_back;
	private TextView by_email;
	private TextView title;
	private TextView login;
	private EditText etPhone; // 手机号
	private EditText yzcode;
	private EditText newPwd;
	private Button sendyzm;
	private Button sure;
	/**
	 * Recreated on each code request. getSmsFromPhone cancels it, so it must be set before the
	 * observer fires; this holds because the observer is only registered after changeBtnCode has
	 * run.
	 */
	private TimeCount time;

	private Dialog dialog;
	/**
	 * Used both to watch for SMS changes and to query message bodies.
	 */
	private Uri SMS_INBOX = Uri.parse("content://sms/");
	/**
	 * Non-null exactly while registered with the ContentResolver; the null check stops a second
	 * observer being registered on repeated requests.
	 */
	private SmsObserver smsObserver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_findpwd_sms);
		initial();
		setListeners();
	}

	private void initial() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		by_email = (TextView) findViewById(R.id.by_email);
		login = (TextView) findViewById(R.id.tv_login);

		etPhone = (EditText) findViewById(R.id.et_phone);
		yzcode = (EditText) findViewById(R.id.et_yzcode);
		newPwd = (EditText) findViewById(R.id.et_newpwd);
		sendyzm = (Button) findViewById(R.id.sendyzm);
		sure = (Button) findViewById(R.id.btn_sure);

		title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.login_find_sms);
		login.setVisibility(View.GONE);
	}

	private void setListeners() {
		ll_back.setOnClickListener(this);
		by_email.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		sendyzm.setOnClickListener(this);
		sure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			// Only network availability is checked here; empty phone, code or password fields are
			// sent as they are.
			if (Util.isNetworkAvailable(this)) {
				SMSFindPwdAsyncTask();
			} else {
				Util.showToastShort(SMSFindPwd.this, "网络不可用，请检查您的网络！");
			}
			break;
		case R.id.sendyzm:
			String mPhone1 = etPhone.getText().toString().trim();
			// trim() never returns null, so the emptiness test is what decides; a blank phone
			// shows a toast, and no request is made and no timer starts.
			if (null != mPhone1 && !mPhone1.equals("")) {
				getYZCodeAsyncTask();
			} else {
				Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.by_email:
			Intent intent = new Intent();
			// Opens the email reset screen on top of this one without finishing it.
			intent.setClass(this, EMailFindPwd.class);
			startActivity(intent);
			break;
		case R.id.ll_back:
		case R.id.iv_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	private void getYZCodeAsyncTask() {
		AsyncTask<Void, Void, String> mAsyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// The countdown starts before the request is made, so the button stays locked for
				// 60 seconds whatever the server answers.
				changeBtnCode();
			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// A null or empty response becomes 26 (network failure toast). A reply without a
				// usable "state" becomes 0 and falls through to the default toast; otherwise the
				// state number is used.
				if (jsondata == null || jsondata.equals("")) {
					ret = 26;
				} else {
					Bundle mBundle = parseYZMData(jsondata);
					String strState = mBundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 1:
					Util.showToast(SMSFindPwd.this, "验证码已发送");
					// Observing starts only after the server reports state 1, so messages that
					// arrive before that are not scanned.
					if (smsObserver == null) {
						// 接收短信开始
						smsObserver = new SmsObserver(SMSFindPwd.this,
								smsHandler);
						getContentResolver().registerContentObserver(
								SMS_INBOX, true, smsObserver);
					}
					break;
				case 21:
					Util.showToast(SMSFindPwd.this, "获取验证码已达到今日上限");
					break;
				case 26:
					Util.showToast(SMSFindPwd.this, "网络连接失败，请稍后重试");
					break;
				default:
					Util.showToast(SMSFindPwd.this, "获取验证码失败，请稍后重试");
					break;
				}
			}
		};
		mAsyncTask.execute();
	}

	/**
	 * 组装发送参数
	 * 
	 * @return
	 */
	private String PackageParameter() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String value = "";
		try {
			value = etPhone.getText().toString().trim();
			// If encryptDES throws, the catch leaves value as the plain trimmed phone, and that is
			// what gets sent.
			value = DES.encryptDES(etPhone.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(value);
		propInfoList.add(propInfo);

		String instr = "{'state':1,'yzm':'156912'}";
		String jsondata;
		// With Util.debug set, the fixed JSON above is returned and no service call is made.
		if (Util.debug) {
			jsondata = instr;
		} else {
			Webservice inStance = Webservice.getInStance();
			final String SERVICE_FILE = "/Users/Users.asmx";
			final String METHODNAME = "GetCode";
			jsondata = inStance.connectLLH(SERVICE_FILE, METHODNAME,
					propInfoList);
		}
		System.out.println("获取验证码SMSFindPwd======" + propInfoList
				+ "【  SMSFindPwd获取验证码 】==========" + jsondata);
		return jsondata;
	}

	/**
	 * 解析JSON数据
	 * 
	 * @param jsondata
	 * @return
	 */
	private Bundle parseYZMData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			// "state" is stored before "yzm" is read, so a reply lacking "yzm" still yields its
			// state; invalid JSON yields an empty Bundle and so ret 0.
			JSONObject jsonObject = new JSONObject(jsondata);
			// 网络连接返回状态
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// 验证码
			String yzm = jsonObject.getString("yzm");
			bundle.putString("yzm", yzm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	protected void changeBtnCode() {
		// 60000 ms in total with a tick every 1000 ms; onTick shows the remaining seconds on the
		// button.
		time = new TimeCount(60000, 1000);
		time.start();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the observer if no code was extracted earlier, so it does not outlive the
		// activity.
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
			smsObserver = null;
		}
		super.onDestroy();
	}

	// 接收短信开始
	class SmsObserver extends ContentObserver {

		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Every change under the SMS URI re-runs the query, so several changes before a code
			// is extracted cause several reads and toasts.
			getSmsFromPhone();
		}
	}

	// 获取验证码
	public void getSmsFromPhone() {
		ContentResolver cr = getContentResolver();
		String[] projection = { "body" };
		// Only messages dated within the last minute are considered, newest first, and only the
		// first row is read.
		String where = "date >  " + (System.currentTimeMillis() - 1 * 60 * 1000);
		Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
		if (cur != null) {
			if (cur.moveToNext()) {
				String body = cur.getString(cur.getColumnIndex("body"));
				// The whole message body is toasted before any parsing.
				Util.showToast(SMSFindPwd.this, body);
				int start = body.indexOf("[");
				int end = body.indexOf("]");
				// Takes the text between the first '[' and the first ']'. For example, "Your code
				// is [4821]." gives start 13 and end 18, so the code is "4821". If either bracket
				// is missing or ']' comes first, nothing changes and the observer stays
				// registered.
				if (start >= 0 && end > start) {
					body = body.substring(start + 1, end);
					yzcode.setText(body);
					// 停止时间
					time.cancel();
					getContentResolver().unregisterContentObserver(smsObserver);
					smsObserver = null;
				}
			}
		}
	}

	/**
	 * Passed to the observer so onChange runs on the thread where this Handler was created, which
	 * is the activity's main thread, letting getSmsFromPhone update views.
	 */
	public Handler smsHandler = new Handler() {
	};

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			sendyzm.setText("获取验证码");
			sendyzm.setBackgroundResource(R.color.login_but_bg);
			sendyzm.setClickable(true);
			time.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			sendyzm.setClickable(false);
			// Integer division drops the fraction: with 59,800 ms left, the label reads
			// "(59)重新获取".
			sendyzm.setText("(" + millisUntilFinished / 1000 + ")重新获取");
			sendyzm.setBackgroundResource(R.color.login_but_bg_colors);
		}
	}

	private void SMSFindPwdAsyncTask() {
		AsyncTask<Void, Void, String> mAsyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				String jsonMsg = getServiceData();
				return jsonMsg;
			}

			@Override
			protected void onPostExecute(String jsondata) {// jsondata为传回的json字符串
				hideDialog();
				// A null response only hides the dialog. An empty one, which is also what debug
				// mode returns, reaches ret 26 and the network failure toast.
				if (jsondata != null) {
					// 数据解析状态
					int ret;
					if (jsondata == null || jsondata.equals("")) {
						ret = 26;
					} else {
						Bundle bundle = praseFindPwsData(jsondata);// 解析json数据的方法
						String state = bundle.getString("state");
						if (state == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(state);
						}
					}

					switch (ret) {
					case 1:
						// The credentials are written before finish() closes the screen.
						writeFile();
						finish();
						break;
					case 3:
						Util.showToastShort(SMSFindPwd.this, "输入有误，请检查你的输入！");
						break;
					case 5:
						Util.showToastShort(SMSFindPwd.this, "含有非法字符！");
						break;
					case 8:
						Util.showToastShort(SMSFindPwd.this, "手机号码不存在！");
						break;
					case 9:
						Util.showToastShort(SMSFindPwd.this, "手机号已存在！");
						break;
					case 10:
						Util.showToastShort(SMSFindPwd.this, "密码错误");
						break;
					case 24:
						Util.showToastShort(SMSFindPwd.this, "用户注册时没有填写邮箱！");
						break;
					case 26:
						Util.showToastShort(SMSFindPwd.this,
								getString(R.string.smsfp_network_connect_fail));
						break;
					default:
						Util.showToastShort(SMSFindPwd.this, "提交失败！");
						break;
					}
				}
			}
		};
		mAsyncTask.execute();
	}

	// 本地存储电话和密码
	public void writeFile() {
		Config mConfig = new Config(this);
		// Both values are stored as typed and trimmed, without the DES encryption used for the
		// request.
		mConfig.writeKey("phone", 1, etPhone.getText()
				.toString().trim());
		mConfig.writeKey("pwd", 1, newPwd.getText()
				.toString().trim());
	}

	/**
	 * 解析找回密码返回数据
	 * 
	 * @param jsondata
	 *            解析的数据
	 * @return bundle 解析之后到到值
	 */
	public Bundle praseFindPwsData(String jsondata) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);

			// 网络连接返回状态
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 获取webservice数据
	 * 
	 * @return String 解析的数据
	 */
	protected String getServiceData() {
		// Three parameters in this order: "phone" and "newpwd" DES-encrypted, and "yzm" sent as
		// typed. If encryption throws, the plain trimmed text is sent instead.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("phone");
		String value = "";
		try {
			value = etPhone.getText().toString().trim();
			value = DES.encryptDES(etPhone.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(value);
		propInfoList.add(propInfo);

		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("yzm");
		propInfo1.setValue(yzcode.getText().toString().trim());
		propInfoList.add(propInfo1);

		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("newpwd");
		String newpwd = "";
		try {
			newpwd = newPwd.getText().toString().trim();
			newpwd = DES.encryptDES(newPwd.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo2.setValue(newpwd);
		propInfoList.add(propInfo2);

		String jsondata;
		if (Util.debug) {
			jsondata = "";
		} else {
			Webservice inStance = Webservice.getInStance();
			final String SERVICE_FILE = "/Users/Users.asmx";
			final String METHODNAME = "updatepwd";
			jsondata = inStance.connectLLH(SERVICE_FILE, METHODNAME,
					propInfoList);
		}

		AdvLog.d("【短信找回密码】", "【短信找回密码jsondata】=========" + jsondata);
		return jsondata;
	}

	private void showDialog() {
		// Each call builds a new Dialog and overwrites the field, so hideDialog dismisses only the
		// latest one and clears the reference.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loadView = inflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(loadView);
		dialog.show();
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
