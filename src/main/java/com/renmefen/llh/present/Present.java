/*
 * Hosts three gift pages in a ViewPager, with a tab row and a sliding cursor line under it. The
 * order of the fragment list (Holiday, Select, Wave) fixes the page index 0–2 that the tab clicks,
 * setTextColor and the cursor switch all share. setImageStartMove measures the cursor drawable and
 * the screen width once, setting bmpWidth and gapWidth. onPageSelected later uses these to animate
 * the cursor between tab slots, while beforeItem remembers the previous page. The back area calls
 * Main's setChioceItem with 0, and the history icon opens PresentList.
 */
package com.renmefen.llh.present;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.PresentList;
import com.renmefen.llh.present.fate.Wave;
import com.renmefen.llh.present.holiday.Holiday;
import com.renmefen.llh.present.mystery.Select;
import com.renmefen.llh.sys.Main;

import java.util.ArrayList;
import java.util.List;

public class Present extends Fragment {
	private View view;
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageView ivHistory;
	
	private ImageView ivCursor;
	private int bmpWidth;// 滚动图片宽度
	private int gapWidth;// 滚动图片左右间距
	
	private TextView tvHoliday;// holiday
	private TextView tvMystery;// mystery
	private TextView tvFate;// fate
	private ViewPager pagerPresent;// Fragment容器
	
	private List<Fragment> list = new ArrayList<Fragment>();
	/**
	 * Page selected before the current change; it starts at 0 to match the first page and picks
	 * where the cursor animation starts.
	 */
	int beforeItem=0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.present_main, container, false);
		initial();
		return view;
	}

	private void initial() {
		llBack = (LinearLayout) view.findViewById(R.id.ll_back);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		ivHistory = (ImageView) view.findViewById(R.id.iv_history);
		
		tvHoliday = (TextView) view.findViewById(R.id.tv_holiday);
		tvMystery = (TextView) view.findViewById(R.id.tv_mystery);
		tvFate = (TextView) view.findViewById(R.id.tv_fate);
		
		ivCursor = (ImageView) view.findViewById(R.id.iv_cursor);
		pagerPresent = (ViewPager) view.findViewById(R.id.pager_present);
		
		tvTitle.setText(R.string.present);
		
		// Must run before any page change, since onPageSelected relies on the widths it sets.
		setImageStartMove(ivCursor);

		list.add(new Holiday());
		list.add(new Select());
		list.add(new Wave());
		// Uses the activity's fragment manager; the adapter reads list directly, so the three
		// fragments must be added first.
		pagerPresent.setAdapter(new FragmentAdapter(getActivity().getSupportFragmentManager()));
		setTextColor(0);// 设置颜色
		
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Main.getInstance().setChioceItem(0, null);// 返回首页
			}
		});
		
		ivHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PresentList.class);
				startActivity(intent);
			}
		});
		
		tvHoliday.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pagerPresent.setCurrentItem(0);
				setTextColor(0);
			}
		});
		tvMystery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pagerPresent.setCurrentItem(1);
				setTextColor(1);
			}
		});
		tvFate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pagerPresent.setCurrentItem(2);
				setTextColor(2);
			}
		});
		
		pagerPresent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			    Animation animation=null;  
			    // one is the distance between neighbouring tab slots: with a 1080 px screen and a
			    // 120 px cursor, gapWidth is (360 - 120) / 2 = 120, so one = 360 and two = 720.
			    int one = gapWidth *2 + bmpWidth;// 页卡1 -> 页卡2 偏移量
				int two = one * 2;// 页卡1 -> 页卡3 偏移量
				
				// The start offset is chosen by beforeItem and the end offset by the new position.
				switch (position) {
				case 0://to holiday
					if(beforeItem==1){
						animation = new TranslateAnimation(one, 0, 0, 0);
					}else{
						animation = new TranslateAnimation(two, 0, 0, 0);	
					}
					
					
					break;
				case 1://to mystery
					if(beforeItem==0){
						animation = new TranslateAnimation(gapWidth, one, 0, 0);
					}else{
						animation = new TranslateAnimation(two, one, 0, 0);
					}
					
						
					break;
				case 2://to fate
					if(beforeItem==0){
						animation = new TranslateAnimation(gapWidth, two, 0, 0);
					}else{
						animation = new TranslateAnimation(one, two, 0, 0);
					}
					
					

					break;
				default:
					break;
				}
				setTextColor(position);// 设置颜色
				animation.setDuration(200);
				// fillAfter keeps the cursor at the end offset after the 200 ms animation, because
				// its layout margin itself never changes.
				animation.setFillAfter(true);  
				ivCursor.startAnimation(animation);
				
				// Recorded after animating so the next change knows which slot the cursor starts
				// from.
				beforeItem=position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	/**
	 * 设置滚动条的偏移量
	 * @param ivCursor
	 */
	private void setImageStartMove(ImageView ivCursor) {
		bmpWidth = BitmapFactory.decodeResource(getResources(),R.drawable.pub_scroll_below_line).getWidth();
		// screenW is the display width in pixels when the view is created.
		int screenW = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// Each tab gets a third of the screen; the cursor is centred in the first third by using
		// half the spare width as its left margin.
		gapWidth = (screenW / 3 - bmpWidth) / 2;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(gapWidth, 0, 0, 0);
		ivCursor.setLayoutParams(lp);
	}
	
	/**
	 * 设置Tab文字颜色
	 * @param position
	 */
	private void setTextColor(int position) {
		// A position outside 0–2 leaves all colours unchanged.
		switch (position) {
		case 0:
			tvHoliday.setTextColor(getResources().getColor(
					R.color.pub_two_txt_selected));
			tvMystery.setTextColor(getResources().getColor(
					R.color.pub_two_txt_unchecked));
			tvFate.setTextColor(getResources().getColor(
					R.color.pub_two_txt_unchecked));
			break;
		case 1:
			tvHoliday.setTextColor(getResources().getColor(
					R.color.pub_two_txt_unchecked));
			tvMystery.setTextColor(getResources().getColor(
					R.color.pub_two_txt_selected));
			tvFate.setTextColor(getResources().getColor(
					R.color.pub_two_txt_unchecked));
			break;
		case 2:
			tvHoliday.setTextColor(getResources().getColor(
					R.color.pub_two_txt_unchecked));
			tvMystery.setTextColor(getResources().getColor(
					R.color.pub_two_txt_unchecked));
			tvFate.setTextColor(getResources().getColor(
					R.color.pub_two_txt_selected));
			break;
		default:
			break;
		}
	}

	/**
	 * 用FragmentStatePagerAdapter类管理ViewPager
	 */
	class FragmentAdapter extends FragmentStatePagerAdapter {

		/**
		 * Pages come straight from list, so page i is list.get(i) and the page count is the list's
		 * size.
		 */
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		/**
		 * destroyItem and isViewFromObject only hand off to the superclass.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return super.isViewFromObject(view, object);
		}
	}
	
}
