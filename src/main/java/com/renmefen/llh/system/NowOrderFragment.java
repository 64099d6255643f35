/*
 * Shows the user's current orders as a paged list and lets them pay for unpaid ones. The first
 * page is parsed from MyOrderActivity.strNowOrderData when the view is created, and later pages
 * are fetched 20 at a time from the web service by searchDataListTask. parseSearchDataList fills
 * the shared dataList, which DataAdapter renders. A footer view triggers the next page, either on
 * a click or when a scroll stops at the bottom. A row's pay button opens a dialog to choose phone
 * credit or Alipay, and payOrderTask submits the choice through orderPay. The page, total,
 * blLoadMore and blLoading fields coordinate these steps.
 */
package com.renmefen.llh.system;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.purchase.AlipayActivity;
import com.renmefen.llh.activity.purchase.OrderConfirmActivity;
import com.renmefen.llh.activity.purchase.OrderResultActivity;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.BigDecimalUtil;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 我的订单
 */
public class NowOrderFragment extends Fragment {
	/**
	 * Tag used for the Log.d calls in the lifecycle methods.
	 */
	private final static String TAG = "TestFragment";
	/**
	 * Bundle key under which newInstance stores its string; the list itself is filled in preData
	 * from MyOrderActivity.strNowOrderData, not from this argument.
	 */
	private static final String ARGUMENT = "hello";
	private View view;

	private ListView mListView_now;
	private DataAdapter dataAdapter;

	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private Button btn_reload;
	private ImageView img_load_fail;
	private ImageView img_nodata;
	private View loadmoreView;
	private ProgressBar pb_progress;
	private TextView tv_loadmore;
	private String hello;
	private String defaultHello = "default value";

	/**
	 * Next page number to request. It starts at 1, is reset to 1 by a full reload, and is advanced
	 * by notifyDataListView only while more pages remain.
	 */
	private int page = 1;
	/**
	 * Total order count reported by the server; it caps the size of dataList and sets the page
	 * count in notifyDataListView.
	 */
	private int total = 0;
	/**
	 * True while the current request appends a page rather than replacing the list; onPostExecute
	 * resets it.
	 */
	private boolean blLoadMore = false;
	/**
	 * Guards against starting a second request while one is in flight; onPostExecute clears it
	 * whatever the outcome.
	 */
	private boolean blLoading = false;

	/**
	 * One map per order, keyed by the JSON field names plus yuanprice and jfpoints; every value is
	 * a String, and a JSON null is stored as "".
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	// 判断是否到达底端
	private boolean isLastRow = false;

	/**
	 * Values copied from the row whose pay button was tapped last; findeditView, the confirm check
	 * and orderPay read them.
	 */
	private String OrderPayType = "0";
	private String StrPayyuan = "0";
	private String StrPayjifeng = "0";

	/**
	 * Index of that row in dataList.
	 */
	private int intp;
	private View popupViewPay = null;

	/**
	 * Wraps the given string in the fragment's arguments under ARGUMENT.
	 */
	static NowOrderFragment newInstance(String strNowOrderData) {
		NowOrderFragment f = new NowOrderFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENT, strNowOrderData);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "NowOrderFragment-----onCreate");
		getArguments();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "NowOrderFragment-----onCreateView");
		// A root view kept from an earlier onCreateView is detached from its old parent before a
		// new one is inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
		}
		// If inflation throws, null is returned and the fragment shows no UI.
		try {
			view = inflater.inflate(R.layout.noworder, container, false);
		} catch (Exception e) {
			return null;
		}
		mListView_now = (ListView) view.findViewById(R.id.lv_noworder);
		layout_progress = (LinearLayout) view
				.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) view.findViewById(R.id.img_load_fail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		// --------------------------------------------加载更多-----------------------------------
		loadmoreView = LayoutInflater.from(getActivity()).inflate(
				R.layout.loadmore_item, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		mListView_now.addFooterView(loadmoreView);
		// Hidden until notifyDataListView makes it visible.
		loadmoreView.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();
		mListView_now.setAdapter(dataAdapter);

		mListView_now.setOnScrollListener(scrollListener);
		// Parses the first page synchronously. blLoadMore is false at this point, so dataList is
		// cleared first and page advances from 1.
		preData();
		mListView_now.setOnScrollListener(scrollListener);
		setOnclick();

		return view;
	}

	/**
	 * 取得转入的参数
	 */
	private void preData() {

		// Static field set by MyOrderActivity.
		String strNowOrderData = MyOrderActivity.strNowOrderData;
		parseSearchDataList(strNowOrderData);
		notifyDataListView();
	}

	/**
	 * The footer click appends the next page, and the reload button restarts from page 1 with the
	 * full-screen progress view.
	 */
	private void setOnclick() {
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore clicks while a request is already running.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
	}

	/**
	 * Runs one page request off the UI thread; blLoadMore, set by the caller, decides between
	 * appending and a full reload.
	 */
	private void searchDataListTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// Load-more only spins the footer. A full reload re-adds the footer if
				// notifyDataListView removed it, shows the full-screen progress view and resets
				// page to 1 before the request reads it.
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
				// searchDataList reads the page field at this moment.
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String result) {
				// Parsing happens here on the UI thread, so dataList is changed on that thread. A
				// null or empty reply becomes 23 (network error), and a missing state becomes 0
				// and lands in the default branch.
				int states = 0;
				if (result != null && !result.equals("")) {
					Bundle data = parseSearchDataList(result);
					String state = data.getString("state");
					states = state == null ? 0 : Integer.parseInt(state);
				} else {
					states = 23;
				}
				switch (states) {
				case 1: // 成功
					// Shared flag in Util recording whether orders were found.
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
					// Only a full reload jumps back to the top; an appended page keeps the scroll
					// position.
					if (!blLoadMore)
						mListView_now.setSelection(0); // List的位置
					break;

				case 4: // 没有找到
					// State 4 means nothing was found. A full reload shows the empty-data image
					// without a reload button.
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

				case 23: // 网络异常
					// The network-error layout shows the reload button so the user can retry with
					// a full reload.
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

				default: // 加载失败
					// Any other state, including 0 from an unparsable reply, is shown as a load
					// failure with a reload button.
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
				// Both flags are cleared on every outcome so the next request can start.
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}

	/**
	 * Refreshes the list and decides whether the footer stays. totalPage is total divided by 20
	 * and rounded up. With total 35: 35 % 20 = 15, so totalPage = 1 + 1 = 2. After page 1 loads, 1
	 * < 2 and page becomes 2; after page 2 loads, 2 < 2 is false and the footer is removed. With
	 * total 0 the footer is removed at once.
	 */
	private void notifyDataListView() {
		int totalPage = total % 20 == 0 ? total / 20 : total / 20 + 1;
		dataAdapter.notifyDataSetChanged();
		// Made visible first, so it shows whenever it stays attached.
		loadmoreView.setVisibility(View.VISIBLE);
		if (page < totalPage) {
			page++;
		} else {
			// Without the footer, onScrollStateChanged no longer triggers loads, and only a full
			// reload re-adds it.
			mListView_now.removeFooterView(loadmoreView);
		}
	}

	/**
	 * Returns a Bundle holding only "state", and as side effects updates total and dataList. On
	 * JSONException the Bundle is cleared, so the caller sees no state. Rows parsed before the
	 * exception stay in dataList.
	 */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle data = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			data.putString("state", state);
			// When the reply has no total, the previous value is kept.
			if (jsonObject.has("total"))
				total = jsonObject.getInt("total");
			System.out.println("totalzongs总条数----->" + total);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// A full load replaces the rows; a load-more appends to them.
				if (!blLoadMore)
					dataList.clear();
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String order_id = item.getString("order_id");
					String flow_name = item.getString("flow_name");
					String order_status = item.getString("order_status");
					String order_time = item.getString("order_time");
					String pay_type = item.getString("pay_type");
					String pay_status = item.getString("pay_status");
					String pay_result = item.getString("pay_result");
					// Read as integers; the adapter later divides price by 100 for display.
					int price = item.getInt("price");
					int points = item.getInt("points");
					// Turned into strings so the map stays String-typed; these values are never
					// "null", so the checks below always keep them.
					String yuanprice = price + "";
					String jfpoints = points + "";

					Map<String, String> map = new HashMap<String, String>();
					// org.json's getString yields the text "null" for a JSON null, which is stored
					// as "" so the adapter can test for emptiness.
					map.put("order_id",
							order_id == null || order_id.equals("null") ? ""
									: order_id);
					map.put("flow_name",
							flow_name == null || flow_name.equals("null") ? ""
									: flow_name);
					map.put("order_time",
							order_time == null || order_time.equals("null") ? ""
									: order_time);
					map.put("order_status",
							order_status == null || order_status.equals("null") ? ""
									: order_status);
					map.put("pay_result",
							pay_result == null || pay_result.equals("null") ? ""
									: pay_result);
					map.put("pay_type",
							pay_type == null || pay_type.equals("null") ? ""
									: pay_type);
					map.put("pay_status",
							pay_status == null || pay_status.equals("null") ? ""
									: pay_status);
					map.put("yuanprice",
							yuanprice == null || yuanprice.equals("null") ? ""
									: yuanprice);
					map.put("jfpoints",
							jfpoints == null || jfpoints.equals("null") ? ""
									: jfpoints);
					// Rows beyond total are dropped, so dataList never grows past the reported
					// count.
					if (dataList.size() < total)
						dataList.add(map);
				}
			}
		} catch (JSONException e) {
			data.clear();
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Builds the SOAP parameters mobile (DES.encryptDES of Util.phone, or "" if that throws), type
	 * "1", page and count 20. The count must match the 20 used in notifyDataListView.
	 */
	private String searchDataList() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String phone = "";
		try {
			phone = DES.encryptDES(Util.phone);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		proInfo.setValue(phone);
		proInfoList.add(proInfo);
		proInfo = new PropertyInfo();
		proInfo.setName("type");
		proInfo.setValue("1");
		proInfoList.add(proInfo);
		proInfo = new PropertyInfo();
		proInfo.setName("page");
		proInfo.setValue(page);
		proInfoList.add(proInfo);
		proInfo = new PropertyInfo();
		proInfo.setName("count");
		proInfo.setValue(20);
		proInfoList.add(proInfo);
		String jsondata = "";
		// With Util.debug set, a fixed sample reply is returned instead of calling the service.
		if (Util.debug) {
			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'当前订单A','order_time':'20111115','order_status':'1','pay_result':'','price':'257','points':'31'},{'order_id':'31033','flow_name':'当前订单B','order_time':'20111115','order_status':'2','pay_result':'','price':'460','points':'314'},{'order_id':'31053','flow_name':'当前订单C','order_time':'20111116','order_status':'3','pay_result':'','price':'120','points':'20'},{'order_id':'31051','flow_name':'当前订单D','order_time':'20111115','order_status':'4','pay_result':'','price':'365','points':'135'},{'order_id':'31052','flow_name':'当前订单E','order_time':'20111116','order_status':'5','pay_result':'0','price':'500','points':'320'}]}";
		} else {
			// Runs on the background thread; a null or empty reply is handled as a network error
			// by onPostExecute.
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Flow, Util.third_level_Flow,
					Util.queryOrdersForPager_url, proInfoList);
		}
		return jsondata;
	}

	/**
	 * Two-step bottom detection: onScroll marks that the end is visible, and onScrollStateChanged
	 * starts a load only after scrolling goes idle.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// No footer means every page is loaded. The last visible position must be the
				// final child, which is the footer.
				if (mListView_now.getFooterViewsCount() > 0)
					if ((view.getLastVisiblePosition() == view
							.getCount() - 1)) {
						// Cleared so that one scroll to the bottom triggers at most one request.
						isLastRow = false;
						if (!blLoading) {
				            blLoadMore = true;
				            blLoading = true;
				            searchDataListTask();
				            }
					}
			}

		}

	};

	/**
	 * Reads dataList directly, so it shows new rows only after notifyDataListView calls
	 * notifyDataSetChanged.
	 */
	private class DataAdapter extends BaseAdapter {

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

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Final copy of the position, captured by the pay-button listener.
			final int flag = position;
			ViewHolder localViewHolder;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// A new row inflates its layout and caches its views in a ViewHolder; a recycled row
			// reuses the cached holder from its tag.
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.ordermsg_item, null);
				localViewHolder.tv_orderid = (TextView) convertView
						.findViewById(R.id.tv_orderid);
				localViewHolder.flowname = (TextView) convertView
						.findViewById(R.id.flowname);
				localViewHolder.order_status = (TextView) convertView
						.findViewById(R.id.order_status);
				localViewHolder.order_time = (TextView) convertView
						.findViewById(R.id.order_time);
				localViewHolder.pay_type = (TextView) convertView
						.findViewById(R.id.pay_type);
				localViewHolder.pay_status = (TextView) convertView
						.findViewById(R.id.pay_status);
				localViewHolder.pay_result = (TextView) convertView
						.findViewById(R.id.pay_result);
				localViewHolder.pay_price = (TextView) convertView
						.findViewById(R.id.pay_price);
				localViewHolder.pay_points = (TextView) convertView
						.findViewById(R.id.pay_points);
				localViewHolder.hlPrice = (TextView) convertView
						.findViewById(R.id.payprice);
				localViewHolder.btn_order_pay = (Button) convertView
						.findViewById(R.id.btn_order_pay);

				convertView.setTag(localViewHolder);
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}

			// Final so both click listeners act on the order this row was bound to, even after
			// recycling rebinds the view.
			final Map<String, String> map = dataList.get(position);
			String Strorder_id = map.get("order_id");
			if (Strorder_id == null || Strorder_id.equals("null")
					|| Strorder_id.equals(""))
				localViewHolder.tv_orderid.setText("");
			else
				localViewHolder.tv_orderid.setText(Strorder_id);

			String Strflowname = map.get("flow_name");
			if (Strflowname == null || Strflowname.equals("null")
					|| Strflowname.equals(""))
				localViewHolder.flowname.setText("");
			else
				localViewHolder.flowname.setText(Strflowname);

			String Strorder_time = map.get("order_time");
			if (Strorder_time == null || Strorder_time.equals("null")
					|| Strorder_time.equals(""))
				localViewHolder.order_time.setText("");
			else
				localViewHolder.order_time.setText(Strorder_time);

			String Strpay_type = map.get("pay_type");
			// Codes 0, 1 and 2 become display labels, and any other code is shown as received. The
			// value comes from dataList, where null was already replaced by "".
			if (Strpay_type.equals("0"))
				Strpay_type = "话费";
			else if (Strpay_type.equals("1"))
				Strpay_type = "积分";
			else if (Strpay_type.equals("2"))
				Strpay_type = "支付宝";
			if (Strpay_type == null || Strpay_type.equals("null")
					|| Strpay_type.equals(""))
				localViewHolder.pay_type.setText("");
			else
				localViewHolder.pay_type.setText(Strpay_type);

			String StrPayprice = map.get("yuanprice");
			String StrPaypoints = map.get("jfpoints");
			int money = 0;
			if (StrPayprice == null || StrPayprice.equals("")
					|| StrPayprice.equals("null")) {
				localViewHolder.hlPrice.setText("");
			} else {
				// The stored price is divided by 100 through BigDecimalUtil.div with 2 as the
				// third argument, then truncated to an int by the cast. A stored 257 becomes 2.57
				// and is shown as 2.
				StrPayprice = String.valueOf(BigDecimalUtil.div(Double
						.parseDouble(StrPayprice), 100.0, 2));
				money = (int) Float.parseFloat(StrPayprice);

				System.out.println("订单价钱==========" + StrPayprice);
				String StrPay_price = "元:" + money + "积分:" + StrPaypoints;
				localViewHolder.hlPrice.setText(StrPay_price);
			}
			// StrPayprice now holds the divided value, and pay_price shows the truncated integer.
			if (StrPayprice == null || StrPayprice.equals("null")
					|| StrPayprice.equals("")) {
				localViewHolder.pay_price.setText("");
			} else {
				localViewHolder.pay_price.setText(money + "");
			}
			if (StrPaypoints == null || StrPaypoints.equals("null")
					|| StrPaypoints.equals("")) {
				localViewHolder.pay_points.setText("");
			} else {
				localViewHolder.pay_points.setText(StrPaypoints);
			}

			String Strpay_status = map.get("pay_status");
			String Strorder_status = map.get("order_status");
			String Strpay_result = map.get("pay_result");

			// The pay button shows for status 1 or 2, or for status 5 with pay_result "0" and
			// pay_status "1". The row click listener below applies the same rule, so the two must
			// change together.
			if (Strorder_status.equals("2") || Strorder_status.equals("1")) {
				// 订单状态等于“已下单”或“等待确认” 支付按钮:显示
				localViewHolder.btn_order_pay.setVisibility(View.VISIBLE);

			} else if (Strorder_status.equals("5")) {
				if (Strpay_result.equals("0") && Strpay_status.equals("1")) {
					// 订单状态等于“交易未成功”并且“交易结果”等于“失败”并且“付款状态”等于“已支付”
					// 支付按钮: 显示
					localViewHolder.btn_order_pay.setVisibility(View.VISIBLE);
				} else {
					localViewHolder.btn_order_pay.setVisibility(View.GONE);
				}
			} else {
				localViewHolder.btn_order_pay.setVisibility(View.GONE);
			}

			// Codes are turned into labels only after the visibility check, because that check
			// compares the raw codes.
			if (Strorder_status.equals("1"))
				Strorder_status = "已下单";
			else if (Strorder_status.equals("2"))
				Strorder_status = "等待确认";
			else if (Strorder_status.equals("3"))
				Strorder_status = "等待到款";
			else if (Strorder_status.equals("4"))
				Strorder_status = "交易成功";
			else if (Strorder_status.equals("5"))
				Strorder_status = "交易未成功";
			else if (Strorder_status.equals("6"))
				Strorder_status = "取消";

			if (Strpay_status.equals("0"))
				Strpay_status = "未支付";
			else if (Strpay_status.equals("1"))
				Strpay_status = "已支付";

			if (Strpay_result.equals("0"))
				Strpay_result = "失败";
			else if (Strpay_result.equals("1"))
				Strpay_result = "成功";

			if (Strpay_status == null || Strpay_status.equals("null")
					|| Strpay_status.equals("")) {
				localViewHolder.pay_status.setText("");
			} else {
				localViewHolder.pay_status.setText(Strpay_status);
			}
			if (Strpay_result == null || Strpay_result.equals("null")
					|| Strpay_result.equals("")) {
				localViewHolder.pay_result.setText("");
			} else {
				localViewHolder.pay_result.setText(Strpay_result);
			}
			if (Strorder_status == null || Strorder_status.equals("null")
					|| Strorder_status.equals("")) {
				localViewHolder.order_status.setText("");
			} else {
				localViewHolder.order_status.setText(Strorder_status);
			}

			// Copies the order into fields that findeditView, the confirm handler and orderPay
			// read; they must be set before showPoPuWindow.
			localViewHolder.btn_order_pay
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							intp = flag;
							hlId = map.get("order_id");
							Flow_Name = map.get("flow_name");
							OrderPayType = map.get("pay_type");
							StrPayyuan = map.get("yuanprice");
							// Same divide-and-truncate as the row display. StrPayyuan keeps the
							// two-decimal amount for the balance check, and Yuanmoney keeps its
							// integer part for display.
							StrPayyuan = String.valueOf(BigDecimalUtil.div(Double
									.parseDouble(StrPayyuan), 100.0, 2));
							Yuanmoney = (int) Float.parseFloat(StrPayyuan);
							StrPayjifeng = map.get("jfpoints");
							hlPrice = Yuanmoney + "元" + ";" + StrPayjifeng + "积分";
							showPoPuWindow();
						}
					});

			// Orders matching the pay-button rule open OrderConfirmActivity with order_from
			// "myorder"; every other order opens OrderDetailActivity.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String Strpay_status = map.get("pay_status");
					final String Strorder_status = map.get("order_status");
					final String Strpay_result = map.get("pay_result");
					Intent intent = new Intent();
					if (Strorder_status.equals("2")
							|| Strorder_status.equals("1")) {
						intent.setClass(getActivity(),
								OrderConfirmActivity.class);
						intent.putExtra("order_id", map.get("order_id"));
						intent.putExtra("order_from", "myorder");
						getActivity().startActivity(intent);
					} else if (Strorder_status.equals("5")) {
						if (Strpay_result.equals("0")
								&& Strpay_status.equals("1")) {
							intent.setClass(getActivity(),
									OrderConfirmActivity.class);
							intent.putExtra("order_id", map.get("order_id"));
							intent.putExtra("order_from", "myorder");
							getActivity().startActivity(intent);
						} else {
							intent.setClass(getActivity(),
									OrderDetailActivity.class);
							intent.putExtra("order_id", map.get("order_id"));
							getActivity().startActivity(intent);
						}
					} else {
						intent.setClass(getActivity(),
								OrderDetailActivity.class);
						intent.putExtra("order_id", map.get("order_id"));
						getActivity().startActivity(intent);
					}
				}
			});

			return convertView;
		}

		/**
		 * Cached child views of one row, stored as the row view's tag.
		 */
		class ViewHolder {
			TextView tv_orderid;
			TextView flowname;
			TextView order_status;
			TextView order_time;
			TextView pay_type;
			TextView pay_status;
			TextView pay_result;
			TextView pay_price;
			TextView pay_points;
			TextView hlPrice;
			Button btn_order_pay;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "TestFragment-----onDestroy");
	}

	// -------------------------------------未支付订单---弹出支付对话框------------------------------------------
	private TextView item_orderid;
	private LinearLayout ll_popu_paytypejifeng, ll_popu_paytypehuafei,
			ll_popu_paytypezfb;
	private View huafei_line;
	private RadioButton rb_huafei, rb_zhifubao;
	private TextView popu_flow_name, jifeng_yuer, huafei_yuer, tvqrzf_zzfz,
			tv_paytype, payzongjia;
	private Button pupw_cancel, pupw_sure;

	/**
	 * These three and Yuanmoney are set by the pay-button listener before the dialog is built.
	 */
	private String hlId;// 当前订单ID
	private String Flow_Name;// 订单套餐名称
	private String hlPrice;// 当前订单价钱
	private int Yuanmoney;

	/**
	 * A new Dialog is created on every showPoPuWindow call.
	 */
	private Dialog dialog;

	/**
	 * BuyWay is reset to "0" so the user must pick a method again. The content view is rebuilt,
	 * its listeners are attached, and then the dialog is shown.
	 */
	private void showPoPuWindow() {
		BuyWay = "0";
		findeditView();
		setEditOnClickListener();

		item_orderid.setText(hlId);

		dialog = new Dialog(getActivity(), R.style.MyDialog);

		dialog.setContentView(popupViewPay);
		dialog.show(); // 显示对话框
	}

	/**
	 * Inflates a fresh dialog layout and fills it from the selected order. The payment rows shown
	 * follow OrderPayType: "0" shows only phone credit, "1" only points, "2" only Alipay, and any
	 * other value shows all three.
	 */
	private void findeditView() {
		popupViewPay = LayoutInflater.from(getActivity()).inflate(
				R.layout.pay_popupwindow, null);

		item_orderid = (TextView) popupViewPay.findViewById(R.id.item_orderid);
		ll_popu_paytypejifeng = (LinearLayout) popupViewPay
				.findViewById(R.id.ll_popu_paytypejifeng);
		ll_popu_paytypehuafei = (LinearLayout) popupViewPay
				.findViewById(R.id.ll_popu_paytypehuafei);
		ll_popu_paytypezfb = (LinearLayout) popupViewPay
				.findViewById(R.id.ll_popu_paytypezfb);
		huafei_line = popupViewPay.findViewById(R.id.huafei_line);
		rb_huafei = (RadioButton) popupViewPay.findViewById(R.id.rb_huafei);
		rb_zhifubao = (RadioButton) popupViewPay.findViewById(R.id.rb_zhifubao);

		item_orderid = (TextView) popupViewPay.findViewById(R.id.item_orderid);
		popu_flow_name = (TextView) popupViewPay.findViewById(R.id.flow_name);

		jifeng_yuer = (TextView) popupViewPay.findViewById(R.id.tvqrzf_jfzfz);
		huafei_yuer = (TextView) popupViewPay.findViewById(R.id.tvqrzf_hfzfz);
		tvqrzf_zzfz = (TextView) popupViewPay.findViewById(R.id.tvqrzf_zzfz);
		tv_paytype = (TextView) popupViewPay.findViewById(R.id.paytype);
		payzongjia = (TextView) popupViewPay.findViewById(R.id.payzongjia);

		pupw_cancel = (Button) popupViewPay.findViewById(R.id.pupw_cancel);
		pupw_sure = (Button) popupViewPay.findViewById(R.id.pupw_sure);

		item_orderid.setText(hlId);
		popu_flow_name.setText(Flow_Name);

		payzongjia.setText(hlPrice);
		tv_paytype.setText(OrderPayType);

		// 判断是否显示屏蔽支付方式
		if (!OrderPayType.equals("") || OrderPayType != null
				|| !OrderPayType.equals("null")) {
			if (OrderPayType.equals("0")) {
				ll_popu_paytypehuafei.setVisibility(View.VISIBLE);
				ll_popu_paytypejifeng.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.GONE);
			} else if (OrderPayType.equals("1")) {
				ll_popu_paytypejifeng.setVisibility(View.VISIBLE);
				huafei_line.setVisibility(View.GONE);
				ll_popu_paytypehuafei.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.GONE);
			} else if (OrderPayType.equals("2")) {
				ll_popu_paytypejifeng.setVisibility(View.GONE);
				huafei_line.setVisibility(View.GONE);
				ll_popu_paytypehuafei.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.VISIBLE);
			} else {
				ll_popu_paytypejifeng.setVisibility(View.VISIBLE);
				ll_popu_paytypehuafei.setVisibility(View.VISIBLE);
				ll_popu_paytypezfb.setVisibility(View.VISIBLE);
			}
		}

		// 获取当前积分余额 话费余额
		SearchUserInfo GetUserInfo = new SearchUserInfo(getActivity());
		GetUserInfo.initPupwDataTask(huafei_yuer, jifeng_yuer);

	}

	/**
	 * Snapshots of the SearchUserInfo balances, taken when confirm is pressed.
	 */
	public String strShengyuJiFeng;// 余额积分;
	public String strShengyuHuaFei;// 余额话费;

	/**
	 * Confirm branches on BuyWay. "0" asks the user to choose, "2" (phone credit) pays only if the
	 * balance is at least StrPayyuan, and "3" (Alipay) pays directly. For example, a balance of
	 * "5.00" against "2.57" passes.
	 */
	private void setEditOnClickListener() {
		pupw_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				strShengyuJiFeng = SearchUserInfo.strPayJiFengYE;
				strShengyuHuaFei = SearchUserInfo.strPayfeeYE;

				tvqrzf_zzfz.getText().toString().trim();

				if (BuyWay.equals("0")) {
					Util.showToast(getActivity(), "请选择支付方式！");
				} else if (BuyWay.equals("2")) { // 话费
					// Null until the SearchUserInfo request has returned.
					if (strShengyuHuaFei == null) {
						Util.showToast(getActivity(), "尚未获取到话费信息");
					} else if (Double.parseDouble(strShengyuHuaFei) >= Double
							.parseDouble(StrPayyuan)) {
						payOrderTask(BuyWay);
					} else {
						Util.showToast(getActivity(), "可用话费不足！");
					}
				} else if (BuyWay.equals("3")) { // 支付宝
					payOrderTask(BuyWay);
				}
			}
		});
		pupw_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Each radio listener unchecks the other, so at most one is selected, then sets BuyWay to
		// 2 or 3 and shows the integer amount.
		rb_huafei.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rb_huafei.setChecked(true);
					rb_zhifubao.setChecked(false);
					BuyWay = "2";
					tvqrzf_zzfz.setText(Yuanmoney + "元");
				}
			}
		});

		rb_zhifubao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rb_zhifubao.setChecked(true);
					rb_huafei.setChecked(false);
					BuyWay = "3";
					tvqrzf_zzfz.setText(Yuanmoney + "元");

				}
			}
		});

	}

	// 未支付的情况下选择支付方式--购买
	private void payOrderTask(final String buyway) {
		// Confirm is disabled during the request so the order cannot be submitted twice, and
		// re-enabled in onPostExecute.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				pupw_sure.setEnabled(false);
			}

			@Override
			protected String doInBackground(Void... params) {
				return orderPay(buyway);
			}

			@Override
			protected void onPostExecute(String result) {
				pupw_sure.setEnabled(true);
				int states = 0;
				Bundle orderpay = null;

				// A null or empty reply is treated as network error 23; a reply without state
				// becomes 0 and is reported as a payment failure.
				if (result != null && !result.equals("")) {
					orderpay = praseOrderPay(result);
					String state = orderpay.getString("state");
					states = state == null ? 0 : Integer.parseInt(state);
				} else {
					states = 23;
				}
				switch (states) {
				case 1: // 购买成功

					// The dialog only passes "2" or "3", so those take the else branch, which
					// opens AlipayActivity with the returned rurl.
					if (buyway.equals("1")) {
						Util.showToast(getActivity(), "支付成功！");
						Intent intent = new Intent();
						intent.setClass(getActivity(), OrderResultActivity.class);
						intent.putExtra("flow_name", Flow_Name); // 所订套餐
						getActivity().startActivity(intent);

						dialog.dismiss();
						getActivity().finish();
					} else {
						// Bundle.getString returns null when the reply had no data.rurl.
						String url = orderpay.getString("rurl");
						Intent intent = new Intent();
						intent.setClass(getActivity(), AlipayActivity.class);
						intent.putExtra("url", url);
						getActivity().startActivity(intent);

						dialog.dismiss();
						getActivity().finish();
					}
					break;
				case 23: // 网络异常
					Util.showToast(getActivity(), "网络连接失败，请稍后再试！");
					// A network error also closes the host activity.
					getActivity().finish();
					break;
				default:
					Util.showToast(getActivity(), "支付失败，请稍后再试！");
					break;
				}
			}
		}.execute();

	}

	/**
	 * Sends mobile (encrypted as in searchDataList), order_id from hlId, buyway, and an empty
	 * paycode to the order-package endpoint; in debug mode it returns a fixed success reply.
	 */
	private String orderPay(String buyway) {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String phone = "";
		try {
			phone = DES.encryptDES(Util.phone);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		proInfo.setValue(phone);
		proInfoList.add(proInfo);
		proInfo = new PropertyInfo();
		proInfo.setName("order_id");
		proInfo.setValue(hlId);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("buyway");
		proInfo.setValue(buyway);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("paycode");
		proInfo.setValue("");
		proInfoList.add(proInfo);

		String jsondata = "";
		if (Util.debug) {
			jsondata = "{'state':1}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Flow, Util.third_level_Flow,
					Util.orderPackage_url, proInfoList);
		}

		System.out.println("当前订单支付情况proInfoList========="+ proInfoList + "当前订单jsondata----->" + jsondata);
		return jsondata;
	}

	/**
	 * Extracts state and, if present, data.rurl. Any exception is logged and the partly filled
	 * Bundle is returned, so a reply that fails before state is read yields state 0.
	 */
	private Bundle praseOrderPay(String jsondata) {

		Bundle orderpay = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			orderpay.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject data = jsonObject.getJSONObject("data");
				String rurl = data.getString("rurl");
				orderpay.putString("rurl", rurl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return orderpay;
	}

	/**
	 * Selected payment method: "0" means none chosen, "2" phone credit, "3" Alipay.
	 */
	private String BuyWay = "0";// 支付方式

}
