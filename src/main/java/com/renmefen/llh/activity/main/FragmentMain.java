/*
 * Builds the app's home screen: a swipeable, self-advancing carousel of ad images, a row of menu
 * entries, a tappable headline, and, when a phone number is stored, an automatic login that adds a
 * traffic-usage page. Three AsyncTasks fetch ads, the headline and login data from the web
 * service, parse them on the main thread, and rebuild the carousel through showAllVF and showVF.
 * Pages are counted in length: the ads in dataList, plus one when Util.phone is set. The login
 * page reads its values from the static bundle, so praseLoginData must fill it before that page is
 * drawn. A background thread posts SHOW_NEXT to mHandler every 8 seconds, and each fling changes
 * which way the carousel moves.
 */
package com.renmefen.llh.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmefen.llh.LoginActivity;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.ActivityDetailActivity;
import com.renmefen.llh.activity.ActivityTabActivity;
import com.renmefen.llh.activity.MoneyTabActivity;
import com.renmefen.llh.activity.MyshareTabActivity;
import com.renmefen.llh.activity.purchase.GprsPurchaseActivity;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.BigDecimalUtil;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;
import com.qq.e.appwall.GdtAppwall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class FragmentMain extends Fragment implements GestureDetector.OnGestureListener,
		View.OnTouchListener, View.OnClickListener {

	private View view;
	private ImageView showLeft;
	public static FrameLayout fl_vfimage; // 轮播条
	public static ImageView iv_vfImage;
	private TextView tv_login; // 登录
	private LinearLayout home_date_ratio_ly; // 轮播条比例
	private ViewFlipper viewFlipper; // 轮播条

	private GestureDetector mGestureDetector;
	/**
	 * Set by the last fling, so later automatic steps keep moving in that direction.
	 */
	private boolean showNext = true;// 判断是向左划还是向右划
	private LayoutInflater mInflater;// 布局显示类
	/**
	 * Controls the auto-advance loop and the page-turn methods; showAllVF sets it and onDestroy
	 * clears it.
	 */
	private boolean isRun = true;
	/**
	 * Index of the page on screen; showVF keeps it within 0..length-1 by wrapping.
	 */
	private int currentPage = 0;
	/**
	 * A fling must move more than 50 px sideways, and any nonzero horizontal speed is enough.
	 */
	private static final int FLING_MIN_DISTANCE = 50, FLING_MIN_VELOCITY = 0;
	private final int SHOW_NEXT = 9;
	private Handler handler;
	private String path;
	private FinalBitmap fb; // 轮播图更新
	public static String picUpdate_status = "no";
	/**
	 * Static store for login values (TotalFlow, UsedFlow, RestFlow, Point and others), written by
	 * praseLoginData and read by showVF for every logged-in page.
	 */
	public static Bundle bundle = new Bundle(); // 登录数据信息存储

	private Bitmap bm;
	private Timer timer;

	/**
	 * One map per ad with keys eventID, eventTitle, eventImagePath and eventUrl; praseCodeData
	 * clears and refills it.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>(); // 轮播条数据信息
	/**
	 * Number of ads asked for in the carousel request.
	 */
	private int num = Util.num; // 轮播条个数
	private int i = 0;
	private String from = "";
	/**
	 * Number of carousel pages: the ads, plus one traffic page when logged in. When it is zero,
	 * flings are ignored.
	 */
	private int length = 0;

	private Button btn_licai, btn_purchase, btn_share, btn_appstore,
			btn_loadyy_hall;
	private LinearLayout ll_licai, ll_purchase, ll_share, ll_appstore,
			ll_loadyy_hall;
	private TextView tv_licai, tv_purchase, tv_share, tv_appstore,
			tv_loadyy_hall;
	private boolean picthreadflag = false;
	/**
	 * Stops the usage warning from repeating; a return from the login screen resets it.
	 */
	private boolean warnflag = false;

	private Button btn_main_hdzq; // 活动

	private String imei = "";
	private String imsi = "";
	private String phone = "";

	private TextView tv_titlemessage; // 活动中心标题信息
	/**
	 * Link for the headline, set when the headline data is parsed; it stays null until that
	 * request finishes.
	 */
	private String titleMessage_url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view from an earlier call that is still attached is detached from its old parent
		// before a new layout is inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();

			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
		}

		// If the layout cannot be inflated, the whole process exits.
		try {
			view = inflater.inflate(R.layout.center, container, false);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
			return view;
		}
		showLeft = (ImageView) view.findViewById(R.id.btn_set);

		mInflater = (LayoutInflater) this.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		fl_vfimage = (FrameLayout) view.findViewById(R.id.fl_vfimage);

		viewFlipper = (ViewFlipper) view.findViewById(R.id.mViewFliper_vf);

		home_date_ratio_ly = (LinearLayout) view
				.findViewById(R.id.home_date_ratio_ly);
		tv_titlemessage = (TextView) view.findViewById(R.id.tv_titlemessage);
		tv_titlemessage.setOnClickListener(this);
		// Touches on the flipper go through onTouch into this detector, which calls back into the
		// OnGestureListener methods below.
		mGestureDetector = new GestureDetector(this);
		handler = new Handler();
		path = getActivity().getFilesDir().getPath() + "/";
		viewFlipper.setOnTouchListener(this);
		// Making the flipper long-clickable lets it consume touches, so it receives the move and
		// up events that a fling needs.
		viewFlipper.setLongClickable(true);

		// 登录显示
		tv_login = (TextView) view.findViewById(R.id.tv_login);
		tv_login.setOnClickListener(this);
		// 理财
		ll_licai = (LinearLayout) view.findViewById(R.id.ll_licai);
		btn_licai = (Button) view.findViewById(R.id.btn_licai);
		tv_licai = (TextView) view.findViewById(R.id.tv_licai);
		ll_licai.setOnClickListener(clickListener);
		btn_licai.setOnClickListener(clickListener);
		tv_licai.setOnClickListener(clickListener);
		// 购买
		ll_purchase = (LinearLayout) view.findViewById(R.id.ll_purchase);
		btn_purchase = (Button) view.findViewById(R.id.btn_purchase);
		tv_purchase = (TextView) view.findViewById(R.id.tv_purchase);
		ll_purchase.setOnClickListener(clickListener);
		btn_purchase.setOnClickListener(clickListener);
		tv_purchase.setOnClickListener(clickListener);
		// 分享
		ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
		btn_share = (Button) view.findViewById(R.id.btn_share);
		tv_share = (TextView) view.findViewById(R.id.tv_share);
		ll_share.setOnClickListener(clickListener);
		btn_share.setOnClickListener(clickListener);
		tv_share.setOnClickListener(clickListener);
		// app应用推广
		ll_appstore = (LinearLayout) view.findViewById(R.id.ll_appstore);
		btn_appstore = (Button) view.findViewById(R.id.btn_appstore);
		tv_appstore = (TextView) view.findViewById(R.id.tv_appstore);
		ll_appstore.setOnClickListener(clickListener);
		btn_appstore.setOnClickListener(clickListener);
		tv_appstore.setOnClickListener(clickListener);
		// 营业厅
		ll_loadyy_hall = (LinearLayout) view.findViewById(R.id.ll_loadyy_hall);
		btn_loadyy_hall = (Button) view.findViewById(R.id.btn_loadyy_hall);
		tv_loadyy_hall = (TextView) view.findViewById(R.id.tv_loadyy_hall);
		ll_loadyy_hall.setOnClickListener(clickListener);
		btn_loadyy_hall.setOnClickListener(clickListener);
		tv_loadyy_hall.setOnClickListener(clickListener);
		// 活动中心
		btn_main_hdzq = (Button) view.findViewById(R.id.btn_main_hdzq);
		btn_main_hdzq.setOnClickListener(clickListener);

		fb = FinalBitmap.create(this.getActivity());

		// Both requests run in parallel and may finish in any order; only the ad request rebuilds
		// the carousel.
		searchTitleAdvTask(); // 图片轮播
		searchTitleMessageTask(); // 标题信息

		// A non-empty stored number starts an automatic login, and tv_login stays hidden until
		// loginTask shows it again, whether login succeeds or fails.
		phone = getActivity()
				.getSharedPreferences("llh", 0).getString(
						"phone", "");

		if (phone != null && !phone.equals("")) {

			tv_login.setVisibility(View.GONE);
			// Must run before loginTask, because login() sends the imei and imsi it fills in.
			findMobileMessage();
			loginTask(); // 登录

		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the LoginActivity started from tv_login. On result code 0, the warning
		// flag is reset, the label is set to match Util.phone, and the carousel is rebuilt from
		// scratch.
		switch (requestCode) {
		case 1:
			switch (resultCode) {

			case 0:

				warnflag = false;

				if (Util.phone != null && !Util.phone.equals("")) {
					tv_login.setText("切换\n账号");
				} else {
					tv_login.setText("登录");
				}

				viewFlipper.removeAllViews();
				home_date_ratio_ly.removeAllViews();
				showAllVF();
				break;

			default:
				break;

			}
			break;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host activity must be a SlidingActivity, or this cast fails when the icon is tapped.
		showLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SlidingActivity) getActivity()).showLeft();
			}
		});

	}

	@Override
	public void onDestroy() {
		// The auto-advance loop sees this after its current sleep and stops.
		isRun = false;
		super.onDestroy();
	}

	/** click事件监听 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.ll_licai: // 理财
			case R.id.btn_licai:
			case R.id.tv_licai:

				Intent intent_licai = new Intent();
				intent_licai.setClass(getActivity(), MoneyTabActivity.class);
				checkifLogin(intent_licai);

				break;

			case R.id.ll_purchase: // 购买
			case R.id.btn_purchase:
			case R.id.tv_purchase:

				Intent intent_purchase = new Intent();
				intent_purchase.setClass(getActivity(),
						GprsPurchaseActivity.class);
				checkifLogin(intent_purchase);

				break;

			case R.id.ll_share: // 分享
			case R.id.btn_share:
			case R.id.tv_share:
				Intent intent_share = new Intent();
				intent_share.setClass(getActivity(), MyshareTabActivity.class);
				checkifLogin(intent_share);
				break;

			/** 活动中心 */
			case R.id.btn_main_hdzq: // 活动
				Intent intent17 = new Intent();
				intent17.setClass(getActivity(), ActivityTabActivity.class);
				checkifLogin(intent17);
				break;

			case R.id.ll_appstore: // 应用推广
			case R.id.btn_appstore:
			case R.id.tv_appstore:

				// The app wall opens without any login check.
				GdtAppwall wall = new GdtAppwall(getActivity(), "YOUR_APP_ID",
						"YOUR_POS_ID", false);
				wall.doShowAppWall();
				break;

			case R.id.ll_loadyy_hall: // 线上营业厅
			case R.id.btn_loadyy_hall:
			case R.id.tv_loadyy_hall:
				Intent intent_loadyy = new Intent();
				intent_loadyy.setClass(getActivity(),
						LocalBusinessHallActivity.class);
				checkifLogin(intent_loadyy);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * An empty Util.phone means not logged in, and Util.phone must not be null here. In that case
	 * a dialog offers the login screen, opened with startActivity so onActivityResult is not
	 * called, and the requested intent is not started.
	 */
	protected void checkifLogin(final Intent intent) {
		if (Util.phone.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示").setMessage("请您先登录")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			startActivity(intent);
		}
		
	}

	public boolean onTouchEvent(MotionEvent event) {

		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		Log.e("view", "onFling");

		// With length 0 there are no pages to turn. For example, a finger going from x=300 to
		// x=200 moves 100 px left, which is more than 50, so the next page is shown.
		if (length != 0) {
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {

				Log.e("fling", "left");
				showNextView();

				showNext = true;
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {

				Log.e("fling", "right");
				showPreviousView();

				showNext = false;
			}
		}

		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Every 8 seconds this posts SHOW_NEXT to mHandler, so the page changes happen on the thread
	 * that owns mHandler. isRun is checked again after the sleep, so no message is sent after
	 * onDestroy. showAllVF starts it only while it is still NEW, because a Thread cannot be
	 * started twice.
	 */
	Thread thread = new Thread() {

		public void run() {
			while (isRun) {
				try {

					sleep(8000);
					if (isRun) {

						Message msg = new Message();
						msg.what = SHOW_NEXT;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Thread.interrupted();

		}

	};

	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the fragment.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SHOW_NEXT:

				// Moves in the same direction as the user's last fling.
				if (showNext) {
					showNextView();
				} else {
					showPreviousView();
				}

				break;
			}
		};
	};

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
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return mGestureDetector.onTouchEvent(event);
	}

	// 向左划屏
	private void showNextView() {

		// Once the fragment is detached or destroyed, queued timer messages do nothing.
		if (isRun && getActivity() != null) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_left_out));
			// showVF builds and adds the target page, and then the flipper animates to it.
			showVF(currentPage, currentPage + 1);
			viewFlipper.showNext();
		}
	}

	// 向右划屏
	private void showPreviousView() {

		if (isRun && getActivity() != null) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.push_right_out));
			// Same as showNextView, but moves one page back, with wrapping in showVF.
			showVF(currentPage, currentPage - 1);

			viewFlipper.showPrevious();
		}
	}

	// 初始展示轮播图
	private void showAllVF() {

		// Example: 3 ads while logged in gives length 4, with the traffic page at 0 and ads at
		// pages 1 to 3; logged out, length is 3.
		length = 0;

		if (Util.phone != null && !Util.phone.equals("")) {

			length = dataList.size() + 1;

		} else {
			length = dataList.size();
		}
		// The page-indicator dots must exist before showVF calls displayRatio.
		showRatio(); // 展示比率
		// Passing 0 as the target always shows the first page, because wrapping only happens for
		// targets outside 0..length-1.
		showVF(currentPage, 0);

		isRun = true;
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		}

	}

	@SuppressLint("InflateParams")
	protected void showVF(int curr, int next) {

		View v = null;
		// Wraps around. With length 4, going forward from 3 to 4 lands on 0, and going back from 0
		// to -1 lands on 3.
		if (curr < next && next > (length - 1)) {
			next = 0;
		} else if (curr > next && next < 0) {
			next = (length - 1);
		}

		currentPage = next;

		displayRatio(currentPage, length);
		// Logged out, the page index is the dataList index. An empty image path shows the
		// load_fail drawable; otherwise FinalBitmap loads the image into the view.
		if (Util.phone == null || Util.phone.equals("")) {

			v = mInflater.inflate(R.layout.fliper_item, null);
			ImageView iv = (ImageView) v.findViewById(R.id.iv_vfImage);
			String eventImagePath = dataList.get(next).get("eventImagePath");
			if (eventImagePath == null || eventImagePath.equals("")) {
				iv.setBackgroundResource(R.drawable.load_fail);
			} else {
				fb.display(iv, eventImagePath);
			}

		} else {

			// Every logged-in page parses these values before it decides what to show, so bundle
			// must already hold them.
			final String point = bundle.getString("Point");
			String restFlow = bundle.getString("RestFlow");
			String usedFlow = bundle.getString("UsedFlow");

			// Rounded to two decimals, half up; for example, 40.456 becomes "40.46".
			BigDecimal a4 = new BigDecimal(Double.parseDouble(restFlow));
			restFlow = a4.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			BigDecimal a5 = new BigDecimal(Double.parseDouble(usedFlow));
			usedFlow = a5.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
			double restFlowDouble = Double.parseDouble(restFlow);
			String totalFlow = bundle.getString("TotalFlow");

			// Rest divided by total, with a scale argument of 2. For example, 40 of 100 gives 0.4,
			// so restPercent is 40.
			double rest = BigDecimalUtil.div(Double.parseDouble(restFlow),
					Double.parseDouble(totalFlow), 2);

			final int restPercent = (int) (rest * 100);

			// While logged in, page 0 is always the traffic page.
			if (currentPage == 0) { // 登录后第一页显示流量信息

				v = mInflater.inflate(R.layout.wave, null);

				WaveView waveView = (WaveView) v.findViewById(R.id.wave_view);
				waveView.setProgress(50);
				// 手机号
				TextView tv_phone = (TextView) v.findViewById(R.id.tv_phone);
				tv_phone.setText(Util.phone);
				// 已用流量
				TextView tv_usedflow = (TextView) v
						.findViewById(R.id.tv_usedflow);
				tv_usedflow.setText(usedFlow);
				// 剩余流量
				TextView tv_restflow = (TextView) v
						.findViewById(R.id.tv_restflow);
				tv_restflow.setText(restFlow);
				// 我的积分
				TextView tv_point = (TextView) v.findViewById(R.id.tv_point);
				tv_point.setText(point + "积分");
				// 剩余流量百分比
				TextView tv_flowdetail = (TextView) v
						.findViewById(R.id.tv_flowdetail);
				tv_flowdetail.setText(restPercent + "%");
				// 流量清零天数
				Calendar c = Calendar.getInstance();
				// Days left including today; in a 31-day month on the 20th, that is 31 - 20 + 1 =
				// 12.
				int d = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				int now = c.get(Calendar.DATE);
				int left = d - now + 1;
				TextView tv_cleartime = (TextView) v
						.findViewById(R.id.tv_cleartime);
				tv_cleartime.setText(left + "天");

				// 显示矩形区域
				final WaterLoad mv_waterload = (WaterLoad) v
						.findViewById(R.id.mv_waterload);
				// The percentage times 100; for example, 40 becomes 4000.
				int level = restPercent * 100;
				mv_waterload.setProgress(level);
				// The height is only known after layout, so the width is set to match it in a
				// one-time listener. The listener removes itself first, because setLayoutParams
				// triggers another layout pass.
				ViewTreeObserver vto2 = mv_waterload.getViewTreeObserver();
				vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						mv_waterload.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mv_waterload
								.getLayoutParams();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mv_waterload
								.getLayoutParams();
						lParams.width = mv_waterload.getHeight(); // 设置新的宽度
						mv_waterload.setLayoutParams(lParams);

					}
				});

				/**
				 * 流量预警
				 */
				showFlowWarn(usedFlow);

				// 显示水的进度
				TextView tv_waterflow = (TextView) v
						.findViewById(R.id.tv_waterflow);
				tv_waterflow.setText(restPercent + "%");

				// Saves the remaining percentage under "popflow" in the "llh" preferences.
				SharedPreferences sp = getActivity().getSharedPreferences(
						"llh", 0);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("popflow", restPercent + "%");
				editor.commit();

			} else {

				// Ad pages are shifted by one because page 0 is the traffic page, so page n shows
				// dataList entry n-1.
				v = mInflater.inflate(R.layout.fliper_item, null);
				ImageView iv = (ImageView) v.findViewById(R.id.iv_vfImage);
				String eventImagePath = dataList.get(next - 1).get(
						"eventImagePath");
				if (eventImagePath == null || eventImagePath.equals("")) {
					iv.setBackgroundResource(R.drawable.load_fail);
				} else {
					fb.display(iv, eventImagePath);
				}
				fb.configLoadfailImage(R.drawable.load_fail);
			}

		}

		// Removing the oldest child before adding keeps at most two pages in the flipper: the one
		// on screen and the incoming one.
		if (viewFlipper.getChildCount() > 1) {
			viewFlipper.removeViewAt(0);
		}
		if (v != null) {
			viewFlipper.addView(v);
		}

	}

	/**
	 * Adds one dot per page, counted the same way as length in showAllVF. Dots are appended, so
	 * the container must be emptied before a rebuild.
	 */
	protected void showRatio() {

		int length = 0;

		if (Util.phone != null && !Util.phone.equals("")) {

			length = dataList.size() + 1;

		} else {
			length = dataList.size();
		}

		for (int i = 0; i < length; i++) {
			final ImageView imageViewAdd = new ImageView(getActivity());
			imageViewAdd.setBackgroundResource(R.drawable.filper_radio_style);
			home_date_ratio_ly.addView(imageViewAdd);

		}

	}

	// 显示比率
	private void displayRatio(int currentPage, int length) {

		// Clears every dot and then selects the current one, which assumes there are at least
		// length dots.
		if (length != 0) {
			for (int i = 0; i < length; i++) {
				((ImageView) home_date_ratio_ly.getChildAt(i))
						.setSelected(false);
			}

			((ImageView) home_date_ratio_ly.getChildAt(currentPage))
					.setSelected(true);
		}
	}

	/**
	 * 流量预警
	 */
	private void showFlowWarn(String userflow) {

		// An empty Util.flowwarn means no threshold. For example, with a threshold of "40" and
		// used "60.00", 40 <= 60, so if Util.ifwarn is set and no warning has been shown yet, the
		// toast appears once.
		float warn = 0;
		if (!Util.flowwarn.equals("")) {
			warn = Float.parseFloat(Util.flowwarn);
		}

		float use = Float.parseFloat(userflow);

		boolean ifwarn = Util.ifwarn;

		if (ifwarn) {

			if (!Util.flowwarn.equals("") && warn <= use && !warnflag) {

				Util.showToast(getActivity(),
						"您本月的流量使用已达到" + Util.flowwarn + "M");
				warnflag = true;

			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_login:

			Intent intent = new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			// When the label offers to switch accounts, the stored number and the shared login
			// state are cleared and length drops by one for the removed traffic page.
			// onActivityResult then rebuilds the carousel.
			if (tv_login.getText().equals("切换\n账号")) {
				SharedPreferences mySharedPreferences = getActivity()
						.getSharedPreferences("llh", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.remove("phone");
				editor.commit();

				currentPage = 0;
				length--;
				Util.phone = "";
				Util.ifwarn = false;
				Util.flowwarn = "";
				startActivityForResult(intent, 1);
			} else {
				startActivityForResult(intent, 1);
			}

			break;

		/** 用户标题中心活动 */
		case R.id.tv_titlemessage: // 消息中心标题信息

			Intent it = new Intent(getActivity(), ActivityDetailActivity.class);
			// This local bundle hides the static login bundle field.
			Bundle bundle = new Bundle();
			bundle.putString("url", titleMessage_url);
			it.putExtras(bundle);
			startActivity(it);

			break;
		}
	}

	/**** 轮播图数据 ****/
	/** 轮播图查询 */
	private void searchTitleAdvTask() {

		// Fetches the ads in the background and parses them on the main thread. An empty or null
		// reply becomes code 23, which, like any state other than 1, goes to the failure branch.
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

				// Skips all view work if the fragment has been detached while the request was
				// running.
				if (getActivity() == null) {
					return;
				}
				int ret = 0;
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle mobile_data = praseCodeData(jsondata);
					String strState = mobile_data.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:

					viewFlipper.removeAllViews();
					home_date_ratio_ly.removeAllViews();
					showAllVF();

					break;
				default:
					// On failure, a placeholder entry with an empty image path is added, so the
					// carousel gets a page showing the load_fail drawable.
					Util.showToast(getActivity(), "获取广告信息失败");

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

	/** 轮播图接口查询 */
	private String searchTitleAdv() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("num");
		proInfo.setValue(num);
		proInfoList.add(proInfo);

		String jsondata = "";
		// In debug mode, fixed JSON with state 1 and two entries is used in place of the network
		// call.
		if (Util.debug) {
			jsondata = "{'state':1,'data':["
					+ "{'eventid':'1','eventtitle':'广告1','eventimagepath':'ipad air 16G',"
					+ "'eventurl':'3600'},"
					+ "{'eventid':'2','eventtitle':'广告2','eventimagepath':'ipad air 32G',"
					+ "'eventurl':'4200'}" + "]}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Event, Util.third_level_Event,
					Util.queryGuangTop_url, proInfoList);
		}
		return jsondata;
	}

	/**
	 * Runs in onPostExecute on the main thread, so dataList is not changed while showVF reads it.
	 * A JSON null read through getString arrives as the text "null", so it is stored as empty.
	 */
	private Bundle praseCodeData(String jsondata) {

		dataList.clear();
		Bundle bundle = new Bundle();

		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String eventID = item.getString("eventid");
					String eventTitle = item.getString("eventtitle");
					String eventImagePath = item.getString("eventimagepath");
					String eventUrl = item.getString("eventurl");

					Map<String, String> map = new HashMap<String, String>();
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
		// A reply that yields no ads is forced to state "0"; for example, state 1 with an empty
		// data array still takes the failure branch.
		if (dataList.isEmpty()) {
			bundle.putString("state", "0");
		}

		return bundle;
	}

	/**** 标题信息数据 ****/
	/** 标题信息查询 */
	private void searchTitleMessageTask() {

		// The parsed state is not acted on; the visible effect is praseMessageData setting the
		// headline text and link while on the main thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return searchTitleMessage();
			}

			@Override
			protected void onPostExecute(String jsondata) {

				int ret = 0;
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle mobile_data = praseMessageData(jsondata);
					String strState = mobile_data.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {

				default:
					break;
				}
			}
		}.execute();

	}

	/** 标题信息查询接口 */
	private String searchTitleMessage() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("num");
		// Asks for a single headline entry.
		proInfo.setValue(1);
		proInfoList.add(proInfo);

		String jsondata = "";
		if (Util.debug) {
			jsondata = "{'state':1,'data':["
					+ "{'eventid':'1','eventtitle':'广告1','eventimagepath':'ipad air 16G',"
					+ "'eventurl':'3600'},"
					+ "{'eventid':'2','eventtitle':'广告2','eventimagepath':'ipad air 32G',"
					+ "'eventurl':'4200'}" + "]}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Event, Util.third_level_Event,
					Util.queryInfoTop_url, proInfoList);
		}
		return jsondata;
	}

	private Bundle praseMessageData(String jsondata) {

		Bundle bundle = new Bundle();

		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					// Each entry overwrites the last one, so the final entry in the array decides
					// the headline and its link.
					tv_titlemessage.setText(item.getString("eventtitle"));
					titleMessage_url = item.getString("eventurl");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bundle;
	}

	/** 登录 */
	// 获取手机当前状态信息
	private void findMobileMessage() {

		// These lookups need the READ_PHONE_STATE permission. A null ID is stored as an empty
		// string, so the login request still carries a value.
		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);

		imei = telephonyManager.getDeviceId();

		if (imei == null) {
			imei = "";
		}

		imsi = telephonyManager.getSubscriberId();

		if (imsi == null) {
			imsi = "";
		}

	}

	/** 用户登录 */
	private void loginTask() {

		// On state 1, praseLoginData has already set Util.phone and filled bundle, so showAllVF
		// counts the traffic page. On any other state, the login label is shown again with an
		// error toast.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return login();
			}

			@Override
			protected void onPostExecute(String jsondata) {

				if (getActivity() == null) {
					return;
				}
				int ret = 0;
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle mobile_data = praseLoginData(jsondata);
					String strState = mobile_data.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:

					if (Util.phone != null && !Util.phone.equals("")) {
						tv_login.setText("切换\n账号");
					} else {
						tv_login.setText("登录");
					}

					tv_login.setVisibility(View.VISIBLE);

					viewFlipper.removeAllViews();
					home_date_ratio_ly.removeAllViews();
					showAllVF();
					break;
				default:
					tv_login.setVisibility(View.VISIBLE);
					Util.showToast(getActivity(), "登录失败，请重新登录");
					break;
				}
			}
		}.execute();
	}

	// 登录接口查询
	private String login() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// The number is sent encrypted; if encryption throws, an empty string is sent instead.
			str = DES.encryptDES(phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("code");
		// An empty code and isfirstlogin set to 0 make this a repeat login using the stored
		// number.
		proInfo.setValue("");
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("imei");
		proInfo.setValue(imei);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("imsi");
		proInfo.setValue(imsi);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("no");
		proInfo.setValue(Util.no);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("isfirstlogin");
		proInfo.setValue(0);
		proInfoList.add(proInfo);

		String jsondata = "";
		// In debug mode, fixed login JSON with state 1 is used in place of the network call.
		if (Util.debug) {
			jsondata = "{'state':1,'data':{"
					+ "'flowwarn':'40','ifwarn':'1',"
					+ "'autoupdate':'1',"
					+ "'totalflow':'100','usedflow':'60','restflow':'40',"
					+ "'point':'100','userpoint':'50',"
					+ "'todaypoint':'5','ranking':'101'" + "}}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Users, Util.third_level_Users,
					Util.login_url, proInfoList);
		}
		return jsondata;
	}

	/**
	 * The state goes into the returned bundle1, while the login values go into the static bundle.
	 * Util.phone is set only when a data object exists. If a key is missing, copying stops there,
	 * and keys already copied stay in bundle.
	 */
	@SuppressWarnings("static-access")
	private Bundle praseLoginData(String jsondata) {

		Bundle bundle1 = new Bundle();

		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle1.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject job = jsonObject.getJSONObject("data");
				Util.phone = this.phone;
				bundle.putString("TotalFlow", job.getString("totalflow"));
				bundle.putString("UsedFlow", job.getString("usedflow"));
				bundle.putString("RestFlow", job.getString("restflow"));
				bundle.putString("Point", job.getString("point")); // 总积分
				bundle.putString("Userpoint", job.getString("userpoint")); // 用户总积分
				bundle.putString("TodayPoint", job.getString("todaypoint")); // 今日已获得积分
				bundle.putString("Ranking", job.getString("ranking")); // 排名
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bundle1;
	}

}
