/*
 * Shows a searchable, paged list of all of the user's orders, loaded in the background from a SOAP
 * web service and drawn by the inner DataAdapter. searchAllDataListTask builds the request in
 * searchDataList, turns the JSON reply into row maps with parseSearchDataList, and then switches
 * the screen between list, progress, empty and error states. The fields page, total, blLoadMore
 * and blLoading are shared by the footer click, the reload button and the scroll listener, and
 * they decide whether a load replaces the list or appends to it. A row's pay button sends the
 * order to payTask, which uses AliPay or WXPay depending on the row's pay_type.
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

public class OrderAll extends Fragment {
	private static final String TAG = "TestFragment"; 
	/**
	 * Static, so it is shared by every instance of this fragment; onCreateView detaches it from
	 * any old parent before inflating a new layout.
	 */
	private static View view = null;
	private LinearLayout layout_progress, layout_prompt;
	private ProgressBar pb_progress;
	private TextView  tv_prompt, tv_loadmore;
	private Button btn_reload;
	private ListView mListView_now;
	private View loadmoreView;
	private ImageView img_lodfail, img_nodata, iv_clear;
	private EditText et_serach;
	/**
	 * 1-based page number sent to the service. A fresh load resets it to 1, and notifyDataListView
	 * advances it only while more pages remain.
	 */
	private int page = 1;
	/**
	 * Record count from the latest reply; it keeps its previous value when a reply has no "total"
	 * key.
	 */
	private int total = 0;
	/**
	 * blLoadMore picks append mode, which uses only the footer spinner, over full reload mode.
	 * blLoading stops a second load from starting while one runs. onPostExecute clears both after
	 * every outcome.
	 */
	private boolean blLoadMore = false;
	private boolean blLoading = false;
	
	private DataAdapter dataAdapter;
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private  AliPay aliPay =null;
	private WXPay wxPay =null;
	/**
	 * Intent action used both as the WXPay request target and for the result screen started by
	 * parsePayResult.
	 */
	private String target = "com.renmefen.llh.buy.Finish";
	/**
	 * Set by onScroll when the last item comes into view and consumed by onScrollStateChanged, so
	 * a load starts only once scrolling settles.
	 */
	private boolean isLastRow = false;  
    /**
     * Both are overwritten from the tapped row just before payTask runs, so they always describe
     * the order being paid.
     */
    private String prepayId = null;
    private String notifyUrl = null;
	private IWXAPI wxApi;
	/**
	 * Stores the given text in the argument bundle under the key "hello".
	 */
	public static OrderAll newInstance(String content) {
        OrderAll f = new OrderAll();
        Bundle args = new Bundle();
        args.putString("hello", content);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "1NowOrderFragment-----onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.d(TAG, "1NowOrderFragment-----onCreateView");
		// A still-attached cached view is removed from its old parent and dropped; a new layout is
		// always inflated below.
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
			// If inflation fails, the fragment has no UI, and setup and loading are skipped.
			return null;
		}
		// initial must run before searchAllDataListTask, because the task's onPreExecute at once
		// reads the views that initial looks up.
		initial();
		searchAllDataListTask();
		setOnclick();
		return view;
	}

	private void initial() {
		// The footer is inflated without a parent and added to the list before setAdapter, an
		// order that older platform versions require for footers.
		loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		wxApi = WXAPIFactory.createWXAPI(getActivity(), null);
		mListView_now = (ListView) view.findViewById(R.id.lv_noworder);
		layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		et_serach = (EditText) view.findViewById(R.id.et_serach);
		iv_clear = (ImageView) view.findViewById(R.id.iv_clear);
		mListView_now.addFooterView(loadmoreView);
		// Hidden until the first successful page makes it visible in notifyDataListView.
		loadmoreView.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();
		mListView_now.setAdapter(dataAdapter);
		mListView_now.setOnScrollListener(scrollListener);
		
	}

	private void setOnclick() {
		// Tapping the footer asks for the next page unless a load is already in progress.
		loadmoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchAllDataListTask();
			}
		});
		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload is a full refresh: onPreExecute resets page to 1 and shows the
				// full-screen progress.
				blLoadMore = false;// 不是加载更多判断，用此标志判断是否加载了更多。
				blLoading = true;
				searchAllDataListTask();
			}
		});
		// Runs a full search with the current text when the box is not empty; otherwise it shows a
		// toast asking for input.
		iv_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!et_serach.getText().toString().equals("")){
					searchAllDataListTask();
				}else {
					Util.showToast(getActivity(), "请输入搜索内容");
				}
				
			}
		});
	}

	private void searchAllDataListTask() {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// In append mode only the footer spinner changes. Otherwise the footer is re-added
				// if a last page removed it, the list is hidden behind the progress layout and
				// paging restarts at page 1.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (mListView_now.getFooterViewsCount() == 0) {
						mListView_now.addFooterView(loadmoreView);
					}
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
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// The default of 26 sends a null or empty reply to the network-failure branch. A
				// parsed reply with no "state" becomes 0 and falls to the generic failure branch.
				// For example, state "4" shows the no-data prompt.
				int ret = 26;
				if (jsondata != null && !jsondata.equals("")) {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					// parseSearchDataList clears the bundle on a JSONException, so a malformed
					// reply also ends with state 0.
					ret = strState == null ? 0 : Integer.parseInt(strState);
				}
				switch (ret) {
				case 1:
					// Shared flag in Util that records whether the last load returned orders.
					Util.order_haveData = true;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);						
						mListView_now.setVisibility(View.VISIBLE);
					}
					// Refreshes the adapter and the page counter before the selection is reset, so
					// a fresh search opens at the top while an appended page keeps the scroll
					// position.
					notifyDataListView();
					if (!blLoadMore) {
						mListView_now.setSelection(0);
					}
					break;
				case 4:// 没有找到你想要的信息
					Util.order_haveData = false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_now.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView_now.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 26:// 网络连接失败
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						mListView_now.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:// 加载数据失败
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						mListView_now.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Clearing both flags lets the footer click or the scroll listener start the next
				// load.
				blLoading = false;
				blLoadMore = false;
			}
		};
		asyncTask.execute();
	}

	private void notifyDataListView() {
		// Ceiling division. With total 35 and page size 10, 35 % 10 = 5, so totalPage = 3 + 1 = 4;
		// total 30 gives exactly 3; total 0 gives 0.
		int totalPage = total % DataAdapter.PAGE_LIST_SIZE == 0 ? total / DataAdapter.PAGE_LIST_SIZE
				: total / DataAdapter.PAGE_LIST_SIZE + 1;
		dataAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		// page moves forward only after a page is shown. Once the last page is in, the footer is
		// removed, which also stops the scroll listener, because it requires a footer. With total
		// 35, page 4 is the last one.
		if (page < totalPage) {
			page++;
		} else {
			mListView_now.removeFooterView(loadmoreView);
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. It copies "state" into the returned bundle,
	 * updates total and fills dataList, which the adapter reads directly.
	 */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle=new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			} 
			System.out.println("totalzongs总条数----->"+total);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				if (!blLoadMore) {
					// The old rows are dropped only on a fresh load that has a "data" array;
					// load-more appends to them.
					dataList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					// getString throws if any listed key is missing. The catch then clears the
					// bundle, so the load counts as failed, although rows added before the bad
					// item stay in dataList.
					JSONObject item = jsonArray.getJSONObject(i);
					String order_id = item.getString("order_id");
					String flow_name = item.getString("flow_name");//产品名称
					String order_status = item.getString("order_status");
					String order_time = item.getString("order_time");
					String pay_type = item.getString("pay_type");
					String pay_status = item.getString("pay_status");
					String pay_result = item.getString("pay_result");
					String notify_url = item.getString("notify_url");
					// While parsing, this field ends up with the last row's value; the pay click
					// later replaces it with the tapped row's value.
					notifyUrl = notify_url;
					String price = item.getString("price");
					String yuanprice = Util.priceConvert(price)+"";
					String yys_type = item.getString("yys_type");
					String prepay_id = item.getString("prepay_id");
					String terminal = item.getString("terminal");
					
					Map<String, String> map = new HashMap<String, String>();
					// org.json returns JSON null as the text "null", so each field maps both null
					// and "null" to an empty string.
					map.put("order_id", order_id == null || order_id.equals("null") ? "" : order_id);
										
					map.put("terminal",terminal != null && !terminal.equals("null") ?terminal : "");
											
					map.put("flow_name", flow_name == null || flow_name.equals("null") ? "" : flow_name);
					
					map.put("prepay_id", prepay_id == null || prepay_id.equals("null") ? "" : prepay_id);
					
					map.put("terminal", terminal == null || terminal.equals("null") ? "" : terminal);
					
					map.put("yys_type",yys_type == null || yys_type.equals("null") ? "" : yys_type);
					
					map.put("order_time", order_time == null || order_time.equals("null") ? "" : order_time);
					
					map.put("order_status", order_status == null || order_status.equals("null") ? "" : order_status);
					
					map.put("pay_result", pay_result == null || pay_result.equals("null") ? "" : pay_result);
					
					map.put("pay_type", pay_type == null || pay_type.equals("null") ? "" : pay_type);
					
					map.put("pay_status",pay_status == null || pay_status.equals("null") ? "" : pay_status);		
									
					map.put("price", yuanprice == null || yuanprice.equals("null") ? "" : yuanprice);
					
					map.put("notify_url", notify_url == null || notify_url.equals("null") ? "" : notify_url);
					
					dataList.add(map);
				}
				Log.v("全部解析后", dataList.toString());
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * Runs on the background thread. It sends the DES-encrypted mobile number (an empty string if
	 * encryption throws), type "0", the search text, the current page and the page size.
	 */
	private String searchDataList() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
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
		proInfo1.setValue("0");// 0 全部
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("querywords");
		proInfo2.setValue(et_serach.getText());
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("page");
		proInfo3.setValue(page);
		proInfoList.add(proInfo3);

		PropertyInfo proInfo4 = new PropertyInfo();
		proInfo4.setName("count");
		proInfo4.setValue(DataAdapter.PAGE_LIST_SIZE);
		proInfoList.add(proInfo4);
		String jsondata = null;
		// When Util.debug is set, a fixed JSON reply is used instead of calling the service.
		if (Util.debug) {
			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'当前订单A','order_time':'20111115','order_status':'1','pay_result':'','price':'257','points':'31'},{'order_id':'31033','flow_name':'当前订单B','order_time':'20111115','order_status':'2','pay_result':'','price':'460','points':'314'},{'order_id':'31053','flow_name':'当前订单C','order_time':'20111116','order_status':'3','pay_result':'','price':'120','points':'20'},{'order_id':'31051','flow_name':'当前订单D','order_time':'20111115','order_status':'4','pay_result':'','price':'365','points':'135'},{'order_id':'31052','flow_name':'当前订单E','order_time':'20111116','order_status':'5','pay_result':'0','price':'500','points':'320'}]}";
		} else {
			// The reply may be null; onPostExecute treats null or empty as a network failure.
			jsondata = Webservice.getInStance().connectLLH("/Flow/Flow.asmx","QueryOrdersForPagerTwo", proInfoList);
		}
		System.out.print("全部"+jsondata);
		return jsondata;
	}
	
	/**
	 * Reads rows straight from dataList, so notifyDataSetChanged after parsing is enough to
	 * redraw.
	 */
	private class DataAdapter extends BaseAdapter {
		class ViewHolder{
			TextView tv_orderid;
			TextView flowname;
			TextView order_status;
			TextView order_time;
			Button btn_order_pay;
			TextView pay_price;
			TextView tv_number;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder localViewHolder;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// A new row caches its child views in a ViewHolder stored as the view's tag, so
			// findViewById runs only when a view is first created, not when it is recycled.
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.mine_order_already_item, null);
				localViewHolder.tv_orderid = (TextView) convertView.findViewById(R.id.tv_orderid);
				localViewHolder.flowname = (TextView) convertView.findViewById(R.id.flowname);
				localViewHolder.order_status = (TextView) convertView.findViewById(R.id.order_status);
				localViewHolder.order_time = (TextView) convertView.findViewById(R.id.order_time);
				localViewHolder.btn_order_pay = (Button) convertView.findViewById(R.id.btn_order_pay);
				localViewHolder.pay_price = (TextView) convertView.findViewById(R.id.tv_price);
				localViewHolder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				convertView.setTag(localViewHolder);// 缓存UI控件
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}

			// The row map and the strings are final so that the click listeners below capture this
			// row. Those listeners are set again on every bind, so a recycled view acts on its
			// current row.
			final Map<String, String> map = dataList.get(position);
			/**订单号**/ 
			final String Strorder_id  = map.get("order_id");
			if (Strorder_id != null && !Strorder_id.equals("null")&& !Strorder_id.equals("")) {
				localViewHolder.tv_orderid.setText(Strorder_id);
			} else {
				localViewHolder.tv_orderid.setText("");
			}
			/**电话号码**/ 
			String Strnumber  = map.get("terminal");
			if (Strnumber != null && !Strnumber.equals("null")&& !Strnumber.equals("")) {
				try {
					// The terminal value is stored encrypted and shown decrypted; if decryption
					// throws, the text is left unset.
					localViewHolder.tv_number.setText(DES.decryptDES(Strnumber));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				localViewHolder.tv_number.setText("");
			}
			/**价格**/ 
			final String Strprice_id  = map.get("price");
			if (Strprice_id != null && !Strprice_id.equals("null")&& !Strprice_id.equals("")) {
				localViewHolder.pay_price.setText(Strprice_id+"元");
			} else {
				localViewHolder.pay_price.setText("");
			}
			/**运营商**/ 
			String Stryystype  = map.get("yys_type");
			// yys_type codes 1, 2 and 3 become fixed display labels, other values stay as they
			// are, and the result is put in front of the product name.
			if (Stryystype != null && !Stryystype.equals("null")&& !Stryystype.equals("")) {
				if(Stryystype.equals("1")){
					Stryystype = "中国移动";
				}
				if(Stryystype.equals("2")){
					Stryystype = "中国联通";
				}
				if(Stryystype.equals("3")){
					Stryystype = "中国电信";
				}
				}
			/**产品名称**/ 
			final String Strflowname  = map.get("flow_name");
			if (Strflowname != null && !Strflowname.equals("null")&& !Strflowname.equals("")) {
				localViewHolder.flowname.setText(Stryystype+Strflowname);
			} else {
				localViewHolder.flowname.setText("");
			}
			/**订单时间**/ 
			String Strorder_time  = map.get("order_time");
			// Expects a value of at least 14 digits, year through seconds. For example,
			// "20111115093000" is shown as "2011-11-15   09:30:00", while an 8-digit value like
			// "20111115" is shown empty.
			if (Strorder_time != null && !Strorder_time.equals("null")&& Strorder_time.length() >= 14) {
				Strorder_time = Strorder_time.substring(0, 4)+"-"
								+Strorder_time.substring(4, 6)+"-"
								+Strorder_time.substring(6, 8)+"   "
								+Strorder_time.substring(8, 10)+":"
								+Strorder_time.substring(10, 12)+":"
								+Strorder_time.substring(12, 14);
				localViewHolder.order_time.setText(Strorder_time);
			} else {
				localViewHolder.order_time.setText("");
			}
			
			/**订单状态**/ 
			String Strorder_status  = map.get("order_status");
			// The pay button appears only for status "3", which is checked before the code is
			// replaced by its label below.
			if(Strorder_status.equals("3")){
				localViewHolder.btn_order_pay.setVisibility(View.VISIBLE);
			}else {
				localViewHolder.btn_order_pay.setVisibility(View.GONE);
			}
			// Codes 1 to 7 become status labels; any other code is shown unchanged.
			if(Strorder_status.equals("1")){
				Strorder_status = "已下单"; 
			}
			if(Strorder_status.equals("2")){
				Strorder_status = "等待确认"; 
			}
			if(Strorder_status.equals("3")){
				Strorder_status = "等待到款"; 
			}
			if(Strorder_status.equals("4")){
				Strorder_status = "交易成功"; 
			}
			if(Strorder_status.equals("5")){
				Strorder_status = "交易未成功"; 
			}
			if(Strorder_status.equals("6")){
				Strorder_status = "取消"; 
			}
			if(Strorder_status.equals("7")){
				Strorder_status = "等待到货"; 
			}
			if (Strorder_status != null && !Strorder_status.equals("null")&& !Strorder_status.equals("")) {
				localViewHolder.order_status.setText(Strorder_status);
			} else {
				localViewHolder.order_status.setText("");
			}
			// Pay click: it rebuilds the label prefix, copies notify_url and prepay_id into the
			// fragment fields that payTask reads, then passes the same text as both subject and
			// body.
			localViewHolder.btn_order_pay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String Stryystype  = map.get("yys_type");
					if (Stryystype != null && !Stryystype.equals("null")&& !Stryystype.equals("")) {
						if(Stryystype.equals("1")){
							Stryystype = "中国移动";
						}
						if(Stryystype.equals("2")){
							Stryystype = "中国联通";
						}
						if(Stryystype.equals("3")){
							Stryystype = "中国电信";
						}
					}			
					Log.v("支付方式", map.get("pay_type"));
					notifyUrl = map.get("notify_url");
					prepayId = map.get("prepay_id");
					payTask(map.get("pay_type"), Stryystype+Strflowname, 
							Stryystype+Strflowname, Strprice_id, Strorder_id);															
				}
			});
			
			// Tapping a row opens OrderDetail with that row's order_id.
			convertView.setOnClickListener(new OnClickListener() {
				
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
		 * Used both as the request's "count" and as the page size in notifyDataListView.
		 */
		private static final int PAGE_LIST_SIZE = 10;
	}
	
	
	
	/**
	 * pay_type "2" starts an AliPay payment through an AsyncTask, and "3" starts a WXPay payment
	 * on the calling thread; any other value does nothing.
	 */
	private void payTask(String payType, final String subject,
			final String body, final String price,final String orderId) {
		if (TextUtils.equals(payType,"2")) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				String payRequest = null;
				@Override
				protected void onPreExecute() {
					// The request is built on the UI thread from the notifyUrl field; only
					// aliPay.pay runs in the background, using the host activity.
					aliPay = AliPay.init();
					payRequest = aliPay.genRequest(orderId, subject, body,
							price,notifyUrl);
				}

				@Override
				protected String doInBackground(Void... params) {
					return aliPay.pay(getActivity(), payRequest);
				}

				@Override
				protected void onPostExecute(String response) {
					// The response must be parsed before parsePayResult reads the status, result
					// and memo from aliPay.
					aliPay.parseResponse(response);
					parsePayResult();
				}
			};
			task.execute();
		} else if (TextUtils.equals(payType,"3")) {
			wxPay = WXPay.init();
			// WeChat pay uses the prepayId field, taken from the tapped row. It pays only when the
			// request check passes.
			if (wxPay.genRequest(prepayId, target)) {
				wxPay.pay();
			} else {
				AdvLog.d(TAG, "WX PayReq arguments check fail");
			}
		}
	}
	private void parsePayResult(){		
		// Starts the activity for the target action and marks the result with method "ali".
		Intent intent = new Intent(target);
		intent.putExtra("method", "ali");
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		startActivity(intent);		
	}
	
	
	OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer. For example, first 5 plus 6 visible equals a
			// total of 11, so the last row is in view.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A load starts only when scrolling has stopped, the footer is still attached (more
			// pages remain), the last position is visible and no load is running.
			if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (mListView_now.getFooterViewsCount() > 0
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					// Reset here so that one scroll to the bottom triggers at most one load.
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchAllDataListTask();
					}
				}
			}
		}
	};
	
}
