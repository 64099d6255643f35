/*
 * Shows a paged list of downloadable apps inside a fragment, fetched 20 at a time from a SOAP web
 * service and kept in dataList. onCreateView builds the list with a footer row and starts the
 * first load; the footer click, the reload button and scrolling to the bottom each start further
 * loads through searchDataListTask. Each load runs searchDataList off the UI thread, then
 * parseSearchDataList fills dataList and notifyDataListView moves the page counter, while
 * blLoadMore and blLoading decide which widgets change and block overlapping loads. Tapping a
 * row's button starts a download and records the app in semicolon-delimited strings shared through
 * AppStoreActivity.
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

/**
 * 应用商店“其他”分类列表页面
 *
 */
public class OtherFragment extends Fragment {
	// 复用的根视图，重新创建前先从旧父容器中移除
	private static View view = null;

	private static final String TAG = "TestFragment";
	private String defaultHello = "default value";
	private String hello;
	private ListView mListView_Other;
	private LinearLayout layout_progress, layout_prompt;
	private TextView tv_prompt, tv_loadmore;
	private ImageView img_load_fail, img_nodata;
	private ProgressBar pb_progress;
	private Button btn_reload;
	private OtherAdapter otherAdapter;
	private View loadmoreView;

	/**
	 * Backing store for OtherAdapter; a fresh load clears it and a load-more appends to it, and it
	 * never grows past total.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * Set by onScroll when the last row, including the footer, becomes visible, and consumed by
	 * onScrollStateChanged.
	 */
	private boolean isLastRow = false;
	private boolean blLoadMore = false;
	private boolean blLoading = false; // 是否正在加载
	/**
	 * One-based page sent to the service; reset to 1 for a fresh load and advanced only after a
	 * successful load.
	 */
	private int page = 1;
	/**
	 * Server-reported record count, which caps dataList and sets the page count in
	 * notifyDataListView.
	 */
	private int total = 0;
	private Dialog progressDialog = null;

	/**
	 * Packs the given text into the fragment arguments under "hello", which onCreate reads back.
	 */
	static OtherFragment newInstance(String s) {
		OtherFragment newFragment = new OtherFragment();
		Bundle bundle = new Bundle();
		bundle.putString("hello", s);
		newFragment.setArguments(bundle);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OtherFragment-----onCreate");

		Bundle args = getArguments();
		// Without arguments, such as when the fragment is built directly, the default text is used
		// instead.
		hello = args != null ? args.getString("hello") : defaultHello;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "OtherFragment-----onCreateView");
		
		// The root view is static and so outlives this instance; it is detached from any earlier
		// parent before a new root is inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
		}
		try {
			view = inflater.inflate(R.layout.appstore_other, container, false);
		} catch (Exception e) {
			// If inflation fails the fragment has no view and no load is started.
			return null;
		}

		TextView viewhello = (TextView) view.findViewById(R.id.tv_hello);
		viewhello.setText(hello);
		
		

		mListView_Other = (ListView) view.findViewById(R.id.lv_other);
		layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		// loadmoreView是用来显示加载更多项的
		loadmoreView = LayoutInflater.from(getActivity()).inflate(
				R.layout.loadmore_item, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		
		// The footer is added before setAdapter, which older ListView versions require, and stays
		// hidden until the first successful load.
		mListView_Other.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		// 初始化适配器
		otherAdapter = new OtherAdapter();
		mListView_Other.setAdapter(otherAdapter);
		mListView_Other.setOnScrollListener(scrollListener);

		setOnClick();
		// The first load starts here without setting blLoading, and blLoadMore is still false, so
		// it runs as a fresh load.
		searchDataListTask();
		
		return view;
	}

	private void setOnClick() {
		// 加载更多项的点击监听
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ignores taps while a request is running so two pages are never fetched at once.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});

		// 重新加载的监听
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload always starts over from page 1, since onPreExecute resets page when
				// blLoadMore is false.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
	}

	// 通过AsyncTask实现异步处理
	private void searchDataListTask() {
		// A new AsyncTask is made per call, since an AsyncTask instance can be executed only once.
		new AsyncTask<Void, Void, String>() {
			// 在doInBackground方法执行之前执行
			@Override
			protected void onPreExecute() {
				// 如果是加载更多
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// 如果ListView里没有加载更多项，则增加加载更多项
					if (mListView_Other.getFooterViewsCount() == 0) {
						mListView_Other.addFooterView(loadmoreView);
					}
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					mListView_Other.setVisibility(View.GONE);
					// Reset here, on the UI thread, before searchDataList reads page in the
					// background.
					page = 1;
				}
			}

			// 后台执行，比较耗时的操作都可以放在这里。
			// 注意这里不能直接操作UI。
			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			// 该方法运行在UI线程当中，所以在这里可以对UI进行操作。
			@Override
			protected void onPostExecute(String jsondata) {
				String strState;
				int ret;
				// A null or empty reply is treated as state 23 and gets the network-failure
				// prompt.
				if (jsondata != null && !jsondata.equals(""))
					strState = parseSearchDataList(jsondata).getString("state");
				else
					strState = "23";
				// When parsing throws, the returned Bundle is cleared, so state is null and ret 0
				// falls into the default branch.
				if (strState == null)
					ret = 0;
				else
					ret = Integer.parseInt(strState);
				
				switch (ret) {
				case 1:
					System.out.println("解析成功RET_SUCCESS");
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView_Other.setVisibility(View.VISIBLE);
					}
					// Runs only on success, so page advances only after rows have actually
					// arrived.
					notifyDataListView();
					if (!blLoadMore) {
						// A fresh load scrolls back to the first row; a load-more keeps the
						// current position.
						mListView_Other.setSelection(0);
					}
					break;
				case 4:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						// In the empty-result case the reload button and failure image are hidden,
						// leaving only the no-data image.
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView_Other.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 23:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_Other.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_Other.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Cleared after every outcome so the footer, scroll and reload triggers can start
				// another load.
				blLoading = false;
			}
		}.execute();
	}
	
	// 通知列表适配器刷新
	private void notifyDataListView() {
		int totalPage;
		// Rounds up to whole pages of 20: total 54 gives 54 % 20 = 14, so totalPage is 2 + 1 = 3.
		if (total % 20 == 0) {
			totalPage = total / 20;
		} else {
			totalPage = (total / 20) + 1;
		}

		otherAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		System.out.println("-----其他notifyDataSetChanged--------");
		// With 3 pages, page 1 becomes 2 and then 3; once page reaches 3 the footer is removed,
		// which also stops scroll-triggered loads.
		if (page < totalPage) {
			page++;
		} else {
			mListView_Other.removeFooterView(loadmoreView);
		}
	}

	// OnScrollListener是滚动状态的监听器
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// 当滚动状态改变时触发事件
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads more only after scrolling stops at the bottom and while the footer exists,
			// meaning pages remain.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& mListView_Other.getFooterViewsCount() > 0) {
				// The count includes the footer, so this holds only when the footer row itself is
				// the last visible row.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// 加载更多数据
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchDataListTask();
					}
				}
			}
		}

		// Example: first 10, 12 visible and 22 items gives last index 21, which equals 22 - 1, so
		// isLastRow is set.
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 计算最后可见条目的索引
			int lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			// 所有的条目等于最后条目的索引值
			if (lastVisibleIndex == totalItemCount - 1 && totalItemCount > 0) {
				isLastRow = true;
			}
		}
	};

	// 解析加载的数据
	private Bundle parseSearchDataList(String jsondata) {
		// Carries only the state string back to onPostExecute; dataList and total are updated
		// directly as side effects.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// total is kept from an earlier reply when this one omits it.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}

			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// A fresh load replaces the list; a load-more appends to what is already shown.
				if (!blLoadMore) {
					dataList.clear();
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					// Reuses jsonObject for each element; a missing key throws, and rows appended
					// before the failure stay in dataList.
					jsonObject = jsonArray.getJSONObject(i);
					String appid = jsonObject.getString("appid");//APP编号 
					String apptype = jsonObject.getString("apptype");//APP的分类 
					String appname = jsonObject.getString("appname");//APP的名称 
					String apppicpath = jsonObject.getString("apppicpath"); //APP的图片地址
					String app_addr = jsonObject.getString("app_addr");//APP存放地址 
					String appsize = jsonObject.getString("appsize");//APP的大小 
					String apkname = jsonObject.getString("apkname");//APP的包名 
					String apppoint = String.valueOf(jsonObject
							.getInt("app_point"));//APP下载之后可奖励的积分

					Map<String, String> map = new HashMap<String, String>();
					// Text "null" and missing values are stored as empty strings so the adapter
					// shows blank fields.
					if (appid == null || appid.equals("null"))
						appid = "";
					map.put("appid", appid);
					// apptype is stored only when it equals the "其他" category; otherwise the map
					// has no apptype key.
					if (apptype != null && !apptype.equals("null")) {
						if (apptype.equals("其他"))
							map.put("apptype", apptype);
					}
					if (appname == null || appname.equals("null"))
						appname = "";
					map.put("appname", appname);
					if (apppicpath == null || apppicpath.equals("null"))
						apppicpath = "";
					map.put("apppicpath", apppicpath);
					if (app_addr == null || app_addr.equals("null"))
						app_addr = "";
					map.put("app_addr", app_addr);
					if (appsize == null || appsize.equals("null"))
						appsize = "";
					map.put("appsize", appsize);
					if (apkname == null || apkname.equals("null"))
						apkname = "";
					map.put("apkname", apkname);
					if (apppoint == null || apppoint.equals("null"))
						apppoint = "";
					map.put("apppoint", apppoint);

					// Stops appending once the list reaches total: with total 54 and 50 rows held,
					// only 4 of a 20-row page are added.
					if (dataList.size() < total) {
						dataList.add(map);
					}
				}
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	// 加载列表数据
	private String searchDataList() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String mobile = "";
		try {
			// If encryption throws, the request is sent with an empty mobile value.
			mobile = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(mobile);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("app_type");
		proInfo1.setValue("4");
		proInfoList.add(proInfo1);
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		// Reads the fragment's page field, which onPreExecute or notifyDataListView set before
		// this runs.
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// Must match the page size of 20 used in notifyDataListView, or the page count and paging
		// stop will be wrong.
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		
		String jsondata;
		
		// In debug mode a fixed two-row reply is returned instead of calling the service.
		if (Util.debug) {
			jsondata = "{'state':1,'total':54,'data':[{'appid':'31000','apptype':'其他','appname':'太阳花','apppicpath':'','appsize':'64.3','app_addr':'','app_point':'8'},"
					+ "{'appid':'31055','apptype':'其他','appname':'清凉一夏','apppicpath':'','appsize':'86','app_addr':'','app_point':'15'}]}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Download, Util.third_level_Download,
					Util.QueryAppsForPager_url, proInfoList);
		}
		
		System.out.println("其他请求参数---->：" + proInfoList
				+ "*******其他列表---->：" + jsondata);

		return jsondata;
	}

	
	/**
	 * ListView列表通用适配器
	 */
	private class OtherAdapter extends BaseAdapter {
		
		
		/** 总记录数 */
		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		/** 当前当前索引的对应的记录 */
		@Override
		public Object getItem(int position) {
			return dataList != null ? dataList.get(position) : null;
		}

		/** 当前当前索引的对应的ID */
		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so each visible
			// row gets its own click listener bound to its map.
			final Map<String, String> map = dataList.get(position);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.appstore_item, null);
			TextView appid = (TextView) view.findViewById(R.id.appid);
			TextView app_name = (TextView) view.findViewById(R.id.app_name);
			TextView name = (TextView) view.findViewById(R.id.app_name);
			TextView apkname = (TextView) view.findViewById(R.id.apkname);
			TextView appsize = (TextView) view.findViewById(R.id.app_size);
			TextView down_getjf = (TextView) view
					.findViewById(R.id.down_getjf);
			TextView app_zjf = (TextView) view.findViewById(R.id.app_zjf);
			TextView app_addr = (TextView) view.findViewById(R.id.app_loadurl);
			ImageView app_imgicon = (ImageView) view
					.findViewById(R.id.app_imgicon);
			String strAppid = map.get("appid");
			if (strAppid != null && !strAppid.equals("null")
					&& !strAppid.equals("")) {
				appid.setText(strAppid);
			} else {
				appid.setText("");
			}
			String strName = map.get("appname");
			if (strName != null && !strName.equals("null")
					&& !strName.equals("")) {
				name.setText(strName);
			} else {
				name.setText("");
			}
			String strApkName = map.get("apkname");
			if (strApkName != null && !strApkName.equals("null")
					&& !strApkName.equals("")) {
				apkname.setText(strApkName);
			} else {
				apkname.setText("");
			}
		
			// The MB suffix is added before the check, so the check always passes and an empty
			// size shows as just "MB".
			String strAppsize =  map.get("appsize") +"MB";
			if (strAppsize != null && !strAppsize.equals("null")
					&& !strAppsize.equals("")) {
				appsize.setText(strAppsize);
			} else {
				appsize.setText("");
			}
			String strApppoint = map.get("apppoint");
			if (strApppoint != null && !strApppoint.equals("null")
					&& !strApppoint.equals("")) {
				down_getjf.setText(strApppoint);
			} else {
				down_getjf.setText("");
			}
			String strAppaddr = map.get("app_addr");
			if (strAppaddr != null && !strAppaddr.equals("null")
					&& !strAppaddr.equals("")) {
				app_addr.setText(strAppaddr);
			} else {
				app_addr.setText("");
			}
			FinalBitmap fb = FinalBitmap.create(getActivity());
			String picuel = map.get("apppicpath");
			try {
				// An empty picture path shows the load_fail drawable; any exception from the image
				// loader is swallowed so the row still renders.
				if (picuel != null && !picuel.equals("")) {
					fb.display(app_imgicon, picuel);
				} else {
					app_imgicon.setImageResource(R.drawable.load_fail);
				}
				fb.configLoadfailImage(R.drawable.load_fail);
			}catch( Exception e ){
			}

			app_zjf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("AppStoreActivity.appid===>"+AppStoreActivity.appid);
					// AppStoreActivity.appid is a shared string of ids ending in ";"; an app
					// counts as started when ";id;" occurs in it.
					if (!AppStoreActivity.appid.contains(";"+map.get("appid")+";")) {
						System.out.println("游戏------》按钮点击事件");
						String imgicon = map.get("apppicpath");
						String appid = map.get("appid");
						String appurl = map.get("app_addr");
						String appName = map.get("appname");
						String Apkname = map.get("apkname");
						
						DownLoadApp downloadapp = new DownLoadApp(
								getActivity(), appName, Apkname, imgicon, appid);
						
						downloadapp.downFileConnection(appurl);

						DownLoadManager.addlist(appid, appName, imgicon, Apkname);

						Util.showToast(getActivity(), appName + "加入下载列表");

						String appname = AppStoreActivity.appname;
						// Appending name and id lets the check above find the app: ";31000;" plus
						// 31055 becomes ";31000;31055;", so a later tap on 31055 shows the
						// in-progress toast.
						AppStoreActivity.appname = appname + appName + ";";
						String appid1 = AppStoreActivity.appid;
						AppStoreActivity.appid = appid1 + appid + ";";
						System.out.println("不重复AppStoreActivity.appid===>"+AppStoreActivity.appid);
						

					} else {
						Util.showToast(getActivity(), "该应用已在下载中...");
					}

				}
			});

			return view;
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "TestFragment-----onDestroy");
	}
	
	

	/** 取消进度条 */
	private void dismissProgressDialog() {
		// Nulling the field after dismissing makes repeated calls do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
