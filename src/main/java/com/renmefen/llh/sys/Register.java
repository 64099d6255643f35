/*
 * Registration screen that collects a phone number, password and email, checks that none is empty
 * and that a network is available, then calls the useradd web service method in an AsyncTask while
 * a loading dialog is shown. The state field of the JSON reply decides the outcome. State 1 saves
 * the uid and the entered fields to Config and returns the phone and password to the caller with
 * RESULT_OK; every other outcome shows a toast. Phone and password are DES-encrypted for the
 * request, while email and the stored uid are sent as they are.
 */
package com.renmefen.llh.sys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

public class Register extends Activity implements View.OnClickListener{

	private EditText mRegiAccount, mRegiPass, mRegiGmail;
	private TextView mRegister;
	private LinearLayout ll_back;
	private ImageView imageview_back;// 返回箭头
	private TextView title_name, tv_login;// 标题
	private SharedPreferences sp;
	/**
	 * praseRegisterData sets uid from the reply and writeFile stores it, so parsing must run
	 * before writeFile.
	 */
	private String uid;
	private Dialog dialog;
	int total = 20;
	int inputtotal = 0;
	int mail_inputtotal = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_register);
		initial();
		setListeners();
	}

	private void initial() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		title_name = (TextView) findViewById(R.id.tv_title);	
		tv_login = (TextView) findViewById(R.id.tv_login);
		mRegiAccount = (EditText) findViewById(R.id.regi_phone);
		mRegiPass = (EditText) findViewById(R.id.regi_pass);
		mRegiGmail = (EditText) findViewById(R.id.regi_gmail);
		mRegister = (TextView) findViewById(R.id.registerbtn);		
		title_name.setText(R.string.login_sign);
		tv_login.setVisibility(View.GONE);

	}

	private void setListeners() {
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		mRegister.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {
		
		// Both back views share one handler that simply goes back.
		switch (v.getId()) {
		case R.id.ll_back:
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.registerbtn: {
			
			String raccount = mRegiAccount.getText().toString().trim();
			String rpass = mRegiPass.getText().toString().trim();
			String rpgmail = mRegiGmail.getText().toString().trim();
			
			// Phone and password are checked before email, so an empty email is reported only once
			// both are filled in.
			if(raccount == null || raccount.equals("") || rpass == null || rpass.equals("")){
				Toast.makeText(this, "手机号或密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				if(rpgmail == null || rpgmail.equals("")){
					Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
				} else {
				// The network is checked before starting the task, so an offline tap shows a toast
				// and never opens the dialog.
				if(Util.isNetworkAvailable(this)){
					RegisterAsyncTask();
				} else{
					Toast.makeText(this, "网络不可用，请检查您的网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
			break;
		}
		}
	}
	
	/**
	 * 注册服务数据
	 */
	private void RegisterAsyncTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				String RegisterData = getRegServiceData();// 获取用户注册信息数据
				return RegisterData;
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// The dialog is hidden before the result is handled. A null reply then shows
				// nothing further.
				hideDialog();
				if (jsondata != null) {

					Bundle bundle = null;
					String strState = "";
					int ret = 0;

					// An empty reply maps to code 26, the network-failure toast. A reply without a
					// state maps to 0, which falls to the generic failure toast.
					if (jsondata != null && !jsondata.equals("")) {
						bundle = praseRegisterData(jsondata);
						
						strState = bundle.getString("state");
						
						if (strState == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(strState);
						}

					} else {
						ret = 26;
					}

					switch (ret) {
					case 3:
						Util.showToast(Register.this, "输入有误，请检查你的输入");
						break;
					case 9:
						Util.showToast(Register.this, "手机号已存在");
						break;
					// On success the data is saved first, then the trimmed phone and password are
					// handed back to the calling activity.
					case 1:
					{
						writeFile();//写入配置文件
				
		        		Intent intent = new Intent();
		        		String phone = mRegiAccount.getText().toString().trim();
		    			String pwd = mRegiPass.getText().toString().trim();
		        		intent.putExtra("phone", phone);
		    			intent.putExtra("pwd", pwd);
		        		setResult(RESULT_OK, intent);        
						
						finish();
						break;
					}			
					case 26:
						Util.showToast(Register.this, "网络连接失败，请稍后重试");
						break;

					default:
						Util.showToast(Register.this, "注册失败，请稍后重试");
						break;
					}
				}
			}

		}.execute();
	}
	
	
	/**
	 * Runs on the background thread. It reads the edit texts, builds the SOAP parameters phone,
	 * uid, pwd and email for Users.asmx useradd, and returns the raw reply string. If DES
	 * encryption throws, the plain trimmed text is sent, because value already holds it.
	 */
	protected String getRegServiceData() {
		String jsondata = "";

		String METHODNAME;//webservice的调用方法名称
		String SERVICE_FILE;//WebService
		SERVICE_FILE = "/Users/Users.asmx";			
		METHODNAME = "useradd";

		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("phone");
		String value = "";
		try {
			value = mRegiAccount.getText().toString().trim();
			value = DES.encryptDES(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(value);
		propInfoList.add(propInfo);
		
		
		//用戶ID
		String valueUid = new Config(this).getStringKey("uid");//从配置文件读取uid

		// The stored uid is also published through the shared Variable.SYS_UID.
		Variable.SYS_UID = valueUid;

		propInfo = new PropertyInfo();
		propInfo.setName("uid");
		propInfo.setValue(valueUid);
		propInfoList.add(propInfo);
		
		
		propInfo = new PropertyInfo();
		propInfo.setName("pwd");
		
		String valuepws = "";
		try {
			valuepws = mRegiPass.getText().toString().trim();
			valuepws = DES.encryptDES(valuepws);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(valuepws);
		propInfoList.add(propInfo);

		
		String valueemail = mRegiGmail.getText().toString().trim();
		
		propInfo = new PropertyInfo();
		propInfo.setName("email");
		propInfo.setValue(valueemail);
		propInfoList.add(propInfo);


		// When Util.debug is set, a fixed JSON string is returned instead of calling the service.
		if(Util.debug){
			jsondata = "{'mobile':'13800000000','pwd':'PASSWORD_PLACEHOLDER','gmail':'user@mail.example'}";
		} else {
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
		}
		AdvLog.d("【注册页面】","【注册jsondata】========="+jsondata);
		
		return jsondata;
	}
	
	/**
	 * Copies state and uid from the reply into both a Bundle and the uid field. On a parse error
	 * or a missing key, whatever was copied before the failure stays, so a reply lacking uid still
	 * yields its state.
	 */
	public Bundle praseRegisterData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			
            String state = jsonObject.getString("state");
            bundle.putString("state", state);
            uid = jsonObject.getString("uid");
            bundle.putString("uid", uid);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Writes the reply's uid and the trimmed phone, password and email to Config.
	 */
	public void writeFile(){
		Config config = new Config(this);
		config.writeKey("uid", 1, uid);
		config.writeKey("phone", 1, mRegiAccount.getText().toString().trim());
		config.writeKey("pwd", 1, mRegiPass.getText().toString().trim());
		config.writeKey("email", 1, mRegiGmail.getText().toString().trim());
	}
	
	/**
	 * 显示加载进度
	 */
	private void showDialog(){
		//导入布局
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pub_page_loading, null);
		//自定义（透明）dialog
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(view);
		dialog.show();
	}
	/**
	 * Dismisses the dialog and clears the field, so a second call does nothing.
	 */
	private void hideDialog(){
		if(dialog !=null){
			dialog.dismiss();
			dialog = null;
		}
	}
}
