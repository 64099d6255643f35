/*
 * Hosts a two-page ViewPager holding the money page and the lottery page, with a back icon, two
 * tab labels and a sliding bottom-line indicator. onCreate sets the layout, then computes the
 * indicator geometry, wires the labels and builds the pager, in that order, because the geometry
 * fields are read whenever a page is selected. Tab clicks move the pager and re-point the shared
 * top image at the details screen or the lottery-results screen. Page changes recolour the labels
 * and slide the indicator, with currIndex tracking the page shown before.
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
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.adapters.MyFragmentPagerAdapter;

import java.util.ArrayList;

public class MoneyTabActivity extends FragmentActivity implements View.OnClickListener{
	private ImageView img_moneyTab_fh, img_moneyTab_top;
	private ViewPager mPager;// 页卡内容
	private ArrayList<Fragment> fragmentsList;
	
	private ImageView ivBottomLine;
	private TextView tv_moneytab_lc, tv_moneytab_cj;
	private int currIndex = 0;
	private int bottomLineWidth;  //指示条宽度   
	private int offset = 0;    //动画图片偏移量
	private int position_one;
	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView; requesting one after the
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.moneytab);// 切换给moneytab.xml
		
		resources = getResources();
		
		InitWidth();
		
		InitTextView();

		InitViewPager();

	}


	private void InitTextView() {
		img_moneyTab_fh = (ImageView) findViewById(R.id.img_moneyTab_fh);
		img_moneyTab_fh.setOnClickListener(this);
		tv_moneytab_lc = (TextView) findViewById(R.id.tv_moneytab_lc);
		tv_moneytab_cj = (TextView) findViewById(R.id.tv_moneytab_cj);
		img_moneyTab_top = (ImageView) findViewById(R.id.img_moneyTab_top);
		
		tv_moneytab_lc.setOnClickListener(new MyOnClickListener(0));
		tv_moneytab_cj.setOnClickListener(new MyOnClickListener(1));
	}

	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);

		fragmentsList = new ArrayList<Fragment>();
		Fragment moneyfragment = MoneyActivity.newInstance("Hello Friends.");// 理财
		Fragment lotteryfragment = LotteryActivity.newInstance("Hello Activity.");// 抽奖

		fragmentsList.add(moneyfragment);
		fragmentsList.add(lotteryfragment);

		mPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentsList));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// The width comes from the layout parameters, not from a measured size, because the view
		// has not been laid out yet.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		
		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenW = dm.widthPixels;// 获取分辨率宽度   
		// Centres the line within the first half of the screen. With screenW 1080 and a 200-pixel
		// line, offset is (540 - 200) / 2 = 170 and position_one is 540.
		offset = (int) (((screenW / 2.0) - bottomLineWidth) / 2);//图片偏移量
		position_one = (int) (screenW / 2.0);    //第二个tab页面移动偏移度：屏幕总宽度一半
	}

	
	/**
	 * Each label gets its own listener with a fixed page index. The listener also swaps the top
	 * image's drawable and click target, replacing whatever listener the fragment attached in
	 * setUserVisibleHint.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
			if(index==0){
				img_moneyTab_top.setBackgroundResource(R.drawable.lcxq);
				
				img_moneyTab_top.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(MoneyTabActivity.this, LcxqActivity.class);
						startActivityForResult(i, 5);
					}
				});
			}else{
				img_moneyTab_top.setBackgroundResource(R.drawable.cjjl);
				
				img_moneyTab_top.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(MoneyTabActivity.this, LotteryResultsActivity.class);
						startActivity(i);
					}
				});
			}
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		
		

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
					tv_moneytab_cj.setTextColor(resources.getColor(R.color.setabout));
				}
				tv_moneytab_lc.setTextColor(resources.getColor(R.color.bulebg));

				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one, 0, 0);
					tv_moneytab_lc.setTextColor(resources.getColor(R.color.setabout));
				}
				tv_moneytab_cj.setTextColor(resources.getColor(R.color.bulebg));
				break;
				
			}
			currIndex = arg0;  
			animation.setFillAfter(true);// True:图片停在动画结束位置（不回到起点）   
			animation.setDuration(300);  
			ivBottomLine.startAnimation(animation);
		}
		


		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_moneyTab_fh:
			// The back icon behaves like the system back key.
			onBackPressed();
			break;

		default:
			break;
		}
	}
}
