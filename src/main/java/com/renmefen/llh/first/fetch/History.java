/*
 * Shows a paged list of the logged-in mobile number's flow records, with a summary line, in a
 * table. onCreate calls initial, which binds the views, builds the TableAdapter over dataList and
 * starts the first query. queryDepositHistoryTask runs queryHistory on a background thread to call
 * the web service. It then hands the JSON reply to parseProductJson, which fills dataList and
 * total and returns the summary fields in a Bundle, and switches the screen on the returned state.
 * The fields page, total, blLoadMore and blLoading are shared by the footer click, the reload
 * button and the scroll listener, which all start further requests.
 */
package com.renmefen.llh.first.fetch;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 查询流量记录
 */

public class History extends Activity implements OnClickListener {

	/**
	 * Log tag passed to AdvLog in queryHistory and parseProductJson.
	 */
	private String TAG = getClass().getSimpleName();
	private Button btn_reload;

	/* 表示Activity加载行表单 */
	private TableAdapter adapter = null;

	/**
	 * Mobile number sent to the service; an empty value makes queryDepositHistoryTask show a toast
	 * instead of querying.
	 */
	private String user = "";// 登陆用户
	/**
	 * Holds the loading dialog between showDialog and hideDialog.
	 */
	private Dialog dialog = null;
	// 数据显示
	private RelativeLayout rl_data; // 表单数据
	private LinearLayout layout_progress; // 进度条
	private LinearLayout layout_prompt; // 提示信息
	private ImageView img_lodfail; // 加载失败
	private ImageView img_nodata; // 数据为空
	private TextView tv_prompt; // 提示信息
	private String strNowflow = ""; // 当前流量
	private String strOperatenums = "0"; // 操作记录
	private String strTotalflowsize = "0"; // 流量累计
	private String strCur_balance = "0"; // 当前流量
	private TextView tv_nowflow = null;
	// 列表接口实现
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	private ListView mListView;
	/**
	 * Set by onScroll when the last row is visible and cleared by onScrollStateChanged when it
	 * starts a load.
	 */
	private boolean isLastRow = false;
	/**
	 * True means only the footer shows progress and new rows are appended; false means a
	 * full-screen reload that clears dataList and resets page.
	 */
	private boolean blLoadMore = false;
	/**
	 * Blocks a second request while one is running; reset to false at the end of onPostExecute.
	 */
	private boolean blLoading = false;
	private View loadmoreView;
	private ProgressBar pb_progress;
	private TextView tv_loadmore;
	/**
	 * One-based number of the next page to request; reset to 1 on a fresh load and advanced in
	 * notifyDataListView only while more pages remain.
	 */
	private int page = 1;
	/**
	 * Record count reported by the server, used to work out the number of pages.
	 */
	private int total = 0; // 记录总数
	LinearLayout titleLayout;

	//header
	private LinearLayout ll_back;
	private ImageView imageview_back;
	private ImageView img_share;
	private TextView title_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_fetch_history);		
		initial();
		setClick();
	}

	/**
	 * 按钮点击事件
	 */
	private void setClick() {
		// 加载更多
		loadmoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (blLoading) {
					return;
				}
				blLoadMore = true;
				blLoading = true;
				queryDepositHistoryTask();
			}
		});
		// 重新加载
		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				blLoadMore = false;
				blLoading = true;
				queryDepositHistoryTask();
			}
		});
	}

	/**
	 * 初始化画面
	 */
	private void initial() {

		rl_data = (RelativeLayout) findViewById(R.id.rl_fetch_history);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back =(ImageView) findViewById(R.id.iv_back);
		img_share = (ImageView) findViewById(R.id.iv_share);
		title_name = (TextView) findViewById(R.id.tv_title);
		title_name.setText(getString(R.string.bank_histry));
		
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		mListView = (ListView) findViewById(R.id.lvhistory);
		tv_nowflow = (TextView) findViewById(R.id.tv_nowflow);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		// The footer is inflated once and reused; notifyDataListView removes it after the last
		// page and onPreExecute adds it back on a fresh load.
		loadmoreView = LayoutInflater.from(this).inflate(
				R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView
				.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView
				.findViewById(R.id.tv_loadmore);
		// The footer is added before setAdapter, because older ListView versions only accept
		// footers added before the adapter is set.
		mListView.addFooterView(loadmoreView);

		// Kept hidden until a page loads successfully.
		loadmoreView.setVisibility(View.GONE);

		// Each row map key is shown in the view id at the same index, under the matching header;
		// the "balance" key is stored in each map but not shown.
		adapter = new TableAdapter(this, dataList, R.layout.history_item,
				new String[] {"process_time","flow_size","status" },
				new int[] { R.id.code,
						R.id.name, R.id.dest },new String[] {"时间","流量","状态"});
		// The adapter supplies the column header row, which goes into the fixed title layout above
		// the list.
		titleLayout.addView(adapter.getTitleView());
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(scrollListener);
		
		img_share.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		
		user =new Config(this).getStringKey("phone");
		// The query below runs only when Variable.SYS_MOBILE is non-empty.
		user=  Variable.SYS_MOBILE;
		if (!TextUtils.isEmpty(Variable.SYS_MOBILE)) {
			queryDepositHistoryTask();
		}
	}

	/**
	 * 查询流量记录
	 * 
	 */
	private void queryDepositHistoryTask() {
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(this, getString(R.string.login_check),
					Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					// A load-more request only shows the footer spinner, while a fresh load hides
					// the list behind the full-screen progress and restarts from page 1.
					if (blLoadMore) { // 正在加载更多
						pb_progress.setVisibility(View.VISIBLE);
						tv_loadmore.setText("正在加载更多数据"); // 正在加载
					} else { // 首次加载
						// The footer may have been removed after the previous last page.
						if (mListView.getFooterViewsCount() == 0) {
							mListView.addFooterView(loadmoreView);
						}
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
						layout_progress.setVisibility(View.VISIBLE);
						layout_prompt.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
						page = 1;
					}
				}

				@Override
				protected String doInBackground(Void... params) {

					// Runs off the UI thread and reads user and page as they stand at this moment.
					return queryHistory();
				}

				@Override
				protected void onPostExecute(String jsondata) {
					hideDialog();
					int ret;
					// A null or empty reply takes code 26, which falls into the failure branch.
					if (jsondata != null && !jsondata.equals("")) {
						Bundle bundle = parseProductJson(jsondata);
						String strState = bundle.getString("state");
						strOperatenums = bundle.getString("operatenums");
						strTotalflowsize = bundle.getString("totalflowsize");
						strCur_balance = bundle.getString("cur_balance");

						// A missing state, for example when parsing threw before storing it,
						// becomes 0 and is also handled as a failure.
						if (strState == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(strState);
						}
					} else {
						ret = 26;
					}
					// Code 1 shows the data, 4 shows the no-data prompt, and any other code shows
					// the failure prompt with the reload button.
					switch (ret) {
					case 1:
						rl_data.setVisibility(View.VISIBLE);
						strNowflow = getString(R.string.nowflow) + strCur_balance
								+getString(R.string.total_featchflow)+strOperatenums+getString(R.string.total_number)
								+strTotalflowsize+getString(R.string.dw);
						tv_nowflow.setText(strNowflow);
						if (blLoadMore) { // 正在加载更多
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多");
						} else { // 首次加载
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						}
						
						// Refreshes the list and decides whether more pages remain.
						notifyDataListView();

						if (!blLoadMore) {
							// Only a fresh load jumps back to the first row, so appending a page
							// keeps the scroll position.
							mListView.setSelection(0);
						}
						break;
					case 4: // 没有找到您想要的信息
						// On load more, only the footer text changes and the rows already shown
						// stay visible.
						if (blLoadMore) { // 正在加载更多
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("没有找到您想要的信息");
						} else { // 首次加载
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.VISIBLE);
							btn_reload.setVisibility(View.GONE);
							img_lodfail.setVisibility(View.GONE);
							img_nodata.setVisibility(View.VISIBLE);
							mListView.setVisibility(View.GONE);
							rl_data.setVisibility(View.GONE);
							tv_prompt.setText("没有找到您想要的信息");
						}
						break;
					default: // 加载数据失败
						if (blLoadMore) { // 加载更多
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("加载数据失败,点击重新加载");
						} else { // 首次加载
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.VISIBLE);
							img_lodfail.setVisibility(View.VISIBLE);
							img_nodata.setVisibility(View.GONE);
							mListView.setVisibility(View.GONE);
							img_nodata.setVisibility(View.GONE);
							btn_reload.setVisibility(View.VISIBLE);
							tv_prompt.setText("加载数据失败,点击重新加载");
						}
						break;
					}
					// Both flags are cleared for every outcome so that the next scroll or click
					// can start a request.
					blLoading = false;
					blLoadMore = false;
				}
			}.execute();
		}
	}

	private void notifyDataListView() {
		// Ceiling division by the page size of 10: total 25 gives 25/10+1 = 3 pages, and total 0
		// gives 0 pages.
		int totalPage = 0;
		if (total % 10 == 0) {
			totalPage = total / 10;
		} else {
			totalPage = total / 10 + 1;
		}
		adapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		// With page 1 and 3 pages, page becomes 2 for the next request; once page reaches
		// totalPage, or totalPage is 0, the footer is removed, which also stops scroll loading.
		if (page < totalPage) {
			page++;
		} else {
			mListView.removeFooterView(loadmoreView);
		}
	}

	/**
	 * 查询流量记录
	 */
	private String queryHistory() {
		// Builds the SOAP properties mobile, type, page and count, in that order.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypted = null;

		try {
			// If encryption throws, encrypted stays null and is still sent as the mobile value.
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("type");
		propInfo.setValue("2");
		propInfoList.add(propInfo);
		propInfo = new PropertyInfo();

		propInfo.setName("page");
		propInfo.setValue(page);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("count");
		// Page size 10, which matches the divisor used in notifyDataListView.
		propInfo.setValue(10);
		propInfoList.add(propInfo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

		String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
		String METHODNAME = "cqflowquery";
		// The raw reply string is returned unchanged for onPostExecute to parse.
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		System.out.println("取历史===" + jsondata + "参数-->" + propInfoList);
		return jsondata;
	}

	/**
	 * 流量历史记录解析
	 */
	private Bundle parseProductJson(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			// A JSONException stops parsing at that point; the bundle keeps the keys already
			// stored and dataList keeps any rows already added.
			JSONObject jsonObject = new JSONObject(jsondata);
			// 状态
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("datainfo")) {
				JSONObject dataObject = jsonObject.getJSONObject("datainfo");

				// 操作记录
				if (dataObject.has("operatenums")) {
					String operatenums = dataObject.getString("operatenums");
					bundle.putString("operatenums", operatenums);
				}
				// 流量累计
				if (dataObject.has("totalflowsize")) {
					String totalflowsize = dataObject.getString("totalflowsize");
					bundle.putString("totalflowsize", totalflowsize);
				}

				// 当前流量
				if (dataObject.has("cur_balance")) {
					String cur_balance = dataObject.getString("cur_balance");
					bundle.putString("cur_balance", cur_balance);
				}
			}

			// 获取记录总数
			if (jsonObject.has("total")) {
				// Updated only when present, otherwise the previous total is kept.
				total = jsonObject.getInt("total");
				AdvLog.d(TAG, "Total records: " + total);
			}

			// 操作记录
			if (jsonObject.has("datalist")) {
				JSONArray jsonArray = jsonObject.getJSONArray("datalist");
				// A fresh load replaces the rows, while load more appends after them.
				if (!blLoadMore) {
					dataList.clear(); // 清除
				}

				for (int i = 0; i < jsonArray.length(); i++) {// 遍历
					JSONObject item = jsonArray.getJSONObject(i);

					/* 提交时间 */
					String process_time = item.getString("process_time");
					/* 交易后余额 */
					String balance = item.getString("balance");
					/* 提交流量 */
					String flow_size = item.getString("flow_size");
					/* 处理结果 */
					String status = item.getString("status");
					// Status codes 1, 2 and 3 become display labels and other values pass through.
					// Times of at least 14 characters in yyyyMMddHHmmss form are then reformatted
					// as yyyy-MM-dd HH:mm:ss.
					if (status.equals("1")) {
						status = "成功";
					} else if (status.equals("2")) {
						status = "失败";
					} else if (status.equals("3")) {
						status = "处理中";
					}
					// 处理流量日期格式yyyyMMddHHmmss
					if (process_time.length() >= 14)
					process_time = process_time.substring(0, 4) + "-"
							+ process_time.substring(4,6) + "-"
							+ process_time.substring(6,8) + " "
							+ process_time.substring(8,10) + ":" + process_time.substring(10, 12)
							+ ":" + process_time.substring(12, 14);
					Map<String, String> map = new HashMap<String, String>();		
					// getString returns JSON null as the text "null", so that text is shown as an
					// empty cell.
					if (process_time == null || process_time.equals("null")) {
						process_time = "";
					}
					map.put("process_time", process_time);

					if (balance == null || balance.equals("null")) {
						balance = "";
					}
					map.put("balance", balance);

					if (flow_size == null || flow_size.equals("null")) {
						flow_size = "";
					}
					map.put("flow_size", flow_size);

					if (status == null || status.equals("null")) {
						status = "";
					}
					map.put("status", status);
	
					// The adapter shares this list, so the rows appear after notifyDataSetChanged.
					dataList.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println();
		return bundle;
	}

// 滚动事件
	OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so this is true when the footer is on screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only after scrolling stops at the very bottom while the footer is still
			// attached, meaning more pages remain.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& mListView.getFooterViewsCount() > 0) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) { // 已滚动到listview最底
					isLastRow = false;
					// If a request is already running, this scroll is dropped and isLastRow is
					// already cleared.
					if (!blLoading) {
						blLoadMore = true; // 加载更多
						blLoading = true;
						queryDepositHistoryTask(); // 加载更多
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back: //返回主界面
			onBackPressed();
			break;
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.iv_share: //分享
			// Takes a screen image from the tapped view and passes its path to the PubShare popup,
			// which is shown at the bottom centre.
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(this, "9", getString(R.string.bank_fetch), "",imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}

	}

	/**
	 * 显示对话框
	 */
	private void showDialog() {
		/* 实例化Dialog样式 功能与Activity相似 */
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflates the loading layout into a dialog in the transparent style and keeps it in
		// dialog so that hideDialog can dismiss it.
		View layout = inflater.inflate(R.layout.pub_page_loading, null);
		/* 实例化对话框 */
		dialog = new Dialog(this, R.style.transparent_loading);
		/* 显示对话框 */
		dialog.setContentView(layout);
		dialog.show();
	}


	/**
	 * 隐藏对话框
	 */
	private void hideDialog() {
		// The null check and reset make repeated calls harmless, as onPostExecute calls this on
		// every reply.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
