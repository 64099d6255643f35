/*
 * Shows a paged list of event entries in a fragment, each entry an image path and a URL fetched
 * from a web service 20 at a time. Every fetch goes through searchTask: onPreExecute chooses the
 * first-page or load-more display from blLoadMore, and the background step builds the request in
 * PackageParameter. onPostExecute then parses the reply with parseSearchDataList into the shared
 * list, and UpdateListViewData refreshes the adapter and advances page. Load-more starts either by
 * scrolling to the footer or by tapping it, and blLoading stops a second load-more from starting
 * while one runs. A banner ad is added when Util.ifaddshow is set.
 */
package com.renmefen.llh.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmefen.llh.Base.BaseDqrm;
import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;
import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class DqrmActivity extends Fragment implements View.OnClickListener {
	private FinalBitmap fb;
	private ImageView  img_nodata,img_lodfail;
	private LinearLayout layout_progress, layout_prompt;
	private TextView tv_prompt, tv_loadmore;
	private Button btn_reload;
	private ProgressBar pb_progress;
	private ListView lv_dqrm;
	private BaseDqrm baseDqrm;
	/**
	 * Rows shown by baseDqrm; parseSearchDataList appends to it and clears it first unless the
	 * fetch is a load-more.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private View loadmoreView;
	private View view;
	/**
	 * True until the first onCreateView starts a query; later queries on becoming visible come
	 * from setUserVisibleHint instead.
	 */
	private boolean isfirst = true;
	/**
	 * Set by onScroll when the last item is on screen, and consumed by onScrollStateChanged.
	 */
	private boolean isLastRow = false;
	private boolean blLoading = false;   //标识是否正在加载数据
	private boolean blLoadMore = false;  //标识是否加载更多
	/**
	 * Next page to request, starting at 1; a first-page fetch resets it to 1 and
	 * UpdateListViewData raises it after each successful page.
	 */
	private int page = 1;
	private int total = 0;  //服务器总记录数
	private RelativeLayout adcontent;       //广点通广告
	/**
	 * The text is stored under the key hello; nothing in this class reads it back.
	 */
	static DqrmActivity newInstance(String text) {
		DqrmActivity newFragment = new DqrmActivity();
		Bundle bundle = new Bundle();
		bundle.putString("hello", text);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	/**
	 * Fragment可见状态变化时调用，变为可见且非首次加载时重新查询
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		 // Skipped on the first display because onCreateView runs that initial query itself.
		 if (isVisibleToUser && !isfirst) {
				searchTask();
		 }
	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment view is recreated, the old view is detached from its parent and the
		// paging flags are reset so the new list starts again from page 1.
		if(view!=null){
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
			page = 1;
			isLastRow = false;
			blLoading = false;    
			blLoadMore = false;  
		}
		try {
			view = inflater.inflate(R.layout.dqrm, container, false);
			lv_dqrm = (ListView) view.findViewById(R.id.lv_dqrm);
			layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
			img_lodfail = (ImageView)view.findViewById(R.id.img_lodfail);   
			img_nodata = (ImageView)view.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);
			fb = FinalBitmap.create(getActivity()); // 初始化FinalBitmap模块
			loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
			pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
			tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
			tv_loadmore.setOnClickListener(this);
			baseDqrm = new BaseDqrm(getActivity(), list, fb);
			lv_dqrm.addFooterView(loadmoreView);
			lv_dqrm.setAdapter(baseDqrm);
			lv_dqrm.setVisibility(View.GONE);
			lv_dqrm.setOnScrollListener(scrollListener);
			// Only the first creation queries here; later visits rely on setUserVisibleHint.
			if(isfirst){
				searchTask();
				isfirst = false;
			}
			if(Util.ifaddshow){
				adcontent = (RelativeLayout)view.findViewById(R.id.adcontent);
				AdView adv = new AdView(getActivity(), AdSize.BANNER, "YOUR_APP_ID", "YOUR_POS_ID");
				adcontent.addView(adv);
				AdRequest adr = new AdRequest();
				adr.setRefresh(30);
				adr.setShowCloseBtn(true);
			
				adv.setAdListener(new AdListener(){
					@Override
					public void onNoAd() {
					}
					@Override
					public void onAdReceiv() {
					}
					@Override
					public void onAdExposure() {
					}
					@Override
					public void onBannerClosed() {
						// Clearing the flag stops later onCreateView calls from adding another
						// banner.
						Util.ifaddshow = false;
					}
					@Override
					public void onAdClicked() {
					}
				});
				adv.fetchAd(adr);
			}
		} catch (Exception e) {
			return null;
		}
		return view;
	}
	
	
	
	
	
	
	/**
	 * 查询服务器
	 */
	private void searchTask(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// The caller sets blLoadMore before execute, so it decides whether only the footer
				// shows progress or the whole list is hidden behind the progress layout.
				if(blLoadMore){
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载...");
				}else{
					tv_loadmore.setText("加载更多");
					// A previous last page removed the footer, so a fresh first-page query puts it
					// back.
					if (lv_dqrm.getFooterViewsCount() == 0) {
						lv_dqrm.addFooterView(loadmoreView);
					}
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_dqrm.setVisibility(View.GONE);
					page = 1;
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				String jsondata = PackageParameter();
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// A null reply is treated as network failure (23); a reply whose state can't be
				// read leaves the bundle empty and maps to 0.
				if (jsondata == null) {
					ret = 23;  //服务器没有返回正确的值
				} else {
					String strState = parseSearchDataList(jsondata).getString("state");
					if (strState == null) {
						ret = 0;  //服务器返回但JSON解析出现异常
					} else {
						ret = Integer.parseInt(strState);
							
					}
				}
				// State 1 means rows arrived and 4 means no data; every unlisted value shows the
				// generic failure view.
				switch (ret) {
				case 0: // 返回结果解析异常
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载失败");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载活动失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
				break;
				case 1: //查询到活动
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载更多");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_dqrm.setVisibility(View.VISIBLE);
					}
					// Only this branch refreshes the adapter and moves page forward.
					UpdateListViewData();   //更新ListView
				break;
				case 4: //服务器没有活动数据
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.GONE);
						tv_prompt.setText("当前没有活动");
						btn_reload.setVisibility(View.GONE);
					}
				break;
				case 23: // 网络连接失败
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
				break;
				default:
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载失败");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载活动失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
				break;
				}
				// The flags are cleared whatever the outcome, so the next scroll or tap can start
				// another fetch.
				blLoading = false;   //查询结束，标识未在加载数据
				blLoadMore = false;   
			}
		}.execute();
	}
	
	
	/**
	 * 组装传递给服务器的数据
	 */
	private String PackageParameter() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str ="";
		try {
			// If encryption throws, the mobile parameter is sent as an empty string.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		proInfo1.setValue("1");
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// Page size 20 must match the divisor in UpdateListViewData, or the last-page check will
		// be off.
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		// Runs on the background thread and blocks until the service replies; its result, possibly
		// null, goes to onPostExecute.
		String jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Event, Util.third_level_Event, Util.QueryEventForPager_url, proInfoList);
		System.out.println("活动jsondata===============" + jsondata);
		return jsondata;
	}

	/**
	 * 解析返回的JSON数据
	 */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// A missing state throws here, so the returned bundle has no state and the caller
			// reads null.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("total")) {
				// The total is kept in the field for the page count in UpdateListViewData.
				total = Integer.parseInt(jsonObject.getString("total"));
				bundle.putString("total", total + "");
			}
			// Runs after state and total are read, so a reply that fails before this point leaves
			// the existing rows untouched.
			if(!blLoadMore){  //当第一次查询时，清空数组，加载更多时不进行清空
				list.clear();
			}
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("eventimagepath", jsonObject2.getString("eventimagepath"));
					hm.put("eventurl", jsonObject2.getString("eventurl"));
					list.add(hm);
				}
				return bundle;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, rows 0 to 9 visible in a list of 10 items, footer included, gives 0 +
			// 10 == 10, which marks the last row.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads more only when scrolling has stopped, the footer still exists (so more pages
			// remain) and the last position is actually visible.
			if (isLastRow && scrollState == SCROLL_STATE_IDLE
					&& lv_dqrm.getFooterViewsCount() > 0
					&& view.getLastVisiblePosition() == view.getCount() - 1) { 
				isLastRow = false;
				if (!blLoading) {
					blLoadMore = true;
					blLoading = true;
					searchTask();
				}
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:
			// Reload runs as a first-page query because blLoadMore is not set.
			searchTask();
			break;
		case R.id.tv_loadmore:
			// Same guard as the scroll path, so a tap during a fetch is ignored.
			if (!blLoading) {
				blLoadMore = true;
				blLoading = true;
				searchTask();
			}
			break;
		}
	}

	/**
	 * 更新ListView,并设置page,使当数据不足一页时取消加载更多
	 */
	private void UpdateListViewData() {
		baseDqrm.notifyDataSetChanged();
		int totalPage = 0;
		// Rounds up: total 45 gives 45 / 20 + 1 = 3 pages, and total 40 gives 2.
		if (total % 20 == 0) {
			totalPage = total / 20;
		} else {
			totalPage = total / 20 + 1;
		}
		// With 3 pages, page goes from 1 to 2 to 3 across successful fetches; on the third, page
		// is no longer below 3, so the footer is removed and load-more stops.
		if (page < totalPage) {
			page++;
		} else {
			lv_dqrm.removeFooterView(loadmoreView);
		}
	}
}
