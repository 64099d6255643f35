/*
 * A fragment that fetches a paged list of shares made to the current phone number from a SOAP web
 * service and shows them grouped by day in a ListView with a load-more footer. onCreateView builds
 * the views and starts searchTask, which requests page 1 through PackageParameter, parses it with
 * parseSearchDataList into the shared list, and shows the list, an empty prompt or a failure
 * prompt. Stopping a scroll at the footer calls LoadData, which requests the current page and
 * appends it with parseSearchDataList_lv. UpdateListViewData refreshes the adapter, then either
 * advances page or removes the footer, based on total.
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

import com.renmefen.llh.Base.BaseWhoShare;
import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 谁分享给我列表
 */
public class WhoShareActivity extends Fragment implements View.OnClickListener{
	private View view;
	private TextView tv_sharenum;
	private BaseWhoShare baseWhoShare;
	
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private ImageView img_lodfail;
	private ImageView img_nodata;
	private TextView tv_prompt;
	private Button btn_reload;
	private ListView lv_whoshere;
	private ProgressBar pb_progress;//加载更多的圆形进度条
	private TextView tv_loadmore;//加载更多
	private View loadmoreView;//加载更多的布局
	
	
	
	/**
	 * Backing data for BaseWhoShare: each element is one day group, where key "date" maps to a
	 * one-entry list holding the day label and key "data" maps to rows with "mobile" and
	 * "fenZhong"; the parsers append here and notifyDataSetChanged makes new rows visible.
	 */
	ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>>list = new ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>>();
	
	/**
	 * Set by onScroll and consumed by onScrollStateChanged, so each stop at the bottom starts at
	 * most one load.
	 */
	private boolean isLastRow = false; // lv是否到底部
	/**
	 * True from the scroll trigger until LoadData's onPostExecute, so overlapping load-more
	 * requests are not started.
	 */
	private boolean blLoading = false;//是否正在加载数据
	private boolean blLoadMore = false;//是否正在加载更多
	/**
	 * Page sent to the service by PackageParameter; searchTask resets it to 1 and
	 * UpdateListViewData increments it while more pages remain.
	 */
	private int page = 1;
	/**
	 * Record count from the last response that carried "total"; UpdateListViewData derives the
	 * page count from it.
	 */
	private int total = 0;
	
	static WhoShareActivity newInstance(String val) {
		WhoShareActivity newFragment = new WhoShareActivity();

        Bundle bundle = new Bundle();
        // The value is stored under "hello"; nothing in this class reads that argument.
        bundle.putString("hello", val);
        newFragment.setArguments(bundle);

        return newFragment;
    }
	
	//创建成功时
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		//防止view重复加载出现问题
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null) {
	            parent.removeView(view);
				view = null;
	        }
	        page = 1;//页码
	        isLastRow = false;//控件是否为最底部
	        blLoading = false;//是否正在加载数据
	        blLoadMore = false;//是否正在加载更多
	    }
		try {
			view = inflater.inflate(R.layout.whoshare_list, container,false);
			
			lv_whoshere = (ListView) view.findViewById(R.id.lv_whoshere);
			tv_sharenum =  (TextView) view.findViewById(R.id.tv_sharenum);
			layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
			img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
			img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);
			//初始化loadmoreView对象
			loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
			pb_progress = (ProgressBar)loadmoreView.findViewById(R.id.pb_progress);
			tv_loadmore = (TextView)loadmoreView.findViewById(R.id.tv_loadmore);
			baseWhoShare = new BaseWhoShare(getActivity(), list);
			lv_whoshere.setAdapter(baseWhoShare);
			
			// 添加loadmore布局（先隐藏）
			lv_whoshere.addFooterView(loadmoreView);
			loadmoreView.setVisibility(View.GONE);
			lv_whoshere.setAdapter(baseWhoShare);
			//设置滑动监听
			lv_whoshere.setOnScrollListener(scrollListener);
			searchTask();
		} catch (Exception e) {
			// Any failure while building the views returns no view, so the fragment shows nothing.
			return null;
		}
		return view;
	}
	
	private void searchTask() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				layout_progress.setVisibility(View.VISIBLE);
			}
			@Override
			protected String doInBackground(Void... arg0) {
				// Set in the background before the request so a reload from btn_reload also starts
				// at the first page.
				page = 1;
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null response is treated as a failed call: the failure prompt and reload
				// button replace the list.
				if (jsondata == null) {
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("数据查询失败！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
					lv_whoshere.setVisibility(View.GONE);
				} else {
					// Cleared before parsing so a reload replaces the rows instead of appending to
					// them.
					list.clear();
					Bundle bundle = parseSearchDataList(jsondata);
					String state = bundle.getString("state");
					// State "1" shows the list, "4" shows the no-data prompt without a reload
					// button, and any other value, including a missing state after a parse error,
					// shows the failure prompt.
					if ("1".equals(state)) {
						// 列表加载成功
						UpdateListViewData();
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_whoshere.setVisibility(View.VISIBLE);
					} else if ("4".equals(state)) {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_prompt.setText("暂时没有信息！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.GONE);
						lv_whoshere.setVisibility(View.GONE);
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("数据查询失败！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						lv_whoshere.setVisibility(View.GONE);
					}
				}
				}
		}.execute();
	}
	/**
	 * Builds the four SOAP parameters: mobile as Util.phone encrypted with DES, type "2", the
	 * current page and a count of 20. If encryption throws, the stack trace is printed and mobile
	 * is sent as an empty string. It runs on the background thread and reads page, so page must be
	 * set before the task starts.
	 */
	private String PackageParameter(){
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("type");
		proInfo.setValue("2");
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("page");
		proInfo1.setValue(page);
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("count");
		proInfo2.setValue(20);
		proInfoList.add(proInfo2);
		
		// The response string is returned unchanged; both callers treat null as a failed request.
		String jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Share, Util.third_level_Share, Util.ShareList_url, proInfoList);
		System.out.println("谁分享给我-----------"+ jsondata);
		return jsondata;
	}
	
	/**
	 * Reads state and total into the returned Bundle, sets the count label and appends one day
	 * group per "data" entry to list. It runs in onPostExecute, so touching views here is on the
	 * UI thread. A JSON error prints the stack trace; groups appended before the error stay in the
	 * list.
	 */
	private Bundle parseSearchDataList(String jsondata) {
			Bundle bundle = new Bundle();
		if (jsondata == null) {
			layout_progress.setVisibility(View.GONE);
			layout_prompt.setVisibility(View.VISIBLE);
			img_lodfail.setVisibility(View.VISIBLE);
			img_nodata.setVisibility(View.GONE);
			tv_prompt.setText("数据查询失败！");
			tv_prompt.setVisibility(View.VISIBLE);
			btn_reload.setVisibility(View.VISIBLE);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				// getString throws if "state" is missing, which skips everything below and leaves
				// the Bundle empty.
				String state = jsonObject.getString("state");
				bundle.putString("state", state);
				
				//总记录数
				if(jsonObject.has("total")){
					// The count label shows the total followed by "条".
					total = Integer.parseInt(jsonObject.getString("total"));
					
					tv_sharenum.setText(total+"条");
					bundle.putString("total", total+"");
				}
				
				if (jsonObject.has("data")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, ArrayList<HashMap<String, String>>> hm = new HashMap<String, ArrayList<HashMap<String, String>>>();
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						ArrayList<HashMap<String, String>> arrayList_date = new ArrayList<HashMap<String, String>>();
						ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
						String date = jsonObject2.getString("date");
						// The first eight characters are taken as year, month and day in yyyyMMdd
						// form.
						String jieQu_date = date.substring(0, 8);
						
						Calendar calendar = Calendar.getInstance();
						// The trim applies only to the empty literal, so these lines just turn the
						// numbers into strings; month and day are padded to two digits so today
						// matches the yyyyMMdd layout.
						String nian = calendar.get(Calendar.YEAR)+"".trim();
						if(nian.length()==1){
							nian = "0"+nian;
						}
						String yue = (calendar.get(Calendar.MONTH)+1)+"".trim();
						if(yue.length()==1){
							yue = "0"+yue;
						}
						String ri = (calendar.get(Calendar.DAY_OF_MONTH))+"".trim();
						if(ri.length()==1){
							ri = "0"+ri;
						}
						String today = nian+yue+ri;
						// The difference is taken on the yyyyMMdd numbers: day 5 minus day 4 of
						// the same month gives 1 and the label becomes yesterday. Across a month
						// boundary the difference is far above 2, so the full date is shown
						// instead.
						int text = Integer.parseInt(today)-Integer.parseInt(jieQu_date);
						
						HashMap<String, String> hm_date_ = new HashMap<String, String>();
						if(text==0){
							hm_date_.put("date", "今天");
						}else if(text==1){
							hm_date_.put("date", "昨天");
						}else if(text==2){
							hm_date_.put("date", "前天");
						}else{
							String a = jsonObject2.getString("date");
							// For an eight-character value YYYYMMDD this gives YYYY-MM-DD; the
							// offsets from the end hold only for that length.
							String b = a.substring(0,a.length()-4)+"-"+a.substring(4,a.length()-2)+"-"+a.substring(6);
							hm_date_.put("date", b);
						}
						
						arrayList_date.add(hm_date_);
						
						JSONArray jsonArray2 = jsonObject2.getJSONArray("data");
						for(int j=0;j<jsonArray2.length();j++){
							JSONObject jsonObject3 = jsonArray2.getJSONObject(j);
							HashMap<String, String> hm_sum = new HashMap<String, String>();
							hm_sum.put("mobile", jsonObject3.getString("mobile"));
							String a = jsonObject3.getString("orderdate");
							// For a fourteen-character yyyyMMddHHmmss value, b is the hour
							// (characters 8–9) and c is the minute (characters 10–11), joined with
							// a full-width colon.
							String b = a.substring(8,a.length()-4);
							String c = a.substring(10,a.length()-2);
							
							hm_sum.put("fenZhong", b+"："+c);
							arrayList.add(hm_sum);
						}
						// Each group holds its day label list and its rows, the shape BaseWhoShare
						// reads from list.
						hm.put("date", arrayList_date);
						hm.put("data", arrayList);

						list.add(hm);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bundle;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:
			// Reload reruns the first-page search, which clears the list and resets page.
			searchTask();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 滑动监听
	 */
	AbsListView.OnScrollListener  scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 判断滚动到底部
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				// Counts the footer as an item, so this is true once the footer comes into view.
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loading starts only after scrolling stops at the bottom while the footer is still
			// attached, since UpdateListViewData removes it on the last page.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if ((lv_whoshere.getFooterViewsCount() > 0)
						&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						LoadData();
					}
				}
			}
		}
	};
	
	
	private void LoadData(){
		new AsyncTask<Void, Void, String>(){

			// With blLoadMore the footer shows its spinner; otherwise the footer is re-added if
			// missing and page returns to 1.
			protected void onPreExecute() {
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (lv_whoshere.getFooterViewsCount() == 0)
						lv_whoshere.addFooterView(loadmoreView);
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多评论");
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... arg0) {
				// Requests the page that the previous UpdateListViewData advanced to.
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Cleared before the result is checked, so a failed load still lets the next
				// scroll try again.
				blLoading = false;
				
				Bundle bundle;
				String strState ;
				int iState;
				// A null response, or any state other than 1, leaves the list and footer as they
				// are.
				if (jsondata == null) {
					iState = 23;
				} else {
					// This parser appends to list without clearing it, so the new page's groups
					// follow the earlier ones.
					bundle = parseSearchDataList_lv(jsondata);// 进行json解析
					strState = bundle.getString("state");
					if (strState == null)
						iState = 0;
					else
						iState = Integer.parseInt(strState);
				}
				switch (iState) {
				case 1:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);//圆形进度条是否显示
	           			tv_loadmore.setText("查看更多活动与服务");//显示的文字
					}
					UpdateListViewData();
				break;
				default:
					break;
				}
				
				
			}
		}.execute();
	}
	
	
	/**
	 * Page count is total divided by 20, rounded up: total 45 gives 2 remainder 5, so totalPage is
	 * 3. After page 1 and page 2, page advances and the footer is shown; after page 3, or when
	 * total is 0, the footer is removed.
	 */
	private void UpdateListViewData() {
		baseWhoShare.notifyDataSetChanged();
		
		//总页码
		int totalPage ;
		if (total % 20 == 0) {
			totalPage = total / 20;
		} else {
			totalPage = total / 20 +1;
		}
		
		if (page < totalPage) {
			page++;
			loadmoreView.setVisibility(View.VISIBLE);
		}else{
			//移除
			lv_whoshere.removeFooterView(loadmoreView);
		}
		
		
	}
	
	/**
	 * Parses a load-more page the same way as parseSearchDataList but leaves the count label
	 * alone. State is stored only after total is parsed, so a bad total leaves state unset and
	 * LoadData treats the result as state 0.
	 */
	private Bundle parseSearchDataList_lv(String jsondata) {
			Bundle bundle = new Bundle();
		if (jsondata == null) {
			layout_progress.setVisibility(View.GONE);
			layout_prompt.setVisibility(View.VISIBLE);
			img_lodfail.setVisibility(View.VISIBLE);
			img_nodata.setVisibility(View.GONE);
			tv_prompt.setText("数据查询失败！");
			tv_prompt.setVisibility(View.VISIBLE);
			btn_reload.setVisibility(View.VISIBLE);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				String state = jsonObject.getString("state");
				//总记录数
				if(jsonObject.has("total")){
					total = Integer.parseInt(jsonObject.getString("total"));
					bundle.putString("total", total+"");
				}
				bundle.putString("state", state);
				
				if (jsonObject.has("data")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, ArrayList<HashMap<String, String>>> hm = new HashMap<String, ArrayList<HashMap<String, String>>>();
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						ArrayList<HashMap<String, String>> arrayList_date = new ArrayList<HashMap<String, String>>();
						ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
						String date = jsonObject2.getString("date");
						String jieQu_date = date.substring(0, 8);
						
						Calendar calendar = Calendar.getInstance();
						
						String nian = calendar.get(Calendar.YEAR)+"".trim();
						if(nian.length()==1){
							nian = "0"+nian;
						}
						String yue = (calendar.get(Calendar.MONTH)+1)+"".trim();
						if(yue.length()==1){
							yue = "0"+yue;
						}
						String ri = (calendar.get(Calendar.DAY_OF_MONTH))+"".trim();
						if(ri.length()==1){
							ri = "0"+ri;
						}
						String today = nian+yue+ri;
						int text = Integer.parseInt(today)-Integer.parseInt(jieQu_date);
						
						HashMap<String, String> hm_date_ = new HashMap<String, String>();
						if(text==0){
							hm_date_.put("date", "今天");
						}else if(text==1){
							hm_date_.put("date", "昨天");
						}else if(text==2){
							hm_date_.put("date", "前天");
						}else{
							String a = jsonObject2.getString("date");
							String b = a.substring(0,a.length()-4)+"-"+a.substring(4,a.length()-2)+"-"+a.substring(6);
							hm_date_.put("date", b);
						}
						arrayList_date.add(hm_date_);
						
						JSONArray jsonArray2 = jsonObject2.getJSONArray("data");
						for(int j=0;j<jsonArray2.length();j++){
							JSONObject jsonObject3 = jsonArray2.getJSONObject(j);
							HashMap<String, String> hm_sum = new HashMap<String, String>();
							hm_sum.put("mobile", jsonObject3.getString("mobile"));
							String a = jsonObject3.getString("orderdate");
							String b = a.substring(8,a.length()-4);
							String c = a.substring(10,a.length()-2);
							
							hm_sum.put("fenZhong", b+"："+c);
							arrayList.add(hm_sum);
						}
						hm.put("date", arrayList_date);
						hm.put("data", arrayList);

						list.add(hm);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bundle;
	}
}
