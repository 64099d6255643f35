package com.renmefen.llh.system;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
 * Every field is touched from the main thread, except page, hlId and the values read by
 * doInBackground. The list and payment state live in fields shared between the adapter, the
 * dialogs and the AsyncTask callbacks.
 */
public class HistoryFragment extends Fragment{

	
	private static final String TAG = "TestFragment";
	private View view;

	/**
	 * Creates a new instance of the fragment with the given text as its
	 * "hello" argument.
	 */
	static HistoryFragment newInstance(String h) {
		HistoryFragment f = new HistoryFragment();

		// Supply the text as an argument.
		Bundle args = new Bundle();	
		args.putString("hello", h);
		f.setArguments(args);
		return f;

	}

	private String hello;
	private String defaultHello = "default value";
	private ListView mListView_history;
	

	private boolean blChildMenu = false;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "NowOrderFragment-----onCreate");

		Bundle args = getArguments();

	};

	/**
	 * Binds the list and prompt views and adds the load-more footer before setAdapter, which older
	 * ListView versions require. It then starts the first load. If inflation throws, it returns
	 * null, and every view field stays unset.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG, "NowOrderFragment-----onCreateView");
		// The view is kept statically; detach it from its old parent before reuse
		if(view!=null){
			ViewGroup parent = (ViewGroup)view.getParent();

		     if(parent!=null){

		                   parent.removeView(view);

		                   view = null;

		              }
		}

		try {

			view = inflater.inflate(R.layout.historyorder, container, false);

		} catch (Exception e) {

			return null;

		}
		
		mListView_history = (ListView) view
				.findViewById(R.id.lv_historyorder);

		layout_progress = (LinearLayout) view
				.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) view.findViewById(R.id.img_load_fail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		
		
		// The footer is inflated with no parent, so it gets its layout params from the ListView
		// when addFooterView attaches it.
		loadmoreView = LayoutInflater.from(getActivity()).inflate(
				R.layout.loadmore_item, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		mListView_history.addFooterView(loadmoreView);

		historyAdapter = new HistoryOrderAdapter();
		mListView_history.setAdapter(historyAdapter);
		mListView_history.setOnScrollListener(scrollListener);

		mListView_history.setOnScrollListener(scrollListener);
		setOnClick();

		// blLoadMore is still false here, so onPreExecute resets page to 1 and shows the
		// full-screen progress instead of the footer spinner.
		searchDataListTask();
		return view;
	}


	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private Button btn_category;
	private Button btn_reload;
	private ImageView img_load_fail, img_nodata;

	private View loadmoreView;
	private ProgressBar pb_progress;
	private TextView tv_loadmore;
	private HistoryOrderAdapter historyAdapter;
	/**
	 * hlId and hlPrice are set when a row's pay button is clicked. showPoPuWindow, findeditView
	 * and orderPay read them later, so they describe the order picked last.
	 */
	private String hlId;
	private String hlPrice;
	
	/**
	 * blLoadMore decides whether a result is appended or replaces the list, and whether the footer
	 * or the full-screen layouts show progress. blLoading blocks overlapping loads. onPostExecute
	 * clears both after every outcome.
	 */
	private boolean blLoadMore = false;
	private boolean blLoading = false;
	/**
	 * Backs the adapter. Each map holds string values keyed by the JSON field names, plus
	 * "yuanprice" and "jfpoints" for the truncated price and points.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private void setOnClick() {

		//查看更多
		loadmoreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while a request is running is ignored, so one page is never requested
				// twice.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});

		// 加载失败,按钮重新加载
		btn_reload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload always starts a fresh first-page load. It sets blLoading without checking
				// it, because the button only shows after a fresh load has failed.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});

	}
	
	/**
	 * Runs one page request. onPreExecute sets up the UI and page, doInBackground calls
	 * searchDataList off the main thread, and onPostExecute parses the reply and picks a UI state
	 * from its status code.
	 */
	private void searchDataListTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

				if (blLoadMore) {

					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");

				} else {

					// notifyDataListView removes the footer once the last page has loaded, so a
					// fresh load adds it back before more pages can be requested.
					if (mListView_history.getFooterViewsCount() == 0) {
						mListView_history.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					mListView_history.setVisibility(View.GONE);

					// Set on the main thread before doInBackground runs, so searchDataList sends
					// page 1 for every fresh load.
					page = 1;

				}

			}

			@Override
			protected String doInBackground(Void... params) {

				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null or empty reply becomes 23, the network-failure case. A reply whose
				// "state" could not be read leaves the bundle without "state" and becomes 0, which
				// falls to the default branch. For example, {"state":1,...} gives ret 1.
				int ret = 0;

				if (jsondata != null && !jsondata.equals("")) {

					Bundle bundle = parseSearchDataList(jsondata);
					// 返回状态值
					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				} else {
					ret = 23;
				}

				// 1 shows the rows, 4 shows the no-data prompt, 23 shows the network error, and
				// anything else shows the generic failure. Each case updates only the footer text
				// when loading more, and swaps the full-screen layouts otherwise.
				switch (ret) {
				case 1:

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {

						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView_history.setVisibility(View.VISIBLE);
					}
					// Must run after parsing, because it reads the total that parseSearchDataList
					// just stored, refreshes the adapter, and moves page forward.
					notifyDataListView();
					
					if (!blLoadMore) {

						// 列表滚动到最上方

						mListView_history.setSelection(0);
					}
					break;

				case 4:

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_history.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;

				case 23:

					if (blLoadMore) {

						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_history.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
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
						mListView_history.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}

				// Cleared after every outcome, success or failure, so the next scroll-to-end,
				// footer tap or reload can start a request.
				blLoading = false;
				blLoadMore = false;

			}

		}.execute();
	}

	/**
	 * totalPage is total divided by the page size of 20, rounded up. For total 35: 35 % 20 = 15,
	 * so totalPage = 1 + 1 = 2. After page 1 loads, page becomes 2, the next page to request.
	 * After page 2 loads, 2 < 2 fails and the footer is removed. A total of 0 gives 0 pages and
	 * removes the footer at once.
	 */
	private void notifyDataListView() {
		int totalPage = 0;
		if (total % 20 == 0) {
			totalPage = total / 20;
		} else {
			totalPage = total / 20 + 1;
		}
		historyAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		if (page < totalPage) {
			page++;
		} else {
			mListView_history.removeFooterView(loadmoreView);
		}
	}

	/**
	 * Runs on the main thread from onPostExecute. It returns a bundle with "state" and fills
	 * dataList as a side effect. It clears the list first on a fresh load and appends on a
	 * load-more.
	 */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {

			JSONObject jsonObject = new JSONObject(jsondata);
			// 状态值
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			System.out.println("历史解析状态值state----->" + state);
			// When "total" is absent, the value from the previous response stays in effect.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			System.out.println("totalzongs总条数----->" + total);

			if (jsonObject.has("data")) {
				
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				if (!blLoadMore) {
					dataList.clear();
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<>();

					// A JSON null reads back as the text "null", which is stored as "". A key that
					// is absent is not put at all, so the adapter's map.get returns null for it.
					if (item.has("order_id")) {//订单号
						String order_id = item.getString("order_id");
						map.put("order_id", (order_id != null && !order_id.equals("null")) ? order_id : "");
						}
					if (item.has("flow_name")) {
						
						String flow_name = item.getString("flow_name");
						map.put("flow_name", (flow_name != null && !flow_name.equals("null")) ? flow_name : "");
					}
					if (item.has("order_status")) {//订单状态
						
						String order_status = item.getString("order_status");
						map.put("order_status", (order_status != null && !order_status.equals("null")) ? order_status : "");
					}
					if (item.has("order_time")) {//下单时间
						
						String order_time = item.getString("order_time");
						map.put("order_time", (order_time != null && !order_time.equals("null")) ? order_time : "");
					}
					if (item.has("pay_type")) {//支付方式
						
						String pay_type = item.getString("pay_type");
						map.put("pay_type", (pay_type != null && !pay_type.equals("null")) ? pay_type : "");
					}
					if (item.has("pay_status")) {//支付状态
						
						String pay_status = item.getString("pay_status");
						map.put("pay_status", (pay_status != null && !pay_status.equals("null")) ? pay_status : "");
					}
					if (item.has("pay_result")) {//支付结果
						
						String pay_result = item.getString("pay_result");
						map.put("pay_result", (pay_result != null && !pay_result.equals("null")) ? pay_result : "");
					}
					
					// The price is parsed as a float and truncated toward zero. "1999.7" is stored
					// as "1999". The adapter later divides this by 100 to get yuan.
					if (item.has("price")) {

						if(item.getString("price") == null || item.getString("price").equals("null")){
							map.put("yuanprice", "");
							}else {
								int price = (int) Float.parseFloat(item.getString("price"));
								System.out.println("item.getString取整price"+item.getString("price"));
								System.out.println("舍掉小数取整price"+price);
								String yuanprice = price+"";
								map.put("yuanprice", (yuanprice != null && !yuanprice.equals("null")) ? yuanprice : "");
							}
					}
					// Points are truncated to an integer the same way as the price. "120.0" is
					// stored as "120".
					if (item.has("points")) {
						
						if(item.getString("points") == null || item.getString("points").equals("null")){
							map.put("jfpoints", "");
							}else {
								int points = (int) Float.parseFloat(item.getString("points"));
								String jfpoints = points+"";
								map.put("jfpoints", (jfpoints != null && !jfpoints.equals("null")) ? jfpoints : "");
							}
					}
					
					// The list never grows past the server's total. With total 35, items beyond
					// the 35th are dropped. If total is 0, no item is added.
					if (dataList.size() < total) {

						dataList.add(map);
					}
					
					System.out.println("历史订单解析---" + dataList);
				}

			}
		} catch (JSONException e) {
			// Only the bundle is emptied. Rows added before the parse error stay in dataList.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * page is the 1-based number of the next page to request, and total is the row count last
	 * reported by the server.
	 */
	private int page = 1, total = 0;
	/**
	 * Set by onScroll when the last row is on screen, and consumed by onScrollStateChanged, so a
	 * load starts only once scrolling settles.
	 */
	private boolean isLastRow = false;

	OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The counts include the footer. With 20 rows plus the footer, 21 items, the flag is
			// set when firstVisibleItem 15 plus 6 visible items reaches 21.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {

				isLastRow = true;

			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Waiting for SCROLL_STATE_IDLE means a fling that passes the end starts at most one
			// load. The footer check stops loads once the last page has arrived and the footer has
			// been removed.
			if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

				if ((mListView_history.getFooterViewsCount() > 0 && view
						.getLastVisiblePosition() == view.getCount() - 1)) {
					isLastRow = false; // 最后一行，如果为传，则会执行多次加载更多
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
	 * Runs on the background thread and returns the raw JSON text, or whatever connectLLH returns.
	 * It sends the mobile number, type "2", the current page and a page size of 20. In debug mode
	 * it returns a fixed reply with total 35 and five rows instead of calling the service.
	 */
	private String searchDataList() {

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		// If encryption throws, the mobile parameter is sent as an empty string.
		String str = "";
		try {
			str = DES.encryptDES(Util.phone);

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
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// The page size must match the 20 used to compute totalPage in notifyDataListView, or the
		// footer is removed too early or too late.
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);

		String jsondata = "";
		if (Util.debug) {

			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'历史订单A','order_time':'20111115','order_status':'1','pay_result':''},{'order_id':'31033','flow_name':'历史订单B','order_time':'20111115','order_status':'2','pay_result':''},{'order_id':'31053','flow_name':'历史订单C','order_time':'20111116','order_status':'3','pay_result':''},{'order_id':'31051','flow_name':'历史订单D','order_time':'20111115','order_status':'4','pay_result':''},{'order_id':'31052','flow_name':'历史订单E','order_time':'20111116','order_status':'5','pay_result':'0'}]}";

		} else {

			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Flow, Util.third_level_Flow,
					Util.queryOrdersForPager_url, proInfoList);

		}
		System.out.println("历史订单异步任务---proInfoList==========" + proInfoList
				+ "历史订单jsondata==========" + jsondata);
		return jsondata;
	}
	


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "TestFragment-----onDestroy");
	}

	// 立即支付
	private LinearLayout ll_popu_paytypejifeng,ll_popu_paytypehuafei,ll_popu_paytypezfb;
	private View huafei_line;
	private RadioButton rb_huafei, rb_zhifubao;
	private TextView jifeng_yuer,huafei_yuer, tvqrzf_zzfz,tv_paytype,item_orderid,
	popu_flow_name,payzongjia;
	private Button pupw_cancel,pupw_sure;

	private Dialog dialog;
	/**
	 * OrderPayType holds the selected order's pay_type code, which picks the payment rows shown.
	 * BuyWay is "0" until a radio button sets "2" or "3", and that value is sent as buyway.
	 * Yuanmoney is the whole-yuan amount shown as the total.
	 */
	private String OrderPayType = "0"; //支付方式
	private String StrPayyuan = "0";
	private String StrPayjifeng = "0";
	private int Yuanmoney;
	private View popupViewPay = null;
	private String BuyWay = "0";
	
	
	
	/**
	 * Builds a new dialog and view on every call, after the pay button has filled hlId, hlPrice
	 * and the StrPay fields. BuyWay is reset so a method chosen for an earlier order does not
	 * carry over.
	 */
	private void showPoPuWindow() {
		BuyWay = "0";
		findeditView();

		setEditOnClickListener();
		
		item_orderid.setText(hlId);
		//显示窗口
		dialog = new Dialog(getActivity(),R.style.MyDialog);
		dialog.setContentView(popupViewPay);
		dialog.show();
	}


	/**
	 * Inflates the payment layout and shows the order id, with hlPrice in both the name and total
	 * fields. It then shows only the rows for the order's pay type: "0" phone bill, "1" points,
	 * "2" Alipay, and any other code all three.
	 */
	private void findeditView() {
		
		popupViewPay = LayoutInflater.from(getActivity()).inflate(R.layout.pay_popupwindow, null);

		item_orderid = (TextView)popupViewPay.findViewById(R.id.item_orderid);
		ll_popu_paytypejifeng = (LinearLayout)popupViewPay.findViewById(R.id.ll_popu_paytypejifeng);
		ll_popu_paytypehuafei = (LinearLayout)popupViewPay.findViewById(R.id.ll_popu_paytypehuafei);
		ll_popu_paytypezfb = (LinearLayout)popupViewPay.findViewById(R.id.ll_popu_paytypezfb);
		
		huafei_line = (View)popupViewPay.findViewById(R.id.huafei_line);
		
		rb_huafei = (RadioButton) popupViewPay.findViewById(R.id.rb_huafei);
		rb_zhifubao = (RadioButton) popupViewPay.findViewById(R.id.rb_zhifubao);
				
		item_orderid = (TextView)popupViewPay.findViewById(R.id.item_orderid);
		popu_flow_name = (TextView)popupViewPay.findViewById(R.id.flow_name);
		jifeng_yuer = (TextView)popupViewPay.findViewById(R.id.tvqrzf_jfzfz);
		huafei_yuer = (TextView)popupViewPay.findViewById(R.id.tvqrzf_hfzfz);
		tvqrzf_zzfz = (TextView)popupViewPay.findViewById(R.id.tvqrzf_zzfz);
		tv_paytype = (TextView)popupViewPay.findViewById(R.id.paytype);
		payzongjia = (TextView)popupViewPay.findViewById(R.id.payzongjia);
		
		pupw_cancel = (Button)popupViewPay.findViewById(R.id.pupw_cancel);
		pupw_sure = (Button)popupViewPay.findViewById(R.id.pupw_sure);

		item_orderid.setText(hlId);
		popu_flow_name.setText(hlPrice);
		payzongjia.setText(hlPrice);
		tv_paytype.setText(OrderPayType);
		
		if(!(OrderPayType.equals(""))||OrderPayType!=null||!(OrderPayType.equals("null"))){
			
			if(OrderPayType.equals("0")){

				ll_popu_paytypehuafei.setVisibility(View.VISIBLE);
				ll_popu_paytypejifeng.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.GONE);

			}else if(OrderPayType.equals("1")){
				
				ll_popu_paytypejifeng.setVisibility(View.VISIBLE);
				huafei_line.setVisibility(View.GONE);
				ll_popu_paytypehuafei.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.GONE);

				
			}else if(OrderPayType.equals("2")){
				
				ll_popu_paytypejifeng.setVisibility(View.GONE);
				huafei_line.setVisibility(View.GONE);
				ll_popu_paytypehuafei.setVisibility(View.GONE);
				ll_popu_paytypezfb.setVisibility(View.VISIBLE);

			}else{
				ll_popu_paytypejifeng.setVisibility(View.VISIBLE);
				ll_popu_paytypehuafei.setVisibility(View.VISIBLE);
				ll_popu_paytypezfb.setVisibility(View.VISIBLE);
			}
		}
		// 初始化用户信息 积分、余额
		SearchUserInfo getUserInfo = new SearchUserInfo(getActivity());
		// The confirm handler later reads the balances from SearchUserInfo's static fields and
		// treats a null phone-bill balance as not yet loaded.
		getUserInfo.initPupwDataTask(huafei_yuer, jifeng_yuer);
	}
	/**
	 * Wires the dialog buttons. Confirm validates the chosen method and starts payOrderTask,
	 * cancel dismisses the dialog, and the two radio buttons keep each other exclusive while
	 * setting BuyWay.
	 */
	private void setEditOnClickListener() {

		pupw_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				strShengyuJiFeng = SearchUserInfo.strPayJiFengYE;
				System.out.println("确定---"+strShengyuHuaFei);
				strShengyuHuaFei = SearchUserInfo.strPayfeeYE;
				
				tvqrzf_zzfz.getText().toString().trim();
				
				// With "2" the phone-bill balance must cover the price, compared as doubles:
				// balance "12.50" against StrPayyuan "9.99" passes. Method "3" is submitted
				// without a balance check.
				if(BuyWay.equals("0")){
					Util.showToast(getActivity(), "请选择支付方式！");
				}else if(BuyWay.equals("2")){
					
					if(strShengyuHuaFei==null){
						Util.showToast(getActivity(), "尚未获取到话费信息");
						
					}else if(Double.parseDouble(strShengyuHuaFei) >= Double.parseDouble(StrPayyuan)){

						//提交支付
						payOrderTask(BuyWay);
						
					}else{
						Util.showToast(getActivity(), "可用话费不足！");
	        		}
					
				}else if(BuyWay.equals("3")){
					
					payOrderTask(BuyWay);
					
				}
			}
		});

		pupw_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Unchecking the other button calls its listener with isChecked false, which does nothing,
		// so the two listeners do not loop.
		rb_huafei.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
					rb_huafei.setChecked(true);
					rb_zhifubao.setChecked(false);

					BuyWay = "2";
					tvqrzf_zzfz.setText(Yuanmoney+"元");
				}

			}
		});
		rb_zhifubao.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rb_zhifubao.setChecked(true);
					rb_huafei.setChecked(false);

					BuyWay = "3";
					tvqrzf_zzfz.setText(Yuanmoney+"元");
				}

			}
		});
	}
	// 提交支付
		private void payOrderTask(final String buyway) {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					pupw_sure.setEnabled(false);
				}

				@Override
				protected String doInBackground(Void... params) {

					return orderPay(buyway);
				}

				@SuppressWarnings("deprecation")
				@Override
				protected void onPostExecute(String jsondata) {
					pupw_sure.setEnabled(true);

					int ret = 0;
					Bundle bundle = null ;
					if (jsondata != null && !jsondata.equals("")) {

						bundle = praseOrderPay(jsondata);
						// 返回状态值
						String strState = bundle.getString("state");
						if (strState == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(strState);
						}
					} else {
						ret = 23;
					}
					
					switch (ret) {
					case 1:

						// On success with buyway "1" it opens OrderResultActivity. Otherwise it
						// opens AlipayActivity with the "rurl" from the reply, which may be null
						// if the reply had none. The host activity then finishes.
						if(buyway.equals("1")){
							
							Util.showToast(getActivity(), "支付成功！");
							
							Intent intent = new Intent();

						    intent.setClass(getActivity(), OrderResultActivity.class);
							intent.putExtra("flow_name", Flow_Name);
							getActivity().startActivity(intent);
							
							dialog.dismiss();
							getActivity().finish();
							
						}else{
							//返回跳转url
							String url = bundle.getString("rurl");
							//跳转到支付宝
							Intent intent = new Intent();
							intent.setClass(getActivity(), AlipayActivity.class);
							intent.putExtra("url", url);
							getActivity().startActivity(intent);
							
							dialog.dismiss();
							getActivity().finish();
						}
						
						break;
					case 23:
						Util.showToast(getActivity(), "网络连接失败，请稍后再试！");
						getActivity().finish();
						break;
					// Unlike the network case, this leaves the dialog and the host activity open,
					// so the user can press confirm again.
					default:
						Util.showToast(getActivity(), "支付失败，请稍后再试！");
						
						break;
					}

				}

			}.execute();
		}
		
		

		
		private int intp ;
		// 异步提交支付
		private String orderPay(String buyway) {

			ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
			PropertyInfo proInfo = new PropertyInfo();
			proInfo.setName("mobile");
			String str = "";
			try {
				str = DES.encryptDES(Util.phone);

			} catch (Exception e) {
				e.printStackTrace();
			}
			proInfo.setValue(str);
			proInfoList.add(proInfo);

			PropertyInfo proInfo1 = new PropertyInfo();
			proInfo1.setName("order_id");
			proInfo1.setValue(hlId);
			proInfoList.add(proInfo1);
			
			PropertyInfo proInfo2 = new PropertyInfo();
			proInfo2.setName("buyway");
			proInfo2.setValue(buyway);
			proInfoList.add(proInfo2);

			PropertyInfo proInfo3 = new PropertyInfo();
			proInfo3.setName("paycode");
			proInfo3.setValue("");
			proInfoList.add(proInfo3);

			String jsondata = "";
			if (Util.debug) {

				jsondata = "{'state':1}";
			}else{
				jsondata = ConnectWebservice2.getInStance().connectLLH(
						Util.second_level_Flow, Util.third_level_Flow,
						Util.orderPackage_url, proInfoList);
			}
			
			System.out.println("当前订单支付情况proInfoList========="+proInfoList+"当前订单jsondata----->"+jsondata);
			return jsondata;

		}
		
		// 解析支付情况
		private Bundle praseOrderPay(String jsondata) {

			Bundle bundle = new Bundle();
			try {
				JSONObject jsonObject = new JSONObject(jsondata);

				String state = jsonObject.getString("state");
				bundle.putString("state", state);

				if (jsonObject.has("data")) {

					JSONObject item = jsonObject.getJSONObject("data");

					String rurl = item.getString("rurl");
					
					bundle.putString("rurl", rurl);
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

			return bundle;

		}
		/**
		 * Balance snapshots copied from SearchUserInfo when confirm is pressed.
		 */
		public String strShengyuHuaFei ,strShengyuJiFeng;
	    	
		/**
		 * Flow name of the order chosen for payment, passed to OrderResultActivity.
		 */
		private String Flow_Name ;
	
	/**
	 * Renders dataList rows with a ViewHolder. Each bind also sets the pay-button and row-click
	 * handlers, which route the order to payment, confirmation or details.
	 */
	private class HistoryOrderAdapter extends BaseAdapter {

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
		public View getView(final int flag, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Rows are inflated once and their child views cached in the tag. Recycled rows reuse
			// the holder, so every field below must be overwritten on each bind.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater
						.inflate(R.layout.ordermsg_item, null);
					
				holder.tv_orderid = (TextView) convertView
						.findViewById(R.id.tv_orderid);
				holder.flowname = (TextView) convertView
						.findViewById(R.id.flowname);
				holder.order_status = (TextView) convertView
						.findViewById(R.id.order_status);
				holder.order_time = (TextView) convertView
						.findViewById(R.id.order_time);
				holder.pay_type = (TextView) convertView
						.findViewById(R.id.pay_type);
				holder.pay_status = (TextView) convertView
						.findViewById(R.id.pay_status);
				holder.pay_result = (TextView) convertView
						.findViewById(R.id.pay_result);
				
				holder.pay_price = (TextView) convertView
						.findViewById(R.id.pay_price);
				holder.pay_points = (TextView) convertView
						.findViewById(R.id.pay_points);
				holder.hlPrice = (TextView) convertView
						.findViewById(R.id.payprice);
				
				holder.btn_order_pay = (Button) convertView
						.findViewById(R.id.btn_order_pay);
		

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

				final Map<String, String> map = dataList.get(flag);

				String Strorder_id = map.get("order_id");
				if(Strorder_id!=null&&!Strorder_id.equals("null") && !(Strorder_id.equals(""))){
					
					holder.tv_orderid.setText(Strorder_id);
				}else{
					holder.tv_orderid.setText("");
				}
				
				String Strflowname = map.get("flow_name");
				if(Strflowname!=null&&!Strflowname.equals("null") && !(Strflowname.equals(""))){
					
					holder.flowname.setText(Strflowname);
				}else{
					holder.flowname.setText("");
				}
				
				String Strorder_time = map.get("order_time");
				if(Strorder_time!=null&&!Strorder_time.equals("null") && !(Strorder_time.equals(""))){
					
					holder.order_time.setText(Strorder_time);
				}else{
					holder.order_time.setText("");
				}
				
				String Strpay_type = map.get("pay_type");
				// Pay type codes 0, 1 and 2 become display labels. Any other code is shown as it
				// is.
				if(Strpay_type.equals("0")){
					Strpay_type = "话费";
				}else if(Strpay_type.equals("1")){
					Strpay_type = "积分";
				}else if(Strpay_type.equals("2")){
					Strpay_type = "支付宝";
				}
				if(Strpay_type!=null&&!Strpay_type.equals("null") && !(Strpay_type.equals(""))){
					
					holder.pay_type.setText(Strpay_type);
				}else{
					holder.pay_type.setText("");
				}
				
				
				String StrPayprice = map.get("yuanprice");//100分=1元
				
				String StrPaypoints = map.get("jfpoints");
				 
				int money = 0;
				if(StrPayprice!=null&&!StrPayprice.equals("") && !(StrPayprice.equals("null"))){
						
			    
					// The stored price is in hundredths, so it is divided by 100 at scale 2 and
					// then truncated. For "1999": 19.99, then 19. "积分" is followed by the points
					// text, which may be empty.
					StrPayprice = String.valueOf(BigDecimalUtil.div(Double.parseDouble(StrPayprice), Double.parseDouble("100"), 2));
					money = (int)Float.parseFloat(StrPayprice);
					System.out.println("订单价钱=========="+StrPayprice);
					
					String StrPay_price = "元:"+money+"积分:"+StrPaypoints;
					holder.hlPrice.setText(StrPay_price);
				}else{
					holder.hlPrice.setText("");
				}
				// Runs after the conversion, so the price column shows the truncated yuan value,
				// or blank when no price was stored.
				if(StrPayprice!=null&&!StrPayprice.equals("null")&& !(StrPayprice.equals(""))){
					
					holder.pay_price.setText(money+"");
				}else{
					holder.pay_price.setText("");
				}
				if(StrPaypoints!=null&&!StrPaypoints.equals("null")&& !(StrPaypoints.equals(""))){
					
					holder.pay_points.setText(StrPaypoints);
				}else{
					holder.pay_points.setText("");
				}
					
				
				String Strpay_status = map.get("pay_status");
				String Strorder_status = map.get("order_status");
				String Strpay_result = map.get("pay_result");
				
				// The pay button shows for order status 1 or 2, or for status 5 with pay_result
				// "0" and pay_status "1". The row-click handler uses the same rule to choose
				// OrderConfirmActivity, so the two conditions must stay in step.
				if (Strorder_status.equals("2") || Strorder_status.equals("1")) {
					
					holder.btn_order_pay.setVisibility(View.VISIBLE);

				} else if (Strorder_status.equals("5")&&Strpay_result.equals("0")&&Strpay_status.equals("1")) {
					
					holder.btn_order_pay.setVisibility(View.VISIBLE);

				} else {

					holder.btn_order_pay.setVisibility(View.GONE);
				}

				// Order status codes 1 to 6, pay status 0/1 and pay result 0/1 are turned into
				// labels only after the visibility check, which needs the raw codes. Unknown codes
				// are shown raw.
				if(Strorder_status.equals("1")){
					
					Strorder_status = "已下单";
				}else if(Strorder_status.equals("2")){
					
					Strorder_status = "等待确认";
				}else if(Strorder_status.equals("3")){
					
					Strorder_status = "等待到款";
				}else if(Strorder_status.equals("4")){
					
					Strorder_status = "交易成功";
				}else if(Strorder_status.equals("5")){
					
					Strorder_status = "交易未成功";
				}else if(Strorder_status.equals("6")){
					
					Strorder_status = "取消";
				}
				
				//支付状态
				if(Strpay_status.equals("0")){
					
					Strpay_status = "未支付";
				}else if(Strpay_status.equals("1")){
					
					Strpay_status = "已支付";
				}
				//支付结果
				if(Strpay_result.equals("0")){
					
					Strpay_result = "失败";
				}else if(Strpay_result.equals("1")){
					
					Strpay_result = "成功";
				}
							
				//支付状态
				if(Strpay_status!=null&&!Strpay_status.equals("null")&& !(Strpay_status.equals(""))){
					
					holder.pay_status.setText(Strpay_status);
				}else{
					holder.pay_status.setText("");
				}
				//支付结果
				if(Strpay_result!=null&&!Strpay_result.equals("null")&& !(Strpay_result.equals(""))){
					
					holder.pay_result.setText(Strpay_result);
				}else{
					holder.pay_result.setText("");
				}
				//订单状态
				if(Strorder_status!=null&&!Strorder_status.equals("null")&& !(Strorder_status.equals(""))){
					
					holder.order_status.setText(Strorder_status);
				}else{
					holder.order_status.setText("");
				}
				

				// Set again on every bind so a recycled row's button acts on the map of the row
				// now shown.
				holder.btn_order_pay.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {


						intp = flag;
						// These fields must be filled before showPoPuWindow, because findeditView
						// and orderPay read them. For yuanprice "1999": StrPayyuan "19.99",
						// Yuanmoney 19, hlPrice "19元;" plus the points and "积分".
						hlId = map.get("order_id");
						Flow_Name = map.get("flow_name");
						OrderPayType = map.get("pay_type");
						StrPayyuan = map.get("yuanprice");
						StrPayyuan = String.valueOf(BigDecimalUtil.div(Double.parseDouble(StrPayyuan), Double.parseDouble("100"), 2));
						Yuanmoney = (int)Float.parseFloat(StrPayyuan);
						StrPayjifeng = map.get("jfpoints");
						hlPrice = (Yuanmoney + "") + "元" + ";"
								+ StrPayjifeng + "积分";
						
						// 支付

						showPoPuWindow();

					}
				});

				
				// 点击当前项跳转到订单详情或者确认订单界面
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						String Strpay_status = map.get("pay_status");
						String Strorder_status = map.get("order_status");
						String Strpay_result = map.get("pay_result");
						
						Intent intent = new Intent();
						// Open orders go to OrderConfirmActivity tagged as coming from "myorder".
						// All other orders go to OrderDetailActivity with just the order id.
						if (Strorder_status.equals("2") || Strorder_status.equals("1")) {
							
							// 跳转到确认订单界面
							intent.setClass(getActivity(),
									OrderConfirmActivity.class);
							intent.putExtra("order_id", map.get("order_id"));
							intent.putExtra("order_from", "myorder");
							getActivity().startActivity(intent);
							
							
						} else if (Strorder_status.equals("5")&&Strpay_result.equals("0")&&Strpay_status.equals("1")) {
							
							// 跳转到确认订单界面
							intent.setClass(getActivity(),
									OrderConfirmActivity.class);
							intent.putExtra("order_id", map.get("order_id"));
							intent.putExtra("order_from", "myorder");
							getActivity().startActivity(intent);
							
						} else {

							// 跳转到订单详情页面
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
		 * Caches a row's child views so getView does not repeat findViewById on recycled rows.
		 */
		class ViewHolder{
			
			TextView tv_orderid,flowname,order_time,pay_type,pay_price;
			TextView pay_points,hlPrice;
			TextView order_status,pay_status,pay_result;
			Button btn_order_pay;

		}

	}
	
	  
	
}
