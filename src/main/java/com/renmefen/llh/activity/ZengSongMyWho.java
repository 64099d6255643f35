/*
 * Shows a paged list of point-record rows fetched as JSON from a SOAP web service, 20 rows per
 * request, keyed by the phone number in Util.phone. searchTask loads page 1 into the shared list
 * that the adapter displays. UpdateListViewData then works out the page count and either advances
 * page and shows the footer, or removes the footer. While the footer is attached, stopping a
 * scroll at the bottom runs LoadData, which appends the next page to the same list. All of this
 * shares the fields list, page, total, sum and the three scroll and loading flags.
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
import android.widget.TextView;

import com.renmefen.llh.Base.BaseZeongSongMyWho;
import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.GlobalVariable;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class ZengSongMyWho extends Fragment implements View.OnClickListener{
	
	/**
	 * The same list object is handed to the adapter, so parsing fills the rows in place and
	 * notifyDataSetChanged shows them; searchTask clears it first, while LoadData only appends.
	 */
	ArrayList<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();
	private ImageView img_lodfail,img_nodata;
	private ListView lv_zengsongmywho;
	private LinearLayout layout_progress,layout_prompt;
	private TextView tv_zengsongmywho_sum,tv_prompt,tv_loadmore;
	private Button btn_reload;
	private ProgressBar pb_progress;//加载更多
	private View loadmoreView;//加载更多数据
	private BaseZeongSongMyWho baseMyShare;
	private boolean isLastRow=false;//是否滚动到最后一行
	/**
	 * Set true just before LoadData starts and back to false in its onPostExecute, so a second
	 * bottom scroll cannot start an overlapping request.
	 */
	private boolean blLoading=false;//是否加载
	private boolean blLoadMore=false;//是否是滑动产生的加载
	
	/**
	 * Holds the page to request next; UpdateListViewData increments it after a page is shown if
	 * more pages remain.
	 */
	private int page=1;//页码
	/**
	 * Parsed from the response's "total" and used for the page arithmetic, while sum keeps the
	 * same value as received, for the count label.
	 */
	private int total=0;//总数量
	private String sum="0";//总数量
 
	private View view;
	static ZengSongMyWho newInstance(String message) {
		ZengSongMyWho newFragment=new ZengSongMyWho();
		Bundle args=new Bundle();
		// The message is stored in the arguments under the key "hello".
		args.putString("hello", message);
		newFragment.setArguments(args);
		return newFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier onCreateView is detached from its old parent, and the paging
		// flags are reset, so the new view starts again from page 1; a fresh view is inflated
		// either way.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null){
				parent.removeView(view);
				view = null;
			}
			page=1;//页码
			isLastRow=false;//是否滚动到最后一行
			blLoading=false;//是否加载
			blLoadMore=false;//是否是滑动产生的加载
		}
		 // Any exception while building the view makes this method return null instead of a view.
		 try {
			 view =inflater.inflate(R.layout.zengsongmywho_list,container,false);
			 lv_zengsongmywho=(ListView) view.findViewById(R.id.lv_zengsongmywho);
			 tv_zengsongmywho_sum=(TextView) view.findViewById(R.id.tv_zengsongmywho_sum);
			 layout_progress=(LinearLayout) view.findViewById(R.id.layout_progress);//进度圈
			 layout_prompt=(LinearLayout) view.findViewById(R.id.layout_prompt);//结果提示
			 img_lodfail=(ImageView) view.findViewById(R.id.img_lodfail);
			 img_nodata=(ImageView) view.findViewById(R.id.img_nodata);
			 tv_prompt=(TextView) view.findViewById(R.id.tv_prompt); 
			 btn_reload=(Button) view.findViewById(R.id.btn_reload);
			 btn_reload.setOnClickListener(this);
			 
			 // The footer holds the spinner and the "load more" text; it stays hidden until
			 // UpdateListViewData finds further pages.
			 loadmoreView=LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
			 pb_progress=(ProgressBar)loadmoreView.findViewById(R.id.pb_progress);
			 tv_loadmore=(TextView)loadmoreView.findViewById(R.id.tv_loadmore);
			 
			 baseMyShare=new BaseZeongSongMyWho(getActivity(),list);
			 lv_zengsongmywho.setAdapter(baseMyShare);
			 lv_zengsongmywho.addFooterView(loadmoreView);//设置列表底部视图
			 loadmoreView.setVisibility(View.GONE);//loadMoreView默认为隐藏
			 
			 lv_zengsongmywho.setAdapter(baseMyShare);
			 // The scroll listener is the only trigger for loading later pages.
			 lv_zengsongmywho.setOnScrollListener(scrollListener);
			 searchTask();
			 
	        } catch (Exception e) {
	                return null;
	        }
				return view;
	}
	
	/**
	 * Loads page 1 in the background, then picks one of three screens by the returned state: "1"
	 * shows the rows and count, "4" shows the no-data prompt, and anything else (or a null result)
	 * shows the failure prompt with the reload button.
	 */
	private void searchTask(){
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				layout_progress.setVisibility(View.VISIBLE);
			}
		
			@Override
			protected String doInBackground(Void... params) {
				// The reset happens before PackageParameter reads page, so a reload always asks
				// for the first page.
				page=1;//搜索页码
				String result=PackageParameter();//组装参数+获取结果
				return result;
			}
			@Override
            protected void onPostExecute(String jsondata) {
				if (jsondata==null) {
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("数据查询失败！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
					lv_zengsongmywho.setVisibility(View.GONE);//隐藏列表区域
					return;
				}
				// Clearing before parsing makes a reload replace the rows rather than add to them.
				list.clear();
				Bundle bundle=parseSearchDataList(jsondata);
				String state=bundle.getString("state");
					//数据返回成功
					if ("1".equals(state)) {
						UpdateListViewData();//更新列表数据
						// For example, a total of "45" sets the label to "45条".
						tv_zengsongmywho_sum.setText(sum + "条");//总数条数
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_zengsongmywho.setVisibility(View.VISIBLE);
					//暂时没有数据
					}else if ("4".equals(state)) {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_prompt.setText("暂时没有信息！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.GONE);
						lv_zengsongmywho.setVisibility(View.GONE);//隐藏列表区域
					//数据返回失败
					}else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("数据查询失败！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						lv_zengsongmywho.setVisibility(View.GONE);//隐藏列表区域
					}
			}
		}.execute();
	}
	//组装参数+获取结果
	private String PackageParameter(){
		// Sends four properties: mobile, type "1", the current page, and count 20; that 20 must
		// match the divisor used in UpdateListViewData.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		proInfo.setValue(Util.phone);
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
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		
		// This is a blocking network call, so the method is only called from doInBackground; a
		// null result is treated as failure by both callers.
		String result=ConnectWebservice2.getInStance().connectLLH(Util.second_level_Share, Util.third_level_Share, Util.QueryPointRecordForPager_url, proInfoList);	
		return result;
	}
	//解析数据信息
	private Bundle parseSearchDataList(String jsondata){
		// Fills list from the "data" array and returns a Bundle with "state" and, when present,
		// "total". Any JSON or number error is caught, and the rows added before it remain in the
		// list.
		Bundle bundle=new Bundle();
		   if (jsondata==null) {
			   layout_progress.setVisibility(View.GONE);
			   layout_prompt.setVisibility(View.VISIBLE);
			   img_lodfail.setVisibility(View.VISIBLE);
			   img_nodata.setVisibility(View.GONE);
			   tv_prompt.setText("数据查询失败！");
			   tv_prompt.setVisibility(View.VISIBLE);
			   btn_reload.setVisibility(View.VISIBLE);
		   }else {
				try {
					JSONObject jsonObject=new JSONObject(jsondata);
					String state=jsonObject.getString("state");//state节点
		            //total节点
					if (jsonObject.has("total")) {
						sum=jsonObject.getString("total");
						total=Integer.parseInt(jsonObject.getString("total"));
						bundle.putString("total",total+"");
					}
					bundle.putString("state", state); 
					// data节点
					if (jsonObject.has("data")) {
						JSONArray  jsonArray=jsonObject.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2=jsonArray.getJSONObject(i);
							
							HashMap<String, String> hm=new HashMap<String, String>();
							hm.put("rid", jsonObject2.getString("rid"));//累计积分记录ID
							hm.put("send_id", jsonObject2.getString("send_id"));//给谁反馈的积分ID
							hm.put("mobile", jsonObject2.getString("mobile"));
							hm.put("custommobile", jsonObject2.getString("custommobile"));
							// Points may arrive as decimals and are truncated to whole numbers,
							// e.g. "12.7" becomes "12".
							hm.put("point", (int)Double.parseDouble(jsonObject2.getString("point"))+"");
							// Only orderdate goes through GlobalVariable.zhuanRiQi; send_time and
							// status are stored exactly as received.
							String orderdate=GlobalVariable.zhuanRiQi(jsonObject2.getString("orderdate"));
							hm.put("orderdate", orderdate);//领取时间
							hm.put("send_time", jsonObject2.getString("send_time"));//赠送积分时间 
							hm.put("status", jsonObject2.getString("status"));//记录状态
							
							list.add(hm);
						}
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}
		   }
		 return bundle;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:
			// Reload runs the full first-page search again.
			searchTask();
			break;

		default:
			break;
		}
	}
	
	/*********************加载更多*****Start********************************/
	AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() {//滑动到最后一个位置的监听（加载数据）
		
		// Sets isLastRow once the last item, the footer included, is visible, e.g. first 10 +
		// visible 8 == total 18. It is never cleared here; onScrollStateChanged clears it.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem+visibleItemCount==totalItemCount&&totalItemCount>0){
				isLastRow=true;
			}
			
		}
		//加载显示内容
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
					// A load starts only when scrolling has stopped at the bottom and the footer
					// is still attached. Removing the footer on the last page is what stops
					// further loads.
					if (isLastRow&&scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){//到最底部
			                 if(lv_zengsongmywho.getFooterViewsCount()>0){
				                    // 自定义footerView已经被添加了
				                    if(view.getLastVisiblePosition()==view.getCount()-1){
						                     isLastRow=false;
						                     if (!blLoading) {
						                    	 blLoadMore=true;
						                    	 blLoading=true;
						                    	 LoadData();
											}
				                    }
		                 }
	             }
		}
	};
	/******定义加载更多数据*****Start**********************/
	private void LoadData(){
		// Fetches the page that UpdateListViewData already advanced to, and appends it. With
		// blLoadMore set, the footer spinner and text show progress while the request runs.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				if(blLoadMore){//判断由滚动条触发的加载
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				}else {
					if (lv_zengsongmywho.getFooterViewsCount()==0) {
						lv_zengsongmywho.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					page=1;//搜索页码
				}
			}
		
			@Override
			protected String doInBackground(Void... params) {
				
				String result=PackageParameter();//组装参数+获取结果
				return result;
			}
			@Override
            protected void onPostExecute(String jsondata) {
				// Cleared before the result is checked, so a failed request can be retried by the
				// next bottom scroll.
				blLoading=false;
				 int ret;
				if (jsondata==null) {
					// A null result maps to 23 and a missing state maps to 0. Neither matches case
					// 1, so the list and page stay unchanged and the next load asks for the same
					// page again.
					ret=23;
				}else {
					Bundle bundle=parseSearchDataList(jsondata);
					String strState=bundle.getString("state");
					if (strState==null) {
						ret=0 ;
					}else {
    				     ret=Integer.parseInt(strState);
					}
				}
				switch (ret) {
					case 1:
						if (blLoadMore) {//判断由滚动条触发
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多");   
						}
						// Only a state of 1 refreshes the list and moves the paging forward.
						UpdateListViewData();
						break;
					default:
						break;
				}
			}
		}.execute();
	}
	//刷新列表并计算分页
	 private void UpdateListViewData() {
		 baseMyShare.notifyDataSetChanged();// 通知listView刷新数据
			// The page count is total / 20 rounded up. For total 45, 45 % 20 = 5, so there are 3
			// pages: after page 1 the page becomes 2 and the footer shows, and after page 3 the
			// footer is removed. A total of 0 gives 0 pages and removes the footer at once.
			int totalPage=0;
			if (total%20==0) {//20为Count
				totalPage=total/20;
			}else {//20为Count
				totalPage=total/20+1;
			}
			System.out.println("totalPage======="+totalPage+"page======"+page);
			if (page<totalPage) {
				page++;
				loadmoreView.setVisibility(View.VISIBLE);
			}else {
				lv_zengsongmywho.removeFooterView(loadmoreView);
			}
	 }
	 //解析数据信息
		private Bundle parseSearchDataList_lv(String jsondata){
			Bundle bundle=new Bundle();
				try {
					JSONObject jsonObject=new JSONObject(jsondata);
					String state=jsonObject.getString("state");//state节点
		            //total节点
					if (jsonObject.has("total")) {
						total=Integer.parseInt(jsonObject.getString("total"));
						bundle.putString("total",total+"");
					}
					bundle.putString("state", state); 
					// data节点
					if (jsonObject.has("data")) {
						JSONArray  jsonArray=jsonObject.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2=jsonArray.getJSONObject(i);
							
							HashMap<String, String> hm=new HashMap<String, String>();
							hm.put("rid", jsonObject2.getString("rid"));//累计积分记录ID
							hm.put("send_id", jsonObject2.getString("send_id"));//给谁反馈的积分ID
							hm.put("mobile", jsonObject2.getString("mobile"));
							hm.put("point", (int)Double.parseDouble(jsonObject2.getString("point"))+"");
							String orderdate=GlobalVariable.zhuanRiQi(jsonObject2.getString("orderdate"));
							hm.put("orderdate", orderdate);//领取时间
							hm.put("send_time", jsonObject2.getString("send_time"));//赠送积分时间 
							hm.put("status", jsonObject2.getString("status"));//记录状态
							
							list.add(hm);
						}
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}
			 return bundle;
	   }
	/************定义加载更多数据****End***********************/
	/********加载更多*****End***************************************************/


}
