/*
 * Side settings menu shown as a fragment, sized to four fifths of the screen width, with every row
 * tap routed through one shared click listener to a login prompt, a new activity, or one of two
 * background server queries. The QR-code lookup and the version check each run an AsyncTask:
 * onPreExecute shows the shared progress dialog, doInBackground builds a SOAP parameter list
 * around the DES-encrypted phone and calls the web service, and onPostExecute parses the JSON into
 * a Bundle and branches on its numeric state. Login state comes from the static Util.phone, where
 * an empty string means nobody is logged in. Util.blShowMenu must be true for a row to open its
 * own screen or start a query.
 */
package com.renmefen.llh.activity.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.LoginActivity;
import com.renmefen.llh.R;
import com.renmefen.llh.erweima.TweCodeActivity;
import com.renmefen.llh.guide.GuideActivity;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.system.AboutActivity;
import com.renmefen.llh.system.GiveFeedbackActivity;
import com.renmefen.llh.system.MyIntegralActivity;
import com.renmefen.llh.system.MyOrderActivity;
import com.renmefen.llh.system.SystemSetActivity;
import com.renmefen.llh.system.UserHelpActivity;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;
import com.renmefen.llh.util.VersionUpdate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class FragmentSet extends Fragment {
	/**
	 * Scroll view holding the whole menu; its width is replaced in onCreateView so the menu covers
	 * only part of the screen.
	 */
	private ScrollView sv_setmenu;
	private RelativeLayout rl_myjifeng, rl_myorder,
			rl_cqr, rl_userguide,rl_checkupdate, rl_question, rl_feedback,rl_systemset,
			rl_about;
	private LinearLayout ll_setphone;
	/**
	 * Filled by the QR task from the response and passed on to the QR screen as the "appurl"
	 * extra.
	 */
	private String strAppPath;// 二维码下载地址信息
	// 进度对话框
	private Dialog progressDialog = null;
	/**
	 * Both version fields are written by the version task from data.apppath and data.version of
	 * the server reply.
	 */
	private String strWebPath; // 服务器端版本路径
	private String strWebVer; // 服务器端版本
	/**
	 * Last parsed version reply, kept as a field, unlike the QR reply which stays local.
	 */
	private Bundle bundle;
	private static final String TAG = "FragmentSet";
	// 缓存的视图,重新创建时先从原父布局中移除
	private View view;
	private TextView tv_phone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If the cached view is still attached to an old parent, detach it first; a fresh layout
		// is then inflated every time, and inflation failure makes the method return null.
		View sview = null;
		if (view != null) {
			ViewGroup viewGroup = (ViewGroup) view.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(view);
				view = null;
			}
		}
		try {
			view = inflater.inflate(R.layout.setmenu, container, false);
		} catch (Exception e) {
			return sview;
		}
		sv_setmenu = (ScrollView) view.findViewById(R.id.sv_setmenu);
		WindowManager wm = this.getActivity().getWindow().getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Width is four fifths of the display width, e.g. 1080 px gives 1080 * 4 / 5 = 864 px,
		// with full height.
		int screenWidth = display.getWidth();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				screenWidth * 4 / 5, ViewGroup.LayoutParams.MATCH_PARENT);
		sv_setmenu.setLayoutParams(layoutParams);

		rl_myjifeng = (RelativeLayout) view.findViewById(R.id.rl_myjifeng);
		rl_myorder = (RelativeLayout) view.findViewById(R.id.rl_myorder);
		rl_cqr = (RelativeLayout) view.findViewById(R.id.rl_cqr);
		rl_userguide = (RelativeLayout) view.findViewById(R.id.rl_userguide);
		rl_checkupdate = (RelativeLayout) view
				.findViewById(R.id.rl_checkupdate);
		rl_question = (RelativeLayout) view.findViewById(R.id.rl_question);
		rl_feedback = (RelativeLayout) view.findViewById(R.id.rl_feedback);
		rl_systemset = (RelativeLayout) view.findViewById(R.id.rl_systemset);
		rl_about = (RelativeLayout) view.findViewById(R.id.rl_about);
		tv_phone = (TextView) view.findViewById(R.id.tv_phone);
		ll_setphone = (LinearLayout) view.findViewById(R.id.ll_setphone);

		// All nine rows share one listener, which tells them apart by view id.
		rl_myjifeng.setOnClickListener(clickListener);
		rl_myorder.setOnClickListener(clickListener);
		rl_cqr.setOnClickListener(clickListener);
		rl_userguide.setOnClickListener(clickListener);
		rl_question.setOnClickListener(clickListener);
		rl_feedback.setOnClickListener(clickListener);
		rl_systemset.setOnClickListener(clickListener);
		rl_checkupdate.setOnClickListener(clickListener);
		rl_about.setOnClickListener(clickListener);
		sview = view;
		return sview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 侧菜单事件
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// intent is filled with setClass by some cases, while others build their own intent1.
			Intent intent = new Intent();
			Intent intent1;
			switch (v.getId()) {
			case R.id.rl_myjifeng://我的积分
				// An empty phone means not logged in, so a dialog offers to open LoginActivity
				// instead of the points screen; the cancel button only closes it.
				if(Util.phone.equals("")){
					new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("请您先登录")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											getActivity(),
											LoginActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}else {
					if (Util.blShowMenu) {
						intent.setClass(getActivity(),
								MyIntegralActivity.class);
						startActivity(intent);
					}
				}
				break;
			case R.id.rl_myorder://我的订单
				// Same login check as the points row, guarding the orders screen.
				if(Util.phone.equals("")){
					new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("请您先登录")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											getActivity(),
											LoginActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}else {
					if (Util.blShowMenu) {
						intent.setClass(getActivity(), MyOrderActivity.class);
						startActivity(intent);
					}
				}
				break;
			// The QR screen is not opened here; it opens only after the server lookup returns
			// state 1.
			case R.id.rl_cqr://二维码
				if (Util.blShowMenu) {
					// 获取App下载地址
					getCQRUrlTask();
				}
				break;
			case R.id.rl_userguide://用户指南
				if (Util.blShowMenu) {
					intent.setClass(getActivity(), GuideActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.rl_question://常见问题
				if (Util.blShowMenu) {
					if (Util.blShowMenu) {
						intent1 = new Intent(getActivity(),
								UserHelpActivity.class);
						startActivity(intent1);
					}
				}
				break;
			case R.id.rl_feedback://意见反馈
				// Feedback also requires a logged-in user, using the same prompt.
				if(Util.phone.equals("")){
					new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("请您先登录")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											getActivity(),
											LoginActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}else {
					if (Util.blShowMenu) {
						intent.setClass(getActivity(),
								GiveFeedbackActivity.class);
						startActivity(intent);
					}
				}
				break;
			case R.id.rl_systemset://系统设置
				if (Util.blShowMenu) {
					if (Util.blShowMenu) {
						intent1 = new Intent(getActivity(),
								SystemSetActivity.class);
						startActivity(intent1);
					}
				}
				break;
			case R.id.rl_checkupdate://检查版本
				if (Util.blShowMenu) {
					if (Util.blShowMenu) {
						// A non-null VersionUpdate.pBar means a download progress bar already
						// exists, so it is shown again instead of starting a second version check.
						if (VersionUpdate.pBar == null) {
							getVersionTask();
						} else {
							VersionUpdate.pBar.show();
						}
					}
				}
				break;
			case R.id.rl_about://关于
				if (Util.blShowMenu) {
					if (Util.blShowMenu) {
						intent1 = new Intent();
						intent1.setClass(getActivity(), AboutActivity.class);
						startActivity(intent1);
					}
				}
				break;
			}
		}
	};

	/** 取出二维码url地址 */
	private void getCQRUrlTask() {
		// The request runs off the UI thread; the result is handled back on the UI thread in
		// onPostExecute.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// 显示自定义进度对话框
				showProgressDialog();
			}

			@Override
			protected String doInBackground(Void... result) {
				// 连接服务器
				return searchAppUrlt();
			}

			@Override
			protected void onPostExecute(String result) {
				// The fragment may have been detached while the request ran; without an activity
				// there is no Context for toasts or intents, so only the dialog is closed.
				if (getActivity() == null) {
					dismissProgressDialog();
					return;
				}
				int ret;
				String jsondata = result;
				// A null reply is mapped to code 23 (network failure), a reply without a state to
				// 0, which falls to the default branch; otherwise state must be numeric text for
				// parseInt.
				if (jsondata == null) {
					ret = 23;
				} else {
					Bundle bundle = parseSearchAppUrl(jsondata);
					String strState = bundle.getString("state");
					strAppPath = bundle.getString("apppath");
					System.out.println("二维码结果state======" + strState);
					System.out.println("二维码结果下载地址======" + strAppPath);
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				// Example: {"state":"1","data":{"apppath":"x"}} gives state "1" and apppath "x",
				// so ret is 1 and TweCodeActivity opens with appurl "x"; codes 4 and others just
				// close the dialog.
				switch (ret) {
				case 1:
					dismissProgressDialog();
					Intent intent1 = new Intent(getActivity(),
							TweCodeActivity.class);
					intent1.putExtra("appurl", strAppPath);
					System.out.println("App下载地址------》" + strAppPath);
					intent1.setClass(getActivity(), TweCodeActivity.class);
					startActivity(intent1);
					break;
				case 23:
					Toast.makeText(getActivity(), "网络连接失败,请检查您的网络", 0).show();
					dismissProgressDialog();
					break;
				case 4:
					dismissProgressDialog();
					break;

				default:
					dismissProgressDialog();
					break;
				}
			}

		}.execute();
	}

	/** 根据客户端号码查询二维码地址信息 */
	private String searchAppUrlt() {
		// Sends one parameter, "mobile", holding the DES-encrypted phone; if encryption throws,
		// the empty string is sent instead.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		String encryptedPhone="";
		proInfo.setName("mobile");
	
		try {
			encryptedPhone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedPhone);
		proInfoList.add(proInfo);

		String jsondata;
		// In debug mode a fixed JSON reply is used and no network call is made.
		if (Util.debug) {// 调试用的数据
			jsondata = "{'state':1,'apppath':'http://www.baidui.com'}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_SystemInterface,
					Util.third_level_SystemInterface, Util.EwmAddr_url,
					proInfoList);
		}
		System.out.println("二维码proInfoList---->："+proInfoList+"*******二维码jsondata---->："+jsondata);
		return jsondata;
	}

	/** 解析二维码地址jsondata更新数据 */
	private Bundle parseSearchAppUrl(String data) {
		// A missing state or malformed JSON throws JSONException, which is caught, so the caller
		// gets an empty bundle and reads state as null.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject value = jsonObject.getJSONObject("data");
				if (value.has("apppath")) {
					String version = value.getString("apppath");
					// org.json returns the text "null" for a JSON null, so that text is treated
					// the same as no path.
					if (version == null || version.equals("null"))
						return bundle;

					bundle.putString("apppath", version);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	@Override
	public void onResume() {
		// The greeting is refreshed on every resume because the login may have changed while
		// another screen was in front.
		if (Util.phone.equals("")) {
			tv_phone.setVisibility(View.GONE);
			ll_setphone.setVisibility(View.GONE);
		} else {
			ll_setphone.setVisibility(View.VISIBLE);
			tv_phone.setVisibility(View.VISIBLE);
			String StrPhone ="尊敬的 "+ Util.phone+" ,欢迎您";
			tv_phone.setText(StrPhone);
		}
		super.onResume();
	}
	

	/** 检测版本号码 */
	private void getVersionTask() {
		// Same task pattern as the QR lookup, but the reply decides between an upgrade dialog and
		// an up-to-date notice.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// 显示自定义进度对话框
				showProgressDialog();
			}

			@Override
			protected String doInBackground(Void... result) {
				// 连接服务器
				return getVersionPath();
			}

			@Override
			protected void onPostExecute(String result) {
				// Same detach guard as the QR task: without an activity nothing but the dialog is
				// touched.
				if (getActivity() == null) {
					dismissProgressDialog();
					return;
				}
				String app_id = "";
				int ret;
				String jsondata = result;
				if (jsondata == null) {
					ret = 23;
				} else {
					// The parsed values are stored in fields; a missing app_id arrives as null and
					// is passed through unchanged.
					bundle = praseVersionPathJsonData(jsondata);
					strWebPath = bundle.getString("path");
					strWebVer = bundle.getString("ver");
					app_id = bundle.getString("app_id");

					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				// State 1 compares versions, 23 (no reply) closes the dialog silently, and 4 is
				// treated as already up to date.
				switch (ret) {
				case 1:
					String strLocalVer = getLocalVersionCode();
					System.out.println("strWebPath------------" + strLocalVer
							+ "ver---》" + strWebPath);
					System.out.println("服务器端版本号strWebVer：-------》" + strLocalVer
							+ "ver---》" + strWebVer);
					System.out.println("服务器端版本号LocalVer：-------》" + strLocalVer
							+ "ver---》" + strLocalVer);
					// A negative compareVersion(local, server) opens the upgrade dialog with the
					// server path and app_id; zero or positive, or a missing server version, shows
					// the already-latest notice.
					if (strWebVer != null && VersionUpdate.compareVersion(strLocalVer, strWebVer) < 0) {
						VersionUpdate vu = new VersionUpdate();
						vu.showUpgradeDialog(getActivity(), strWebPath, app_id);
						dismissProgressDialog();
					} else if (strWebVer == null || VersionUpdate.compareVersion(strLocalVer, strWebVer) >= 0) {
						dismissProgressDialog();
						new AlertDialog.Builder(getActivity())
								.setTitle("提示")
								.setMessage("您已经是最新版本了")
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).show();

					}
					break;
				case 23:
					dismissProgressDialog();
					break;
				case 4:
					dismissProgressDialog();
					new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("您已经是最新版本了")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
					break;
				default:
					dismissProgressDialog();
					break;
				}
			}
		}.execute();
	}

	/** 获取当前客户端版本信息 */
	private String getLocalVersionCode() {
		// Returns the installed versionName, not the version code, falling back to "1.0" if the
		// package lookup fails.
		PackageManager pm = getActivity().getPackageManager();
		String versionName = "1.0";
		try {
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(),
					0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	// 从服务器数据流解析JSON数据包
	private Bundle praseVersionPathJsonData(String data) {
		// State is stored before data is read, so a reply with state but an incomplete data object
		// keeps state and whichever of ver and path came before the missing key.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject value = jsonObject.getJSONObject("data");
				// The three getString calls run in order; e.g. if app_id is absent, ver and path
				// are already stored and only app_id is left out.
				bundle.putString("ver", value.getString("version"));
				bundle.putString("path", value.getString("apppath"));
				bundle.putString("app_id", value.getString("app_id"));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/** 根据客户端号码查询客户端下载地址信息 */
	private String getVersionPath() {
		// 版本号、下载地址
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		// Sends two parameters: "mobile" with the DES-encrypted phone (empty if encryption fails)
		// and "no" from Util.no.
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptedPhone="";
		try {
			encryptedPhone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedPhone);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("no");
		proInfo1.setValue(Util.no);
		proInfoList.add(proInfo1);

		String jsondata;
		// Debug mode swaps the web service call for a fixed reply in the same shape the parser
		// expects.
		if (Util.debug) {// 调试用的数据
			jsondata = "{state:1,data:{version:1.0,apppath:'http://ota.mmarket.com:38080/rs/res/client/app/Android/new/MM_online_hd.apk?msisdn=13000000001&flag=1&type=0&ver=MM3.5.0.001.01_CTAndroid_JT&ptype=&pver=&pt=&mt=0&sqid=1356508921769&apn=WIFI&at=3&ct=0&r=www&ip=203.0.113.82&sessionId=SESSION_ID_PLACEHOLDER&deviceid=8020'}}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_SystemInterface,
					Util.third_level_SystemInterface, Util.queryVersion_url,
					proInfoList);
		}
		System.out.println("流量汇版本升级-jsondata-->" + jsondata+"-请求参数---->"+proInfoList);
		return jsondata;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 显示进度的对话框
	 */
	private void showProgressDialog() {
		// Creates and shows a dialog only when none exists, so a second call while one is showing
		// does nothing.
		if (progressDialog == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.loading, null);
			progressDialog = new Dialog(getActivity(), R.style.dialog);
			progressDialog.setContentView(view);
			progressDialog.show();
		}
	}

	/**
	 * 关闭进度的对话框
	 */
	private void dismissProgressDialog() {

		// Clearing the reference after dismissing lets the next showProgressDialog build a new
		// dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
