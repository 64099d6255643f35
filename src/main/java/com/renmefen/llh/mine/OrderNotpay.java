/*
 * Shows the user's unpaid orders in a paged, searchable list and lets rows awaiting payment start
 * an AliPay or WXPay payment. When the view is created it is inflated and wired, and a first load
 * starts: an AsyncTask fetches one page of ten orders from a SOAP web service on a background
 * thread, then parses the JSON into dataList on the UI thread and switches between the list, empty
 * and error views according to the returned state. More pages are appended when the footer is
 * tapped or the list is scrolled to its end. The fields page, total, blLoadMore and blLoading are
 * shared across these calls to track position and keep loads from overlapping. Tapping a row opens
 * the order detail screen, and the pay button hands that row's values to payTask.
 */
package com.renmefen.llh.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.AliPay;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.WXPay;
import com.renmefen.llh.pub.Webservice;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class OrderNotpay extends Fragment {

	private IWXAPI wxApi;

	/**
	 * Holds the prepay id of the order whose pay button was last tapped. The click handler sets it
	 * just before payTask, which reads it for WXPay.
	 */
	private String prepayId = null;

	private final static String TAG = "TestFragment";
	private View view;
	private ListView mListView_now;
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private View loadmoreView;
	private EditText et_serach;
	private ImageView iv_clear;

	private ProgressBar pb_progress;
	private TextView tv_loadmore;
	private ImageView img_load_fail;
	private ImageView img_nodata;

	private Button btn_reload;
	/**
	 * 1-based number of the next page to request. A fresh load resets it to 1, and
	 * notifyDataListView advances it after each successful page.
	 */
	private int page = 1;
	/**
	 * Total order count as reported by the last server response. It drives the page count and caps
	 * how many rows parseSearchDataList keeps.
	 */
	private int total = 0;
	/**
	 * True when the running load appends a page, false when it replaces the list. It decides which
	 * views the load updates and whether dataList is cleared.
	 */
	private boolean blLoadMore = false;

	/**
	 * Backs DataAdapter. The parser fills it on the UI thread, and getView reads it by position.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private DataAdapter dataAdapter;
	private AliPay aliPay = null;
	private WXPay wxPay = null;
	/**
	 * Intent action used to launch the payment result screen after AliPay. It is also passed to
	 * WXPay.genRequest.
	 */
	private String target = "com.renmefen.llh.buy.Finish";
	private String orderId = null;
	/**
	 * Overwritten by the parser with each item's notify_url, and again by the pay click with that
	 * row's value. The last write is what AliPay's request uses.
	 */
	private String notifyUrl = null;

	/**
	 * Set by onScroll once the last adapter item is visible. onScrollStateChanged consumes it so
	 * that a single scroll-to-end triggers at most one load.
	 */
	private boolean isLastRow = false;

	/**
	 * Guards against overlapping loads. It is set before a footer, reload or scroll load and
	 * cleared at the end of onPostExecute.
	 */
	private boolean blLoading = false;

	/**
	 * 传进去参数调用
	 */
	static OrderNotpay newInstance(String param1) {
		OrderNotpay newFragment = new OrderNotpay();
		Bundle bundle = new Bundle();
		bundle.putString("hello", param1);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "NowOrderFragment-----onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "NowOrderFragment-----onCreateView");
		// If a view from an earlier onCreateView is still attached, it is detached from its parent
		// so the fresh inflation below is not left competing with it.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
		}
		try {
			view = inflater.inflate(R.layout.mine_order_not, container, false);
		} catch (Exception e) {
			return null;
		}
		// Views must be looked up and the adapter set before the first load, because the task's
		// onPreExecute touches the footer and list.
		initial();
		searchNotPayListTask();
		setOnclick();
		return view;
	}

	private void initial() {
		wxApi = WXAPIFactory.createWXAPI(getActivity(), null);
		mListView_now = (ListView) view.findViewById(R.id.lv_noworder);
		layout_progress = (LinearLayout) view
				.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
		et_serach = (EditText) view.findViewById(R.id.et_serach);
		iv_clear = (ImageView) view.findViewById(R.id.iv_clear);

		loadmoreView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);

		// The footer is added before setAdapter, as older ListView versions require. It stays
		// hidden until notifyDataListView shows it after a successful page.
		mListView_now.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();
		mListView_now.setAdapter(dataAdapter);
		mListView_now.setOnScrollListener(scrollListener);
	}

	private void setOnclick() {
		loadmoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a load is running, so a page is never requested twice.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchNotPayListTask();
			}
		});
		btn_reload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload restarts from page 1 and replaces the list, which is the path taken after
				// an error.
				blLoadMore = false;
				blLoading = true;
				searchNotPayListTask();
			}
		});
		iv_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs a fresh search with the box's text only when it is non-empty. Otherwise it
				// asks the user to type something.
				if (!et_serach.getText().toString().equals("")) {
					searchNotPayListTask();
				} else {
					Util.showToast(getActivity(), "请输入搜索内容");
				}

			}
		});

	}

	private void searchNotPayListTask() {


		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// A load-more keeps the list on screen and only shows a spinner in the footer. A
				// fresh load re-adds the footer if the last page removed it, hides the list behind
				// the progress layout and restarts at page 1.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (mListView_now.getFooterViewsCount() == 0)
						mListView_now.addFooterView(loadmoreView);
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					mListView_now.setVisibility(View.GONE);
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... params) {

				// Runs off the UI thread. The request is built from the current page and the
				// search box text.
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// A null or empty response is mapped to 26, which selects the network-failure
				// branch. If parsing fails, the bundle has no state, so ret is 0 and the default
				// branch runs.
				if (jsondata != null && !jsondata.equals("")) {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				} else {
					ret = 26;
				}

				// The same state is shown in two places: a load-more reports it in the footer text
				// and leaves the existing rows visible, while a fresh load reports it in the
				// full-screen prompt.
				switch (ret) {
				case 1:
					// Rows were added, so the list is refreshed. A fresh load also scrolls back to
					// the top.
					Util.order_haveData = true;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView_now.setVisibility(View.VISIBLE);
					}
					notifyDataListView();
					if (!blLoadMore)
						mListView_now.setSelection(0);
					break;
				// State 4 shows the no-data image without the reload button. Network and other
				// failures show the failure image and the reload button.
				case 4:
					Util.order_haveData = false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_now.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView_now.setVisibility(View.GONE);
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
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						mListView_now.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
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
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						mListView_now.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Both flags are cleared here whatever the outcome, so the footer, the reload
				// button or scrolling can start the next load.
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}

	/**
	 * Derives the page count from total at ten rows per page, the same count searchDataList
	 * requests. With total 35, totalPage is 3 + 1 = 4: after page 1 loads, page becomes 2, and
	 * after page 4 loads, the footer is removed so that no further load can start.
	 */
	private void notifyDataListView() {
		int totalPage;
		if (total % 10 == 0) {
			totalPage = total / 10;
		} else {
			totalPage = total / 10 + 1;
		}
		dataAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);

		if (page < totalPage) {
			page += 1;
		} else {
			mListView_now.removeFooterView(loadmoreView);
		}
	}

	/**
	 * Called from onPostExecute on the UI thread. It returns a Bundle carrying only the response
	 * state, and it updates total and dataList as side effects. On a JSONException the bundle is
	 * cleared, so the caller sees no state.
	 */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");

			}
			System.out.println("totalzongs总条数----->" + total);

			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// Only a fresh load clears the old rows. A load-more appends after them.
				if (!blLoadMore)
					dataList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);


					String order_id = item.getString("order_id");
					String flow_name = item.getString("flow_name");
					String order_status = item.getString("order_status");
					String order_time = item.getString("order_time");

					String pay_type = item.getString("pay_type");

					String pay_status = item.getString("pay_status");
					String pay_result = item.getString("pay_result");
					String notify_url = item.getString("notify_url");
					notifyUrl = notify_url;

					// 解析数据，传过来的数据是最小单位，返回来的数据也应该是最小单位
					String price = Util
							.priceConvert(item.getString("price"));
					String yuanprice = String.valueOf(price);

					String yys_type = item.getString("yys_type");

					String prepay_id = item.getString("prepay_id");
					String terminal = item.getString("terminal");
					Map<String, String> map = new HashMap<String, String>();
					// The literal string "null" from the server is treated like a missing value
					// and stored as an empty string, so getView can test for emptiness.
					if (order_id == null || order_id.equals("null")) {
						order_id = "";
					}
					map.put("order_id", order_id);
					if (terminal == null || terminal.equals("null")) {
						terminal = "";
					}
					map.put("terminal", terminal);
					if (flow_name == null || flow_name.equals("null")) {
						flow_name = "";
					}
					map.put("flow_name", flow_name);
					if (prepay_id == null || prepay_id.equals("null")) {
						prepay_id = "";
					}
					map.put("prepay_id", prepay_id);
					if (terminal == null || terminal.equals("null")) {
						terminal = "";
					}
					map.put("terminal", terminal);
					if (yys_type == null || yys_type.equals("null")) {
						yys_type = "";
					}
					map.put("yys_type", yys_type);

					if (order_time == null || order_time.equals("null")) {
						order_time = "";
					}
					map.put("order_time", order_time);
					if (order_status == null || order_status.equals("null")) {
						order_status = "";
					}
					map.put("order_status", order_status);
					if (pay_result == null || pay_result.equals("null")) {
						pay_result = "";
					}
					map.put("pay_result", pay_result);
					if (pay_type == null || pay_type.equals("null")) {
						pay_type = "";
					}
					map.put("pay_type", pay_type);
					if (pay_status == null || pay_status.equals("null")) {
						pay_status = "";
					}
					map.put("pay_status", pay_status);
					if (yuanprice == null || yuanprice.equals("null")) {
						yuanprice = "";
					}
					map.put("price", yuanprice);
					if (notify_url == null || notify_url.equals("null")) {
						notify_url = "";
					}
					map.put("notify_url", notify_url);
					// Rows are added only while fewer than total are held. For example, with total
					// 35 and 30 rows already loaded, a fifth page could not push the list past 35.
					if (dataList.size() < total) {
						dataList.add(map);
						Log.v("未支付解析后", dataList.toString());
					}

				}
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	private String searchDataList() {
		// Builds the SOAP arguments. The mobile number is DES-encrypted and is sent empty if
		// encryption throws; type is fixed at "1"; then come the current page, the search text and
		// a page size of 10.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");

		String mobile = "";
		try {
			mobile = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {

			e.printStackTrace();
		}

		proInfo.setValue(mobile);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		proInfo1.setValue("1");
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("querywords");
		proInfo3.setValue(et_serach.getText());
		proInfoList.add(proInfo3);

		PropertyInfo proInfo4 = new PropertyInfo();
		proInfo4.setName("count");
		proInfo4.setValue(10);
		proInfoList.add(proInfo4);

		String jsondata;
		// When Util.debug is set, a fixed sample response is returned and the web service is not
		// called.
		if (Util.debug) {
			jsondata = "{'state':1,'total':35,"
					+ "'data':[{'order_id':'31039','flow_name':'当前订单A','order_time':'20111115','order_status':'1','pay_result':'','price':'257','points':'31'},"
					+ "{'order_id':'31033','flow_name':'当前订单B','order_time':'20111115','order_status':'2','pay_result':'','price':'460','points':'314'},"
					+ "{'order_id':'31053','flow_name':'当前订单C','order_time':'20111116','order_status':'3','pay_result':'','price':'120','points':'20'},"
					+ "{'order_id':'31051','flow_name':'当前订单D','order_time':'20111115','order_status':'4','pay_result':'','price':'365','points':'135'},"
					+ "{'order_id':'31052','flow_name':'当前订单E','order_time':'20111116','order_status':'5','pay_result':'0','price':'500','points':'320'}"
					+ "]}";

		} else {
			// Blocking network call made from doInBackground. Its raw JSON string, possibly null
			// or empty, is returned to onPostExecute.
			jsondata = Webservice.getInStance()
					.connectLLH(
							String.valueOf(Util.second_level_Flow)
									+ Util.third_level_Flow,
							Util.queryOrdersForPagerTwo_url, proInfoList);
		}

		System.out.print("未支付订单" + jsondata);
		return jsondata;
	}

	OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The visible window reaches the final adapter item, which includes the footer while
			// it is attached.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0)
				isLastRow = true;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A load starts only when scrolling has stopped at the end, the footer is still
			// attached (meaning more pages remain) and the last item is really in view.
			if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& mListView_now.getFooterViewsCount() > 0)
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// Cleared first, so the same scroll-to-end cannot fire twice, even when a load
					// is already running and this one is skipped.
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchNotPayListTask();
					}
				}
		}
	};

	/**
	 * Uses the view-holder pattern: the row views are looked up once per inflated row, stored in
	 * its tag, and reused when the ListView recycles the row.
	 */
	private class DataAdapter extends BaseAdapter {

		class ViewHolder {
			TextView tv_orderid;
			TextView flowname;
			TextView order_status;
			TextView order_time;
			Button btn_order_pay;
			TextView pay_price;
			TextView tv_number;
		}

		public int getCount() {
			// Returns the count of dataList only. The footer is counted by ListView itself, not by
			// this adapter.
			return (dataList != null) ? dataList.size() : 0;
		}

		public Object getItem(int position) {
			return (dataList != null) ? dataList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			final ViewHolder mViewHolder;
			if (convertView == null) {
				mViewHolder = new ViewHolder();

				convertView = inflater.inflate(R.layout.mine_order_already_item,
						null);
				mViewHolder.tv_orderid = (TextView) convertView
						.findViewById(R.id.tv_orderid);
				mViewHolder.flowname = (TextView) convertView
						.findViewById(R.id.flowname);
				mViewHolder.order_status = (TextView) convertView
						.findViewById(R.id.order_status);
				mViewHolder.order_time = (TextView) convertView
						.findViewById(R.id.order_time);
				mViewHolder.btn_order_pay = (Button) convertView
						.findViewById(R.id.btn_order_pay);
				mViewHolder.pay_price = (TextView) convertView
						.findViewById(R.id.tv_price);
				mViewHolder.tv_number = (TextView) convertView
						.findViewById(R.id.tv_number);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			// Listeners are set again on each bind, so a recycled row always acts on the order at
			// its current position.
			final Map<String, String> map = dataList.get(position);
			final String Strorder_id = map.get("order_id");
			if (Strorder_id == null || Strorder_id.equals("null")
					|| Strorder_id.equals("")) {
				mViewHolder.tv_orderid.setText("");
			} else {
				mViewHolder.tv_orderid.setText(Strorder_id);
			}

			final String Strnumber = map.get("terminal");
			if (Strnumber == null || Strnumber.equals("null")
					|| Strnumber.equals("")) {
				mViewHolder.tv_number.setText("");
			} else {
				try {
					// The terminal value is stored DES-encrypted and is decrypted only for
					// display.
					mViewHolder.tv_number.setText(DES.decryptDES(Strnumber));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			final String Strprice_id = map.get("price");
			if (Strprice_id == null || Strprice_id.equals("null")
					|| Strprice_id.equals("")) {
				mViewHolder.pay_price.setText("");
			} else {
				mViewHolder.pay_price.setText(Strprice_id + "元");
			}

			// Maps carrier codes 1, 2 and 3 to display names. Other codes are shown as they are,
			// prefixed to the flow name below.
			String Stryystype = map.get("yys_type");
			if (Stryystype == null || Stryystype.equals("null")
					|| Stryystype.equals("")) {
			} else {
				if (Stryystype.equals("1")) {
					Stryystype = "中国移动";
				}
				if (Stryystype.equals("2")) {
					Stryystype = "中国联通";
				}
				if (Stryystype.equals("3")) {
					Stryystype = "中国电信";
				}
			}

			final String Strflowname = map.get("flow_name");
			if (Strflowname == null || Strflowname.equals("null")
					|| Strflowname.equals("")) {
				mViewHolder.flowname.setText("");

			} else {
				mViewHolder.flowname.setText(Stryystype + Strflowname);
			}

			String Strorder_time = map.get("order_time");
			if (Strorder_time == null || Strorder_time.equals("null")
					|| Strorder_time.length() < 14) {
				mViewHolder.order_time.setText("");
			} else {
				// order_time is expected as yyyyMMddHHmmss, for example 20111115093000 becomes
				// "2011-11-15   09:30:00". A value shorter than 14 characters shows no time.
				Strorder_time = Strorder_time.substring(0, 4) + "-"
						+ Strorder_time.substring(4, 6) + "-"
						+ Strorder_time.substring(6, 8) + "   " +

						Strorder_time.substring(8, 10) + ":"
						+ Strorder_time.substring(10, 12) + ":"
						+ Strorder_time.substring(12, 14);
				mViewHolder.order_time.setText(Strorder_time);
			}

			String Strorder_status = map.get("order_status");
			// The pay button appears only for status "3". Codes 1 to 7 are then replaced by status
			// labels, and any other value is shown as it is.
			if (Strorder_status.equals("3")) {
				mViewHolder.btn_order_pay.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.btn_order_pay.setVisibility(View.GONE);
			}
			if (Strorder_status.equals("1")) {
				Strorder_status = "已下单";
			}
			if (Strorder_status.equals("2")) {
				Strorder_status = "等待确认";
			}
			if (Strorder_status.equals("3")) {
				Strorder_status = "等待到款";
			}
			if (Strorder_status.equals("4")) {
				Strorder_status = "交易成功";
			}
			if (Strorder_status.equals("5")) {
				Strorder_status = "交易未成功";
			}
			if (Strorder_status.equals("6")) {
				Strorder_status = "取消";
			}
			if (Strorder_status.equals("7")) {
				Strorder_status = "等待到货";
			}
			if (Strorder_status == null || Strorder_status.equals("null")
					|| Strorder_status.equals("")) {
				mViewHolder.order_status.setText("");
			} else {
				mViewHolder.order_status.setText(Strorder_status);
			}

			/**
			 * 付款
			 */
			mViewHolder.btn_order_pay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String Stryystype = map.get("yys_type");
					if (Stryystype == null || Stryystype.equals("null")
							|| Stryystype.equals("")) {
					} else {
						if (Stryystype.equals("1")) {
							Stryystype = "中国移动";
						}
						if (Stryystype.equals("2")) {
							Stryystype = "中国联通";
						}
						if (Stryystype.equals("3")) {
							Stryystype = "中国电信";
						}
					}

					Log.v("支付方式", map.get("pay_type"));
					// These fields must be set before payTask, because AliPay's request reads
					// notifyUrl and WXPay's request reads prepayId from the fragment rather than
					// from parameters.
					notifyUrl = map.get("notify_url");
					prepayId = map.get("prepay_id");
					// The carrier label plus flow name serves as both subject and body. The price
					// is the converted string already shown in the row.
					payTask(map.get("pay_type"), Stryystype + Strflowname,
							Stryystype + Strflowname, Strprice_id, Strorder_id);

				}
			});

			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳转

					Intent intent = new Intent();
					// Row taps open OrderDetail and pass only the order id.
					intent.setClass(getActivity(), OrderDetail.class);
					intent.putExtra("order_id", map.get("order_id"));
					getActivity().startActivity(intent);

				}
			});

			return convertView;

		}

	}

	/**
	 * Dispatches on pay type: "2" goes through AliPay, "3" goes through WXPay, and any other type
	 * does nothing.
	 */
	private void payTask(final String payType, final String subject,
			final String body, final String price, final String orderId) {

		if (TextUtils.equals(payType, "2")) {

			new AsyncTask<Void, Void, String>() {
				String payRequest = null;

				@Override
				protected void onPreExecute() {
					// The request string is built on the UI thread in onPreExecute, so it is ready
					// before the blocking pay call runs in the background.
					aliPay = AliPay.init();
					payRequest = aliPay.genRequest(orderId, subject, body,
							price, notifyUrl);

				}

				@Override
				protected String doInBackground(Void... params) {

					// aliPay.pay runs off the UI thread and returns the raw response string.
					return aliPay.pay(getActivity(), payRequest);
				}

				@Override
				protected void onPostExecute(String response) {

					// The response is parsed on the UI thread, and parsePayResult then reads the
					// parsed fields from the same aliPay instance.
					aliPay.parseResponse(response);
					parsePayResult();
				}
			}.execute();
		} else if (TextUtils.equals(payType, "3")) {

			wxPay = WXPay.init();

			// The payment starts only if genRequest accepts the prepay id and target. Otherwise
			// the failure is only logged.
			if (wxPay.genRequest(prepayId, target))

			{
				wxPay.pay();
			}

			else

			{
				AdvLog.d("TestFragment",
						"WX PayReq arguments check fail");
			}
		}
	}

	private void parsePayResult() {

		// Starts the result screen through the target action, passing "ali" as the method along
		// with the status, result and memo that parseResponse extracted.
		Intent intent = new Intent(target);
		intent.putExtra("method", "ali");
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		startActivity(intent);
	}
}
