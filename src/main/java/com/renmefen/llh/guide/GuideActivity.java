/*
 * Four-page intro pager built from four layouts that are inflated once and kept in a list. The
 * start image on the last page ends the guide. On the first tap ever, it clears the isFirstIn flag
 * in first_pref and opens the sliding main screen; on later runs it only finishes.
 */
package com.renmefen.llh.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;

import java.util.ArrayList;

/**
 * 用户指南：四页引导图，最后一页点"开始"。第一次运行时记下已看过(first_pref.isFirstIn)并进入首页
 */
public class GuideActivity extends Activity {
	/**
	 * All four pages are inflated up front, and the adapter adds and removes these same view
	 * objects.
	 */
	private ArrayList<View> views = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_guide);
		int[] pages = { R.layout.sys_guide_one, R.layout.sys_guide_two,
				R.layout.sys_guide_three, R.layout.sys_guide_four };
		for (int page : pages) {
			views.add(getLayoutInflater().inflate(page, null));
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are their own keys, because instantiateItem returns the view itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The stored view is added each time; destroyItem removes it, so it never has a
				// parent when re-added.
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Index 3 is the fourth layout, which must contain iv_start.
		views.get(3).findViewById(R.id.iv_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getSharedPreferences("first_pref", MODE_PRIVATE);
				// The default of true makes a missing key count as a first run.
				if (preferences.getBoolean("isFirstIn", true)) {
					// commit writes synchronously, so the flag is saved before the next screen
					// starts.
					preferences.edit().putBoolean("isFirstIn", false).commit();
					startActivity(new Intent(GuideActivity.this, SlidingActivity.class));
				}
				// Runs in both cases, so the guide closes whether or not the main screen was
				// opened.
				finish();
			}
		});
	}
}
