/*
 * Logs a user in with phone and password through the LoginTwo SOAP method and saves the
 * credentials locally. onCreate binds views, reads the device IMEI and IMSI, and sets listeners.
 * The login button checks input and network, then runs an AsyncTask whose background step builds
 * the request in getServiceData and whose UI step parses the reply with praseLoginData and
 * branches on the state code. Success writes uid, phone and password through Config, and when FROM
 * is "FirstMain" the credentials and parsed Bundle also go back as the activity result. Register
 * is started for request code 1, and its result pre-fills the fields.
 */
package com.renmefen.llh.sys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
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
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 登录页面
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener
{

	private ImageView imageview_back;
	private LinearLayout ll_back;
	private TextView title_name, tv_login;
	private EditText log_phone, log_pass;
	private Button login;
	private TextView register, tv_findpws;
	/**
	 * Device ids are read once in onCreate and sent with every login; uid is filled from the
	 * server reply.
	 */
	private String imei = "", uid = "", imsi = "";
	private SharedPreferences sp;
	private Dialog dialog;
	/**
	 * Value of the FROM extra; it is null when the starting intent lacks that extra, and then a
	 * successful login simply finishes.
	 */
	private String strFrom = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_login);
		initial();
		findMobileMessage();
		setListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		// Request code 1 is the one used to start Register; on RESULT_OK its phone and pwd extras
		// are copied into the fields so the user can log in at once.
		case 1:
			switch (resultCode)
			{
			case RESULT_OK:
				String phone = data.getStringExtra("phone");
				String pwd = data.getStringExtra("pwd");
				log_phone.setText(phone);
				log_pass.setText(pwd);
				break;
			}
			break;
		}
	}

	private void initial()
	{
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		title_name = (TextView) findViewById(R.id.tv_title);
		tv_login = (TextView) findViewById(R.id.tv_login);

		log_phone = (EditText) findViewById(R.id.log_phone);
		log_pass = (EditText) findViewById(R.id.log_pass);
		login = (Button) findViewById(R.id.login);
		register = (TextView) findViewById(R.id.register);
		tv_findpws = (TextView) findViewById(R.id.tv_findpws);

		tv_login.setVisibility(View.INVISIBLE);
		title_name.setText(R.string.first_login);

		Intent intent = getIntent();
		if (intent != null)
		{
			strFrom = intent.getStringExtra("FROM");
		}
	}

	private void setListeners()
	{
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		tv_findpws.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.login:
			String Phone = log_phone.getText().toString().trim();
			String Pwd = log_pass.getText().toString().trim();
			// Both fields are trimmed, so whitespace-only input counts as empty and no request is
			// sent.
			if (Phone == null || Pwd == null || "".equals(Phone) || "".equals(Pwd))
			{
				Toast.makeText(this, "手机号或密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if (Util.isNetworkAvailable(this))
			{
				LoginAsyncTask();
			} else
			{
				Toast.makeText(this, "网络不可用请检查您的网络设置！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_findpws:
			Intent intentf = new Intent();
			intentf.setClass(this, SMSFindPwd.class);
			startActivity(intentf);
			break;
		case R.id.register:
			Intent intent = new Intent();
			intent.setClass(this, Register.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_back:
		// The back row and the back arrow share this branch; after onBackPressed it falls through
		// to default.
		case R.id.iv_back:
			this.onBackPressed();
		default:
			break;
		}
	}

	/**
	 * 读取手机的IMEI和IMSI
	 */
	private void findMobileMessage()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// getDeviceId and getSubscriberId can return null, for example without a SIM, so each null
		// is replaced by an empty string before being sent.
		imei = telephonyManager.getDeviceId();
		if (imei == null)
		{
			imei = "";
		}
		imsi = telephonyManager.getSubscriberId();
		if (imsi == null)
		{
			imsi = "";
		}
	}

	// 异步加载数据
	private void LoginAsyncTask()
	{
		AsyncTask<Void, Void, String> mAsyncTask = new AsyncTask<Void, Void, String>()
		{

			@Override
			protected void onPreExecute()
			{
				// 显示加载对话框
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params)
			{
				String jsondata = getServiceData();
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata)
			{
				// 取消加载对话框
				hideDialog();

				int ret;
				Bundle bundle = null;
				// A null or empty reply becomes code 26, shown as a timeout message; in debug mode
				// the canned reply from getServiceData gives state 1 instead.
				if (jsondata != null && !jsondata.equals(""))
				{
					// 解析服务器返回的json
					bundle = praseLoginData(jsondata);
					String strState = bundle.getString("state");
					// A missing state, which also covers unparseable JSON, yields 0 and the
					// generic failure toast.
					if (strState == null)
					{
						ret = 0;// 失败
					} else
					{
						ret = Integer.parseInt(strState);
					}
				} else
				{
					ret = 26;
				}

				switch (ret)
				{
				case 1:
					writeFile();
					// Only a login started from FirstMain returns data: phone, password, Iscm and
					// the whole Bundle go back with RESULT_OK, and LoginBase.action is set to
					// "login".
					if (strFrom != null && strFrom.equals("FirstMain"))
					{
						Intent intent = new Intent();
						String Phone = log_phone.getText().toString().trim();
						String Pwd = log_pass.getText().toString().trim();
						intent.putExtra("Phone", Phone);
						intent.putExtra("Pwd", Pwd);
						intent.putExtra("Iscm", bundle.getString("Iscm"));
						intent.putExtra("action", "login");
						intent.putExtra("bundle", bundle);

						LoginBase.action = "login";
						setResult(RESULT_OK, intent);
						finish();
					} else
					{
						finish();
					}

					break;
				case 8:
					Util.showToast(LoginActivity.this, getString(R.string.login_no_persion));
					break;
				case 10:
					Util.showToast(LoginActivity.this, getString(R.string.login_pwd_fail));
					break;
				// Code 19 saves the credentials but keeps this screen open, while 18 saves them
				// and closes it.
				case 19:
					writeFile();
					break;
				case 18:
					writeFile();
					finish();
					break;
				case 26:
					Util.showToast(LoginActivity.this, getString(R.string.login_query_tlong));
					break;
				default:
					Util.showToast(LoginActivity.this, getString(R.string.login_no_fail));
					break;
				}
			}

		};
		mAsyncTask.execute();
	}

	// 服务器接口
	private String getServiceData()
	{
		// Parameters, in order: mobile and pwd, both DES-encrypted, then the raw imei and imsi,
		// Util.no, and isfirstlogin fixed at 1.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		// 参数mobile
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String value = "";
		try
		{
			value = log_phone.getText().toString().trim();
			value = DES.encryptDES(log_phone.getText().toString().trim());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		propInfo.setValue(value);
		propInfoList.add(propInfo);

		// 参数pwd
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("pwd");
		String valuepws = "";
		try
		{
			valuepws = log_pass.getText().toString().trim();
			valuepws = DES.encryptDES(log_pass.getText().toString().trim());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		propInfo1.setValue(valuepws);
		propInfoList.add(propInfo1);

		// 参数imei
		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("imei");
		propInfo2.setValue(imei);
		propInfoList.add(propInfo2);

		// 参数imsi
		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("imsi");
		propInfo3.setValue(imsi);
		propInfoList.add(propInfo3);

		PropertyInfo propInfo4 = new PropertyInfo();
		propInfo4.setName("no");
		propInfo4.setValue(Util.no);
		propInfoList.add(propInfo4);

		// 是否第一次登录
		PropertyInfo propInfo5 = new PropertyInfo();
		propInfo5.setName("isfirstlogin");
		propInfo5.setValue(1);
		propInfoList.add(propInfo5);

		// 日志中不输出密码参数
		Log.v("user_id", propInfo.toString());
		String jsondata = "";
		if (Util.debug)
		{
			// The canned debug reply has state 1 and no uid, so praseLoginData leaves uid and
			// Variable.SYS_UID unchanged.
			jsondata = "{'state':1,'data':{'flowwarn':'30','ifwarn':'1','autoupdate':'1','totalflow':'100','usedflow':'60','restflow':'40','point':'200','userpoint':'50','todaypoint':'5','ranking':'121'}}";
		} else
		{
			String SERVICE_FILE = "/Users/Users.asmx";
			String METHODNAME = "LoginTwo";
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
		}
		AdvLog.d("【登录页面】", "【登录jsondata】=========" + jsondata + "参数==" + propInfo);

		return jsondata;
	}

	/**************************************** 解析 *********************************************************/
	/**
	 * 解析服务端返回的数据
	 * 
	 * @param jsondata 服务端返回的json
	 * @return 含state和uid的Bundle
	 */
	private Bundle praseLoginData(String jsondata)
	{
		String state = null;
		Bundle bundle = new Bundle();
		try
		{
			JSONObject jsonObject = new JSONObject(jsondata);
			// getString throws when state is absent, which skips the rest of the block and returns
			// an empty Bundle.
			state = jsonObject.getString("state");
			bundle.putString("state", state);
			// The uid is copied into the Bundle, the uid field and Variable.SYS_UID only when
			// data.uid exists; otherwise the earlier values remain.
			if (jsonObject.has("data"))
			{
				JSONObject dataObject = jsonObject.getJSONObject("data");

				if (dataObject.has("uid"))
				{
					uid = dataObject.getString("uid");
					bundle.putString("uid", uid);
					Variable.SYS_UID = uid;
				}
			}
			Variable.SYS_FLOW_BALANCE = uid;
			Variable.SYS_FLOW_BALANCE = log_phone.getText().toString().trim();
			Variable.SYS_MOBILE = log_phone.getText().toString().trim();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bundle;
	}

	protected void writeFile()
	{
		// uid is taken from Variable.SYS_UID, which praseLoginData sets, so writeFile is only
		// meaningful after a reply has been parsed.
		Config config = new Config(this);
		config.writeKey("uid", 1, Variable.SYS_UID);
		config.writeKey("phone", 1, log_phone.getText().toString().trim());
		config.writeKey("pwd", 1, log_pass.getText().toString().trim());
		Variable.SYS_MOBILE = log_phone.getText().toString().trim();
	}

	private void showDialog()
	{
		// 显示加载对话框
		LayoutInflater ll = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = ll.inflate(R.layout.pub_page_loading, null);
		// Builds a new dialog on every call and replaces the field; hideDialog dismisses whichever
		// dialog the field currently holds.
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(v);
		dialog.show();
	}

	private void hideDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

}
