/*
 * Shows a paged list of gift pack records fetched from a SOAP web service and lets the user
 * search, page and share it. onCreate builds the views and reads the share_type extra, then starts
 * the first query only when Variable.SYS_MOBILE is set. queryDataTask runs queryHistory in the
 * background, and onPostExecute parses the reply into the shared dataList and total. It then picks
 * a screen state from the reply's "state" code, and notifyDataListView advances page or removes
 * the footer. The footer click, the scroll listener, the reload button and the search button all
 * start the same task. blLoadMore must be set before the task starts, because onPreExecute and
 * parseProductJson both read it.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.first.deposit.TableAdapter;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class PresentList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private String TAG = this.getClass().getSimpleName();
	private ListView mListView;
	private TableAdapter adapter = null;// 数据适配器
	private EditText et_serach;
	/**
	 * Record count from the latest reply's "total"; it sets the page count and caps how many rows
	 * dataList may hold.
	 */
	private int total = 0;

	/**
	 * When true, the next task appends the following page instead of resetting to page 1;
	 * onPostExecute sets it back to false.
	 */
	private boolean blLoadMore = false;
	/**
	 * Set by onScroll when the last row, footer included, is visible; onScrollStateChanged reads
	 * it and clears it.
	 */
	private boolean isLastRow = false;
	/**
	 * Stops the footer click and the scroll listener from starting a second load while one is
	 * running.
	 */
	private boolean blLoading = false;
	private String user = "";
	private Dialog dialog = null;
	private LinearLayout layout_prompt;
	private LinearLayout layout_progress;
	private Button btn_reload;
	private ImageView img_load_fail;
	private ImageView img_nodata;
	private TextView tv_prompt;
	private ImageView iv_clear;
	private TextView title_name;
	private ImageView imageview_back;
	private ImageView ivShare;
	private View loadmoreView;
	private TextView tv_loadmore;// 加载数据
	private LinearLayout ll_back;
	LinearLayout titleLayout;
	private ProgressBar pb_progress;// 加载进度条
	
	String strNowflow = "";
	/**
	 * Backing list handed to the adapter; it is changed in place so that notifyDataSetChanged
	 * shows the new rows.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/**
	 * Next page number to request; a fresh query resets it to 1 and notifyDataListView increments
	 * it.
	 */
	private int page = 1;
	private String shareType = "1";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_presentlist);
		initial();
		parseIntentExtras();
		// The query sends this mobile number (through user), so nothing is loaded without it.
		if(!TextUtils.isEmpty(Variable.SYS_MOBILE)){
		
				queryDataTask();
			
		}
		setOnclick();
	}

	/**
	 * 初始化内容
	 */
	private void initial() {
		mListView = (ListView) findViewById(R.id.lvhistory);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		title_name = (TextView) findViewById(R.id.tv_title);
		// 把布局进度条和布局显示的提示信息分别引入
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		title_name.setText(R.string.mine_present);
		et_serach = (EditText) findViewById(R.id.et_serach);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		// Inflated without a parent; it is attached as the list footer below and may be removed
		// and re-added later.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);

		mListView.setOnItemClickListener(this);
		ivShare.setOnClickListener(this);
		// 返回键监听
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		// 搜索按钮监听
		iv_clear.setOnClickListener(this);
		// 设置标题
		adapter = new TableAdapter(this, dataList, R.layout.mine_presentlist_item, // 布局文件
				new String[] { "box_desc", "box_name", "box_tel", "box_time" }, // 字段名
				new int[] { R.id.remark, R.id.name, R.id.who, R.id.time }, // 布局ID
				new String[] { "摘要", "礼包名称", "对方", "时间" });

		// The column header goes into a separate layout, not into the list as a header view, so
		// list positions match dataList indexes.
		titleLayout.addView(adapter.getTitleView());

		mListView.addFooterView(loadmoreView); // 设置列表底部视图
		// Hidden until notifyDataListView shows it after the first successful page.
		loadmoreView.setVisibility(View.GONE);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(scrollListener);

		Config config = new Config(this);
		user = config.getStringKey("phone");
		// This overwrites the stored value, so queryHistory always encrypts Variable.SYS_MOBILE.
		user = Variable.SYS_MOBILE;
	}

	/**
	 * 各控件点击事件监听
	 * */
	private void setOnclick() {
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while a load is running.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;

				queryDataTask();
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload is a fresh query, so page resets to 1 and dataList is cleared when the
				// reply arrives.
				blLoadMore = false;
				blLoading = true;

				queryDataTask();
			}
		});
	}

	/**
	 * 列表单击事件监听
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 *            当前点击位置
	 * @param id
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(PresentList.this, PresentDetail.class);
		// The position indexes dataList directly, because the list has no header views.
		intent.putExtra("log_id", dataList.get(position).get("log_id"));
	  System.out.println(dataList.get(position).get("log_id"));
		startActivity(intent);
	}

	/**
	 * 提取启动该Activity时传递的参数
	 */
	private void parseIntentExtras() {
		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			// The default "1" is replaced only when the extra is present.
			if (bundle.getString("share_type") != null) {
				shareType = bundle.getString("share_type");

				AdvLog.d(TAG, "Target share type: " + shareType);
			}
		}
	}

	/**
	 * 请求接口数据异步任务
	 */
	private void queryDataTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// Load more keeps the current list on screen and shows progress only in the
				// footer.
				if (blLoadMore) { // 点击底部"查看更多"
					pb_progress.setVisibility(View.VISIBLE); // 显示进度条
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// 如果Footer没有加载更多控件
					if (mListView.getFooterViewsCount() == 0) {
						mListView.addFooterView(loadmoreView); // 添加底部加载更多控件
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");

					layout_progress.setVisibility(View.VISIBLE);// 显示加载数据进度条
					layout_prompt.setVisibility(View.GONE);// 隐藏加载提示信息
					mListView.setVisibility(View.GONE);// 隐藏列表

					page = 1;// 每次刷新初始化查询页数
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				// Runs off the UI thread; the search text and page are read inside queryHistory.
				return queryHistory();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog(); // 销毁进度

				int ret;
				// A null or empty reply counts as code 26, a network failure. A reply whose state
				// can't be read leaves state null, giving 0, so the default branch runs.
				if (jsondata == null || jsondata.equals("")) {
					ret = 26;
				} else {
					Bundle data = parseProductJson(jsondata);
					String strState = data.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				// Code 1 means rows arrived, 4 means no data and 26 means no network; any other
				// value is a general load failure.
				switch (ret) {
				case 1:
					Util.order_haveData = true;

					if (blLoadMore) { // 点击底部"查看更多"
						pb_progress.setVisibility(View.GONE); // 隐藏进度条
						tv_loadmore.setText("查看更多");
					} else { // 首次加载数据
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}

					notifyDataListView();
					// 如果不是加载更多，则设置选中0
					if (!blLoadMore) {
						// After a fresh load the list scrolls back to its first row.
						mListView.setSelection(0);
					}

					break;
				case 4:
					Util.order_haveData = false;

					// With load more, errors and the no-data message appear in the footer text
					// while the loaded rows stay visible.
					if (blLoadMore) { // 点击底部"查看更多"
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE); // 隐藏被选择显示的listview
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 26:
					if (blLoadMore) { // 点击底部"查看更多"
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					if (blLoadMore) { // 点击底部"查看更多"
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}

				// Both flags reset whatever the outcome, so the next load can start.
				blLoading = false;
				blLoadMore = false;
			}
		}.execute(); // task执行

	}

	/**
	 * 更新本地数据内容
	 * */
	private void notifyDataListView() {
		// Must equal the count sent in queryHistory.
		int pageSize = 10; // 每页10条

		int totalPage = 0;
		// 当返回记录总数对页码取余为0时
		if (total % pageSize == 0) {
			totalPage = total / pageSize;
		} else {
			totalPage = total / pageSize + 1;
		}
		adapter.notifyDataSetChanged(); // 更新数据
		loadmoreView.setVisibility(View.VISIBLE); // 显示查看更多

		// page still holds the page just loaded. With total 25, loading page 1 moves page to 2.
		// After page 3, 3 < 3 fails and the footer is removed. With total 0, totalPage is 0 and
		// the footer goes at once.
		if (page < totalPage) {
			page++; // 页码加1
		} else {
			mListView.removeFooterView(loadmoreView);
		}
	}

	/**
	 * 请求交易查询接口
	 * */
	private String queryHistory() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		/***********************************************************
		 * mobile string 手机号
		 * 
		 * querywords string 检索词
		 * 
		 * page string 请求页数
		 * 
		 * count string 每页显示记录数量
		 */
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypted = null;
		try {
			// If encryption throws, encrypted stays null and the mobile parameter is sent with a
			// null value.
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("querywords");
		// The value is the EditText's Editable, not a String.
		propInfo1.setValue(et_serach.getText());
		propInfoList.add(propInfo1);

		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("page");
		propInfo2.setValue(page);
		propInfoList.add(propInfo2);

		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("count");
		// Must match pageSize in notifyDataListView.
		propInfo3.setValue(10);
		propInfoList.add(propInfo3);

		// 连接Service端
		String SERVICE_FILE = "/interfacetwo/giftpacks.asmx";
		
		String METHODNAME = "boxrecords";
		// The returned string is handed straight to onPostExecute, which treats null or empty as a
		// network failure.
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);

		AdvLog.d(TAG, "Response json data is " + jsondata);
		
		System.out.println("礼包记录"+jsondata);

		return jsondata;
	}

	/**
	 * 解析并封装数据
	 * 
	 * @param jsondata
	 * @return
	 */
	private Bundle parseProductJson(String jsondata) {
		Bundle bundle = new Bundle();

		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// A missing "state" throws here; the catch clears the bundle, so onPostExecute sees
			// state null.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			if (jsonObject.has("total")) {
				// If the key is absent, total keeps its value from the previous reply.
				total = jsonObject.getInt("total");
				AdvLog.d(TAG, "Total records: " + total);
			}

			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				// 不是点击底部"查看更多"按钮,则清空原有集合
				if (!blLoadMore) {
					dataList.clear();
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					// getString throws if any of these keys is missing. The remaining items are
					// then skipped, but rows already added stay in dataList.
					String box_time = jsonObj.getString("box_time");// 时间
					String box_desc = jsonObj.getString("box_desc");// 概述
					String box_name = jsonObj.getString("box_name");// 礼包名称
					String box_tel = jsonObj.getString("box_tel");// 对方
					String log_id = jsonObj.getString("log_id");// 日志id

					// 格式化时间
					if (box_time != null && box_time.length() >= 14) {
						box_time = box_time.substring(0, 4) + "-" + box_time.substring(4, 6) + "-" + box_time.substring(6, 8) + " " + box_time.substring(8, 10) + ":" + box_time.substring(10, 12) + ":"
								+ box_time.substring(12, 14);
					}

					Map<String, String> map = new HashMap<String, String>();

					// 打包成map组合
					if (box_time == null || box_time.equals("null")) {
						box_time = "";
					}
					map.put("box_time", box_time);

					if (box_desc == null || box_desc.equals("null")) {
						box_desc = "";
					}
					map.put("box_desc", box_desc);

					if (box_tel == null || box_tel.equals("null")) {
						box_tel = "";
					}
					map.put("box_tel", box_tel);

					if (box_name == null || box_name.equals("null")) {
						box_name = "";
					}
					map.put("box_name", box_name);
					
					if (log_id == null || log_id.equals("null")) {
						log_id = "";
					}
					map.put("log_id", log_id);

					// 集合中item数量小于总记录数时才添加
					if (dataList.size() < total) {
						dataList.add(map);
						Log.v("解析后", dataList.toString());
					}
				}
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}

		return bundle;
	}

	/**
	 * Hide progress dialog 销毁进度框
	 */
	private void hideDialog() {
		// Does nothing unless a dialog is set, and clears the field so repeated calls are
		// harmless.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	android.widget.AbsListView.OnScrollListener scrollListener = new android.widget.AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 当前可视的item位置最后一条数据与adapter中item总数相同时,就是最后一行
			if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount > 0)) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Scroll state 0 is idle, so loading waits until scrolling stops at the bottom. The
			// footer must still be attached, which means more pages remain.
			if (isLastRow && scrollState == 0) {
				if (mListView.getFooterViewsCount() > 0) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// Clearing the flag here means one scroll to the end starts at most one
						// load.
						isLastRow = false;
						if (!blLoading) {
							blLoadMore = true;
							blLoading = true;

							queryDataTask();
						}
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
		case R.id.iv_back:
			onBackPressed();
			break;

		case R.id.iv_clear:
			// Starts a query with the typed words sent as querywords; blLoadMore is normally false
			// here, so it restarts from page 1.
			if (!et_serach.getText().toString().equals("")) {
				// 搜索
				queryDataTask();
			} else {
				Util.showToast(PresentList.this, "请输入搜索内容");
			}
			break;

		case R.id.iv_share:
			// The screenshot of the tapped view is passed to PubShare, which then appears at the
			// bottom centre of the screen.
			String imgfile = Util.getScreen(v);// 获取截图
			PubShare ps = new PubShare(PresentList.this, "1", getString(R.string.mine_present), "", imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}
	}
}
