/*
 * Shows four swipeable pages, each backed by a fragment, under a row of tab labels with an
 * underline image that slides beneath the selected label. onCreate first measures the screen to
 * get the underline's start offset and each tab slot's x position, then binds the header views,
 * then builds the pager. Tapping a label only asks the pager to change page, so taps and swipes
 * both reach onPageSelected. That method recolours the labels and animates the underline from the
 * old slot to the new one, keeping currIndex as the shared record of the last page.
 */
package com.renmefen.llh.activity.appstore;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.adapters.MyFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppStoreActivity extends FragmentActivity {
	private static final String TAG = "CustomerActivity";
	private LinearLayout ll_back;
	private ImageView ivBottomLine; // 动画图片
	private TextView title_button;
	private ImageView imageview_back;
	private TextView title_name;
	private TextView tvTabGame;
	private TextView tvTabVideo;
	private TextView tvTabApplication;
	private TextView tvTabOther;
	/**
	 * Starts at 0 to match the pager's first page; onPageSelected reads it to choose which label
	 * to grey out and where the underline animation starts.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bottomLineWidth;// 动画图片宽度
	/**
	 * Left margin that centres the underline inside the first quarter-width slot; it is used as
	 * the start x only when leaving page 0.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * X of the second slot, one quarter of the screen width; position_two and position_three are
	 * its multiples.
	 */
	private int position_one;// 动画图片偏移量
	private int position_two;// 动画图片偏移量
	private int position_three;// 动画图片偏移量
	private ViewPager mPager;// 页卡内容
	private ArrayList<Fragment> fragmentsList;
	/**
	 * Static, so this value is shared by every instance of the activity and can be reached from
	 * other classes without a reference to one.
	 */
	public static String appname = "";
	public static String appid = ";";
	public static Map<String, Boolean> downMap = new HashMap<String, Boolean>();

	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appstore);
		// 获得一个resource对象，该对象用来获得颜色
		resources = getResources();
		// InitWidth runs first so the slot positions exist before any page change can animate.
		InitWidth();// 设置动画图片宽度居中
		InitTextView();// 获得控件
		InitViewPager();// 加载每个表的fragment
		// Must follow InitTextView, which looks up ll_back; called earlier, the listener would be
		// set on null.
		setOnclick();

	}



	private void setOnclick() {
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same behaviour as the hardware back key, which by default finishes this
				// activity.
				AppStoreActivity.this.onBackPressed();
			}
		});

	}

	/******************
	 * 初始化头标 顶部导航条
	 ******************/
	private void InitTextView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) this.findViewById(R.id.imageview_back);
		title_name = (TextView) this.findViewById(R.id.title_name);
		title_name.setText("应用商汇");
		title_button = (TextView) this.findViewById(R.id.title_button);
		title_button.setVisibility(View.GONE);

		// 选项卡
		tvTabGame = (TextView) findViewById(R.id.tv_tab_game);
		tvTabVideo = (TextView) findViewById(R.id.tv_tab_video);
		tvTabApplication = (TextView) findViewById(R.id.tv_tab_application);
		tvTabOther = (TextView) findViewById(R.id.tv_tab_other);
		

		// These indices must match the order in which InitViewPager adds the fragments.
		tvTabGame.setOnClickListener(new MyOnClickListener(0));
		tvTabVideo.setOnClickListener(new MyOnClickListener(1));
		tvTabApplication.setOnClickListener(new MyOnClickListener(2));
		tvTabOther.setOnClickListener(new MyOnClickListener(3));
	}

	// 头标点击监听
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// When the index differs from the current page, the pager animates there and calls
			// onPageSelected.
			mPager.setCurrentItem(index);
		}
	};

	/******************
	 * 初始化ViewPager
	 ******************/
	/** 为选项卡绑定指定Fragment */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		fragmentsList = new ArrayList<Fragment>();

		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.appstore_game, null);
		Fragment gameFragment = GameFragment.newInstance("Hello Game.");

		Fragment videofragment = VideoFragment.newInstance("Hello Video.");
		Fragment applicatpFragment = ApplicationFragment
				.newInstance("Hello Application.");
		Fragment otherFragment = OtherFragment.newInstance("Hello Other.");

		fragmentsList.add(gameFragment);
		fragmentsList.add(videofragment);
		fragmentsList.add(applicatpFragment);
		fragmentsList.add(otherFragment);

		// The adapter pages follow the list order, so index 0 is the game fragment and index 3 is
		// the other fragment.
		mPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentsList));
		mPager.setCurrentItem(0);
		// The listener is attached after setCurrentItem(0), so no onPageSelected fires at startup
		// and the first page's state rests on currIndex starting at 0.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * ViewPager切换监听方法
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int number) {
			Animation animation = null;
			switch (number) {
			// Each case greys the previous label and makes the new one blue, e.g. on a 1080 px
			// screen with a 100 px line, going from page 0 to 2 slides x from 85 to 540.
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tvTabVideo.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, 0, 0, 0);
					tvTabApplication.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, 0, 0, 0);
					tvTabOther
							.setTextColor(resources.getColor(R.color.light_gray));
				}
				tvTabGame.setTextColor(resources.getColor(R.color.bulebg));
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one, 0,
							0);
					tvTabGame.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,
							position_one, 0, 0);
					tvTabApplication.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three,
							position_one, 0, 0);
					tvTabOther
							.setTextColor(resources.getColor(R.color.light_gray));
				}
				tvTabVideo.setTextColor(resources.getColor(R.color.bulebg));
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0,
							0);
					tvTabGame.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_two, 0, 0);
					tvTabVideo.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three,
							position_two, 0, 0);
					tvTabOther
							.setTextColor(resources.getColor(R.color.light_gray));
				}
				tvTabApplication.setTextColor(resources.getColor(R.color.bulebg));
				break;
			case 3:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_three,
							0, 0);
					tvTabGame.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_three, 0, 0);
					tvTabVideo.setTextColor(resources
							.getColor(R.color.light_gray));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,
							position_three, 0, 0);
					tvTabApplication.setTextColor(resources
							.getColor(R.color.light_gray));
				}
				tvTabOther.setTextColor(resources.getColor(R.color.bulebg));
				break;
			}
			// Updated before the next selection so that call knows which slot the underline is
			// leaving.
			currIndex = number;
			// TranslateAnimation moves only the drawing, not the view, so without fill-after the
			// line would snap back to its layout position.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}
	}

	/*****************************************
	 * 设置滑动条的宽度为屏幕的1/4(根据Tab的个数而定)
	 *****************************************/
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// The layout must give the underline an exact width; match_parent or wrap_content would
		// give the negative constants -1 or -2 here.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		Log.d(TAG, "cursor imageview width=" + bottomLineWidth);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Half the slack between a quarter slot and the line, e.g. (1080 / 4.0 - 100) / 2 = 85.
		offset = (int) (((screenW / 4.0) - bottomLineWidth) / 2);
		Log.i(TAG, "offset=" + offset);
		// The cast truncates, so on a screen width not divisible by four the slots drift left by
		// under a pixel each.
		position_one = (int) (screenW / 4.0);
		position_two = position_one * 2;
		position_three = position_one * 3;
	}
}
