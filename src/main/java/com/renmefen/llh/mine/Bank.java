/*
 * Shows the logged-in user's wealth records as a paged four-column table, loaded from the
 * "flowfortune" SOAP method. onCreate builds the views and the adapter, starts the first query
 * only when Variable.SYS_MOBILE is non-empty, and then wires the click handlers. queryDataTask
 * runs queryHistory in the background; on the UI thread parseProductJson fills the shared dataList
 * and total, and onPostExecute picks which panel to show from the "state" code. notifyDataListView
 * then either advances page or removes the footer. The blLoadMore and blLoading flags tie the
 * footer click, scroll-to-end and reload triggers to that one task.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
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

public class Bank extends Activity implements OnClickListener {
	private String TAG = this.getClass().getSimpleName();

	/**
	 * Holds dataList by reference, so rows added by parseProductJson appear after
	 * notifyDataSetChanged; the key, view-id and header arrays below line up by position.
	 */
	private com.renmefen.llh.first.deposit.TableAdapter adapter = null;// 自定义adapater
	/**
	 * Record count reported by the server; it caps how many rows dataList keeps and sets the page
	 * count in notifyDataListView.
	 */
	private int total = 0;// 保存记录数
	private String shareType = "1";// 分享类型

	/** 判断是否上拉加载更多 */
	private boolean blLoadMore = false;
	/** 是否滚动到最后一行 */
	private boolean isLastRow = false;
	/** 是否正在加载 */
	private boolean blLoading = false;
	/** 系统登陆用户 */
	private String user = "";
	/**
	 * Dismissed and cleared by hideDialog when each query finishes.
	 */
	private Dialog dialog = null;
	String strNowflow = "";
	/** 数据列表 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/** 当前页数 */
	private int page = 1;
	private LinearLayout ll_back;
	private ImageView imageview_back;
	private TextView title_name;

	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private Button btn_reload;
	private ImageView img_nodata;
	private ImageView img_load_fail;
	private EditText et_serach;
	private ImageView iv_clear;
	private View loadmoreView;
	private ImageView iv_share;
	private ProgressBar pb_progress;
	private TextView tv_loadmore;
	/**
	 * Parsed from the response's datainfo object and left null until a response carries it.
	 */
	private Float rec, income, balance, use, send, get;// 财富统计
	LinearLayout titleLayout;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mine_bank);
		initial();
		/** 是否登录系统 */
		if (!TextUtils.isEmpty(Variable.SYS_MOBILE))
			queryDataTask(); 
		setOnclick(); 
	}

	private void initial() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		title_name = (TextView) findViewById(R.id.tv_title);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);

		btn_reload = (Button) findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		title_name.setText(R.string.mine_mewealth);
		et_serach = (EditText) findViewById(R.id.et_serach);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		// Inflated without a parent so it can be attached as the list footer; it stays hidden
		// until the first successful page makes it visible.
		loadmoreView = LayoutInflater.from(this).inflate(
				R.layout.pub_page_loadmore, null);

		iv_share = (ImageView) findViewById(R.id.iv_share);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		titleLayout=(LinearLayout)findViewById(R.id.title_layout);
		mListView=(ListView)findViewById(R.id.lvhistory);
		// Added before setAdapter, as older ListView versions require for footers.
		mListView.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		mListView.setOnScrollListener(scrollListener); 
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		iv_share.setOnClickListener(this);

		adapter = new com.renmefen.llh.first.deposit.TableAdapter(this, dataList, R.layout.mine_bank_item,
					new String[] { "process_time", "reason",
							"flow_size", "balance" }, new int[] { R.id.time,
							R.id.thing, R.id.gprs, R.id.balance },
					new String[]{"时间","事由","流量","余额"});
		// The adapter supplies its own header row, which sits above the list in titleLayout.
		titleLayout.addView(adapter.getTitleView());
		mListView.setAdapter(adapter);
		Config config = new Config(this);
		user = config.getStringKey("phone");
		// Queries identify the user by Variable.SYS_MOBILE, which replaces the phone just read
		// from Config.
		user = Variable.SYS_MOBILE;

	}

	/**
	 * 设置控件响应方法
	 * */
	private void setOnclick() {
		// Loads the next page, and is ignored while a load is already running.
		loadmoreView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				queryDataTask();
			}
		});
		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// blLoadMore false makes onPreExecute reset page to 1, so reload starts over from
				// the first page.
				blLoadMore = false;
				blLoading = true;
				queryDataTask();
			}
		});
	}

	/**
	 * 异步加载数据
	 * */
	private void queryDataTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// A load-more only animates the footer; a full load resets to page 1 and hides the
				// list behind the progress panel.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				}

				else {
					// notifyDataListView removes the footer after the last page, so a fresh query
					// must attach it again.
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
				return queryHistory();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				int ret = 0;
				// A null or empty response counts as state 26, a network failure. A JSON error
				// leaves the bundle without "state", so ret stays 0 and the default "nothing
				// found" branch runs.
				if (jsondata != null && !jsondata.equals("")) {
					Bundle respData = parseProductJson(jsondata);
					String strState = respData.getString("state");
					ret = strState == null ? 0 : Integer.parseInt(strState);
				} else {
					ret = 26;
				}
				switch (ret) {
				// State 1 means rows were parsed; a full load also scrolls back to the top.
				case 1:
					Util.order_haveData = true;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					notifyDataListView();
					if (!blLoadMore) {
						mListView.setSelection(0);
					}
					break;
				// State 4 shows the no-data image without a reload button.
				case 4:
					Util.order_haveData = false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");

					}
					break;
				// Only this branch shows the reload button and the failure image.
				case 26:
					if (blLoadMore) {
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
					Util.order_haveData = false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");

					}
					break;
				}
				// Reset after every outcome so the next scroll or click can start a load.
				blLoading = false;
				blLoadMore = false;
			};
		}.execute();
	}

	/**
	 * 通知列表更新数据
	 * */
	private void notifyDataListView() {
		// Ceiling division by the page size of 10 sent in queryHistory. For total 25: 25 % 10 = 5,
		// so totalPage = 2 + 1 = 3.
		int totalPage = 0;

		if (total % 10 == 0) {
			totalPage = total / 10;
		} else {
			totalPage = total / 10 + 1;
		}

		adapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);

		// page holds the next page to request. With 3 pages it rises to 2 and then 3, and once
		// page 3 arrives the footer is removed; total 0 gives totalPage 0, which removes it at
		// once.
		if (page < totalPage) {
			page++;
		} else {
			mListView.removeFooterView(loadmoreView);
		}
	}

	/**
	 * 查询
	 * */
	private String queryHistory() {

		// Sends four parameters: the DES-encrypted mobile (null if encryption throws), the search
		// box's Editable as is, the current page, and a fixed count of 10.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypted = null;
		try {
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {

			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("querywords");
		propInfo.setValue(et_serach.getText());
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("page");
		propInfo.setValue(page);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("count");
		propInfo.setValue(10);
		propInfoList.add(propInfo);

		String SERVICE_FILE = "/interfacetwo/myllh.asmx";
		String METHODNAME = "flowfortune";

		// The raw JSON string is returned unparsed; parsing happens on the UI thread in
		// onPostExecute.
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		System.out.println("财富记录" + jsondata);
		return jsondata;
	}

	/**
	 * 解析财富记录
	 * */
	private Bundle parseProductJson(String jsondata) {
		// Besides returning the state, this updates total, the wealth fields and dataList as side
		// effects.
		Bundle bundle = new Bundle();
		String state = null;
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			state = jsonObject.getString("state");
			bundle.putString("state", state);
			// If "total" is absent, the previous value stays in force for the row cap and the page
			// count.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
				AdvLog.d(TAG, "Total records: " + total);
			}
			if (jsonObject.has("datainfo")) {
				JSONObject jsondataInfo = jsonObject.getJSONObject("datainfo");
				String cur_rec = jsondataInfo.getString("cur_rec");// 本期新增财富值
				String cur_income = jsondataInfo.getString("cur_income");// 总财富收入
				String cur_balance = jsondataInfo.getString("cur_balance");// 总可用财富
				String cur_use = jsondataInfo.getString("cur_use");// 已经使用
				String cur_send = jsondataInfo.getString("cur_send");// 转赠
				String cur_get = jsondataInfo.getString("cur_get");// 获赠
				rec = Float.parseFloat(cur_rec);
				income = Float.parseFloat(cur_income);
				balance = Float.parseFloat(cur_balance);
				use = Float.parseFloat(cur_use);
				send = Float.parseFloat(cur_send);
				get = Float.parseFloat(cur_get);
			}

			if (jsonObject.has("datalist")) {
				JSONArray jsonArray = jsonObject.getJSONArray("datalist");
				// A full load replaces the rows, while a load-more appends to them.
				if (!blLoadMore) {
					dataList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String process_time = jsonObj.getString("process_time");// 时间
					String reason = jsonObj.getString("reason");// 事由
					String flow_size = jsonObj.getString("flow_size");// 流量
					String balance = jsonObj.getString("balance");// 余额
					// Turns a compact yyyyMMddHHmmss value into "yyyy-MM-dd HH:mm:ss" using only
					// the first 14 characters; shorter values are kept as they are.
					if (process_time != null && process_time.length() >= 14)
					process_time = process_time.substring(0, 4) + "-"
							+ process_time.substring(4, 6) + "-"
							+ process_time.substring(6, 8) + " "
							+ process_time.substring(8, 10) + ":"
							+ process_time.substring(10, 12) + ":"
							+ process_time.substring(12, 14);

					Map<String, String> map = new HashMap<String, String>();
					// org.json's getString returns the text "null" for a JSON null, so that text
					// is shown as an empty cell.
					if (process_time == null || process_time.equals("null"))
						process_time = "";
					map.put("process_time", process_time);
					if (reason == null || reason.equals("null"))
						reason = "";
					map.put("reason", reason);
					if (balance == null || balance.equals("null"))
						balance = "";
					map.put("balance", balance);
					if (flow_size == null || flow_size.equals("null"))
						flow_size = "";
					map.put("flow_size", flow_size);
					// Rows beyond total are dropped. With total 25 and 20 rows held, a page of 10
					// adds only 5.
					if (dataList.size() < total) {
						dataList.add(map);
						Log.v("解析后", dataList.toString());
					}
				}
			}

		} catch (JSONException e) {
			// Rows added before the failure stay in dataList, but the state is discarded.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * onScroll notes when the last item, counted with the footer, becomes visible; the next idle
	 * state at the bottom, with the footer still attached (more pages remain), triggers a
	 * load-more.
	 */
	OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& mListView.getFooterViewsCount() > 0
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				// Cleared so the next page needs a fresh scroll to the end.
				isLastRow = false;
				if (!blLoading) {
					blLoadMore = true;
					blLoading = true;
					queryDataTask();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}
	};

	/**
	 * Shows a transparent modal loading view.
	 */
	private void showDialog() {
		View loadingView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(loadingView);
		dialog.show();
	}

	private void hideDialog() {
		// The null check and the reset make a repeated call harmless.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
		case R.id.iv_clear:
			// Starts a new query from the search text, keeping the current blLoadMore value; an
			// empty search only shows a toast.
			if (!et_serach.getText().toString().equals("")) {
				queryDataTask();
			} else {
				Util.showToast(this, "请输入搜索内容");
			}
			break;
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_share:
			// The image path from Util.getScreen is passed to the share popup, which opens at the
			// bottom centre.
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(Bank.this,
					shareType, getString(R.string.mine_mewealth),
					"", imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}

}
