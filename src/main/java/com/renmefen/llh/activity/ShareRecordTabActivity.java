/*
 * Reuses the two-tab share screen inherited from MyshareTabActivity for share records. It relabels
 * the title and both tabs, and hides the ll_record view. It then gives the pager a new adapter
 * whose two pages list whom the user shared with and who shared with the user.
 */
package com.renmefen.llh.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.adapters.MyFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 分享记录：与"我的分享"同一个两页的界面，两页换成我分享给谁、谁分享给我
 */
public class ShareRecordTabActivity extends MyshareTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The views looked up below come from the layout that super.onCreate installs, since this
		// class sets none itself, so it has to run first.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_name)).setText("分享记录");
		((TextView) findViewById(R.id.tv_tab_activity)).setText("我分享给谁");
		((TextView) findViewById(R.id.tv_tab_groups)).setText("谁分享给我");
		findViewById(R.id.ll_record).setVisibility(View.GONE);
		// Setting a fresh adapter replaces whatever pages the pager had. List order is page order
		// and must match the two tab labels above.
		ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
		fragmentsList.add(MyShareActivity.newInstance("我分享给谁"));
		fragmentsList.add(WhoShareActivity.newInstance("谁分享给我"));
		((ViewPager) findViewById(R.id.vPager)).setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
	}
}
