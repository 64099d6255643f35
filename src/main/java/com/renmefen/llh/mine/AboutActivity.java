/*
 * Shows an about screen with the installed version name, and on creation asks a web service
 * whether a newer version exists. onCreate starts an AsyncTask that shows a loading dialog,
 * fetches a JSON reply off the main thread (or a fixed reply when Util.debug is set), parses it
 * into a Bundle and compares the server version with the local versionName. A newer server version
 * opens CheckUpdate's upgrade dialog. The progressDialog field is shared state: showProgressDialog
 * creates it once, each switch branch in onPostExecute dismisses it, and onDestroy cancels the
 * task and dismisses it as well.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.util.VersionUpdate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class AboutActivity extends Activity {
	private String strWebPath;
	private String strWebVer;
	private Bundle bundle;
	private TextView title_name, tv_login;
	private ImageView imageview_back;
	private LinearLayout ll_back;
	private Dialog progressDialog;
	private AsyncTask<Void, Void, String> versionTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_about);

		// The task starts before the views are looked up; AsyncTask runs onPreExecute on the
		// calling thread during execute, so the loading dialog appears at once.
		this.getVersionTask();

		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setVisibility(View.GONE);
		// Null only when the package lookup fails, in which case the version text keeps its layout
		// default.
		VersionInfo localVersion = this.getVersionInfo();

		if (localVersion != null) {
			tv_version.setText("V" + localVersion.getVersionName());
		}

		ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		title_name = (TextView) this.findViewById(R.id.tv_title);
		title_name.setText("关于我们");

		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private VersionInfo getVersionInfo() {
		VersionInfo version = new VersionInfo();
		PackageManager pkgManager = this.getPackageManager();

		try {
			version.setVersionCode(pkgManager.getPackageInfo(this.getPackageName(), 0).versionCode);
			version.setVersionName(pkgManager.getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version = null;
		}
		return version;
	}

	/**
	 * 获取网络上的版本号
	 */
	private void getVersionTask() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				AboutActivity.this.showProgressDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				String jsondata = AboutActivity.this.getVersionPath();
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// ret is 26 when no reply came back, 0 when the reply carries no state, and
				// otherwise the numeric state; only state 1 leads to a version comparison.
				int ret;
				String app_id = "";
				if (jsondata == null) {
					ret = 26;
				} else {
					bundle = AboutActivity.this.praseVersionPathJsonData(jsondata);
					strWebPath = (String) bundle.getString("path");// 服务器端apk路径

					strWebVer = (String) bundle.getString("ver");// 服务器端版本号
					app_id = (String) bundle.getString("app_id");// app_id

					String strState = (String) bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						// A reply with state "1" gives ret 1 and reaches the comparison case.
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 26:
					// 联网异常
					dismissProgressDialog();

					break;

				case 0:
					// 无状态信息
					dismissProgressDialog();

					break;

				case 1:
					/*
					 * 解析成功后，比较服务器端版本号，来决定是否进行版本更新
					 */
					String strLocalVer = AboutActivity.this.getLocalVersionCode();// 获取本地的版本号

					System.out.println("strWebPath------------" + strLocalVer + "ver---》" + strWebPath);
					System.out.println("服务器端版本号strWebVer：-------》" + strLocalVer + "ver---》" + strWebVer);
					System.out.println("服务器端版本号LocalVer：-------》" + strLocalVer + "ver---》" + strLocalVer);
					// A negative result from compareVersion is taken to mean the server version is
					// newer than the local one; a null server version skips the upgrade.
					if (strWebVer != null && VersionUpdate.compareVersion(strLocalVer, strWebVer) < 0) {
						// 调用下载apk方法
						CheckUpdate update = new CheckUpdate();
						update.showUpgradeDialog(AboutActivity.this, strWebPath, app_id);
						dismissProgressDialog();
					} else {
						// This is the exact negation of the outer condition, so it always holds in
						// this branch.
						if (strWebVer == null || VersionUpdate.compareVersion(strLocalVer, strWebVer) >= 0) {
							// 版本无需更新
							dismissProgressDialog();
						}
					}
					break;

				default:
					dismissProgressDialog();

					break;
				}

			}
		};
		task.execute();
		// Kept so onDestroy can cancel it; a cancelled AsyncTask calls onCancelled instead of
		// onPostExecute, so the result is not applied to a destroyed activity.
		versionTask = task;
	}

	@Override
	protected void onDestroy() {
		if (versionTask != null) {
			// Passing true also interrupts the background thread if the request is still running.
			versionTask.cancel(true);
			versionTask = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * 向服务器端查询版本信息（含apk路径）
	 */
	private String getVersionPath() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");// 加密后的手机号
		// If encryption throws, the request goes out with an empty mobile value.
		String encryptedMobile = "";
		try {
			encryptedMobile = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedMobile);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("no");
		proInfo1.setValue(Util.no);
		proInfoList.add(proInfo1);

		String servicePath = "/SystemInterface/SystemInterface.asmx";

		String jsondata = "";

		if (Util.debug) {
			// Debug builds skip the network and return this fixed reply with state 1, which drives
			// the comparison branch.
			jsondata = "{state:1,data:{version:1.0,apppath:'http://ota.mmarket.com:38080/rs/res/client/app/Android/new/MM_online_hd.apk?msisdn=10000000000&flag=1&type=0&ver=MM3.5.0.001.01_CTAndroid_JT&ptype=&pver=&pt=&mt=0&sqid=1356508921769&apn=WIFI&at=3&ct=0&r=www&ip=203.0.113.10&sessionId=SESSION_ID_PLACEHOLDER&deviceid=8020'}}";
		} else {
			// The two properties are sent to the QueryVersion method of the service path above.
			jsondata = Webservice.getInStance().connectLLH(servicePath, "QueryVersion", proInfoList);

		}

		System.out.println("流量汇版本升级-jsondata-->" + jsondata + "-请求参数---->" + proInfoList);
		return jsondata;
	}

	/**
	 * 解析链接服务端返回的数据
	 */
	private Bundle praseVersionPathJsonData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			// Text that is not valid JSON throws here; the catch returns an empty bundle, which
			// gives a null state and ret 0.
			JSONObject JsonObject = new JSONObject(jsondata);

			String state = JsonObject.getString("state");
			bundle.putString("state", state);
			// getString throws on a missing key and the catch keeps whatever was already stored;
			// for example, a data object without app_id still yields state, ver and path, and
			// app_id then reads back as null.
			if (JsonObject.has("data")) {
				JSONObject dataObj = JsonObject.getJSONObject("data");
				bundle.putString("ver", dataObj.getString("version"));
				bundle.putString("path", dataObj.getString("apppath"));
				bundle.putString("app_id", dataObj.getString("app_id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 获取本地版本号
	 */
	private String getLocalVersionCode() {
		PackageManager pkgManager = this.getPackageManager();
		// Fallback returned when the package lookup fails.
		String versionCode = "1.0";

		try {
			versionCode = pkgManager.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			;
		}
		return versionCode;
	}

	private void showProgressDialog() {
		// The null check stops a second dialog from stacking; dismissProgressDialog resets the
		// field, so the next call builds a new one.
		if (progressDialog == null) {

			LayoutInflater inflater = (LayoutInflater) AboutActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.pub_page_loading, null);

			// Wraps the inflated loading layout in a dialog that uses the transparent_loading
			// style.
			progressDialog = new Dialog(AboutActivity.this, R.style.transparent_loading);
			progressDialog.setContentView(layout);
			progressDialog.show();
		}

	}

	private void dismissProgressDialog() {
		// Safe to call repeatedly, for example from onPostExecute and then again from onDestroy.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
