/*
 * Lets the user change their password. onClick checks the three fields on the device and compares
 * the old password with the copy cached under "pwd" in the "LLH" preferences. It then starts
 * getUpdatepwdTask, which runs getServiceData off the UI thread. getServiceData DES-encrypts the
 * phone number from Variable.SYS_MOBILE and both passwords and sends them to the updpwd web
 * method, or returns a fixed success reply in debug mode. onPostExecute reads the numeric state
 * through parseUpdate and shows a matching toast; on state 1, writeFile stores the new password in
 * the same preferences.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class UpdateActivity extends Activity implements View.OnClickListener {

	private EditText et_oldpwd,et_newpwd,et_otherpwd;
	private TextView title_name,tv_keep,tv_login;
	private ImageView iv_back;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_update);
		initial();
	}
	private void initial() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		et_oldpwd = (EditText) findViewById(R.id.et_oldpwd);
		et_newpwd = (EditText) findViewById(R.id.et_newpwd);
		et_otherpwd = (EditText) findViewById(R.id.et_otherpwd);
		title_name = (TextView) findViewById(R.id.tv_title);
		tv_keep = (TextView) findViewById(R.id.tv_keep);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setVisibility(View.GONE);
		title_name.setText("修改密码");
		tv_keep.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		// Same preference file and key that writeFile updates, so the old-password check uses the
		// password from the last successful change.
		sp = getSharedPreferences("LLH", Activity.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.tv_keep:
			// Checks run in order and stop at the first failure: empty old, empty new, empty
			// confirm, new and confirm differ, then any of the three shorter than 6 characters.
			if (et_oldpwd.getText().toString().equals("")) {
				Toast.makeText(UpdateActivity.this, "原密码不可为空", 0).show();
			} else if (et_newpwd.getText().toString().equals("")) {
				Toast.makeText(UpdateActivity.this, "新密码不可为空", 0).show();
			} else if (et_otherpwd.getText().toString().equals("")) {
				Toast.makeText(UpdateActivity.this, "确认密码不可为空", 0).show();
			}else if (!et_newpwd.getText().toString().equals(et_otherpwd.getText().toString())) {
				Toast.makeText(UpdateActivity.this, "两次密码不相同", 0).show();
			} else if (et_oldpwd.getText().toString().length()<6||et_newpwd.getText().toString().length()<6||et_otherpwd.getText().toString().length()<6) {
				Toast.makeText(this, "密码位数不能小于6位", 0).show();
			} else {
						// The old password is matched against the cached copy before any network
						// call; a mismatch shows a toast and sends nothing.
						if (et_oldpwd.getText().toString().equals(sp.getString("pwd",""))) {
							if (et_newpwd.getText().toString().equals(et_otherpwd.getText().toString())) {
								// This only starts the task; its result arrives in onPostExecute
								// after finish() has already been called.
								getUpdatepwdTask();
								finish();
							}
						}else{
							Toast.makeText(UpdateActivity.this, "与原密码不相同", 0).show();
						}
			}
			break;
		}
	}

	/**
	 * 获取服务器数据 传递需要上传的参数， 并且对某些数据进行加密 如果调试模式开启 则返回模拟数据
	 */
	private String getServiceData() {
		
		// 添加消息传递头
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		// 添加消息传递体
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("phone");
		try {
			// Each value is encrypted on its own; if encryption throws, the stack trace is printed
			// and the property is still added with no value set.
			propInfo.setValue(DES.encryptDES(Variable.SYS_MOBILE));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		propInfoList.add(propInfo);
		
		
		
		propInfo = new PropertyInfo();
		propInfo.setName("oldpwd");
		try {
			propInfo.setValue(DES.encryptDES(et_oldpwd.getText().toString().trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfoList.add(propInfo);
		
		
		propInfo = new PropertyInfo();
		propInfo.setName("newpwd");
		try {
			propInfo.setValue(DES.encryptDES(et_newpwd.getText().toString().trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfoList.add(propInfo);
		
		
		String jsondata = "";
		// In debug mode the server is skipped and "{state:1}" is returned, which parseUpdate reads
		// as state "1", the success case.
		if (Util.debug) {
			jsondata = "{state:1}";
		} else {
			// 连接Web服务器
			jsondata = Webservice.getInStance().connectLLH(
					"/Users/Users.asmx",
					"updpwd", propInfoList);
		}
		
		System.out.println("修改密码jsondata----->" +jsondata);
		
		return jsondata;
	}

	private void getUpdatepwdTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				return getServiceData();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// 26 marks a failed connection: a null reply keeps it and shows the network toast.
				int result = 26;
				if (jsondata == null) {
					result = 26;
				} else {
					// 解析json 获取state的值
					Bundle b = parseUpdate(jsondata);
					String sResult = b.getString("state");
					// parseUpdate returns an empty Bundle when the reply isn't valid JSON or has
					// no state, so such replies fall to 0, the "change failed" toast.
					if(null==sResult) 
						result = 0;
					else 
						result = Integer.parseInt(sResult);
				}

				switch (result) {
				case 0:
					Util.showToast(UpdateActivity.this, "修改失败");
					break;
				case 1:
					writeFile();
					Util.showToast(UpdateActivity.this, "修改成功");
					break;
				case 3:
					Util.showToast(UpdateActivity.this, "输入有误，请检查你的输入");
					break;
				case 4:
					Util.showToast(UpdateActivity.this, "没用查询结果");
					break;
				case 26:
					Util.showToast(UpdateActivity.this, "网络连接失败,请检查您的网络");
					break;
				case 8:
					Util.showToast(UpdateActivity.this, "手机号为空");
					break;

				// Any other code, such as 2, shows nothing.
				default:
					
					break;
				}
			}
		}.execute();
	}
	public void writeFile() {
		sp = getSharedPreferences("LLH", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Saved from the confirm field, which onClick required to equal the new password.
		editor.putString("pwd", et_otherpwd.getText().toString().trim());
		editor.commit();
	}
/**
 * 
 * 解析json
 * @param jsondata json数据
 * @return 含state的Bundle
 */
	private Bundle parseUpdate(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject j = new JSONObject(jsondata);
			String state = j.getString("state");
			bundle.putString("state", state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}
}
