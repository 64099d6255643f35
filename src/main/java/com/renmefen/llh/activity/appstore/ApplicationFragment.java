/*
 * Shows a paged list of apps fetched from a web service and lets the user queue each one for
 * download. onCreateView builds the list with a "load more" footer and calls searchDataListTask.
 * That task's background step, searchDataList, posts the encrypted phone number, the app type, the
 * page number and a page size of 20. Its UI step parses the JSON reply into dataList through
 * parseSearchDataList and picks a screen state from the returned state code. The flags blLoading
 * and blLoadMore and the page and total counters are shared by the scroll listener, the click
 * handlers and the task. Rows built by ApplicationAdapter record queued apps in AppStoreActivity's
 * static strings so the same app is not queued twice.
 */
package com.renmefen.llh.activity.appstore;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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

/**
 * All fields are touched only on the UI thread except page and Util.phone, which searchDataList
 * reads from the background thread.
 */
public class ApplicationFragment extends Fragment {

	private static final String TAG = "ApplicationFragment";
	private View view;
	
	private String defaultHello = "default value";
	private String hello;
	
	/**
	 * Holds one map per app row; it is cleared on a first-page load and appended to on a
	 * load-more.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	public static String appName;
	public static String strApkname;
	
	private ListView mListView_application;
	private ApplicationAdapter appAdapter;
	private LinearLayout layout_progress,layout_prompt;
	private TextView tv_prompt,tv_loadmore;
	private ImageView img_load_fail,img_nodata;
	private Button btn_reload;
	private ProgressBar pb_progress;
	private View loadmoreView;
	/**
	 * Set by onScroll when the last row becomes visible, then consumed by onScrollStateChanged so
	 * a load-more starts only once the scroll comes to rest.
	 */
	private boolean isLastRow = false;
	private boolean blLoadMore = false;
	/**
	 * True while a request is in flight, so a tap on the footer or a scroll to the end does not
	 * start a second request; onPostExecute resets it.
	 */
	private boolean blLoading = false;
	/**
	 * page is the next page to request and starts at 1; total is the server's item count, used to
	 * work out the page count and to cap dataList.
	 */
	private int page = 1,total = 0;
	private Dialog progressDialog = null;
	
	/**
	 * Stores the text under the "hello" key; onCreate reads it back and falls back to defaultHello
	 * when the fragment has no arguments.
	 */
	static ApplicationFragment newInstance(String hello){
		ApplicationFragment f = new ApplicationFragment();
		Bundle args = new Bundle();
		args.putString("hello", hello);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, TAG+"-----onCreate");
		Bundle args = getArguments();
		hello = args != null ? args.getString("hello") : defaultHello;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, TAG+"-----onCreateView");
		//View是否已经有了父控件, 如果有了就将View从父控件中移除掉
		if(view!=null){
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent!=null){
				parent.removeView(view);
				view = null;
			}
		}
		
		try{
			view = inflater.inflate(R.layout.appstore_applicat, container, false);
		}catch (Exception e) {
			return null;
		}

		TextView viewhello = (TextView)view.findViewById(R.id.tv_hello);
		viewhello.setText(hello);
		
		mListView_application = (ListView)view.findViewById(R.id.lv_application);
		
		layout_progress = (LinearLayout)view.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout)view.findViewById(R.id.layout_prompt);
		btn_reload = (Button)view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView)view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView)view.findViewById(R.id.img_nodata);
		tv_prompt = (TextView)view.findViewById(R.id.tv_prompt);
		
		img_nodata = (ImageView)view.findViewById(R.id.img_nodata);
		
		
		// The footer is added before setAdapter and then hidden; notifyDataListView shows it after
		// the first successful load.
		loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
		pb_progress = (ProgressBar)loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView)loadmoreView.findViewById(R.id.tv_loadmore);
		mListView_application.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		
		appAdapter = new ApplicationAdapter();
		mListView_application.setAdapter(appAdapter);
		
		mListView_application.setOnScrollListener(scrollListener);
		
		setOnClick();
				
		searchDataListTask();
		
		return view;
	}
	
	/**
	 * The footer click always requests the next page, and the reload button always restarts from
	 * page 1; only the footer checks blLoading first.
	 */
	private void setOnClick(){
		loadmoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
				
			}
		});
		
		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
	}

	/**
	 * A load-more starts only when all of these hold: the last row was reached, scrolling is idle,
	 * the footer is still attached, and the last visible position is the final item (getCount
	 * includes the footer).
	 */
	OnScrollListener scrollListener = new OnScrollListener() {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem+visibleItemCount==totalItemCount&&totalItemCount>0){
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(isLastRow&& scrollState== OnScrollListener.SCROLL_STATE_IDLE&&mListView_application.getFooterViewsCount()>0&&view.getLastVisiblePosition()==view.getCount()-1){
				isLastRow = false;
				//加载更多
				if(!blLoading){
					blLoadMore = true;
					blLoading = true;
					searchDataListTask();
				}
			}
		}
	
	};
	
	private void searchDataListTask(){
		// Each call creates and runs a new AsyncTask, because an AsyncTask instance can be
		// executed only once.
		AsyncTask<Void, Void, String> searchDataTask = new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				//更多加载初始化
				if(blLoadMore){
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				}else{
					if(mListView_application.getFooterViewsCount()==0){
						mListView_application.addFooterView(loadmoreView);
					}
					//空布局
					layout_progress.setVisibility(View.VISIBLE);
					//提示空布局
					layout_prompt.setVisibility(View.GONE);
					mListView_application.setVisibility(View.GONE);
					// A fresh load resets paging, so doInBackground asks for page 1 and
					// parseSearchDataList clears the old rows.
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
				// Codes: 23 means no reply or an empty reply; 0 means the reply had no "state"
				// entry, for example after a JSON parse error cleared the bundle, and it falls
				// into the default branch.
				if(jsondata==null||jsondata.equals("")){
					ret = 23;
				}else{
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					if(strState==null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				
				// State 1 shows the list, 4 shows the "no data" prompt, 23 shows the
				// network-failure prompt, and any other code shows the generic failure prompt. In
				// each case a load-more only updates the footer text.
				switch (ret) {
				case 1:
					System.out.println("解析成功RET_SUCCESS");
					//更多加载隐藏提示布局
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					}else{
						//提示空布局
						layout_progress.setVisibility(View.GONE);
						//数据为空时显示的提示
						layout_prompt.setVisibility(View.GONE);
						mListView_application.setVisibility(View.VISIBLE);
					}
					//加载数据
					notifyDataListView();
	                if(!blLoadMore){
						//跳到顶端
						mListView_application.setSelection(0);
	                }
					break;
				case 4:
					//更多加载隐藏提示布局
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					}else{
						//提示空布局
						layout_progress.setVisibility(View.GONE);
						//数据为空时显示的提示
						layout_prompt.setVisibility(View.VISIBLE);
						//无数据
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView_application.setVisibility(View.GONE);
						//到服务器上获取的没有数据
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 23:
					//更多加载隐藏提示布局
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					}else{
						//提示空布局
						layout_progress.setVisibility(View.GONE);
						//数据为空时显示的提示
						layout_prompt.setVisibility(View.VISIBLE);
						//网络连接失败
						mListView_application.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					//更多加载隐藏提示布局
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					}else{
						//提示空布局
						layout_progress.setVisibility(View.GONE);
						//数据为空时显示的提示
						layout_prompt.setVisibility(View.VISIBLE);
						//其他错误
						mListView_application.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Cleared here for every outcome so the next scroll or tap can start a request.
				blLoading = false;
			}
			
		};
		searchDataTask.execute();
	}

	/**
	 * Example: total 54 gives 54 % 20 = 14, so totalPage = 54 / 20 + 1 = 3. After loads of pages 1
	 * and 2, page rises to 2 and then to 3. When page 3 arrives, page is no longer below 3, so the
	 * footer is removed and no further load-more can start.
	 */
	private void notifyDataListView(){
		int totalPage;
		if(total%20==0){
			totalPage=total/20;
		}else{
			totalPage=total/20+1;
		}
		//刷新列表数据
		appAdapter.notifyDataSetChanged();
		
		//更多加载数据时数据显示
		loadmoreView.setVisibility(View.VISIBLE);
		
		System.out.println("-----游戏notifyDataSetChanged--------");
		if(page<totalPage){
			page++;
		}else{
			// Once the footer is gone, the scroll listener's getFooterViewsCount check stops
			// further requests until a fresh load re-adds the footer in onPreExecute.
			mListView_application.removeFooterView(loadmoreView);
		}
	}
	
	/**
	 * Returns a bundle that holds only "state". It updates total and dataList as side effects, and
	 * a JSONException empties the bundle, which the caller reads as code 0.
	 */
	@SuppressWarnings("unused")
	private Bundle parseSearchDataList(String jsondata){
		Bundle bundle = new Bundle();
		
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if(jsonObject.has("total"))
				total = jsonObject.getInt("total");
			if(jsonObject.has("data")){
				
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// Rows are cleared only when the parsed data replaces the list; a load-more keeps
				// the existing rows and appends to them.
				if(!blLoadMore){
					dataList.clear();
				}
				for(int i=0;i<jsonArray.length();i++){
					JSONObject item = jsonArray.getJSONObject(i);
					
					String appid = item.getString("appid");
					String apptype = item.getString("apptype");
					String appname = item.getString("appname");
					String apppicpath = item.getString("apppicpath");
					String app_addr = item.getString("app_addr");
					String appsize = item.getString("appsize");
					String apkname = item.getString("apkname");
					// app_point is read as an int and stored as text, so a non-numeric value
					// throws and the whole parse ends in the catch.
					String apppoint = String.valueOf((int)item.getInt("app_point"));
					Map<String, String> map = new HashMap<String, String>();
					// JSON nulls read through getString come back as the text "null", so each
					// field maps that text to an empty string.
					map.put("appid", appid==null||appid.equals("null")?"":appid);
					map.put("apptype", apptype==null||apptype.equals("null")?"":apptype);
					map.put("appname", appname==null||appname.equals("null")?"":appname);
					map.put("apppicpath", apppicpath==null||apppicpath.equals("null")?"":apppicpath);
					map.put("app_addr", app_addr==null||app_addr.equals("null")?"":app_addr);
					map.put("appsize", appsize==null||appsize.equals("null")?"":appsize);
					map.put("apkname", apkname==null||apkname.equals("null")?"":apkname);
					map.put("apppoint", apppoint==null||apppoint.equals("null")?"":apppoint);
					
					// Rows beyond the server's total are dropped, so dataList never grows past
					// total through this loop.
					if(dataList.size()<total)
						dataList.add(map);
				}
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		
		return bundle;
	}
	
	/**
	 * Runs on the AsyncTask's background thread and returns the raw reply text, which may be null
	 * or empty when the request fails.
	 */
	private String searchDataList(){
		
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, the mobile parameter is sent as an empty string.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("app_type");
			proInfo1.setValue("3");
		proInfoList.add(proInfo1);
		
		// The page sent is the value that notifyDataListView advanced after the previous
		// successful load.
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		//应用商汇常用列表 联网更多数据用
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);
			
		// The page size of 20 must match the divisor in notifyDataListView, or the page count
		// would be wrong.
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		//应用商汇常用列表 联网更多数据用
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		
		String jsondata = "";
		// With Util.debug set, a fixed JSON string is returned and the web service is not called.
		if(Util.debug){
			//测试
			jsondata = "{'state':1,'total':54,'data':[{'appid':'31042','apptype':'游戏','appname':'搞怪大富翁','apppicpath':'','appsize':'65.3','app_addr':'','app_point':'2'},{'appid':'31044','apptype':'游戏','appname':'开心消消乐','apppicpath':'','appsize':'59','app_addr':'','app_point':'5'}]}";
		}else{
			//正常
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Download, Util.third_level_Download , Util.QueryAppsForPager_url, proInfoList);
		}
			
		System.out.println("应用商汇应用列表---->："+proInfoList+"*******应用商汇应用列表---->："+jsondata);
		
		return jsondata;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, TAG+"-----onDestroy");
	}
	
	/**
	 * Reads dataList directly, so rows change only after notifyDataSetChanged in
	 * notifyDataListView.
	 */
	private class ApplicationAdapter extends BaseAdapter{
		public int getCount() {
			return dataList!=null?dataList.size():0;
		}

		public Object getItem(int position) {
			return dataList!=null?dataList.get(position):null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call and ignores convertView. Each row also gets its own
		 * click listener bound to that row's map.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final Map<String, String> map = dataList.get(position);
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.appstore_item, null);
			TextView appid = (TextView)view.findViewById(R.id.appid);
			TextView view1 = (TextView)view.findViewById(R.id.app_name);
			TextView name = (TextView)view.findViewById(R.id.app_name);
			TextView apkname = (TextView)view.findViewById(R.id.apkname);
			TextView appsize = (TextView)view.findViewById(R.id.app_size);
			TextView down_getjf = (TextView)view.findViewById(R.id.down_getjf);
			TextView app_zjf = (TextView)view.findViewById(R.id.app_zjf);
			TextView app_addr = (TextView)view.findViewById(R.id.app_loadurl);
			ImageView app_imgicon = (ImageView)view.findViewById(R.id.app_imgicon);
			
			String strAppid = map.get("appid");
			if(strAppid!=null&&!strAppid.equals("null")&&!strAppid.equals(""))
				appid.setText(strAppid);
			else
				appid.setText("");
			
			String strName = map.get("appname");
			if(strName!=null&&!strName.equals("null")&&!strName.equals(""))
				name.setText(strName);
			else
				name.setText("");
			
			String strApkName = map.get("apkname");
			if(strApkName!=null&&!strApkName.equals("null")&&!strApkName.equals(""))
				apkname.setText(strApkName);
			else
				apkname.setText("");
			
			// Because "MB" is appended first, this text is never null, "null" or empty, so the
			// size field is always filled, even if it only reads "MB".
			String strAppsize = map.get("appsize")+"MB";
			if(strAppsize!=null&&!strAppsize.equals("null")&&!strAppsize.equals(""))
				appsize.setText(strAppsize);
			else
				appsize.setText("");
			
			String strApppoint = map.get("apppoint");
			if(strApppoint!=null&&!strApppoint.equals("null")&&!strApppoint.equals(""))
				down_getjf.setText(strApppoint);
			else
				down_getjf.setText("");
			
			String strAppaddr = map.get("app_addr");
			if(strAppaddr!=null&&!strAppaddr.equals("null")&&!strAppaddr.equals(""))
				app_addr.setText(strAppaddr);
			else
				app_addr.setText("");
			
			// A FinalBitmap instance is created for every row. A missing picture path shows the
			// load_fail drawable, and any exception during image setup is ignored.
			FinalBitmap fb = FinalBitmap.create(getActivity());//初始化
			String picuel = map.get("apppicpath");
			try {
				if (picuel != null && !picuel.equals("")) {
					fb.display(app_imgicon, picuel);
				} else {
					app_imgicon.setImageResource(R.drawable.load_fail);
				}
				fb.configLoadfailImage(R.drawable.load_fail);
			} catch (Exception e) {

			}
			
			app_zjf.setOnClickListener(new OnClickListener() {
			
				public void onClick(View v) {
					System.out.println("AppStoreActivity.appid===>"+AppStoreActivity.appid);
					
					// Queued app ids are kept as one semicolon-delimited string, and a match on
					// ";id;" means the app was queued before.
					if(!AppStoreActivity.appid.contains(";"+map.get("appid")+";")){
						//游戏下载按钮点击事件
						System.out.println("游戏------》按钮点击事件");
						String imgicon = map.get("apppicpath");
						String appid = map.get("appid");
						String appurl = map.get("app_addr");
						String appName = map.get("appname");
						String Apkname = map.get("apkname");
						DownLoadApp downloadapp = new DownLoadApp(getActivity(),appName,Apkname, imgicon, appid);
						downloadapp.downFileConnection(appurl);
						DownLoadManager.addlist(appid, appName, imgicon, Apkname);
						Util.showToast(getActivity(), appName+"加入下载列表");
						
						// Appending the name and id with a trailing ";" keeps the delimiter format
						// that the contains check above relies on.
						AppStoreActivity.appname=AppStoreActivity.appname+appName+";";
						AppStoreActivity.appid=AppStoreActivity.appid+appid+";";
						System.out.println("不重复AppStoreActivity.appid===>"+AppStoreActivity.appid);
					}else{
						Util.showToast(getActivity(), "该应用已在下载中...");
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * Dismisses the dialog and clears the field, so a repeat call does nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
}
