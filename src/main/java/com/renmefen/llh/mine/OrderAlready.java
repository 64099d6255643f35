/*
 * Shows the user's past orders as a paged, searchable list inside a fragment. Each load runs on an
 * AsyncTask: the background step calls a web service, or in debug mode builds a fixed JSON string,
 * and the UI step parses the JSON into dataList and total before switching between the progress,
 * prompt and list views. Pages hold 10 rows; page tracks the next page to request, and the footer
 * view is removed once the last page is loaded. The blLoadMore and blLoading flags are shared by
 * the footer click, the scroll listener and the task callbacks, and are reset when each task
 * finishes.
 */
package com.renmefen.llh.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Fragment that owns all list state; newInstance is the factory that attaches the argument bundle.
 */
public class OrderAlready extends Fragment {

	private View view;

	private LinearLayout layout_progress, layout_prompt;
	private ProgressBar pb_progress;
	private TextView tv_prompt, tv_loadmore;
	private ImageView img_load_fail, img_nodata,iv_clear;
	private Button btn_reload;
	private EditText et_serach;

	/**
	 * Page number sent with the next request: reset to 1 on an initial load and incremented only
	 * after a successful load that is not the last page.
	 */
	private int page = 1;
	private View loadmoreView;
	/**
	 * Total row count reported by the server, overwritten on each parse; it sets the page count
	 * and caps how many rows dataList may hold.
	 */
	private int total = 0;
	private ListView listView;
	/**
	 * Row maps built by parseSearchDataList and read by DataAdapter; cleared on initial loads and
	 * appended to on load-more.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private DataAdapter dataAdapter;
	private boolean blLoadMore = false; // 标志是否在加载更多数据
	private boolean blLoading = false; // 标志是否正在加载数据

	/**
	 * Stores the given string under the "hello" key in the argument bundle before returning the
	 * new fragment.
	 */
	static OrderAlready newInstance(String string) {
		OrderAlready f = new OrderAlready();
		Bundle args = new Bundle();
		args.putString("hello",string);
		f.setArguments(args);

		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier call may still be attached to an old parent, so it is
		// detached and dropped before a new one is inflated.
		if (view != null) {
			ViewGroup viewgroup = (ViewGroup) view.getParent();
			if (viewgroup != null) {
				viewgroup.removeView(view);
				view = null;
			}
		}
		// If inflation throws, the method returns null and skips initial, setOnClick and the first
		// load.
		try {
			view = inflater.inflate(R.layout.mine_order_already,
					container, false);
		} catch (Exception e) {
			return null;
		}
		// Order matters: initial binds the widgets and adapter that setOnClick and the load task
		// touch, and the first load runs as an initial load because blLoadMore starts false.
		initial();
		setOnClick();
		searchDataListTask();

		return view;
	}
	/**
	 * The footer is inflated separately from the main layout, so pb_progress and tv_loadmore are
	 * looked up on loadmoreView, not on view.
	 */
	private void initial() {
		listView = (ListView)view.findViewById(R.id.lv_historyorder);
		layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		/* 加载更多 */
		loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		
		et_serach = (EditText) view.findViewById(R.id.et_serach);
		iv_clear = (ImageView) view.findViewById(R.id.iv_clear);

		// The footer is added before setAdapter and stays hidden until notifyDataListView shows it
		// after a successful load.
		listView.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		
		dataAdapter = new DataAdapter();
		listView.setAdapter(dataAdapter);
		listView.setOnScrollListener(scrollListener);
				
	}
	/**
	 * Wires the three triggers that start a load; only the footer click and the scroll listener
	 * check blLoading first.
	 */
	private void setOnClick() {
		// 加载更多Click
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skips the request while a load is running, so repeated taps do not start
				// overlapping tasks.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				// 加载更多信息
				searchDataListTask();
			}
		});
		// 重新加载
		btn_reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reload runs as an initial load, so page resets to 1 and the list is rebuilt from
				// scratch.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
		iv_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search icon starts a new query only when the search box has text; otherwise
				// a toast asks for input. The query text itself is read later by searchDataList.
				if(!et_serach.getText().toString().equals("")){
					searchDataListTask();
				}else{
					Util.showToast(getActivity(), "请输入搜索内容");
				}
				
				
			}
		});
	}
	private boolean isLastRow = false; // 判断是否滚动到最后
	/**
	 * Load-more trigger: onScroll marks when the last row comes into view, and the next idle state
	 * then starts a load if the footer is still attached.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getFooterViewsCount() is 0 after the last page, because notifyDataListView removes
			// the footer, so scrolling stops loading once all pages are in.
			if (isLastRow && scrollState == SCROLL_STATE_IDLE
					&& listView.getFooterViewsCount() > 0) {
				// 滚动到最后并且空闲，
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// The flag is cleared before loading so that one scroll-to-end starts at most
					// one request.
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						// 加载更多信息
						searchDataListTask();
					}
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// True when the visible window ends at the last adapter position; getCount includes
			// the footer, so this means the footer is on screen.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& totalItemCount > 0) {
				isLastRow = true; // 滑到了最后一行
			}
		}
	};
	/**
	 * Starts one asynchronous load whose mode comes from blLoadMore: an initial load resets the
	 * page and hides the list, while load-more only changes the footer text.
	 */
	private void searchDataListTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				
				// onPreExecute runs on the UI thread before the request, so toggling widgets here
				// is allowed.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// 初始加载
					if (listView.getFooterViewsCount() == 0) {
						listView.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					// Initial loads always ask for page 1.
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Parsing runs here, on the UI thread, and updates total and dataList as a side
				// effect before the switch reads the state.
				int ret;
				if (jsondata != null && !jsondata.equals("")) {
					String strState = parseSearchDataList(jsondata).getString("state");
									
					// A JSONException clears the bundle, so getString returns null, ret becomes 0
					// and the default failure branch runs. A null or empty response is sent to
					// case 26 instead.
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				} else {
					// 无返回数据按网络连接失败处理
					ret = 26;
				}

				// Each case has a load-more form that only changes the footer and an initial form
				// that chooses between the list and the prompt panel.
				switch (ret) {
				// 加载成功
				case 1:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					notifyDataListView();
					// Only initial loads scroll back to the top; load-more keeps the user's
					// position.
					if (!blLoadMore) {
						listView.setSelection(0);
					}
					break;
				// 无数据
				case 4:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				// 网络连接失败
				case 26:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				// 加载失败
				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Clearing both flags here allows the next load and makes the following trigger an
				// initial load unless it sets blLoadMore again.
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}
	/**
	 * Refreshes the adapter, then either moves page forward or removes the footer when no pages
	 * remain.
	 */
	private void notifyDataListView() {
		// Ceiling of total divided by the page size of 10; for example total 21 gives 21 % 10 = 1,
		// so 21 / 10 + 1 = 3 pages.
		int totalPage = total % 10 == 0 ? total / 10 : total / 10 + 1;
		dataAdapter.notifyDataSetChanged();

		loadmoreView.setVisibility(View.VISIBLE);
		// With 3 pages, the loads of pages 1 and 2 raise page to 2 and 3; the load of page 3 fails
		// the test and removes the footer.
		if (page < totalPage) {
			page++;
		} else {
			listView.removeFooterView(loadmoreView);
		}
	}
	
	/**
	 * 解析搜索数据列表
	 * 
	 */
	private Bundle parseSearchDataList(String jsondata) {
		// Returns a bundle holding only "state"; rows and total are written to the fields rather
		// than returned.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			System.out.println("历史解析状态值state----->" + state);

			// A response without "total" keeps the previous value.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			System.out.println("totalzongs总条数----->" + total);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// A load-more appends to the existing rows; any other load replaces them, but only
				// when the response contains a "data" array.
				if (!blLoadMore) {
					dataList.clear();
				}
				JSONObject data;
				for (int i = 0; i < jsonArray.length(); i++) {
					data = jsonArray.getJSONObject(i);
					Map<String, String> param = new HashMap<String, String>();
					if (data.has("order_id")) {
						String order_id = data.getString("order_id");
						// Each string field that is missing stays absent from the map, and the
						// literal text "null" becomes an empty string; the same pattern repeats
						// for the fields below.
						param.put("order_id", (order_id != null && !order_id.equals("null")) ? order_id: "");
					}
					if (data.has("flow_name")) {
						String flow_name = data.getString("flow_name");
						param.put("flow_name", (flow_name != null && !flow_name.equals("null")) ? flow_name: "");
					}
					if (data.has("order_status")) {
						String order_status = data.getString("order_status");
						param.put("order_status", (order_status != null && !order_status.equals("null")) ? order_status: "");
					}
					if (data.has("terminal")) {
						String terminal = data.getString("terminal");
						param.put("terminal", (terminal != null && !terminal.equals("null")) ? terminal: "");
					}
					if (data.has("order_time")) {
						String order_time = data.getString("order_time");
						param.put("order_time", (order_time != null && !order_time.equals("null")) ? order_time: "");
					}
					if (data.has("pay_type")) {
						String pay_type = data.getString("pay_type");
						param.put("pay_type", (pay_type != null && !pay_type.equals("null")) ? pay_type: "");
					}
					if (data.has("pay_status")) {
						String pay_status = data.getString("pay_status");
						param.put("pay_status", (pay_status != null && !pay_status.equals("null")) ? pay_status: "");
					}
					if (data.has("pay_result")) {
						String pay_result = data.getString("pay_result");
						param.put("pay_result", (pay_result != null && !pay_result.equals("null")) ? pay_result: "");
					}
					if (data.has("yys_type")) {
						String yys_type = data.getString("yys_type");
						param.put("yys_type", (yys_type != null && !yys_type
								.equals("null")) ? yys_type : "");
					}
					if (data.has("price")) {
						// The price is stored under "yuanprice" after passing through
						// Util.priceConvert; the adapter shows it with a currency suffix.
						if (data.getString("price") == null
								|| data.getString("price").equals("null")) {
							param.put("yuanprice", "");
						} else {
							String price = Util.priceConvert(data
									.getString("price"));
							String yuanprice = "" + price;
							param.put("yuanprice", (yuanprice != null && !yuanprice
											.equals("null")) ? yuanprice: "");
						}
					}
					if (data.has("points")) {
						if (data.getString("points") == null|| data.getString("points").equals("null")) {
							param.put("jfpoints", "");
						} else {

							try {
								// Points may arrive with decimals and are truncated toward zero,
								// so "12.7" is stored as "12"; text that cannot be parsed is
								// stored as empty.
								int points = (int) Float.parseFloat(data.getString("points"));
								String jfpoints = "" + points;
								param.put("jfpoints", (jfpoints != null && !jfpoints.equals("null"))? jfpoints: "");
							} catch (NumberFormatException e) {
								param.put("jfpoints", "");
							}
						}
					}

					// Rows beyond the server total are dropped, so dataList never grows past total
					// through this method.
					if (dataList.size() < total)
						dataList.add(param);
					System.out.println("历史订单解析---"+ dataList);
				}
			}
		} catch (JSONException e) {
			// A malformed response leaves an empty bundle, which the caller turns into state 0.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}
	private String searchDataList() {
		
		final ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		// If encryption throws, the mobile number is sent as an empty string.
		String str = "";
		try {
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		proInfo.setValue(str);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		proInfo1.setValue("2");
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		// Sends the current page field, which onPreExecute or an earlier notifyDataListView has
		// already set.
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("querywords");
		// The query comes straight from the search box, so an empty box sends an empty query.
		proInfo3.setValue(et_serach.getText());
		proInfoList.add(proInfo3);

		PropertyInfo proInfo4 = new PropertyInfo();
		proInfo4.setName("count");
		// The page size sent here must match the 10 used in notifyDataListView's page count.
		proInfo4.setValue(10);
		proInfoList.add(proInfo4);

			String alljsondata;
			// In debug mode a fixed six-row response with total 21 stands in for the web service
			// call.
			if (Util.debug) {
				alljsondata = "{'state':1,'total':21,'data':"
						+ "[{'order_id':'31039','flow_name':'历史订单A','order_time':'20111115','order_status':'1','pay_result':'','pay_type':'0','pay_status':'1'},"
						+ "{'order_id':'31039','flow_name':'历史订单A','order_time':'20111115','order_status':'1','pay_result':'','pay_type':'0','pay_status':'1'},"
						+ "{'order_id':'31033','flow_name':'历史订单B','order_time':'20111115','order_status':'2','pay_result':'','pay_type':'0','pay_status':'1'},"
						+ "{'order_id':'31053','flow_name':'历史订单C','order_time':'20111116','order_status':'3','pay_result':'','pay_type':'0','pay_status':'1'},"
						+ "{'order_id':'31051','flow_name':'历史订单D','order_time':'20111115','order_status':'4','pay_result':'','pay_type':'0','pay_status':'1'},"
						+ "{'order_id':'31052','flow_name':'历史订单E','order_time':'20111116','order_status':'5','pay_result':'0','pay_type':'0','pay_status':'1'}]}";
			} else {
				alljsondata = Webservice
						.getInStance()
						.connectLLH(
								Util.second_level_Flow + Util.third_level_Flow,
								Util.queryOrdersForPagerTwo_url, proInfoList);
			}
		System.out.println("all--proInfoList==========" + proInfoList
					+ "alljsondata==========" + alljsondata);
		return alljsondata;
	}
	/**
	 * Binds each row map to a list item and opens the order detail screen when a row is tapped.
	 */
	private class DataAdapter extends BaseAdapter{
		

		@Override
		public int getCount() {
			return (dataList != null) ? dataList.size(): 0;
			
		}

		@Override
		public Object getItem(int position) {
			return (dataList != null) ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater flater = LayoutInflater.from(getActivity());
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = flater.inflate(R.layout.mine_order_already_item, null);
				viewHolder.tv_orderid = (TextView) convertView.findViewById(R.id.tv_orderid);
				viewHolder.flowname = (TextView) convertView.findViewById(R.id.flowname);
				viewHolder.order_status = (TextView) convertView.findViewById(R.id.order_status);
				viewHolder.order_time = (TextView) convertView.findViewById(R.id.order_time);
				viewHolder.pay_price = (TextView) convertView.findViewById(R.id.tv_price);
				viewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				viewHolder.btn_order_pay = (Button) convertView.findViewById(R.id.btn_order_pay);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Captured as final so the click listener below reads the order id of the row the view
			// was bound to, not a later one.
			final Map<String, String> map = dataList.get(position);

			// The pay button is hidden on every row, including recycled ones.
			viewHolder.btn_order_pay.setVisibility(View.GONE);
			
			String Strorder_id=map.get("order_id");
			if (Strorder_id != null && !Strorder_id.equals("null")
					&& !Strorder_id.equals("")) {
				viewHolder.tv_orderid.setText(Strorder_id);
			} else {
				viewHolder.tv_orderid.setText("");
			}
			String Stryystype = map.get("yys_type");
			// Codes 1 to 3 are replaced by fixed labels that are shown before the flow name; any
			// other value is shown as it arrives.
			if (Stryystype != null && !Stryystype.equals("null")
					&& !Stryystype.equals("")) {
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

			String Strflowname = map.get("flow_name");
			if (Strflowname != null && !Strflowname.equals("null")
					&& !Strflowname.equals("")) {
				// The operator label is prefixed directly to the flow name with no separator.
				viewHolder.flowname.setText(Stryystype + Strflowname);
			} else {
				viewHolder.flowname.setText("");
			}
			String Strnumber = map.get("terminal");
			if (Strnumber != null && !Strnumber.equals("null")
					&& !Strnumber.equals("")) {
				try {
					// The terminal value is stored encrypted and decrypted only for display.
					viewHolder.tv_number.setText(DES.decryptDES(Strnumber));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				
				viewHolder.tv_number.setText("");
			}

			String Strorder_time = map.get("order_time");

			if (Strorder_time != null && !Strorder_time.equals("null")
					&& !Strorder_time.equals("")) {
				// A value of 14 or more characters is split as 4-2-2 digits, three spaces, then
				// 2:2:2; for example "12345678901234" becomes "1234-56-78   90:12:34". Shorter
				// values are shown as they are.
				if (Strorder_time.length() >= 14) {
					Strorder_time = Strorder_time.substring(0, 4) + "-" + Strorder_time.substring(4, 6) + "-"
							+ Strorder_time.substring(6, 8) + "   " + Strorder_time.substring(8, 10) + ":"
							+ Strorder_time.substring(10, 12) + ":" + Strorder_time.substring(12, 14);
				}
				viewHolder.order_time.setText(Strorder_time);
			} else {
				viewHolder.order_time.setText("");
			}

			String Strprice = map.get("yuanprice");
			if (Strprice != null && !Strprice.equals("null")
					&& !Strprice.equals("")) {
				viewHolder.pay_price.setText(Strprice + "元");
			} else {
				viewHolder.pay_price.setText("");
			}
			String Strpay_type = map.get("pay_type");
			if ("2".equals(Strpay_type)) {
			} else if ("3".equals(Strpay_type)) {
			}

			// Status codes 1 to 7 map to display labels; any other code is shown unchanged, and a
			// missing one shows as empty.
			String Strorder_status = map.get("order_status");
			if (Strorder_status == null) {
				Strorder_status = "";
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

			if (Strorder_status != null && !Strorder_status.equals("null")
					&& !Strorder_status.equals("")) {
				
				viewHolder.order_status.setText(Strorder_status);
			} else {
				viewHolder.order_status.setText("");
			}
			
			// The listener is replaced on each bind so it always carries the current row's
			// order_id.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), OrderDetail.class);
					intent.putExtra("order_id",map.get("order_id"));
					getActivity().startActivity(intent);
				}
			});
			
			return convertView;
		}
		/**
		 * Caches the row's child views in the view's tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView tv_orderid, flowname, order_status, order_time, pay_price, tv_number;
			Button btn_order_pay;
		}
		
	}
	
}
