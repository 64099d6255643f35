/*
 * Shows a paged list of records fetched from a remote service, 20 per page, and loads the next
 * page when the user scrolls to the bottom. searchTask loads page 1 and switches between a
 * progress panel, a prompt panel and the list. The scroll listener calls LoadData only while the
 * footer view is attached and no request is running. Both paths call PackageParameter off the UI
 * thread and parseSearchDataList on it, which fills the shared list that backs the adapter.
 * UpdateListViewData then refreshes the adapter and either advances page or removes the footer.
 */
package com.renmefen.llh.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.Base.BaseLotteryResults;
import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.GlobalVariable;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class LotteryResultsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Backing data for the adapter; parseSearchDataList mutates it in place, and the adapter sees
	 * changes only after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
	private ImageView img_lotteryResults_fanhui;
	private ListView lv_chouJiang_jl;
	private LinearLayout layout_progress,layout_prompt;
	private Context context = LotteryResultsActivity.this;
	private BaseLotteryResults baseLotteryResults;
	/**
	 * Set by onScroll when the last row comes into view, and consumed by onScrollStateChanged.
	 */
	private boolean isLastRow = false;
	/**
	 * Guards against starting a second LoadData while one is still running; cleared in LoadData's
	 * onPostExecute.
	 */
	private boolean blLoading = false;
	/**
	 * When true, parsed rows are appended to list instead of replacing it.
	 */
	private boolean blLoadMore = false;
	private View loadmoreView;
	private ProgressBar pb_progress;
	private TextView tv_loadmore,tv_prompt;
	private Button btn_reload;
	private ImageView img_lodfail,img_nodata;
	/**
	 * page is the page number for the next request; total is the record count reported by the
	 * server.
	 */
	private int page = 1,total = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lotteryresults);
		
		img_lotteryResults_fanhui = (ImageView) findViewById(R.id.img_lotteryResults_fanhui);
		img_lotteryResults_fanhui.setOnClickListener(this);
		
		lv_chouJiang_jl=(ListView) findViewById(R.id.lv_chouJiang_jl);
				
		// Footer is inflated once and then added to or removed from the list; its presence is what
		// allows scroll loading.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.loadmore_item, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
				
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		btn_reload.setOnClickListener(this);
				
		baseLotteryResults = new BaseLotteryResults(this,list);
		lv_chouJiang_jl.setAdapter(baseLotteryResults);
		lv_chouJiang_jl.addFooterView(loadmoreView);
		lv_chouJiang_jl.setAdapter(baseLotteryResults);
	 				
		// Starts the first page load right away; the scroll listener is attached afterwards.
		searchTask();
				
		//滑动到底部时自动加载更多
		lv_chouJiang_jl.setOnScrollListener(scrollListener);
	}
	
	/***
	 * 访问服务器，获取数据
	 */
	private void searchTask() {
		// Resets to page 1 before the task starts, so PackageParameter sends page 1 on a reload.
		list.clear();
		page = 1;
				
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute(){
				layout_progress.setVisibility(LinearLayout.VISIBLE);
				lv_chouJiang_jl.setVisibility(ListView.GONE);				
			}
			@Override
			protected String doInBackground(Void... arg0) {
				// Network call runs on the background thread; a null result means the request
				// failed.
				String jsondata = PackageParameter();
						
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {
				if (jsondata == null) {// 返回为空，连接服务器失败
					layout_progress.setVisibility(LinearLayout.GONE);
					layout_prompt.setVisibility(LinearLayout.VISIBLE);
					img_lodfail.setVisibility(ImageView.VISIBLE);
					img_nodata.setVisibility(ImageView.GONE);
					tv_prompt.setText("数据查询失败！");
					tv_prompt.setVisibility(TextView.VISIBLE);
					btn_reload.setVisibility(Button.VISIBLE);					
				} else {//有查询数据
					// Parsing fills list as a side effect, before UpdateListViewData notifies the
					// adapter.
					Bundle bundle = parseSearchDataList(jsondata);
					String state = bundle.getString("state");
					// Only state "1" shows the list; "4" shows the empty-data prompt without a
					// retry button; any other value, including a missing state, shows the failure
					// prompt with retry.
					if("1".equals(state)){
						UpdateListViewData();

						layout_progress.setVisibility(LinearLayout.GONE);
						layout_prompt.setVisibility(LinearLayout.GONE);
						lv_chouJiang_jl.setVisibility(ListView.VISIBLE);
					}else if("4".equals(state)){
						layout_progress.setVisibility(LinearLayout.GONE);
						layout_prompt.setVisibility(LinearLayout.VISIBLE);
						img_lodfail.setVisibility(ImageView.GONE);
						img_nodata.setVisibility(ImageView.VISIBLE);
						tv_prompt.setText("暂时没有信息！");
						tv_prompt.setVisibility(TextView.VISIBLE);
						btn_reload.setVisibility(Button.GONE);
					}else{
						layout_progress.setVisibility(LinearLayout.GONE);
						layout_prompt.setVisibility(LinearLayout.VISIBLE);
						img_lodfail.setVisibility(ImageView.VISIBLE);
						img_nodata.setVisibility(ImageView.GONE);
						tv_prompt.setText("数据查询失败！");
						tv_prompt.setVisibility(TextView.VISIBLE);
						btn_reload.setVisibility(Button.VISIBLE);						
					}
				}							
			}

		}.execute();
	}
	
	/***
	 * 打包参数
	 */
	private String PackageParameter() {
		// Reads page at the moment of the call, so the caller must set page before the background
		// task runs.
		String jsondata = null;
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
				
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		proInfo.setValue(Util.phone);
		proInfoList.add(proInfo);
				
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("page");
		proInfo1.setValue(page);
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("count");
		// Page size 20 must match the divisor used in UpdateListViewData.
		proInfo2.setValue(20);
		proInfoList.add(proInfo2);
		
		jsondata = ConnectWebservice2.getInStance().connectLLH(
				Util.second_level_Financial, Util.third_Financial, Util.awardList_url, proInfoList);
		
		return jsondata;
	}
	
	/***
	 * 解析返回的数据
	 * 
	 * @param jsondata
	 */
	private Bundle parseSearchDataList(String jsondata) {
		// Returns state and, if present, total as strings; if JSON parsing throws first, state is
		// absent and getString returns null.
		Bundle bundle = new Bundle();
				
		if (jsondata == null) {
			layout_progress.setVisibility(LinearLayout.GONE);
			layout_prompt.setVisibility(LinearLayout.VISIBLE);
			img_lodfail.setVisibility(ImageView.VISIBLE);
			img_nodata.setVisibility(ImageView.GONE);
			tv_prompt.setText("数据查询失败！");
			tv_prompt.setVisibility(TextView.VISIBLE);
			btn_reload.setVisibility(Button.VISIBLE);
		} else {			
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				String state = jsonObject.getString("state");
				
				// When the response has no total, the previous value of total is kept.
				if(jsonObject.has("total")){//数据条目
					total = Integer.parseInt(jsonObject.getString("total"));
					bundle.putString("total",total+"");
				}
				
				bundle.putString("state", state);
				
				if(jsonObject.has("data")){//数据
					// On a fresh search the list is rebuilt; on load-more the new rows are
					// appended after the existing ones.
					if (!blLoadMore) {
						list.clear();
					}
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					System.out.println("咨询jsonArray.length---->" + jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject temp = jsonArray.getJSONObject(i);
						
						HashMap<String, Object> hm = new HashMap<String, Object>();
						// Keys missing from an item are left out of its map rather than stored as
						// null.
						if(temp.has("item_name")){ 
							hm.put("item_name", temp.getString("item_name"));
						}
						if(temp.has("use_points")){ 
							hm.put("use_points", temp.getString("use_points"));
						}
						if(temp.has("log_time")){ 
							hm.put("log_time", GlobalVariable.zhuanRiQi(temp.getString("log_time")));
						}
						list.add(hm);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		return bundle;
	}
		
	/***
	 * 加载更多
	 */
	private void LoadData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// blLoadMore is set by the scroll listener before LoadData is called.
				if(blLoadMore){
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");					
				}else{
					if(lv_chouJiang_jl.getFooterViewsCount() == 0){
						lv_chouJiang_jl.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多评论");
					page = 1;
				}				
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String jsondata = PackageParameter();
						
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Cleared first so a later scroll can start another load, whatever the outcome.
				blLoading = false;
				int ret;
				if (jsondata == null) {// 返回为空，连接服务器失败
					ret = 23;
				}else{
					String strState = parseSearchDataList(jsondata).getString("state");
					if(strState == null){
						ret = 0;
					}else{
						ret = Integer.parseInt(strState);
					}				
				}
				
				// Only state 1 updates the view; a failed connection or any other state leaves the
				// list and footer unchanged.
				switch(ret){
					case 1:
						if(blLoadMore){
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多活动与服务");
						}
						UpdateListViewData();
						break;
					default:
						break;
				}										
			}
		}.execute();
	}
	
	/***
	 * 更新ListView数据
	 */
	private void UpdateListViewData() {		
		baseLotteryResults.notifyDataSetChanged();
				
		// Ceiling division, e.g. total 45 gives 45/20 = 2 with remainder 5, so 3 pages; total 40
		// gives exactly 2; total 0 gives 0.
		int totalpage = (total % 20) == 0? (total/20) : (total/20 + 1);
				
		System.out.println("page======" + page + "totalpage==========" + totalpage);

		// With page 1 of 3, page becomes 2 for the next request; once page reaches totalpage, the
		// footer is removed, which stops further scroll loads.
		if(page < totalpage){
			page++;
		}else{
			lv_chouJiang_jl.removeFooterView(loadmoreView);
		}		
	}
	
	/***
	 * 滑动监听
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 判断是否滚到最后一行				
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Waits until scrolling stops, so a fling past the end triggers one load rather than
			// many.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 在最后获取新数据				
				if(lv_chouJiang_jl.getFooterViewsCount() > 0 && view.getLastVisiblePosition() == view.getCount() -1){
					isLastRow = false;												
					// If a load is already running, the flag is still reset, so another scroll to
					// the bottom is needed to try again.
					if(!blLoading){
						blLoadMore = true;
						blLoading = true;
						LoadData();
					}
				}				
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_lotteryResults_fanhui:
			this.onBackPressed();
			break;
		case R.id.btn_reload:
			// Retry restarts from page 1 and clears the current rows.
			searchTask();
			break;
		default:
			break;
		}
	}
}
