/*
 * Shows a paged, searchable list of local business halls fetched from a web service, with a footer
 * that loads further pages. onCreate calls findView to build the views, footer and adapter, then
 * initData starts the first search, then setOnClick wires the search, reload and load-more
 * actions. Each load runs searchDataTask: onPreExecute resets the screen for a fresh search,
 * doInBackground calls searchDataList, and onPostExecute parses the reply through
 * parseSearchDataList and then, on success, calls notifyDataListView. The fields blLoadMore
 * (append or replace), blLoading (one load at a time), page, total and mList are shared across
 * these steps.
 */
package com.renmefen.llh.activity.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmefen.llh.Base.YyHallMessageBean;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 营业厅查询页面
 */
public class LocalBusinessHallActivity extends Activity {
	private LinearLayout ll_back;
	private ImageView imageview_back;
	private TextView title_name;
	private LinearLayout layout_progress; // 进度条布局
	private ProgressBar pb_progress; // 进度条
	private ImageView img_load_fail; // 加载失败时的图标
	private ImageView img_nodata; // 加载无数据时的图标
	private TextView tv_loadmore; // 加载更多数据时显示的文字
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private Button btn_reload; // 加载失败时点击重新加载按钮
	private ListView lv_yyhalllist; // 列表
	private RelativeLayout adcontent;
	private EditText et_inputcontent; // 输入的内容
	private Button btn_query; // 查询按钮

	private boolean strquery = false;
	private ArrayList<YyHallMessageBean> mMessageList;

	private String strname; // 输入框内容
	private boolean blLoadMore = false; // 判断是否点击了加载按钮
	private boolean blLoading = false; // 判断是否在加载数据 true 加载中 false 不加载
	/**
	 * Holds the most recent task so that the query button can cancel a load that has not finished.
	 */
	private AsyncTask<Void, Void, String> searchTask;
	private View loadmoreView; // 显示更多的View布局
	private DataAdapter dataAdapter; // 数据的适配器
	/**
	 * Sent as the "page" parameter. onPreExecute sets it back to 1 for a fresh search, and
	 * notifyDataListView moves it forward after each successful load.
	 */
	private int page = 1; // 默认页数为第1页
	/**
	 * Filled from the reply's "total" field. It caps the size of mList and sets the page count in
	 * notifyDataListView.
	 */
	private int total = 0; // 记录服务器返回的总的条数
	private String strState = "";
	/**
	 * Backs DataAdapter. Each map holds the keys hallid, hallname, halladdress and halltel, and a
	 * JSON null is stored as "".
	 */
	private ArrayList<Map<String, String>> mList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_hall);
		// findView must run before initData, because the first task's onPreExecute uses the views
		// and footer it creates. setOnClick runs afterwards, so its query listener replaces the
		// clickListener that findView put on btn_query.
		findView();
		initData();
		setOnClick();
		// The banner is added only while Util.ifaddshow is set. Closing it clears the flag, so
		// later creations of this activity skip the banner.
		if (Util.ifaddshow) {
			adcontent = (RelativeLayout) this.findViewById(R.id.adcontent);
			AdView adv = new AdView(this, AdSize.BANNER, "YOUR_APP_ID",
					"YOUR_POS_ID");
			adcontent.addView(adv);
			AdRequest adr = new AdRequest();
			adr.setRefresh(30);
			adr.setShowCloseBtn(true);
			adv.setAdListener(new AdListener() {
				public void onNoAd() {
				}

				public void onAdReceiv() {
				}

				public void onBannerClosed() {
					Util.ifaddshow = false;
				}

				public void onAdExposure() {
				}

				public void onAdClicked() {
				}
			});
			adv.fetchAd(adr);
		}
	}

	/**
	 * onScroll sets this when the final list item, footer included, is on screen.
	 * onScrollStateChanged consumes it once scrolling stops.
	 */
	private boolean isLastRow = false; // 判断是否滑到了最底部

	/**
	 * 设置页面监听事件
	 */
	private void setOnClick() {
		et_inputcontent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence str, int start, int before,
					int count) {
				System.out.println("onTextChanged=====编辑框的值:" + str);
				// Any edit to the input enables the query button again.
				btn_query.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// 点击按钮 搜索
		btn_query.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (searchTask != null) {
					// cancel(false) does not interrupt doInBackground, and under AsyncTask a
					// cancelled task skips onPostExecute. That is why the new task, not the old
					// one, is the one that clears blLoading. This button does not check blLoading,
					// so a search always starts.
					searchTask.cancel(false); // 新的搜索代替未完成的加载
				}
				blLoadMore = false;
				blLoading = true;
				searchDataTask(); // 开启线程搜索

			}
		});
		// 点击重新加载按钮
		btn_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The guard stops a second request from running alongside one in progress, which
				// could move page forward twice or append the same rows twice.
				if (blLoading) {
					return;
				}
				blLoadMore = false;
				blLoading = true;
				searchDataTask();
			}
		});
		// loadmoreView 点击查看更多 的监听事件
		loadmoreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (blLoading) {
					return;
				}
				// A load-more request appends the current page to mList instead of replacing the
				// list.
				blLoadMore = true;
				blLoading = true;
				searchDataTask(); // 开启线程搜索
			}
		});

	}

	/**
	 * 初始化数据 自动搜索
	 */
	private void initData() {
		blLoadMore = false;
		blLoading = true;
		// The first search sends whatever the input field holds when the screen opens.
		searchDataTask(); // 程序一打开自动开启线程搜索数据

	}

	/**
	 * 初始化控件
	 */
	private void findView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("本地营业厅");
		title_name.setFocusable(true);
		title_name.setFocusableInTouchMode(true);// 设置title可聚焦
		title_name.requestFocus();// 请求获得焦点

		lv_yyhalllist = (ListView) findViewById(R.id.lv_yyhalllist);
		et_inputcontent = (EditText) findViewById(R.id.et_inputcontent);
		btn_query = (Button) findViewById(R.id.btn_query);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload); // 重新加载
		img_load_fail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		strname = et_inputcontent.getText().toString().trim();

		loadmoreView = LayoutInflater.from(this).inflate(
				R.layout.loadmore_item, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);

		// The footer is added before setAdapter, as older ListView versions require. It stays
		// hidden until the first successful load shows it.
		lv_yyhalllist.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();
		lv_yyhalllist.setAdapter(dataAdapter);
		lv_yyhalllist.setOnScrollListener(scrollListener);

		// 添加监听事件
		btn_query.setOnClickListener(clickListener);
		ll_back.setOnClickListener(clickListener);
		imageview_back.setOnClickListener(clickListener);

	}

	/**
	 * Loads the next page on its own when the user stops scrolling at the bottom of the list.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, with firstVisibleItem 10, visibleItemCount 8 and totalItemCount 18, the
			// last row, footer included, is visible.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0)
				isLastRow = true;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// A footer count of 0 means notifyDataListView removed the footer after the last
				// page, so no further load starts.
				int count = lv_yyhalllist.getFooterViewsCount();
				if (count > 0) {
					// The position is checked again after scrolling stops, because the list may
					// have moved away from the bottom.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						isLastRow = false;
						if (!blLoading) {
							blLoadMore = true;
							blLoading = true;
							searchDataTask();
						}

					}

				}

			}

		}
	};

	// 响应点击事件的监听事件
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// There is no break here, so the back icon falls through to the same onBackPressed
			// call as ll_back.
			case R.id.imageview_back:// 点击返回图标 退出此Activity

			case R.id.ll_back:
				onBackPressed();
				break;

			}
		}

	};

	/**
	 * 搜索数据的线程
	 */
	private void searchDataTask() {
		searchTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// 向服务器请求数据之前执行（UI线程）
				if (blLoadMore) {
					// A load-more keeps the list on screen and shows progress only in the footer.
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					int count = lv_yyhalllist.getFooterViewsCount();
					// Puts back a footer that notifyDataListView removed after an earlier search
					// reached its last page.
					if (count == 0) {
						lv_yyhalllist.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_yyhalllist.setVisibility(View.GONE);
					// Must be reset here, before doInBackground reads page in searchDataList.
					page = 1;
				}

			}

			@Override
			protected String doInBackground(Void... params) {
				// 开启线程请求网络响应
				return searchDataList();

			}

			@Override
			protected void onPostExecute(String jsondata) {
				// 获取服务器响应数据之后（UI线程）
				int ret = 0;
				// A null or empty reply is mapped to code 23 and shown as a network failure.
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");

					// A parse error empties the bundle, so the state is null, ret becomes 0, and
					// the default "load failed" branch runs.
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:// 请求成功
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_yyhalllist.setVisibility(View.VISIBLE);
					}
					// Refreshes the adapter and the footer and moves page forward. It runs only
					// for state 1.
					notifyDataListView();
					if (!blLoadMore) {
						// A fresh search scrolls back to the top of the replaced list.
						lv_yyhalllist.setSelection(0);
					}
					break;
				case 4:// 请求成功，数据库中无记录
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_loadmore.setText("没有找到您想要的信息");

					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_yyhalllist.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_prompt.setText("没有找到您想要的信息");

					}
					break;
				case 23:// 请求失败 网络问题
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_yyhalllist.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");

					}
					break;

				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");

					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_yyhalllist.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Cleared in every branch, so the reload, load-more and scroll triggers can start
				// the next request.
				blLoading = false;
			}

		}.execute();
	}

	/**
	 * 向服务器请求数据 与服务器链接方法
	 */
	private String searchDataList() {

		String sPostID = Util.third_level_LocalHall;
		String sDomain = Util.second_level_LocalHall;
		String sMethod = Util.queryLocalForPager_url;
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String mobile = "";
		try {
			// If encryption throws, mobile stays an empty string and the request is still sent.
			mobile = DES.encryptDES(Util.phone);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(mobile);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("content");
		proInfo1.setValue(et_inputcontent.getText().toString().trim());
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// A page size of 20, which must match the divisor in notifyDataListView.
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		String jsondata = "";
		// In debug mode a fixed one-row reply with state 1 and total 54 is used instead of a
		// network call.
		if (Util.debug) {
			jsondata = "{'state':1,'total':54,'data':[{'hallid':'31042','hallname':'营业厅C','halladdress':'西苑路','halltel':'13900000000'}]}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(sDomain,
					sPostID, sMethod, proInfoList);
		}
		System.out.println("营业厅请求参数---->：" + proInfoList + "*******本地营业厅---->："
				+ jsondata);

		return jsondata;

	}

	/**
	 * 
	 * @param jsondata
	 * @return 返回Json解析数据
	 */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// getString throws if "state" is missing. The catch below then clears the bundle.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// A fresh search replaces the list, while load-more adds to it. Because this runs
				// only when "data" is present, a reply without data leaves the old rows in place.
				if (!blLoadMore) {
					mList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonNumItem = jsonArray.getJSONObject(i);
					String hallid = jsonNumItem.getString("hallid");
					String hallname = jsonNumItem.getString("hallname");
					String halladdress = jsonNumItem.getString("halladdress");
					String halltel = jsonNumItem.getString("halltel");
					Map<String, String> map = new HashMap<String, String>();
					// getString returns a JSON null as the text "null", so that value is stored as
					// "" here.
					if (hallid == null || hallid.equals("null")) {
						hallid = "";
					}
					map.put("hallid", hallid);
					if (hallname == null || hallname.equals("null")) {
						hallname = "";
					}
					map.put("hallname", hallname);
					if (halladdress == null || halladdress.equals("null")) {
						halladdress = "";
					}
					map.put("halladdress", halladdress);
					if (halltel == null || halltel.equals("null")) {
						halltel = "";
					}
					map.put("halltel", halltel);

					// The list never grows past total. For example, with total 54 and 50 rows
					// already held, a page of 20 adds only 4 rows.
					if (mList.size() < total) {
						mList.add(map);
					}
				}
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	private void notifyDataListView() {
		// Works out the number of pages by rounding up. For total 54, 54 % 20 is 14, so totalPage
		// is 54 / 20 + 1 = 3. For total 40 it is exactly 2.
		int totalPage = 0;
		if (total % 20 == 0){
			totalPage = total / 20;
		}
		else {
			totalPage = total / 20 + 1;
		}
		dataAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		// With 3 pages, page moves 1→2→3. When the load at page 3 succeeds, the footer is removed
		// instead. A total of 0 gives totalPage 0, so the footer is removed at once.
		if (page < totalPage) {
			page = page + 1;
		}
		else {
			lv_yyhalllist.removeFooterView(loadmoreView);
		}
	}

	private class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads mList directly, so each notifyDataSetChanged shows whatever
			// parseSearchDataList last stored.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater lInflater = LayoutInflater
					.from(LocalBusinessHallActivity.this);
			ViewHolder viewHolder;
			// A new row is inflated only when no recycled view is passed in. Recycled rows reuse
			// their cached ViewHolder from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = lInflater
						.inflate(R.layout.businesshall_item, null);
				viewHolder.id = (TextView) convertView.findViewById(R.id.row_id);
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.tv_address);
				viewHolder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.ll_tel = (LinearLayout) convertView.findViewById(R.id.ll_tel);
				viewHolder.ll_addr = (LinearLayout) convertView.findViewById(R.id.ll_addr);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = mList.get(position);
			String strAddress = map.get("halladdress");
			// The address, name and phone rows are each hidden when their value is empty or
			// "null", and shown again otherwise. A recycled view can still carry a hidden state,
			// which is why each row's visibility is set both ways.
			if (strAddress != null && !strAddress.equals("")
					&& !strAddress.equals("null")) {
				viewHolder.ll_addr.setVisibility(View.VISIBLE);
				viewHolder.address.setText(strAddress);
			} else {
				viewHolder.ll_addr.setVisibility(View.GONE);
			}

			String strTitle = map.get("hallname");
			if (strTitle != null && !strTitle.equals("")
					&& !strTitle.equals("null")) {
				viewHolder.title.setVisibility(View.VISIBLE);
				viewHolder.title.setText(strTitle);
			} else {
				viewHolder.title.setVisibility(View.GONE);
			}

			String strTel = map.get("halltel");
			if (strTel != null && !strTel.equals("")
					&& !strTel.equals("null")) {// 不为空或者空字符串
				viewHolder.ll_tel.setVisibility(View.VISIBLE);
				viewHolder.phone.setText(strTel);
			} else {
				viewHolder.ll_tel.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Stores the views found in one row so that recycling it does not need findViewById again.
		 */
		class ViewHolder {
			TextView id;
			TextView address;
			TextView phone;
			TextView title;
			LinearLayout ll_tel, ll_addr;
		}

	}

}
