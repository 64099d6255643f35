/*
 * Shows a paged list of downloadable apps fetched from a SOAP web service, and lets the user start
 * a download from each row. onCreateView builds the list with a footer view and starts
 * searchDataListTask, which calls searchDataList on a worker thread, parses the JSON reply with
 * parseSearchDataList into dataList, page and total, and then switches the layout in
 * onPostExecute. The flags blLoadMore and blLoading are shared by the scroll listener, the click
 * listeners and the task. blLoadMore chooses between appending the next page under the footer
 * spinner and a full reload from page 1. blLoading stops the footer tap and the scroll listener
 * from starting a load while one is marked as running.
 */
package com.renmefen.llh.activity.appstore;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class VideoFragment extends Fragment{
	private static final String TAG = "VideoFragment";
    private String hello;
    private String defaultHello = "default value";
    private ListView mListView_video;
    private VideoAdapter videoAdapter;
    private View view;
    public static String appName;
    public static String strApkname;
    /**
     * One map per app row, keyed appid, appname, apppicpath, app_addr, appsize, apkname, apppoint
     * and sometimes apptype; a full reload clears it, load-more appends to it, and VideoAdapter
     * reads it directly.
     */
    private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    /**
     * Set by onScroll when the last row is on screen, and consumed and cleared by
     * onScrollStateChanged.
     */
    private boolean isLastRow = false;
    /**
     * True when the running request should append the next page instead of replacing the list; it
     * decides which views onPreExecute and onPostExecute touch.
     */
    private boolean blLoadMore = false;
    private boolean blLoading = false;
    private int page = 1;//要加载的页,每次刷新都会重新赋为1
    private int total = 0;//记录总的记录数
    private View loadmoreView;//底部的正在加载更多数据布局
    private TextView tv_loadmore;//‘正在加载更多数据’的文本框
    private ProgressBar pb_progress;//loadmoreView布局里的进度条
    private LinearLayout layout_progress;//加载数据时要显示的进度布局
    private LinearLayout layout_prompt;//错误提示布局
    private Button btn_reload;
    private TextView tv_prompt;//错误提示框
    private ImageView img_load_fail;
    private ImageView img_nodata;
    private Dialog progressDialog = null;

    /**
     * Stores the text under "hello" in the arguments bundle, so onCreate can read it back even
     * when the system recreates the fragment.
     */
    static VideoFragment newInstance(String str) {
    	VideoFragment f = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("hello", str);
        f.setArguments(args);    
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "VideoFragment-----onCreate");
		Bundle args = getArguments();
		// Falls back to defaultHello when the fragment was created without arguments.
		hello = args != null? args.getString("hello") : defaultHello;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "VideoFragment-----onCreateView");
		// If a view from an earlier call is still attached to a parent, it is detached before a
		// fresh layout is inflated in its place.
		if (view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null){
                parent.removeView(view);
                view = null;
            }
		}
		try{
			view = inflater.inflate(R.layout.appstore_video,
				container, false); 
		} catch (Exception e){
			// Returning null leaves the fragment with no UI and skips all the setup below.
			return null;
		}
		TextView viewhello = (TextView)view.findViewById(R.id.tv_hello);
		viewhello.setText(hello);
			
		mListView_video = (ListView)view.findViewById(R.id.lv_video);
		layout_progress = (LinearLayout)view.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout)view.findViewById(R.id.layout_prompt);
		btn_reload = (Button)view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView)view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView)view.findViewById(R.id.img_nodata);
		tv_prompt = (TextView)view.findViewById(R.id.tv_prompt);
		img_nodata = (ImageView)view.findViewById(R.id.img_nodata);
		
		// Inflated with a null parent because the ListView attaches it itself through
		// addFooterView.
		loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
		pb_progress = (ProgressBar)loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView)loadmoreView.findViewById(R.id.tv_loadmore);
		//为ListView添加底部的正在加载更多数据布局
		mListView_video.addFooterView(loadmoreView);
		// The footer stays hidden until the first successful page, when notifyDataListView makes
		// it visible.
		loadmoreView.setVisibility(View.GONE);
		loadmoreView.setVisibility(View.GONE);
	    //自定义的适配器
		videoAdapter = new VideoAdapter();
		// The footer is added before setAdapter, which older Android versions require for footers
		// to show.
		mListView_video.setAdapter(videoAdapter);
		//滑动到底部时加载更多数据
		mListView_video.setOnScrollListener(scrollListener);
	    //设置点击事件
		setOnClick();
	    
	    //加载视频数据
	    searchDataListTask();
	    
		return view;
	} 
	
	/**
     * 设置点击事件
     */
    private void setOnClick(){
    	//底部加载更多的点击
    	loadmoreView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores taps while a load is running, so the same page number is not requested
				// and appended twice.
				if(blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});
    	//重新加载的点击
    	btn_reload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// A full reload: onPreExecute resets page to 1, and parsing clears dataList before
				// adding rows.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
			
		});
    }
    
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, and the check for more than zero keeps an empty
			// list from counting as scrolled to the end.
			if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0){
				isLastRow = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only when scrolling has stopped at the very last row and the footer is still
			// present; the footer is removed after the last page, so this also stops loading once
			// every page is in.
			if(isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && 
					mListView_video.getFooterViewsCount() > 0 && 
					view.getLastVisiblePosition() == view.getCount() - 1){
				isLastRow = false;
				if(!blLoading){
					blLoadMore = true;
					blLoading = true;
					searchDataListTask();				
				}
			}
		}
	};

	/**
     * AsyncTask获取信息列表数据
     */
    private void searchDataListTask(){
    	// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
    	// thread, so all view changes stay in the first two.
    	new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				// Load-more only changes the footer spinner and its text, and the list stays
				// visible.
				if(blLoadMore){
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				}else{
					//如果没有底部的正在加载更多数据布局
					if(mListView_video.getFooterViewsCount() == 0){ 
						// The footer comes back on a full load because notifyDataListView removes
						// it after the last page, and a refreshed result may have more pages
						// again.
						mListView_video.addFooterView(loadmoreView);
					}
					layout_progress.setVisibility(View.VISIBLE);//显示加载进度布局
					layout_prompt.setVisibility(View.GONE);
					mListView_video.setVisibility(View.GONE);
					// Reset here, before doInBackground reads page for the request.
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// An empty or null reply maps to 23, the network-failure case. When parsing fails
				// the bundle is cleared, state comes back null, ret becomes 0 and the default
				// branch runs.
				if(jsondata != null && !jsondata.equals("")){
					Bundle bundleSearch = parseSearchDataList(jsondata);
					String strState = bundleSearch.getString("state");
					if(strState == null)
						ret = 0;
					else{
						ret = Integer.parseInt(strState);
					}
				}else
					ret = 23;//获取数据失败
				// Cases: 1 success, 4 no results, 23 no reply, anything else a general failure. In
				// each case load-more only rewrites the footer, while a full load swaps the
				// progress layout for the list or the prompt.
				switch (ret) {
				case 1:
					System.out.println("解析成功RET_SUCCESS");
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多活动详情");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView_video.setVisibility(View.VISIBLE);
					}				
					notifyDataListView();			
					//让每次刷新的视频从第一条显示 
					if(!blLoadMore)
					mListView_video.setSelection(0);
					break;
				case 4:
					System.out.println("应用商汇无结果RET_NO_RESULT======");
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						// The no-result prompt hides the reload button and the failure image and
						// shows the no-data image instead.
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView_video.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 23:
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_video.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_video.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Cleared in every branch so the footer and the scroll listener can start the next
				// load.
				blLoading = false;
			}
    		
    	}.execute();
    }
    
    /**
     * 更新加载数据适配器
     */
    private void notifyDataListView(){
    	//获取总页数
    	int totalPage = 0;
    	// Ceiling division by the page size: total 54 gives 54%20 = 14, so totalPage = 2 + 1 = 3,
    	// while total 40 gives exactly 2.
    	if(total%20==0)
    		totalPage = total/20;
    	else
    		totalPage = total/20+1;
		videoAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		System.out.println("-----视频notifyDataSetChanged--------");
		// With total 54, page goes 1 to 2 to 3; on page 3, 3<3 is false, so the footer is removed
		// and no further load can be triggered.
		if(page<totalPage)
			page++;
		else{
			mListView_video.removeFooterView(loadmoreView);//已是最后一页,移除底部加载布局
		}
    }
    
    /**
     * 请求视频数据
     */
    private String searchDataList() {
    	// Builds four SOAP parameters in this order: mobile, app_type, page and count.
    	ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
    	PropertyInfo proInfo = new PropertyInfo();
		String str = "";//手机号加密
		proInfo.setName("mobile");
		try {
			// If encryption throws, mobile is sent as an empty string.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("app_type");
		proInfo1.setValue("2");
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		// Read on the worker thread; it was last set by onPreExecute or notifyDataListView on the
		// UI thread.
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);
		
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// Page size 20 matches the divisor in notifyDataListView, so the two must change together.
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		String jsondata = "";
		// With Util.debug set, a fixed JSON sample is returned instead of calling the service.
		if (Util.debug) {
			jsondata = "{'state':1,'total':54,'data':[{'appid':'31042','apptype':'视频','appname':'搞怪大富翁','apppicpath':'','appsize':'65.3','app_addr':'','app_point':'2'},{'appid':'31044','apptype':'游戏','appname':'开心消消乐','apppicpath':'','appsize':'59','app_addr':'','app_point':'5'}]}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Download, Util.third_level_Download,
					Util.QueryAppsForPager_url, proInfoList);
		}
		return jsondata;
    }
    
    /**
     * 解析视频数据
     * @param jsondata
     */
    private Bundle parseSearchDataList(String jsondata){
    	// Returns a bundle holding only the state string; total and dataList are updated as side
    	// effects. This runs from onPostExecute, so the adapter's data changes on the UI thread.
    	Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// A missing state throws JSONException, which leads to the cleared bundle below.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if(jsonObject.has("total"))
			total = jsonObject.getInt("total");
			if(jsonObject.has("data")){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				//加载更多时dataList中不需要clear
				if(!blLoadMore)
					dataList.clear();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject item = jsonArray.getJSONObject(i);
					String appid = item.getString("appid");
					String apptype = item.getString("apptype");
					String appname = item.getString("appname");
					String apppicpath = item.getString("apppicpath");
					String app_addr = item.getString("app_addr");
					String appsize = item.getString("appsize");
					String apkname = item.getString("apkname");
					String apppoint = String.valueOf(item.getInt("app_point"));
					
					Map<String, String> map = new HashMap<String, String>();
					// getString returns the text "null" for JSON null values, and these are turned
					// into empty strings before storing.
					if(appid==null || appid.equals("null"))
						appid = "";
					map.put("appid", appid);
					// apptype is stored only when it equals the video type string; otherwise the
					// key is left out.
					if(apptype != null && !apptype.equals("null") && apptype.equals("视频")){
						map.put("apptype", apptype);
					}
					if(appname==null || appname.equals("null"))
						appname = "";					
					map.put("appname", appname);
					if(apppicpath==null || apppicpath.equals("null"))
						apppicpath = "";					
					map.put("apppicpath", apppicpath);
					if(app_addr==null || app_addr.equals("null"))
						app_addr = "";
					map.put("app_addr",app_addr );
					if(appsize==null || appsize.equals("null"))
						appsize = "";					
					map.put("appsize",appsize );
					if(apkname==null || apkname.equals("null"))
						apkname = "";					
					map.put("apkname", apkname);
					if(apppoint==null || apppoint.equals("null"))
						apppoint = "";					
					map.put("apppoint", apppoint);
					// Caps the list at the server's total, e.g. total 54 allows at most 54 rows
					// however many pages arrive.
					if(dataList.size() < total)
					dataList.add(map);
				}
			}
			
		} catch (JSONException e) {
			// Any JSON error empties the bundle so the caller sees no state; rows already added
			// before the error stay in dataList.
			bundle.clear();
			e.printStackTrace();
		}
    	return bundle;
    }

	private class VideoAdapter extends BaseAdapter{
		class ViewHolder{
			TextView appid;
			TextView name;
			TextView apkname;
			TextView appsize;		
			TextView down_getjf;		
			TextView app_zjf;
			TextView app_addr;
			ImageView app_imgicon;
		}
		@Override
		public int getCount() {
			// The row count comes straight from dataList; the footer is added by the ListView and
			// is not counted here.
			return dataList != null? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return dataList != null? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 // Each row is inflated fresh from appstore_item and filled from the map at this
			 // position.
			 final Map<String, String> map = dataList.get(position);
			 LayoutInflater inflater = LayoutInflater.from(
					 getActivity());
			 View view = inflater.inflate(R.layout.appstore_item, null);
			 TextView appid = (TextView) view.findViewById(R.id.appid);
			 TextView appname = (TextView) view.findViewById(R.id.app_name); 
			 TextView name = (TextView) view.findViewById(R.id.app_name);
			 TextView apkname = (TextView) view.findViewById(R.id.apkname);
			 TextView appsize = (TextView) view.findViewById(R.id.app_size);
			 TextView down_getjf = (TextView) view.findViewById(R.id.down_getjf);//下载得积分
			 TextView app_zjf = (TextView) view.findViewById(R.id.app_zjf);
			 TextView app_addr = (TextView) view.findViewById(R.id.app_loadurl);
			 ImageView app_imgicon = (ImageView) view.findViewById(R.id.app_imgicon);
			 String strAppid = map.get("appid");
			 if(strAppid == null || strAppid.equals("null") ||  strAppid.equals(""))				 
  				appid.setText("");
  			 else
  				appid.setText(strAppid);
			 String strName = map.get("appname");				
  			 if(strName == null || strName.equals("null") || strName.equals(""))				 
  				 name.setText("");
  			 else
  				 name.setText(strName);
  			 String strApkName = map.get("apkname");				
  			 if(strApkName == null || strApkName.equals("null") || strApkName.equals(""))				 
  				 apkname.setText("");
  			 else
  				 apkname.setText(strApkName);
  			 // "MB" is appended to the stored size before the row text is set.
  			 String strAppsize = map.get("appsize") + "MB";
  			 if(strAppsize == null || strAppsize.equals("null") || strAppsize.equals(""))				 
  				 appsize.setText("");
  			 else
  				 appsize.setText(strAppsize);			
  			 
  			 String strApppoint = map.get("apppoint");//应用积分
  			 if(strApppoint == null || strApppoint.equals("null") || strApppoint.equals(""))				 
  				 down_getjf.setText("");
  			 else
  				down_getjf.setText(strApppoint);//下载得积分
  			 	
  			 String strAppaddr = map.get("app_addr");				
  			 if(strAppaddr == null || strAppaddr.equals("null") || strAppaddr.equals(""))				 
  				 app_addr.setText("");
  			 else
  				app_addr.setText(strAppaddr);
  			 
  			 // FinalBitmap loads apppicpath into the icon; an empty path shows the load_fail
  			 // drawable straight away. Any exception here is swallowed so a bad image never stops
  			 // the row from being returned.
  			 FinalBitmap fb = FinalBitmap.create(getActivity());
  			 String picuel = map.get("apppicpath");
  			 try {
  				if(picuel == null || picuel.equals(""))//判断字符串是否为空
  					app_imgicon.setImageResource(R.drawable.load_fail);//加载为空
  				else 
  					fb.display(app_imgicon,picuel);	
  				fb.configLoadfailImage(R.drawable.load_fail);//联网加载失败显示加载失败图片
  			 }catch (Exception e) {
  			}		
			// app_zjf acts as the download button for this row.
			app_zjf.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							System.out.println("AppStoreActivity.appid===>"+AppStoreActivity.appid);
							// AppStoreActivity.appid holds ids separated by semicolons, and the
							// check looks for this id between two of them so a tap on an app
							// already queued only shows a toast.
							if(AppStoreActivity.appid.contains(";" + map.get("appid") + ";")){
								Util.showToast(getActivity(), "该应用已在下载中...");
								return;
							}
							System.out.println("游戏------》按钮点击事件");
							String imgicon = map.get("apppicpath");
							String appid = map.get("appid");
							String appurl = map.get("app_addr");
							String appName = map.get("appname");
							String Apkname = map.get("apkname");
							// Starts the download, adds the app to DownLoadManager's list, then
							// appends its name and id to the static strings so later taps are
							// refused.
							DownLoadApp downloadapp = new DownLoadApp(getActivity(), appName, Apkname, imgicon, appid);
							downloadapp.downFileConnection(appurl);							
							DownLoadManager.addlist(appid, appName, imgicon, Apkname);
							Util.showToast(getActivity(), appName+"加入下载列表");
							AppStoreActivity.appname += (appName+";");
							AppStoreActivity.appid += (appid+";");
							System.out.println("不重复AppStoreActivity.appid===>"+AppStoreActivity.appid);
					}
				});
				return view;
		}		
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Only logs; the fragment's fields are not cleared here.
        Log.d(TAG, "TestFragment-----onDestroy");
    } 
	
	/**
	 * Dismisses the dialog and sets the field to null, so a second call does nothing.
	 */
	private void dismissProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
