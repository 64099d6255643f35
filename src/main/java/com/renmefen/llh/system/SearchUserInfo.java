/*
 * Fetches the current user's remaining phone-bill balance and points for the activity passed in
 * and writes them into two caller-supplied TextViews. initPupwDataTask runs searchUserInfo on a
 * worker thread, using the web service or, when Util.debug is set, a fixed sample. praseUserInfo
 * parses the result on the main thread. On success the values also go into the static fields
 * strPayfeeYE and strPayJiFengYE, and on failure the activity shows a toast.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 查询用户信息（积分和话费）
 */
public class SearchUserInfo {

	/** 上下文,用于加载资源 */
	private Context mContext;

	/** 加载中布局 */
	private Dialog progressDialog = null;

	/** 当前Activity **/
	private Activity activity;

	/** 接口返回产品数据的分析后数据包 **/
	private Bundle prasebundle;
	/**
	 * Both fields are static, so all instances share them. They stay null until the first
	 * successful query, and each later success overwrites them.
	 */
	public static String strPayfeeYE = null; // 接口返回的剩余话费
	public static String strPayJiFengYE = null; // 接口返回的剩余积分

	/**
	 * The activity is used for toasts and for building the progress dialog.
	 */
	public SearchUserInfo(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 调用网络查询用户信息
	 */
	public void initPupwDataTask(final TextView huafeivalue, final TextView jifengvalue) {
		// Each call creates and starts a new task. The two TextViews are captured as finals and
		// updated in onPostExecute on the main thread.
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				return searchUserInfo();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Same scheme as elsewhere: 23 means a null response, 0 means no "state", and 1
				// means success.
				int ret = 0;
				if (jsondata == null) {
					ret = 23;// 网络连接超时
				} else {
					prasebundle = praseUserInfo(jsondata);
					String strState = prasebundle.getString("state");
					if (strState == null) {
						ret = 0;// 获取主机状态失败
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1: // 获取主机状态成功
					strPayJiFengYE = prasebundle.getString("userpoint");
					strPayfeeYE = prasebundle.getString("payfee");
					// Values are shown as returned, so a payfee of "127.33" displays as "127.33元",
					// and a server null shows as just the unit.
					huafeivalue.setText(strPayfeeYE + "元");
					jifengvalue.setText(strPayJiFengYE + "积分");
					break;
				case 23:// 网络超时
					Util.showToast(activity, "网络连接超时");
					break;
				default:
					Util.showToast(activity, "获取用户信息失败");
					break;
				}
			}

		}.execute();
	}

	/**
	 * 连接接口查询用户信息
	 */
	private String searchUserInfo() {

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		// 号码
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, "mobile" is sent as an empty string.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		String    jsondata = "";
		// 非正式版，用于测试
		if (Util.debug) {
			jsondata = "{'state':1,'data':{'use':'0'," // 今日使用的积分
					+ "'todaypoint':0," // 今日验证积分
					+ "'usedflow':'11.71'," 
					+ "'payfee':'127.33'," 
					+ "'point':'0'," 
					+ "'userpoint':'0'," // 用户积分总额
					+ "'ranking':''," 
					+ "'restflow':'48.29'," 
					+ "'income':'0'," 
					+ "'totalflow':'60'" 
					+ "}}";
		} else {
			 // onPostExecute treats a null result as a timeout and shows the timeout toast.
			 jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Users,
					 Util.third_level_Users, Util.queryUserAll_url, proInfoList);
		}
		
		System.out.println("4.1.2查询用户信息（流量+积分）参数---->："+proInfoList+"***jsondata-4.1.2查询用户信息（流量+积分）---->："+jsondata);
		return jsondata;
	}

	/**
	 * 解析用户信息接口返回数据{"state":1,"data":{"userpoint":"0","payfee":"0.00"}}
	 * 
	 * @param data
	 *            传入待解析的jsondata{ "state": 1, "data": { "userpoint":01,
	 *            "payfee":01 } }
	 * @return
	 */
	private Bundle praseUserInfo(String data) {
		// A JSONException clears the bundle, so no "state" remains and the caller reports a failed
		// user-info load.
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			// getString turns a numeric state of 1 into "1" for the caller's parseInt.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject dataObject = jsonObject.getJSONObject("data");
				// 获得用户积分
				if (dataObject.has("userpoint")) {
					String userpoint = dataObject.getString("userpoint");
					// 当地市返回null的时候 给空串""
					if (userpoint == null || userpoint.equals("null")) {
						bundle.putString("userpoint", "");
					} else {
						bundle.putString("userpoint", userpoint);
					}
				}
				// 获得用户话费
				if (dataObject.has("payfee")) {
					String payfee = dataObject.getString("payfee");
					// 当地市返回null的时候 给空串""
					if (payfee == null || payfee.equals("null")) {
						bundle.putString("payfee", "");
					} else {
						bundle.putString("payfee", payfee);
					}
				}
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	/** 显示进度滚动条 */
	private void showProgressDialog() {
		// The null check stops a second dialog from being stacked. The dialog is not cancelable,
		// so the back key cannot close it.
		if (progressDialog == null) {
			LayoutInflater inflate = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflate.inflate(R.layout.loading, null);
			progressDialog = new Dialog(activity, R.style.dialog);
			progressDialog.setContentView(v);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/** 隐藏进度滚动条 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the reference lets the next showProgressDialog create a new dialog.
			progressDialog = null;
		}
	}

}
