/*
 * My orders screen: three tab labels over a pager of all, unpaid and finished order fragments. The
 * two are kept in sync both ways: tapping a tab moves the pager, and a page change recolours the
 * tabs.
 */
package com.renmefen.llh.mine;

import java.util.ArrayList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.adapters.MyFragmentPagerAdapter;

/**
 * 我的订单：全部、未支付、已完成三个页卡
 */
public class Order extends FragmentActivity {

	/**
	 * Tab i labels pager page i, so the order of the tabs and the fragments must match.
	 */
	private TextView[] tabs = new TextView[3];
	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_order);
		((TextView) findViewById(R.id.tv_title)).setText("我的订单");
		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tabs[0] = (TextView) findViewById(R.id.tv_tab_activity_all);
		tabs[1] = (TextView) findViewById(R.id.tv_tab_activity);
		tabs[2] = (TextView) findViewById(R.id.tv_tab_groups);

		ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
		fragmentsList.add(OrderAll.newInstance("OrderAll."));
		fragmentsList.add(OrderNotpay.newInstance("OrderNotpay."));
		fragmentsList.add(OrderAlready.newInstance("OrderAlready."));
		mPager = (ViewPager) findViewById(R.id.vPager);
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		// onPageSelected fires for swipes and for setCurrentItem changes, so tab taps also
		// recolour the tabs through here.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPager.setCurrentItem(index);
				}
			});
		}
		// The listener does not fire for the initial page, so page 0's tab is highlighted by hand.
		selectTab(0);
	}

	// 设置选项卡颜色
	private void selectTab(int index) {
		// The tab at index gets the selected colour and every other tab gets the unchecked colour.
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getResources().getColor(i == index
					? R.color.pub_two_txt_selected : R.color.pub_two_txt_unchecked));
		}
	}
}
