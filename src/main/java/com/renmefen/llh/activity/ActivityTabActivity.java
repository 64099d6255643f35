/*
 * Hosts three fragment tabs in a ViewPager, with three text labels above it and an underline image
 * that slides under the selected label. onCreate runs its steps in order. InitWidth derives the
 * underline geometry from the screen width, InitTextView binds the views, and InitViewPager builds
 * the three pages. setOnClick must follow InitTextView, because imageview_back is only bound
 * there. Tapping a label calls setCurrentItem, and swiping changes the page directly; both lead to
 * onPageSelected. That method animates the underline and recolours the labels, using currIndex as
 * the shared record of the previous page.
 */
package com.renmefen.llh.activity;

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

public class ActivityTabActivity extends FragmentActivity {
	private ImageView ivBottomLine;
	private TextView tv_dqrm,tv_lsjd,tv_myhd;
	private ViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	private ImageView imageview_back;
	private TextView title_name;
	private LinearLayout ll_bottom_line;
	/**
	 * Previously selected page, 0 to 2, used to pick the start X of the next underline animation.
	 */
	private int currIndex = 0;
	private int bottomLineWidth;
	/**
	 * Left margin that centres the underline inside the first third of the screen.
	 */
	private int offset = 0;
	/**
	 * Width of one tab, a third of the screen, so tab n starts at n * position_one.
	 */
	private int position_one=0;
	private Resources resources;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activitytab);
		resources=getResources();
		InitWidth();
		InitTextView();
		InitViewPager();
		setOnClick();
	}

	private void setOnClick() {
		imageview_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void InitTextView() {
		title_name=(TextView) this.findViewById(R.id.title_name);
		imageview_back=(ImageView) this.findViewById(R.id.imageview_back);
		title_name.setText("活动专区");
		
		tv_dqrm=(TextView) this.findViewById(R.id.tv_tab_activity);
		tv_lsjd=(TextView) this.findViewById(R.id.tv_tab_groups);
		tv_myhd=(TextView) this.findViewById(R.id.tv_tab_jingdian);
		ll_bottom_line=(LinearLayout) findViewById(R.id.ll_bottom_line);
		// Each label carries its page index, 0, 1 or 2, matching the order fragments are added in
		// InitViewPager.
		tv_dqrm.setOnClickListener(new MyOnClickListener(0));
		tv_lsjd.setOnClickListener(new MyOnClickListener(1));
		tv_myhd.setOnClickListener(new MyOnClickListener(2));
	}
	
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		fragmentsList = new ArrayList<Fragment>();
		Fragment tabActivity = DqrmActivity.newInstance("Hello Friends.");
		Fragment tabGroups = LsjdActivity.newInstance("Hello Activity.");
		Fragment tabActivityjingdian = MyhdActivity.newInstance("Hello Activity.");
		fragmentsList.add(tabActivity);
		fragmentsList.add(tabGroups);
		fragmentsList.add(tabActivityjingdian);
		// The adapter receives the list in this order, so page index and label index line up.
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentsList));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	/**
	 * 初始化 imageView 的宽度
	 */
	private void InitWidth() {
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		// The underline's width as set in the layout. A match_parent or wrap_content setting would
		// come back as a negative constant rather than pixels.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Example: with a 1080 px screen and a 100 px line, a third is 360.0, so offset is (360 -
		// 100) / 2 = 130 and position_one is 360.
		offset = (int) ((screenW / 3.0 - bottomLineWidth) / 2);
		position_one=(int) (screenW / 3.0);
	}

	/**
	 * Moves the pager to a fixed page. onPageSelected then runs only if that page differs from the
	 * current one.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			index = i;
		}
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {

		}
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		/**
		 * The X values are translations relative to the underline's laid-out position. With
		 * fill-after, the line stays where the last animation ended, so each start X repeats the
		 * previous end X. With the example numbers, going from page 0 to page 2 animates from 130
		 * to 720, and going back from 2 to 0 animates from 720 to 0.
		 */
		public void onPageSelected(int arg0) {
			Animation animation = null;
			System.out.println("arg0============="+arg0);
			switch (arg0) {
			case 0:
				System.out.println("1============="+currIndex);
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, 0, 0, 0);
				}else if (currIndex == 2) {
					animation = new TranslateAnimation(position_one*2, 0, 0, 0);
				}
				// The selected label is drawn with R.color.bulebg and the other two with
				// R.color.setabout.
				tv_lsjd.setTextColor(resources.getColor(R.color.setabout));
				tv_myhd.setTextColor(resources.getColor(R.color.setabout));
				tv_dqrm.setTextColor(resources.getColor(R.color.bulebg));
				break;
			case 1:
				System.out.println("2============="+currIndex);
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one, 0, 0);
				}else if (currIndex == 2) {
					animation = new TranslateAnimation(position_one*2, position_one, 0, 0);
				}
				tv_dqrm.setTextColor(resources.getColor(R.color.setabout));
				tv_myhd.setTextColor(resources.getColor(R.color.setabout));
				tv_lsjd.setTextColor(resources.getColor(R.color.bulebg));
				break;
			case 2:
				System.out.println("3============="+currIndex);
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one*2, 0, 0);
				}else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_one*2, 0, 0);
				}
				tv_dqrm.setTextColor(resources.getColor(R.color.setabout));
				tv_lsjd.setTextColor(resources.getColor(R.color.setabout));
				tv_myhd.setTextColor(resources.getColor(R.color.bulebg));
				break;
			}
			// Records the new page before the animation starts, so the next selection starts from
			// here.
			currIndex = arg0;
			// Keeps the transformed position after the 300 ms animation ends. Without it the line
			// would jump back to its laid-out place.
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
		}
	}
}
