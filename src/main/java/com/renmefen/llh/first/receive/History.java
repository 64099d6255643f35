/*
 * Shows the user's received-flow history as a paged list. queryDepositHistoryTask runs
 * queryHistory on a background thread to fetch ten records at a time from the csflowquery web
 * method. parseProductJson then fills dataList and returns the summary values, and onPostExecute
 * picks a layout from the returned state code. Paging is driven by shared fields: page, total,
 * blLoadMore and blLoading. A full load resets page to 1 and clears dataList, while a load-more
 * appends to it. Tapping the footer or scrolling to the list end requests the next page, and
 * tapping a row opens Message with that row's fields.
 */
package com.renmefen.llh.first.receive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class History extends Activity implements View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();

	private String user = "";
	private Dialog dialog = null;

	/**
	 * 流量银行
	 */
	private TextView title_name;
	/**
	 * 剩余
	 */
	private RelativeLayout rl_data;
	LinearLayout titleLayout;
	private ImageView imageview_back, img_lodfail, img_nodata;
	private TextView tv_nowflow;
	private String strNowflow = "";
	/**
	 * 进度条布局
	 */
	private LinearLayout layout_progress;
	/**
	 * 提示布局
	 */
	private LinearLayout layout_prompt;
	private TextView tv_prompt;

	/**
	 * 显示数据列表
	 */
	private ListView mListView;

	/**
	 * 重新加载/刷新
	 */
	private Button btn_reload;
	/**
	 * 加载更多布局
	 */
	private View loadmoreView;
	private TextView tv_loadmore;
	private ProgressBar pb_progress;
	private ImageView iv_share;
	private LinearLayout ll_back;
	private DataAdapter dataAdapter;
	/**
	 * These three summary values are replaced on every response by the parsed bundle's values,
	 * which are null when the response's datainfo omits them.
	 */
	private String strOperatenums = "0";
	private String strTotalflowsize = "0";
	private String strCur_balance = "0";
	/**
	 * 数据列表
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * Rebuilt on each row tap and passed as the extras of the Message intent.
	 */
	private Bundle selected = null;
	/**
	 * 是否是最后一行
	 */
	private boolean isLastRow = false;
	/**
	 * 是否加载更多
	 */
	private boolean blLoadMore = false;
	/**
	 * 是否正在加载
	 */
	private boolean blLoading = false;
	/**
	 * 页数
	 */
	private int page = 1;
	/**
	 * Record count reported by the server, used by notifyDataListView to work out the number of
	 * pages.
	 */
	private int total = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_receive_history);
		initial();
		setClick();
	}

	private void initial() {
		rl_data = (RelativeLayout) findViewById(R.id.rl_history_receive);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		tv_nowflow = (TextView) findViewById(R.id.tv_nowflow);
		title_name = (TextView) findViewById(R.id.tv_title);
		title_name.setText(getString(R.string.bank_histry));

		mListView = (ListView) findViewById(R.id.lvhistory);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);

		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);

		// The footer is inflated once and added before setAdapter, which older Android versions
		// require for footer views; it stays hidden until the first successful load.
		loadmoreView = LayoutInflater.from(this).inflate(
				R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);

		mListView.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);

		dataAdapter = new DataAdapter();
		mListView.setAdapter(dataAdapter);

		mListView.setOnScrollListener(scrollListener);

		iv_share.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);

		// user ends up holding Variable.SYS_MOBILE, and the first full load starts only when that
		// value is non-empty.
		Config config = new Config(this);
		user = config.getStringKey("phone");
		user = Variable.SYS_MOBILE;
		if (!TextUtils.isEmpty(Variable.SYS_MOBILE)) {
			queryDepositHistoryTask();
		}

	}

	private void setClick() {
		loadmoreView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Ignores the tap while a request is running, so the same page is not fetched
				// twice.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				queryDepositHistoryTask();
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reload is always a full load: with blLoadMore false, onPreExecute resets page to
				// 1 and shows the full-screen progress.
				blLoadMore = false;
				blLoading = true;
				queryDepositHistoryTask();
			}
		});

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						ListView listViewv = (ListView) parent;
						Map<String, String> map = (Map<String, String>) listViewv
								.getItemAtPosition(position);
						// Copies the tapped row's five map values into the extras passed to
						// Message.
						selected = new Bundle();
						selected.putString("recsend_id", map.get("recsend_id"));
						selected.putString("zsflowsize", map.get("zsflowsize"));
						selected.putString("hdnums", map.get("hdnums"));
						selected.putString("create_time", map.get("create_time"));
						selected.putString("tel", map.get("tel"));
						if (selected == null) {
							Toast.makeText(History.this,
									getString(R.string.sendflow_msgitem_selected),
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(History.this, Message.class);
							intent.putExtras(selected);
							startActivity(intent);
						}
					}
				});
	}

	private void queryDepositHistoryTask() {
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(this, getString(R.string.login_check),
					Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {
					// A load-more changes only the footer and leaves the current rows visible. A
					// full load hides the list behind the progress layout.
					if (blLoadMore) {
						pb_progress.setVisibility(View.VISIBLE);
						tv_loadmore.setText("正在加载更多数据");
					} else {
						// notifyDataListView removes the footer once the last page is loaded, so a
						// fresh full load adds it back to allow paging again.
						if (mListView.getFooterViewsCount() == 0)
							mListView.addFooterView(loadmoreView);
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
					// Runs on the worker thread because queryHistory makes a blocking network
					// call.
					return queryHistory();
				}

				@Override
				protected void onPostExecute(String jsondata) {
					hideDialog();
					int ret = 0;
					// A null or empty response is mapped to 26, the network-failure branch. A
					// response without a parsable state is mapped to 0.
					if (jsondata != null && !jsondata.equals("")) {
						Bundle bundle = parseProductJson(jsondata);
						String strState = bundle.getString("state");
						strOperatenums = bundle.getString("operatenums");
						strTotalflowsize = bundle.getString("totalflowsize");
						strCur_balance = bundle.getString("cur_balance");
						if (strState == null)
							ret = 0;
						else
							ret = Integer.parseInt(strState);
					} else {
						ret = 26;
					}

					// State 1 means success, 4 no data and 26 network failure. State 0 shows a
					// toast and then falls into the default failure layout. For example, a state
					// of 4 on a full load shows the no-data image with the reload button hidden,
					// while on a load-more only the footer text changes and the existing rows
					// stay.
					switch (ret) {
					case 1:
						rl_data.setVisibility(View.VISIBLE);
						// Builds the summary line by joining string resources with the balance,
						// the operation count and the total flow size.
						strNowflow = getString(R.string.nowflow) + strCur_balance
								+ getString(R.string.total_receiveflow)
								+ strOperatenums
								+ getString(R.string.total_number)
								+ strTotalflowsize + getString(R.string.dw);
						tv_nowflow.setText(strNowflow);
						if (blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多");
						} else {
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						}
						// notifyDataListView refreshes the rows and advances page, and only a full
						// load scrolls back to the top.
						notifyDataListView();
						if (!blLoadMore) {
							mListView.setSelection(0);
						}
						break;
					case 4:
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
					case 26:
						if (blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("网络连接失败,请检查您的网络");
						} else {
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.VISIBLE);
							img_lodfail.setVisibility(View.VISIBLE);
							img_nodata.setVisibility(View.GONE);
							mListView.setVisibility(View.GONE);
							btn_reload.setVisibility(View.VISIBLE);
							tv_prompt.setText("网络连接失败,请检查您的网络");
						}
						break;
					case 0:
						Toast.makeText(History.this, "请求失败!",
								Toast.LENGTH_SHORT).show();
					default:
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
					// Clearing both flags after every outcome lets the next request start, and
					// makes it a full load unless a caller sets blLoadMore again.
					blLoading = false;
					blLoadMore = false;
				}

			}.execute();
		}

	}

	/**
	 * 更新listview
	 */
	private void notifyDataListView() {

		// Ceiling of total divided by the page size of 10. For example, 25 gives 3 pages, 20 gives
		// 2, and 0 gives 0, so the footer is removed at once.
		int totalPage = (total % 10 == 0 ? total / 10 : (total / 10 + 1));

		dataAdapter.notifyDataSetChanged();

		loadmoreView.setVisibility(View.VISIBLE);
		// After page 1 of 3 succeeds, page becomes 2 and the footer stays. When page reaches
		// totalPage, the footer is removed, which also stops scroll-end loads because
		// onScrollStateChanged requires a footer.
		if (page < totalPage) {
			page = page + 1;
		} else {
			mListView.removeFooterView(loadmoreView);
		}
	}

	/**
	 * 请求流量
	 */
	private String queryHistory() {

		// Sends four SOAP properties: the mobile passed through DES.encryptDES, type "1", the
		// current page, and count 10. The count must match the divisor in notifyDataListView.
		String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
		String METHODNAME = "csflowquery";
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		// If encryption throws, the stack trace is printed and the mobile property is still sent
		// without a value set.
		try {
			propInfo.setValue(DES.encryptDES(user));
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("type");
		propInfo.setValue("1");
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("page");
		propInfo.setValue(page);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("count");
		propInfo.setValue(10);
		propInfoList.add(propInfo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		// This is a blocking call, so it is only made from doInBackground. The raw JSON it returns
		// may be null or empty, which onPostExecute treats as a network failure.
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);

		return jsondata;
	}

	/**
	 * 解析prod json
	 * 
	 * @param jsondata
	 */
	private Bundle parseProductJson(String jsondata) {
		// Returns state and summary values in the bundle. It also sets total and fills dataList as
		// side effects, which the adapter and paging then read.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// A missing or malformed state makes the JSON parsing throw. The exception is caught,
			// the bundle comes back without a state, and onPostExecute takes case 0.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("datainfo")) {
				JSONObject dataObject = jsonObject.getJSONObject("datainfo");
				if (dataObject.has("operatenums")) {
					String operatenums = dataObject.getString("operatenums");
					bundle.putString("operatenums", operatenums);
				}
				if (dataObject.has("cur_balance")) {
					String cur_balance = dataObject.getString("cur_balance");
					bundle.putString("cur_balance", cur_balance);
				}
				if (dataObject.has("totalflowsize")) {
					String totalflowsize = dataObject.getString("totalflowsize");
					bundle.putString("totalflowsize", totalflowsize);
				}
			}

			if (jsonObject.has("total"))
				total = jsonObject.getInt("total");

			if (jsonObject.has("datalist")) {
				JSONArray jsonArray = jsonObject.getJSONArray("datalist");
				// Clears the list only on a full load, so each load-more page is appended after
				// the rows already shown.
				if (!blLoadMore)
					dataList.clear();
				// Each item must carry all five keys, because getString throws on a missing one.
				// That stops the loop, but items already added stay in dataList.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String create_time = item.getString("create_time");
					String tel = item.getString("tel");
					String recsend_id = item.getString("recsend_id");
					String hdnums = item.getString("hdnums");
					String zsflowsize = item.getString("zsflowsize");

					// Expects create_time as at least 14 digits yyyyMMddHHmmss, e.g.
					// "20230105093000" becomes "2023-01-05 09:30:00"; a shorter value is kept
					// as it is.
					if (create_time.length() >= 14)
						create_time = create_time.substring(0, 4) + "-"
								+ create_time.substring(4, 6) + "-"
								+ create_time.substring(6, 8) + " "
								+ create_time.substring(8, 10) + ":"
								+ create_time.substring(10, 12) + ":"
								+ create_time.substring(12, 14);

					Map<String, String> map = new HashMap<String, String>();

					// getString returns the literal text "null" for JSON null, so it is turned
					// into an empty string; a time left unformatted above may still be "null"
					// at this point.
					if (create_time == null || create_time.equals("null"))
						create_time = "";
					map.put("create_time", create_time);
					if (tel == null || tel.equals("null"))
						tel = "";
					map.put("tel", tel);
					if (hdnums == null || hdnums.equals("null"))
						hdnums = "";
					map.put("hdnums", hdnums);
					if (recsend_id == null || recsend_id.equals("null"))
						recsend_id = "";
					map.put("recsend_id", recsend_id);
					if (zsflowsize == null || zsflowsize.equals("null"))
						zsflowsize = "";
					map.put("zsflowsize", zsflowsize);

					dataList.add(map);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bundle;
	}

	/**
	 * Serves rows directly from dataList. getItem returns the row's Map, which the item click
	 * listener reads back.
	 */
	private class DataAdapter extends BaseAdapter {

		public DataAdapter() {
		}

		@Override
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return dataList != null ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView by keeping its four TextViews in a ViewHolder stored as the view's
		 * tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(History.this);
			ViewHolder localViewHolder;
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater
						.inflate(R.layout.receive_hlist_item, null);
				localViewHolder.time = (TextView) convertView
						.findViewById(R.id.tv_send_time);
				localViewHolder.phone = (TextView) convertView
						.findViewById(R.id.tv_send_phone);
				localViewHolder.number = (TextView) convertView
						.findViewById(R.id.tv_send_infonumber);
				localViewHolder.flow = (TextView) convertView
						.findViewById(R.id.tv_send_flow);
				convertView.setTag(localViewHolder);
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}
			String strTime;
			Map<String, String> map = dataList.get(position);
			String s = map.get("recsend_id");
			strTime = map.get("create_time");

			// Non-empty values are made visible and shown, and empty ones only have their text
			// set. Hdnums is wrapped in a message label, and zsflowsize gets an "M" suffix, for
			// example "50" becomes "50M".
			if (strTime != null && !strTime.equals("")
					&& !strTime.equals("null")) {
				localViewHolder.time.setVisibility(View.VISIBLE);
				localViewHolder.time.setText(strTime);
			} else
				localViewHolder.time.setText(strTime);

			String strHdnums = map.get("hdnums");
			if (strHdnums != null && !strHdnums.equals("")
					&& !strHdnums.equals("null")) {
				localViewHolder.number.setVisibility(View.VISIBLE);
				localViewHolder.number.setText("消息(" + strHdnums + ")");
			} else
				localViewHolder.number.setText(strHdnums);

			String strFlow = map.get("zsflowsize");
			if (strFlow != null && !strFlow.equals("")
					&& !strFlow.equals("null")) {
				localViewHolder.flow.setVisibility(View.VISIBLE);
				localViewHolder.flow.setText(strFlow + "M");
			} else
				localViewHolder.flow.setText(strFlow);

			String strPhone = map.get("tel");
			if (strPhone != null && !strPhone.equals("")
					&& !strPhone.equals("null")) {
				localViewHolder.phone.setVisibility(View.VISIBLE);
				localViewHolder.phone.setText(strPhone);
			} else
				localViewHolder.phone.setText(strPhone);

			return convertView;
		}

		class ViewHolder {
			TextView time, phone, number, flow;
		}
	}

	/**
	 * listview监听参数设置
	 * 
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so with 10 rows the flag is set once position
			// 10, the footer, is on screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0)
				isLastRow = true;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only after scrolling stops, while the footer is still attached,
			// the final position is visible and no request is running.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				if (mListView.getFooterViewsCount() > 0)
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						isLastRow = false;
						if (!blLoading) {
							blLoadMore = true;
							blLoading = true;
							queryDepositHistoryTask();
						}
					}

		}

	};

	/**
	 * Shows a transparent loading dialog and keeps it in dialog so hideDialog can dismiss it.
	 */
	private void showDialog() {
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(view);
		dialog.show();
	}

	private void hideDialog() {
		// Setting the field to null after dismissing makes repeated calls, such as hideDialog from
		// every onPostExecute, do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Both back views go back. Share captures a screenshot with Util.getScreen and shows a
	 * PubShare popup anchored at the bottom centre.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.iv_share:
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(this, "11", getString(R.string.bank_receive), "",
					imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		default:
			break;
		}
	}
}
