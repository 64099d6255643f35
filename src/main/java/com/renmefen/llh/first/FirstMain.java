/*
 * Runs a home screen fragment. It restores saved credentials and, only when both a phone and a
 * password are stored, starts a push service and a background auto-login; a separate background
 * request fetches carousel ads and two section titles. Parsed ads go into dataList, and showAllVF
 * rebuilds the single ViewFlipper page and the row of indicator dots from it. Swipes move
 * currentPage through showVF, and a tap opens the current ad's link. Each login outcome clears the
 * flipper and dots before rebuilding, because showRatio only appends dots.
 */
package com.renmefen.llh.first;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmefen.llh.R;
import com.renmefen.llh.group.ProductActivity;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.LoginActivity;
import com.renmefen.llh.sys.LoginBase;
import com.renmefen.llh.sys.ReceiveMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Acts as its own gesture, touch and click listener, so every tile click, flipper touch and fling
 * comes back into this class.
 */
public class FirstMain extends Fragment implements GestureDetector.OnGestureListener,View.OnTouchListener,View.OnClickListener{
	private View view;
	private TextView tv_group,tv_login,tv_active;
	private RelativeLayout sign,grab,luck,new_active,bank,group,share;
	/**
	 * Start as resource strings in initViews; a successful ad query may replace them with server
	 * titles.
	 */
	private String strGgroupTitle = "", strActiveTitle = "";
	private FinalBitmap fb;
	private GestureDetector mGestureDetector;
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
	private LayoutInflater mInflater;
	private ViewFlipper viewFlipper;
	private Dialog dialog;
	private String strPackage;
	/**
	 * Reset to false after a manual login; nothing else in this class reads it.
	 */
	private boolean warnflag = false;
	private String imei = "",imsi = "",phone = "",pwd = "",uid = "";
	private Bundle bundle;
	/**
	 * Index into dataList of the ad now shown; showVF keeps it in range by wrapping at both ends.
	 */
	private int currentPage = 0;
	private LinearLayout home_date_ratio_ly;
	/**
	 * Cached size of dataList, refreshed by showAllVF; onFling ignores swipes while it is 0.
	 */
	private int length = 0;
	/**
	 * Records the last swipe direction: true for right-to-left, false for left-to-right.
	 */
	private boolean showNext = true;
	View view_Wave_Adv = null;
	/**
	 * Gates showNextView and showPreviousView; set true each time showAllVF rebuilds the carousel.
	 */
	private boolean isRun = true;
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private Handler handler;
	/**
	 * Sent as the "num" parameter of the ad query.
	 */
	private int num = Util.num ;
	
	/**
	 * True after a successful auto-login, false after a failed one or a manual login.
	 */
	private boolean AutoStates;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every later step looks views up in this root, so it must be inflated before initViews
		// runs.
		view = inflater.inflate(R.layout.first_main, container, false);
		
		initViews();
		
		// Runs before setListeners, but the auto-login result only arrives later on the UI thread,
		// once listeners and views are all ready.
		readConfigFile();
		
		searchTitleAdvTask();
		
		setListeners();
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == getActivity().RESULT_OK) {
				// A result is applied only when the login screen reports the "login" action
				// through the shared LoginBase field.
				if (data != null && LoginBase.action.equals("login")) {
					AutoStates = false;
					String resultPhone = data.getStringExtra("Phone");
					String Pwd = data.getStringExtra("Pwd");
					String Iscm = data.getStringExtra("Iscm");
					phone = resultPhone;
					bundle = data.getBundleExtra("bundle");
					warnflag = false;
					// The login text is hidden only when both phone and password came back
					// non-empty; otherwise the stored mobile is cleared.
					if (resultPhone != null && !resultPhone.equals("")
							&& Pwd != null && !Pwd.equals("")) {
						tv_login.setVisibility(View.GONE);
						Variable.SYS_MOBILE = resultPhone;
						
					} else {
						tv_login.setText("登录");
						Variable.SYS_MOBILE = "";
					}
					// Both containers are emptied first so showAllVF adds one fresh set of dots
					// instead of appending to the old ones.
					viewFlipper.removeAllViews();
					home_date_ratio_ly.removeAllViews();
					showAllVF();
				}
			}else {
				// A cancelled or failed login falls back to the credentials saved in Config, so
				// the screen matches what is stored.
				Config config = new Config(getActivity());
				phone = config.getStringKey("phone");
				pwd = config.getStringKey("pwd");
				uid = config.getStringKey("uid");
				Variable.SYS_MOBILE = phone;
				Variable.SYS_UID = uid;
				if (phone != null && !phone.equals("") && pwd != null
						&& !pwd.equals("")) {
					tv_login.setVisibility(View.GONE);
					Variable.SYS_MOBILE = phone;
				} else {
					tv_login.setText("登录");
					Variable.SYS_MOBILE = "";
				}
				viewFlipper.removeAllViews();
				home_date_ratio_ly.removeAllViews();
				showAllVF();
			}
			
		}
		
	}
	
	private void initViews() {
		handler = new Handler();
		home_date_ratio_ly = (LinearLayout) view.findViewById(R.id.home_date_ratio_ly);
		tv_active = (TextView) view.findViewById(R.id.tv_active_title);
		tv_group = (TextView) view.findViewById(R.id.tv_group_info);//团购信息
		sign = (RelativeLayout) view.findViewById(R.id.rl_sign);//签到
		grab = (RelativeLayout) view.findViewById(R.id.rl_grab);//抢红包
		luck = (RelativeLayout) view.findViewById(R.id.rl_luck);//幸运大转盘
		new_active = (RelativeLayout) view.findViewById(R.id.rl_active);//最新活动
		bank = (RelativeLayout) view.findViewById(R.id.rl_bank);//排行榜
		group = (RelativeLayout) view.findViewById(R.id.rl_group);//团购
		share =(RelativeLayout) view.findViewById(R.id.rl_share);//分享，有奖
		tv_login = (TextView) view.findViewById(R.id.tv_login);
		
		strGgroupTitle = getActivity().getString(R.string.group_text_info);
		strActiveTitle = getActivity().getString(R.string.new_active);
		
		fb = FinalBitmap.create(getActivity());
		// This inflater is reused by showVF to build each carousel page.
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewFlipper = (ViewFlipper) view.findViewById(R.id.mViewFliper_vf);
	}
	
	private void setListeners() {
		sign.setOnClickListener(this);
		grab.setOnClickListener(this);
		luck.setOnClickListener(this);
		new_active.setOnClickListener(this);
		bank.setOnClickListener(this);
		group.setOnClickListener(this);
		share.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		
		
		viewFlipper.setOnTouchListener(this);
		// Being long-clickable lets the flipper consume the down event, so the later move and up
		// events still reach the gesture detector.
		viewFlipper.setLongClickable(true);
		// 手势检测器
		mGestureDetector = new GestureDetector(this);
	}
	
	private void searchTitleAdvTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				return searchTitleAdv();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// The state value picks the branch: 1 applies titles and ads, anything else,
				// including a missing state (0) or an empty response (26), shows one placeholder
				// page.
				int ret = 0;
				if (jsondata != null && !jsondata.equals("")) {
					// Parsing also refills dataList as a side effect, which the branches below
					// rely on.
					Bundle bundle = praseCodeData(jsondata);
					String strState = bundle.getString("state");
					strActiveTitle = bundle.getString("activity_title");
					strGgroupTitle = bundle.getString("group_title");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				} else {
					ret = 26;
				}
				switch (ret) {
				case 1:
					// A null title means the response had no such field; the text view then keeps
					// its layout text and only the field is reset to the resource string.
					if (strActiveTitle != null) {
						tv_active.setText(strActiveTitle);
					}else {
						strActiveTitle = getActivity().getString(R.string.new_active);
					}
					
					if (strGgroupTitle != null) {
						tv_group.setText(strGgroupTitle);
					}else {
						strGgroupTitle = getActivity().getString(R.string.group_text_info);
					}
					
					viewFlipper.removeAllViews();
					home_date_ratio_ly.removeAllViews();
					showAllVF();
					break;

				default:
					// The placeholder has an empty image path and URL, so showVF shows the first
					// built-in drawable and a tap only shows the no-details toast.
					Map<String, String> map = new HashMap<String, String>();
					map.put("eventID", "0");
					map.put("eventTitle", "");
					map.put("eventImagePath", "");
					map.put("eventUrl", "");
					dataList.add(map);
					showAllVF();
					break;
				}
			}

		}.execute();
	}
	
	private String searchTitleAdv() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("num");
		proInfo.setValue(num); 
		proInfoList.add(proInfo);
		
		String jsondata = "";
		// In debug builds a fixed two-ad response is returned without any network call.
		if (Util.debug) {
			jsondata="{'state':1,'data':[{'eventid':'174','eventtitle':'新的广告，测试一下，好的','eventimagepath':'http://203.0.113.10:8003/UploadImage/201511090922198901.png','eventurl':'http://192.168.1.11:8003/frmMain.aspx'},{'eventid':'153','eventtitle':'滚动广告11','eventimagepath':'http://203.0.113.10:8003/UploadImage/20151105085412602720-580(2).jpg','eventurl':'http://203.0.113.10:8004/ADDetail.aspx?ad_id=153'}]}";
		}else {
			String SERVICE_FILE = "/Event/Event.asmx";
			String METHODNAME = "QueryGuangTop";
			// Calls the QueryGuangTop method of the events web service with the single num
			// parameter.
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, proInfoList);
			System.out.println("滚动广告---"+jsondata);
		}
		return jsondata;
	}
	
	private Bundle praseCodeData(String jsondata) {
		// Cleared before parsing so a refresh replaces the ads instead of adding to them.
		dataList.clear();
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// getString throws when "state" is missing; the catch then returns an empty bundle,
			// which the caller treats as state 0.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			
			// Titles are optional: each key is stored only if present, so the caller sees null for
			// a missing one.
			if (jsonObject.has("datainfo")) {
				JSONObject datainfoObject = jsonObject.getJSONObject("datainfo");
				if (datainfoObject.has("activity_title")) {
					String activity_title = datainfoObject.getString("activity_title");
					bundle.putString("activity_title", activity_title);
				}
				
			if (datainfoObject.has("group_title")) {
					String group_title = datainfoObject.getString("group_title");
					bundle.putString("group_title", group_title);
				}
				
			}
			
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String eventID = item.getString("eventid");
					String eventTitle = item.getString("eventtitle");
					String eventImagePath = item.getString("eventimagepath");
					String eventUrl = item.getString("eventurl");
					
					Map<String, String> map = new HashMap<String, String>();
					
					// JSON null comes back from getString as the text "null", so it is stored as
					// an empty string; showVF and onSingleTapUp treat empty as absent.
					if (eventID == null || eventID.equals("null")) {
						eventID = "";
					}
					map.put("eventID", eventID);
					if (eventTitle == null || eventTitle.equals("null")) {
						eventTitle = "";
					}
					map.put("eventTitle", eventTitle);
					if (eventImagePath == null || eventImagePath.equals("null")) {
						eventImagePath = "";
					}
					map.put("eventImagePath", eventImagePath);
					if (eventUrl == null || eventUrl.equals("null")) {
						eventUrl = "";
					}
					map.put("eventUrl", eventUrl);
					
					dataList.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * Dots are added before showVF so displayRatio can find a dot to mark for the shown page.
	 */
	private void showAllVF() {
		length = 0;
		length = dataList.size();
		
		showRatio(length);
		// Passing next 0 always restarts at the first ad: with currentPage 3, curr is greater than
		// next but next is not below 0, so it stays 0.
		showVF(currentPage, 0);
		isRun = true;
	}
	
	protected void showVF(int curr, int next) {
		view_Wave_Adv = mInflater.inflate(R.layout.fliper_item, null);
		ImageView iv = (ImageView) view_Wave_Adv.findViewById(R.id.iv_vfImage);
		
		if (dataList.size() != 0) {
			// Wraps at the ends: with 2 ads, curr 1 and next 2 give next 0; curr 0 and next -1
			// give next 1.
			if (curr < next && next > length - 1) {
				next = 0;
			} else if (curr > next && next < 0) {
				next = length - 1;
			}
			currentPage = next;
			
			String eventImagePath = "";
			int resId = currentPage;
			// The first page gets first_avd_one as a background and every other page
			// first_avd_two; these show until a remote image loads over them.
			if (resId == 0) {
				resId = R.drawable.first_avd_one;
			}else {
				resId = R.drawable.first_avd_two;
			}
			displayRatio(currentPage, length);
			eventImagePath = dataList.get(next).get("eventImagePath");
			iv.setBackgroundResource(resId);
			if (eventImagePath != null && !eventImagePath.equals("")) {
				// FinalBitmap loads the remote image into the view only when a path was given.
				fb.display(iv, eventImagePath);
			}
			
			if (viewFlipper.getChildCount() > 1) {
				viewFlipper.removeViewAt(0);
			}
			if (null != view_Wave_Adv) {
				// The flipper ends up holding only the freshly inflated page, so each swipe builds
				// its page again.
				viewFlipper.removeAllViews();
				viewFlipper.addView(view_Wave_Adv);
			}
		}
	}
	
	protected void showRatio(int length) {
		// Adds one dot per ad; a detached fragment adds nothing, and any error stops the loop,
		// leaving fewer dots than ads.
		for (int i = 0; i < length; i++) {
			try {
				if (getActivity() != null) {
					ImageView imageViewAdd = new ImageView(getActivity());
					imageViewAdd.setBackgroundResource(R.drawable.filper_radio_style);
					home_date_ratio_ly.addView(imageViewAdd);
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	private void displayRatio(int currentPage, int length) {
		if(length != 0) {
			// Every dot is cleared before the current one is selected, so exactly one dot is
			// marked when it exists.
			for(int i = 0; i < length; i++){
				ImageView iv = (ImageView) home_date_ratio_ly.getChildAt(i);
				if (null != iv) {
					iv.setSelected(false);
				}
			}
			ImageView iv = (ImageView) home_date_ratio_ly.getChildAt(currentPage);
			if (null != iv) {
				iv.setSelected(true);
			}
		}
	}
	
	
	
	private void AutoLoginTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// A loading dialog covers the screen for the whole request and is dismissed first
				// thing in onPostExecute.
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return AutoLogin();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				int ret = 0;
				if (jsondata != null && !jsondata.equals("")) {
					// Only the state is read from the response; the stored credentials are
					// reloaded from Config below rather than taken from the reply.
					bundle = praseAutoLoginData(jsondata);
					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}else {
					ret = 26;
				}
				switch (ret) {
				// On success the global mobile and user id are set, the login text is hidden and
				// the carousel is rebuilt.
				case 1:
					Config config = new Config(getActivity());
					phone = config.getStringKey("phone");
					pwd = config.getStringKey("pwd");
					uid = config.getStringKey("uid");
					
					Variable.SYS_MOBILE = phone;
					Variable.SYS_UID = uid;
					
					AutoStates = true;
					
					tv_login.setVisibility(View.GONE);
					
					viewFlipper.removeAllViews();
					home_date_ratio_ly.removeAllViews();
					showAllVF();
					break;

				// Any other state, including an empty response, leaves the user logged out and
				// shows the login text.
				default:
					AutoStates = false;
					tv_login.setVisibility(View.VISIBLE);
					break;
				}
			}

		}.execute();
	}
	
	private void readConfigFile() {
		Config config = new Config(getActivity());
		phone = config.getStringKey("phone");
		pwd = config.getStringKey("pwd");
		Variable.SYS_MOBILE = phone;
		// Both values must be non-empty; without them no push service, device lookup or auto-login
		// happens.
		if (phone != null && !phone.equals("") && pwd != null
				&& !pwd.equals("")) {
			// 启动推送服务
			startPushService();
			// 查找手机信息
			findMobileMessage();
			// 自动登录
			AutoLoginTask();
		}
	}
	
	private void findMobileMessage() {
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Device and subscriber ids may be null, for example with no SIM; they become empty
		// strings so the request always sends a value.
		imei = telephonyManager.getDeviceId();
		if (imei == null) {
			imei = "";
		}
		imsi = telephonyManager.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
	}
	
	private String AutoLogin() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String value = "";
		try {
			// Phone and password are DES-encrypted before sending; if encryption throws, an empty
			// string is sent instead.
			value = DES.encryptDES(phone);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		propInfo.setValue(value); 
		propInfoList.add(propInfo);
		
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("pwd");
		String valuepws = "";
		try {
			valuepws = DES.encryptDES(pwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo1.setValue(valuepws); 
		propInfoList.add(propInfo1);
		
		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("imei");
		propInfo2.setValue(imei); 
		propInfoList.add(propInfo2);
		
		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("imsi");
		propInfo3.setValue(imsi); 
		propInfoList.add(propInfo3);
		
		PropertyInfo propInfo4 = new PropertyInfo();
		propInfo4.setName("no");
		propInfo4.setValue(Util.no); 
		propInfoList.add(propInfo4);
		
		PropertyInfo propInfo5 = new PropertyInfo();
		propInfo5.setName("isfirstlogin");
		// Sends 0 for isfirstlogin because this request comes from stored credentials.
		propInfo5.setValue(0); 
		propInfoList.add(propInfo5);
		
		// 只记录参数个数，不记录登录凭据
		Log.v("user_id", "AutoLogin params: " + propInfoList.size());
		
		String jsondata = "";
		// In debug builds a fixed success response is returned without calling the users service.
		if (Util.debug) {
			jsondata = "{'state':1,'data':{'flowwarn':'30','ifwarn':'1','autoupdate':'1','totalflow':'100','usedflow':'60','restflow':'40','point':'200','userpoint':'50','todaypoint':'5','ranking':'121'}}";
		}else {
			String SERVICE_FILE = "/Users/Users.asmx";
			String METHODNAME = "LoginTwo";
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
					METHODNAME, propInfoList);
		}
		AdvLog.d("FirstMain--AutoLogin()", " AutoLogin========="+jsondata);
		return jsondata;
	}
	
	private Bundle praseAutoLoginData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			// Only the state is extracted; a parse failure yields an empty bundle, which the
			// caller treats as state 0.
			bundle.putString("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	private void showDialog() {
		View view = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pub_page_loading, null);
		dialog = new Dialog(getActivity(), R.style.transparent_loading);
		dialog.setContentView(view);
		dialog.show();
	}

	private void hideDialog() {
		// Clearing the field after dismiss makes a second call do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every flipper touch is handed to the detector, which calls back onFling or
		// onSingleTapUp.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			final float velocityY) {
		Log.e("view", "onFling");
		// Swipes are ignored while no ads are loaded, and a fling without both events is rejected.
		if (length != 0) {
			if (e1 == null || e2 == null) {
				return false;
			}
			// A fling counts once the finger travels more than 50 pixels horizontally at any
			// nonzero speed; right-to-left goes forward, left-to-right goes back.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) // 当e1的坐标值大于e2时，也就是手指从右向左滑动。
			{
				showNextView();
				showNext = true;
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				showPreviousView();
				showNext = false;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		String eventUrl = "";// 当前广告的详情链接
    	boolean ifadv = true;
		// The URL comes from the ad at currentPage; with no ads it stays empty and only the toast
		// is shown.
		if (dataList.size() != 0) {
			eventUrl = dataList.get(currentPage).get("eventUrl");
		}
		if (eventUrl != null && !eventUrl.equals("")) {
			// The ad link is passed to ActivityDetail under the "url" key.
			Intent intent = new Intent(getActivity(),ActivityDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", eventUrl);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (ifadv) {
			Util.showToast(getActivity(), "该广告无详情");
		}
		return false;
	}
	
	private void showNextView() {
		if (isRun && getActivity() != null) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_left_out));
			// showVF wraps the index, so swiping past the last ad returns to the first.
			showVF(currentPage, currentPage + 1);
			viewFlipper.showNext();
		}
	}

	private void showPreviousView() {
		if (isRun && getActivity() != null) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_right_out));
			// Going back from the first ad wraps to the last through showVF.
			showVF(currentPage, currentPage - 1);
			viewFlipper.showPrevious();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Sign-in, red packets, wheel and activities open directly; ranking, group buying and
		// share go through checkifLogin first.
		switch (v.getId()) {
		case R.id.rl_sign:
			intent.setClass(getActivity(), Sign.class);
			startActivity(intent);
			break;
		case R.id.rl_grab:
			intent.setClass(getActivity(), Grab.class);
			startActivity(intent);
			break;	
		case R.id.rl_luck:
			intent.setClass(getActivity(), Luck.class);
			startActivity(intent);
			break;
		case R.id.rl_active:
			intent.setClass(getActivity(), ActivityList.class);
			startActivity(intent);
			break;
		case R.id.rl_bank://排行榜
			intent.setClass(getActivity(), Bank.class);
			intent.putExtra("FROM", "FirstMain");
			checkifLogin(intent);
			break;
		case R.id.rl_group:
			intent.setClass(getActivity(), ProductActivity.class);//团购
			checkifLogin(intent);
			break;
		case R.id.rl_share:
			intent.setClass(getActivity(), Share.class);
			checkifLogin(intent);
			break;
		case R.id.tv_login://登录
			intent.setClass(getActivity(), LoginActivity.class);
			// Opened for a result so onActivityResult can refresh login state and the carousel.
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}
	
	public void checkifLogin(final Intent intent) {
		// An empty phone means not logged in; the user is offered the login screen, whose result
		// comes back with request code 1.
		if (phone.equals("")) {
			new AlertDialog.Builder(getActivity())
					.setTitle("提示")
					.setMessage("请您先登录")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent1 = new Intent(getActivity(),
											LoginActivity.class);
									intent1.putExtra("FROM", "FirstMain");
									startActivityForResult(intent1, 1);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			startActivity(intent);
		}
	}
	
	private void startPushService() {
		// Started from readConfigFile only when saved credentials exist.
		Intent serviceIntent = new Intent(getActivity(),ReceiveMessage.class);
		getActivity().startService(serviceIntent);
	}
	
}
