/*
 * Shows the signed-in user's deposit history in a paged list, with a summary line of current
 * balance, operation count and total flow above it. queryDepositHistoryTask runs an AsyncTask:
 * onPreExecute shows the progress state, doInBackground calls queryHistory for one page of 10
 * rows, and onPostExecute parses the JSON into dataList and switches the layout to content,
 * no-data or failure. Paging state lives in page, total, blLoadMore and blLoading. The footer
 * click and the scroll listener both start the next page, and notifyDataListView removes the
 * footer once the last page is shown.
 */
package com.renmefen.llh.first.deposit;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 流量银行存流量记录页面
 */
public class History extends Activity implements View.OnClickListener {
	
	private String TAG = this.getClass().getSimpleName();
	
	private RelativeLayout rl_data;
	private LinearLayout titleLayout;
	private ListView mListView;
	private LinearLayout  ll_back;
	private ImageView imageview_back;
	private TextView title_name;
	private TableAdapter adapter = null;
	/**
	 * Mobile number sent to the service; when empty, queryDepositHistoryTask only shows a login
	 * toast.
	 */
	private String user = "";
	//分享
	private ImageView iv_share;
	private TextView	tv_nowflow;
	private Dialog dialog = null;

	/**
	 * Summary fields keep "0" until a response with state 1 overwrites them in onPostExecute.
	 */
	private String strNowflow = "";
	private String strOperatenums = "0";
	private String strTotalflowsize = "0";
	private String strCur_balance = "0";
	/**
	 * Backing list shared with the adapter; parseProductJson clears it for a first load or reload
	 * and appends for load-more.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/*---- 布局文件 ---*/
	private LinearLayout layout_progress; // 加载进度
	private LinearLayout layout_prompt; // 提示层
	private ImageView img_lodfail; // 加载失败提示图标
	private ImageView img_nodata; // 无数据提示图标
	private TextView tv_prompt; // 提示说明层
	private Button btn_reload; // 重新加载按钮

	// ------ 查看更多 ------
	private View loadmoreView;
	private ProgressBar pb_progress;
	private TextView tv_loadmore;

	private boolean isLastRow = false; // 是否最后一行
	/**
	 * Decides in onPreExecute and onPostExecute whether only the footer changes or the whole page
	 * switches between progress, prompt and list.
	 */
	private boolean blLoadMore = false; // 是否加载更多（非第一次加载）
	/**
	 * Stops the footer and scroll triggers from starting a second request while one runs;
	 * onPostExecute always clears it.
	 */
	private boolean blLoading = false; // 是否正在加载中
	/**
	 * Next page to request; reset to 1 for a fresh load and advanced in notifyDataListView.
	 */
	private int page = 1;
	/**
	 * Total record count from the last response, used to compute the page count.
	 */
	private int total = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_deposit_history);
		initial();
	}
	
	private void initial() {
		rl_data = (RelativeLayout) findViewById(R.id.rl_history_fetch);
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		mListView = (ListView) findViewById(R.id.lvhistory);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		
		title_name = (TextView) findViewById(R.id.tv_title);
		title_name.setText(getString(R.string.bank_histry));
		
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		
		// Footer starts hidden; notifyDataListView makes it visible after the first successful
		// load.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		mListView.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);

		// Binds the map keys process_time, flow_size and status to three row views; balance is
		// stored in each map but not shown.
		adapter = new TableAdapter(this, dataList, R.layout.history_item,
				new String[] { "process_time", "flow_size", "status" },
				new int[] { R.id.code, R.id.name, R.id.dest }, new String[] {
						"时间", "流量", "状态" });
		titleLayout.addView(adapter.getTitleView());

		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(scrollListener);
		
		iv_share = (ImageView) findViewById(R.id.iv_share);
		tv_nowflow = (TextView) findViewById(R.id.tv_nowflow);
		iv_share.setOnClickListener(this);
        
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		
		Config config = new Config(this);
		user = config.getStringKey("phone");
		user = Variable.SYS_MOBILE;
		if (!TextUtils.isEmpty(Variable.SYS_MOBILE)) {
			// 查询历史余额
			queryDepositHistoryTask();
		}
		
		setOnclick();

	}
	
	private void setOnclick() {

		// 加载更多
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a request is in flight.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				queryDepositHistoryTask();
			}
		});

		// 重新加载数据
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload is a fresh load: page resets to 1 and dataList is cleared on success.
				blLoadMore = false;
				blLoading = true;
				queryDepositHistoryTask();
			}
		});
	}
	
	/**
	 * 存流量记录查询任务
	 */
	private void queryDepositHistoryTask() {
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(this, this.getString(R.string.login_check), Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {

					if (blLoadMore) {
						pb_progress.setVisibility(View.VISIBLE);
						tv_loadmore.setText("正在加载更多数据");
					} else {
						// The footer may have been removed after the last page, so a fresh load
						// puts it back.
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
					// Runs the web service call off the UI thread; all view and list changes
					// happen in onPostExecute.
					String jsonobj = queryHistory();
					return jsonobj;
				}

				@Override
				protected void onPostExecute(String jsondata) {
					hideDialog();

					int ret = 0;
					// A null or empty response sets ret to 26, which no case matches, so it takes
					// the failure branch.
					if (jsondata != null && !jsondata.equals("")) {
						// Parsing runs here on the UI thread, so dataList changes on the same
						// thread the adapter reads it from.
						Bundle bundle = parseProductJson(jsondata);
						String strState = bundle.getString("state");
						strOperatenums = bundle.getString("operatenums");
						strTotalflowsize = bundle.getString("totalflowsize");
						strCur_balance = bundle.getString("cur_balance");
						// A response without a readable state, including one whose JSON failed to
						// parse, gives 0 and so the failure branch.
						if (strState == null)
							ret = 0;
						else
							ret = Integer.parseInt(strState);
					} else {
						ret = 26;
					}
					switch (ret) {
					case 1: // 数据加载完成
						rl_data.setVisibility(View.VISIBLE);
						strNowflow = History.this.getString(R.string.nowflow)
								+ strCur_balance
								+ History.this.getString(R.string.total_depositflow)
								+ strOperatenums
								+ History.this.getString(R.string.total_number)
								+ strTotalflowsize
								+ History.this.getString(R.string.dw);
						tv_nowflow.setText(strNowflow);
						if (blLoadMore) {
							// 加载更多
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多");
						} else {
							// 重新加载或初次加载数据
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						}
						notifyDataListView();
						// Jumps to the top only for a fresh load, so load-more keeps the user's
						// scroll position.
						if (!blLoadMore)
							mListView.setSelection(0);
						break;
					case 4: // 无数据
						if (blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("没有找到您想要的信息");
						} else {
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
						if (blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("加载数据失败,点击重新加载");
						} else {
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
					// Reset in every branch so the next footer tap or scroll can start a request.
					blLoading = false;
					blLoadMore = false;

				}
			}.execute();
		}
	}

	/**
	 * 刷新列表，计算总页数，没有更多页时移除“查看更多”
	 */
	private void notifyDataListView() {
		int totalPage;
		// Rounds up to whole pages of 10, e.g. total 25 gives 3 pages and total 30 gives 3; total
		// 0 gives 0.
		if (total % 10 == 0)
			totalPage = total / 10;
		else
			totalPage = total / 10 + 1;

		adapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		// With 3 pages and page 1, page becomes 2 for the next request; once page reaches
		// totalPage (or totalPage is 0) the footer is removed, which also stops scroll-triggered
		// loads.
		if (page < totalPage) {
			page++;
		} else {
			mListView.removeFooterView(loadmoreView);
		}
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Marks that the last item, the footer included, came into view; the request waits for
			// the scroll to stop.
			if (((firstVisibleItem + visibleItemCount) == totalItemCount)
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only when scrolling has settled, the end was reached and the footer still
			// exists.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& mListView.getFooterViewsCount() > 0) {
				// Rechecks the position because isLastRow may be stale from an earlier scroll.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						queryDepositHistoryTask();
					}
				}

			}

		}
	};

	/**
	 * 查询存流量历史记录
	 */
	private String queryHistory() {
		String jsondata = null;
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		String encrypted = null;
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		try {
			 // If encryption throws, the exception is printed and encrypted stays null for the
			 // mobile parameter.
			 encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("type");
		propInfo1.setValue("1");
		propInfoList.add(propInfo1);
		
		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("page");
		// Sends the current page; a fresh load has already reset it to 1 in onPreExecute.
		propInfo2.setValue(page);
		propInfoList.add(propInfo2);
		
		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("count");
		// Page size 10 must match the divisor 10 in notifyDataListView.
		propInfo3.setValue(10);
		propInfoList.add(propInfo3);
		
		AdvLog.d(TAG, "Transfered params :"+propInfoList.toString());

		String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
		String METHODNAME = "cqflowquery";

		// The response string is returned unchanged to doInBackground.
		jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);

		AdvLog.d(TAG, "Response json data is "+jsondata);
		System.out.println("存历史==="+jsondata+"参数-->"+propInfoList);
		return jsondata;
	}

	/**
	 * 解析返回数据，汇总信息放入Bundle，列表数据放入dataList
	 */
	private Bundle parseProductJson(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			// 返回信息
			JSONObject jsonObject = new JSONObject(jsondata);
			// A missing state throws JSONException, caught below, which leaves the bundle without
			// state.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("datainfo")) {
				JSONObject dataObject = jsonObject.getJSONObject("datainfo");
				if (dataObject.has("operatenums")) {
					String operatenums = dataObject.getString("operatenums");
					bundle.putString("operatenums", operatenums);
				}
				if (dataObject.has("totalflowsize")) {
					String totalflowsize = dataObject.getString("totalflowsize");
					bundle.putString("totalflowsize", totalflowsize);
				}
				if (dataObject.has("cur_balance")) {
					String cur_balance = dataObject.getString("cur_balance");
					bundle.putString("cur_balance", cur_balance);
				}

			}

			//返回列表数据
			if (jsonObject.has("total")) {
				// Stays unchanged if the response has no total, so the page count from the
				// previous response is reused.
				total = jsonObject.getInt("total");
				AdvLog.d(TAG, "Total records: "+total);
			}
			if (jsonObject.has("datalist")) {
				JSONArray jsonArray = jsonObject.getJSONArray("datalist");
				// Only a fresh load replaces the list; a load-more response appends to it.
				if (!blLoadMore)
					dataList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String process_time = item.getString("process_time");
					String balance = item.getString("balance");
					String flow_size = item.getString("flow_size");
					String status = item.getString("status");
					// Codes 1, 2 and 3 become success, failure and in-progress labels; any other
					// code is shown as it came.
					if(status.equals("1")) {
						status="成功";
					} else if(status.equals("2")){
						status="失败";
					}else if(status.equals("3")) {
						status="处理中";
					}
					// Reformats a compact stamp of at least 14 characters, e.g. 12345678901234
					// becomes 1234-56-78 90:12:34; shorter values are left as they are.
					if (process_time.length() >= 14)
					process_time = process_time.substring(0,4)+"-"
							      +process_time.substring(4,6)+"-"
							      +process_time.substring(6,8)+" "
							      +process_time.substring(8,10)+":"
							      +process_time.substring(10,12)+":"
					              +process_time.substring(12,14);
					Map<String, String> map = new HashMap<String, String>();
					// JSON null values read through getString arrive as the text "null", which is
					// replaced by an empty string.
					if(process_time==null || process_time.equals("null")) {
						process_time="";
					}
					map.put("process_time", process_time);
					if(balance==null || balance.equals("null")) {
						balance="";
					}
					map.put("balance", balance);
					if(flow_size==null || flow_size.equals("null")) {
						flow_size="";
					}
					map.put("flow_size", flow_size);
					if(status==null || status.equals("null")) {
						status="";
					}
					map.put("status", status);
					dataList.add(map);
				}

			}



		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.iv_share:
			// Passes the screen image produced by Util.getScreen for this view to the share popup.
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(this,
					"8",
					this.getString(R.string.bank_deposit), "", imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
					0, 0);
			break;

		default:
			break;
		}

	}
	
	/**
	 * 显示加载对话框
	 */
	private void showDialog() {
		// Creates and shows the dialog only once; hideDialog nulls the field so a later call can
		// show a new one.
		if (dialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(this, R.style.transparent_loading);
			dialog.setContentView(view);
			dialog.show();
		}
	}

	/**
	 * 关闭加载对话框，任务处理完毕时调用
	 */
	private void hideDialog() {
		// Called at the start of onPostExecute; it does nothing when no dialog is shown.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

}
