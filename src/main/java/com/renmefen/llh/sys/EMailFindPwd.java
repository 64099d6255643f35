/*
 * Asks the server to send a password-reset email for an account identified by phone number. A
 * click on the confirm button checks that the field is non-empty and the network is up, then
 * starts an AsyncTask. Its onPreExecute shows a loading dialog, doInBackground calls
 * getServiceData for the SOAP request, and onPostExecute hides the dialog, reads the state code
 * through praseFindPwsData and maps it to a toast. Only state 1 leaves this screen, opening
 * LoginActivity and finishing. The dialog field is shared by showDialog and hideDialog, which run
 * in that order around each request.
 */
package com.renmefen.llh.sys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class EMailFindPwd extends Activity implements View.OnClickListener
{
	private TextView title_name, login;
	private LinearLayout ll_back;
	private ImageView imageview_back;
	private Button sure;
	private EditText etEPhone;
	/**
	 * Loading dialog; non-null only between showDialog and hideDialog.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sys_findpwd_email);

		initial();

		setListeners();
	}

	private void initial()
	{
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		login = (TextView) findViewById(R.id.tv_login);
		title_name = (TextView) findViewById(R.id.tv_title);

		etEPhone = (EditText) findViewById(R.id.et_phone);
		sure = (Button) findViewById(R.id.btn_sure);

		title_name.setText(R.string.login_find_email);

		login.setVisibility(View.GONE);
	}

	private void setListeners()
	{
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		sure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_sure:
			String valuePhone = etEPhone.getText().toString().trim();
			// A field that is empty after trimming stops here with a toast, so no request is sent.
			if (valuePhone == null || valuePhone.equals(""))
			{
				Util.showToastShort(this, "请输入手机号码！");
				break;
			}
			if (Util.isNetworkAvailable(this))
			{
				FindPWSAsyncTask();
			} else
			{
				Util.showToastShort(this, "网络不可用，请检查您的网络！");
			}
			break;
		case R.id.iv_back:
			this.onBackPressed();
		default:
			break;
		}
	}

	private void FindPWSAsyncTask()
	{
		new AsyncTask<Void, Void, String>()
		{

			protected void onPreExecute()
			{
				super.onPreExecute();
				showDialog();
			}

			protected String doInBackground(Void... params)
			{
				String jsondata = getServiceData();
				return jsondata;
			}

			protected void onPostExecute(String jsondata)
			{
				hideDialog();

				// A null reply shows no message at all, while an empty one falls to code 26 below.
				if (jsondata != null)
				{
					int ret = 0;
					// An empty reply is treated like a failed connection: ret becomes 26 and the
					// connection-failure toast shows. In debug mode getServiceData returns an
					// empty string, so every request ends here.
					if (jsondata != null && !jsondata.equals(""))
					{
						Bundle bundle = praseFindPwsData(jsondata);
						String strState = bundle.getString("state");
						// A reply without a readable state, including text that isn't valid JSON,
						// gives 0, which reaches the default failure toast.
						if (strState == null)
						{
							ret = 0;
						} else
						{
							ret = Integer.parseInt(strState);
						}
					} else
					{
						ret = 26;
					}
					// Maps server state codes to messages, e.g. {"state":"8"} gives ret 8 and the
					// unknown-phone toast, while an unlisted code such as 2 gets the generic
					// failure toast.
					switch (ret)
					{
					case 1:
						Util.showToastShort(EMailFindPwd.this, "请求已提交，请注意查收邮件！");
						// On success the user is sent to LoginActivity and this screen is
						// finished, so back does not return to it.
						Intent intent = new Intent();
						intent.setClass(EMailFindPwd.this, LoginActivity.class);
						startActivity(intent);
						finish();
						break;
					case 3:
						Util.showToastShort(EMailFindPwd.this, "输入有误，请检查你的输入！");
						break;
					case 5:
						Util.showToastShort(EMailFindPwd.this, "含有非法字符！");
						break;
					case 8:
						Util.showToastShort(EMailFindPwd.this, "手机号码不存在！");
						break;
					case 9:
						Util.showToastShort(EMailFindPwd.this, "手机号已存在！");
						break;
					case 24:
						Util.showToastShort(EMailFindPwd.this, "用户注册时没有填写邮箱！");
						break;
					case 26:
						Util.showToastShort(EMailFindPwd.this, "网络连接失败，请稍后重试");
						break;
					default:
						Util.showToastShort(EMailFindPwd.this, "提交失败！");
						break;

					}
				}

			}
		}.execute();
	}

	/********************************* 解析 ***************************************/
	/**
	 * 解析服务端返回的数据【返回码】
	 * 
	 * @param jsondata 服务端返回的json
	 * @return 含state的Bundle
	 */
	public Bundle praseFindPwsData(String jsondata)
	{
		// If the text isn't valid JSON or has no state key, the exception is printed and an empty
		// Bundle comes back, so the caller reads a null state.
		String state = null;
		Bundle bundle = new Bundle();
		try
		{
			JSONObject jsonObject = new JSONObject(jsondata);
			state = jsonObject.getString("state");
			bundle.putString("state", state);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 服务接口
	 * 
	 * @return 服务端返回的json
	 */
	protected String getServiceData()
	{
		// 参数
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		// 参数phone
		PropertyInfo propInfo = new PropertyInfo();
		// The request carries two parameters: phone, DES-encrypted through DES.encryptDES, and
		// type, fixed to "1".
		propInfo.setName("phone");
		String value = "";
		try
		{
			value = etEPhone.getText().toString().trim();
			value = DES.encryptDES(etEPhone.getText().toString().trim());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		propInfo.setValue(value);
		propInfoList.add(propInfo);

		// 参数type
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("type");
		propInfo1.setValue("1");
		propInfoList.add(propInfo1);

		Log.v("user_id", propInfoList.toString());

		String jsondata = "";
		if (Util.debug)
		{
			jsondata = "";
		} else
		{
			String SERVICE_FILE = "/Users/Users.asmx";
			String METHODNAME = "restpwd";
			// Calls the restpwd method of Users.asmx; this runs on the AsyncTask's background
			// thread, not the UI thread.
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
		}
		AdvLog.d("【忘记密码】", "【忘记jsondata】=========" + jsondata + "[--参数--]" + propInfoList);

		return jsondata;
	}

	private void showDialog()
	{
		// The null check keeps a second call from stacking another dialog while one is still
		// showing.
		if (dialog == null)
		{
			LayoutInflater ll = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = ll.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(this, R.style.transparent_loading);
			dialog.setContentView(v);
			dialog.show();
		}
	}

	private void hideDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			// Clearing the field lets the next showDialog build a fresh dialog.
			dialog = null;
		}
	}
}
