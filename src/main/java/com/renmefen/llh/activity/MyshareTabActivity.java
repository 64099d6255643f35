/*
 * Hosts a two-tab screen whose ViewPager holds the InvitaFriendsActivity and GiveScoresActivity
 * fragments. Tapping a tab title moves the pager, and each page change slides an underline image
 * between the two halves of the screen and swaps the title colors. onCreate runs InitWidth first
 * because onPageSelected reads the underline offsets it computes, and InitTextView before
 * setOnClick, which uses the back image InitTextView finds.
 */
package com.renmefen.llh.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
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

public class MyshareTabActivity extends FragmentActivity {
	private ViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	private TextView tvTabNOw, tvTabHistry;
	private TextView title_name;
	private LinearLayout ll_bottom_line;
	private LinearLayout ll_bottom_line_histry;
	private ImageView img_mysheretab, imageview_back;

	private int position_one;
	private ImageView ivBottomLine;
	private int bottomLineWidth;
	/**
	 * Selected page index, compared in onPageSelected to choose the slide direction.
	 */
	private int currIndex = 0;
	/**
	 * Left margin that centers the underline in the first half of the screen; position_one is
	 * where the second half begins.
	 */
	private int offset = 0;

	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mysharetab);
		resources = getResources();
		InitWidth();
		InitTextView();
		InitViewPager();
		setOnClick();
	}

	private void setOnClick() {
		imageview_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyshareTabActivity.this.onBackPressed();
			}
		});
	}

	private void InitTextView() {
		title_name = (TextView) findViewById(R.id.title_name);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name.setText("我的分享");
		tvTabNOw = (TextView) findViewById(R.id.tv_tab_activity);
		tvTabHistry = (TextView) findViewById(R.id.tv_tab_groups);
		ll_bottom_line = (LinearLayout) findViewById(R.id.ll_bottom_line);
		ll_bottom_line_histry = (LinearLayout) findViewById(R.id.ll_bottom_line_histry);
		img_mysheretab = (ImageView) findViewById(R.id.img_mysheretab);
		img_mysheretab.setBackgroundResource(R.drawable.btn_fxjl);
		// The share image opens ShareRecordTabActivity.
		img_mysheretab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyshareTabActivity.this, ShareRecordTabActivity.class);
				startActivity(intent);
			}
		});
		tvTabNOw.setOnClickListener(new MyOnClickListener(0));
		tvTabHistry.setOnClickListener(new MyOnClickListener(1));
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		fragmentsList = new ArrayList<Fragment>();
		Fragment friendsFragment = InvitaFriendsActivity.newInstance("Hello Friends.");
		Fragment activityfragment = GiveScoresActivity.newInstance("Hello Activity.");
		fragmentsList.add(friendsFragment);
		fragmentsList.add(activityfragment);
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		// The change listener is set after selecting page 0, so that initial selection plays no
		// animation.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page this listener selects, 0 or 1 as passed in InitTextView.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	/**
	 * 为选项卡绑定监听器
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			Animation animation = null;
			switch (index) {
			case 0:
				// Moving to the first tab slides the underline from position_one back to 0 and
				// dims the other title.
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tvTabHistry.setTextColor(resources.getColor(R.color.setabout));
				}
				tvTabNOw.setTextColor(resources.getColor(R.color.bulebg));
				break;
			case 1:
				if (currIndex == 0) {
					// Moving to the second tab slides from offset to position_one.
					animation = new TranslateAnimation(offset, position_one, 0, 0);
					tvTabNOw.setTextColor(resources.getColor(R.color.setabout));
				}
				tvTabHistry.setTextColor(resources.getColor(R.color.bulebg));
				break;
			default:
				break;
			}
			currIndex = index;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}
	};

	/**
	 * 初始化头标宽度
	 */
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Example: a 720-pixel screen and a 100-pixel underline give offset (360 - 100) / 2 = 130
		// and position_one 360.
		offset = (int) ((screenW / 2.0 - bottomLineWidth) / 2);
		position_one = (int) (screenW / 2.0);
	}
}
