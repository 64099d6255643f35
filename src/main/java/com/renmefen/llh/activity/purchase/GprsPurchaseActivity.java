/*
 * Runs a screen for buying data packages. Two background web-service queries fetch the user's last
 * purchased package and the list of packages on offer. Their parsers fill the shared
 * parentList/childList pair, which ExpendAdapter renders as an expandable list. Each group sits at
 * the same index in both lists, so every insert or removal must touch both at that position. Each
 * query task sets its own flag once its result is handled, and a polling thread waits for both
 * flags before messaging the handler to reveal the list or show a reload prompt. A package's buy
 * button creates an order and opens the confirmation screen; coming back from it re-queries the
 * last package.
 */
package com.renmefen.llh.activity.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.BigDecimalUtil;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 流量订购页面
 */
public class GprsPurchaseActivity extends Activity implements OnClickListener {
	// 请求成功的状态码
	private static final int CODE_SUCCESS = 1;
	// 返回数据为空时的状态码
	private static final int CODE_ERROR = 23;

	private ExpandableListView elv_packagesList;
	/**
	 * Group headers; each map holds only a "type" key, "1" for the last purchase and "2", "3" or
	 * "4" for the package groups.
	 */
	private List<Map<String, Object>> parentList;
	/**
	 * Per-group package maps with keys flow_id, flow_name, price, points and givepoints, at the
	 * same index as their header in parentList.
	 */
	private List<List<Map<String, Object>>> childList;
	/**
	 * Built over the same list objects as the two fields above, so edits through those fields
	 * appear after notifyDataSetChanged.
	 */
	private ExpendAdapter adapter;

	private TextView tv_lastpackage, title_name;
	private ImageView imageview_back, img_lodfail, img_nodata;
	private Button pupw_cancel, pupw_sure, btn_reload;
	private LinearLayout layout_progress, layout_prompt;
	private TextView tv_prompt;

	/**
	 * Written in the tasks' onPostExecute on the main thread and read by the polling thread; both
	 * must be true before the list is shown.
	 */
	private boolean lastpackagetask_flag = false;
	private boolean packagestask_flag = false;

	// 提示menu框
	private View popupView = null;
	/**
	 * Created on the first successful last-package result only; later results just change the text
	 * of tv_lastpackage.
	 */
	private Dialog dialog = null;

	/**
	 * Set when returning from order confirmation; from then on praseLastPackageData replaces group
	 * 0 and refreshes the list itself, because the polling thread has already finished.
	 */
	private boolean ifback = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置要显示的view
		setContentView(R.layout.gprspurchase);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(this);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("流量速购");

		// 提示信息menu框
		popupView = LayoutInflater.from(this).inflate(
				R.layout.lastpackage_popupwindow, null);
		tv_lastpackage = (TextView) popupView.findViewById(R.id.tv_lastpackage);
		pupw_cancel = (Button) popupView.findViewById(R.id.pupw_cancel);
		pupw_sure = (Button) popupView.findViewById(R.id.pupw_sure);
		pupw_cancel.setOnClickListener(this);
		pupw_sure.setOnClickListener(this);

		parentList = new ArrayList<Map<String, Object>>();
		childList = new ArrayList<List<Map<String, Object>>>();
		elv_packagesList = (ExpandableListView) findViewById(R.id.elv_packagesList);
		elv_packagesList.setGroupIndicator(null);
		// 绑定数据适配器
		adapter = new ExpendAdapter(GprsPurchaseActivity.this, parentList,
				childList);
		elv_packagesList.setAdapter(adapter);
		elv_packagesList.setVisibility(View.GONE);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		btn_reload.setOnClickListener(this);

		// The progress view stays up until the handler hides it. The poller only checks flags, so
		// starting it after the two tasks loses no result.
		layout_progress.setVisibility(View.VISIBLE);
		// 查询上次订购的套餐
		searchLastPackageTask();
		// 查询套餐列表
		searchPackagesTask();
		// 开始执行子线程
		thread.start();

	}

	/**
	 * Request code 2 is the one makeOrderTask passes to startActivityForResult; the result code
	 * and data are not read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 从订单确认页面返回时执行
		if (requestCode == 2) {
			ifback = true;
			searchLastPackageTask();
		}
	}

	/**
	 * 查询上次订购套餐
	 */
	@SuppressLint("HandlerLeak")
	private void searchLastPackageTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return searchLastPackage();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null or empty response becomes CODE_ERROR, a missing state becomes 0, and any
				// other state is parsed; only CODE_SUCCESS triggers the prompt.
				int ret = 0;
				if (jsondata == null || jsondata.equals("")) {
					ret = CODE_ERROR;// 返回数据为空
				} else {
					Bundle bundle = praseLastPackageData(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				// Set on every outcome, including errors, so the polling thread is not left
				// waiting forever.
				lastpackagetask_flag = true;
				switch (ret) {
				case CODE_SUCCESS:
					// 给弹出框设置值
					flowid = childList.get(0).get(0).get("flow_id").toString();
					String message = "您好！您上次订购了"
							+ childList.get(0).get(0).get("flow_name")
							+ ",您需要继续订购吗？";
					tv_lastpackage.setText(message);
					// 弹出提示框
					if (dialog == null) {
						dialog = new Dialog(GprsPurchaseActivity.this,
								R.style.MyDialog);
						dialog.setContentView(popupView);
						dialog.show();
					}
					break;
				}
			}

		}.execute();

	}

	/**
	 * 获取用户最近一次订购套餐
	 * 
	 * @return
	 */
	private String searchLastPackage() {
		String jsondata = "";
		// 试图连接Web Service数据列表对象
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		// If encryption throws, the request still goes out with an empty mobile value.
		String encryptedPhone = "";
		try {
			encryptedPhone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedPhone);// 用户手机号加密
		proInfoList.add(proInfo);

		// In debug mode a fixed sample response replaces the web-service call.
		if (Util.debug) {
			jsondata = "{'state':1,'data':{'flow_id':'1','flow_name':'10元流量包','price':'10','points':'100','givepoints':'1','size':'50'}}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Buy, Util.third_level_Buy,
					Util.lastPackage_url, proInfoList);
		}

		System.out.println("上次订购套餐返回的参数jsondata----->" + jsondata);
		return jsondata;
	}

	/**
	 * 解析最近一次订购套餐返回的结果
	 */
	private Bundle praseLastPackageData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// 返回状态
			String state = jsonObject.getString("state");
			// State is stored before the data is parsed, so an exception later in the try still
			// returns a bundle carrying the state.
			bundle.putString("state", state);
			// 返回数据
			if (jsonObject.has("data")) {

				// Only drops group 0 when it really is a type "1" group, so a package group is
				// never removed by mistake. With an empty parentList, get(0) throws, and the catch
				// ends parsing with only the state stored.
				if (ifback && parentList.get(0).get("type").equals("1")) {
					// 清除先前添加最近订购的数据
					parentList.remove(0);
					childList.remove(0);
				}
				// 添加订购套餐类型
				Map<String, Object> curParentMap = new HashMap<String, Object>();
				curParentMap.put("type", "1");
				// Inserting at index 0 keeps the last purchase first, whichever of the two query
				// tasks finishes first.
				parentList.add(0, curParentMap);
				// 添加订购数据
				JSONObject job = jsonObject.getJSONObject("data");
				List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
				Map<String, Object> curChildMap = new HashMap<String, Object>();
				curChildMap.put("flow_id", job.get("flow_id"));
				curChildMap.put("flow_name", job.get("flow_name"));
				String price = job.get("price").toString();
				// The stored price is whatever BigDecimalUtil.div returns for the raw price, 100
				// and scale 0.
				curChildMap.put("price", BigDecimalUtil.div(
						Double.parseDouble(price), 100, 0));
				String points = job.get("points").toString();
				// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so a points value of "100.5"
				// becomes "101" and "100" stays "100".
				points = new BigDecimal(Double.parseDouble(points)).setScale(0,
						4).toString();
				curChildMap.put("points", points);
				String givepoints = job.get("givepoints").toString();
				givepoints = new BigDecimal(Double.parseDouble(givepoints))
						.setScale(0, 4).toString();
				curChildMap.put("givepoints", givepoints);

				children.add(curChildMap);
				childList.add(0, children);
				// 更新数据
				if (ifback) {
					adapter.notifyDataSetChanged();
					int intgroupCount = elv_packagesList.getCount();
					// 展开列表
					for (int i = 0; i < intgroupCount; i++) {
						elv_packagesList.expandGroup(i);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 查询套餐列表
	 */
	@SuppressLint("HandlerLeak")
	private void searchPackagesTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return searchPackages();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret = 0;
				if (jsondata == null || jsondata.equals("")) {
					ret = CODE_ERROR;// 返回数据为空
				} else {
					Bundle bundle = prasePackagesData(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				// Set whatever the result; the switch below has no other effect.
				packagestask_flag = true;
				switch (ret) {
				case CODE_SUCCESS:
					break;
				}
			}

		}.execute();
	}

	/**
	 * 获取可订购流量列表数据
	 * 
	 * @return
	 */
	private String searchPackages() {
		String jsondata = "";
		// 试图连接Web Service数据列表对象
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptedPhone = "";
		try {
			encryptedPhone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedPhone);// 用户手机号加密
		proInfoList.add(proInfo);

		if (Util.debug) {
			jsondata = "{'state':1,'data':[{'flow_id':'1','flow_name':'10元流量包','price':'10','points':'100','givepoints':'1','product_type':'3'},{'flow_id':'2','flow_name':'5元流量包','price':'5','points':'50','givepoints':'0','product_type':'3'},{'flow_id':'3','flow_name':'20元流量包','price':'20','points':'200','givepoints':'5','product_type':'2'},{'flow_id':'4','flow_name':'10元流量包','price':'10','points':'100','givepoints':'2','product_type':'1'},{'flow_id':'5','flow_name':'20元流量包','price':'20','points':'200','givepoints':'5','product_type':'1'},{'flow_id':'6','flow_name':'30元流量包','price':'20','points':'300','givepoints':'10','product_type':'1'}]}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Buy, Util.third_level_Buy,
					Util.queryPackagesForPager_url, proInfoList);
		}
		System.out.println("proInfoList=========" + proInfoList
				+ "套餐列表返回的参数jsondata----->" + jsondata);
		return jsondata;
	}

	/**
	 * 解析套餐列表返回的结果
	 */
	private Bundle prasePackagesData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// 返回状态
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// 返回数据
			if (jsonObject.has("data")) {
				// 添加套餐类型
				Map<String, Object> curParentMap = new HashMap<String, Object>();
				curParentMap.put("type", "2");
				parentList.add(curParentMap);
				Map<String, Object> curParentMap1 = new HashMap<String, Object>();
				curParentMap1.put("type", "3");
				parentList.add(curParentMap1);
				Map<String, Object> curParentMap2 = new HashMap<String, Object>();
				curParentMap2.put("type", "4");
				parentList.add(curParentMap2);
				// 添加套餐数据
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				List<Map<String, Object>> children3 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> children2 = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> children1 = new ArrayList<Map<String, Object>>();
				// Each package goes into one bucket by product_type; any other product_type value
				// leaves the package out of the list.
				for (int i = 0; i < jsonArray.length(); i++) {
					// 取出数组的每一项
					JSONObject job = jsonArray.getJSONObject(i);
					Map<String, Object> curChildMap = new HashMap<String, Object>();
					curChildMap.put("flow_id", job.get("flow_id"));
					curChildMap.put("flow_name", job.get("flow_name"));
					String price = job.get("price").toString();
					curChildMap.put("price", BigDecimalUtil.div(
							Double.parseDouble(price), 100, 0));
					String points = job.get("points").toString();
					points = new BigDecimal(Double.parseDouble(points))
							.setScale(0, 4).toString();
					curChildMap.put("points", points);
					String givepoints = job.get("givepoints").toString();
					givepoints = new BigDecimal(Double.parseDouble(givepoints))
							.setScale(0, 4).toString();
					curChildMap.put("givepoints", givepoints);

					// job.get returns the parsed JSON value, so only a string "3" matches; a
					// numeric 3 would be an Integer and equal none of the strings.
					if (job.get("product_type").equals("3")) {
						children3.add(curChildMap);
					} else if (job.get("product_type").equals("1")) {
						children1.add(curChildMap);
					} else if (job.get("product_type").equals("2")) {
						children2.add(curChildMap);
					}

				}
				// The append order pairs header type "2" with product_type 3, type "3" with
				// product_type 1, and type "4" with product_type 2.
				childList.add(children3);
				childList.add(children1);
				childList.add(children2);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 生成新的订单
	 */
	@SuppressLint("HandlerLeak")
	private void makeOrderTask(final String flowId) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

				// Shown while the order request runs; every branch of onPostExecute hides it
				// again.
				layout_progress.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				return makeOrder(flowId);
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret = 0;
				// The bundle stays null only on the empty-response path, which maps to CODE_ERROR,
				// so the success branch never reads a null bundle.
				Bundle bundle = null;
				if (jsondata == null || jsondata.equals("")) {
					ret = CODE_ERROR;// 返回数据为空
				} else {
					bundle = praseOrderData(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch (ret) {
				case CODE_SUCCESS:
					layout_progress.setVisibility(View.GONE);
					String ordermessage = bundle.getString("ordermessage");
					Intent intent = new Intent();
					intent.setClass(GprsPurchaseActivity.this,
							OrderConfirmActivity.class);
					intent.putExtra("ordermessage", ordermessage);
					// Code 2 brings control back to onActivityResult, which reloads the last
					// package.
					startActivityForResult(intent, 2);
					break;
				// Also reached when the server itself returns state 23; any other state, or a
				// missing one, falls to the default branch.
				case CODE_ERROR:
					layout_progress.setVisibility(View.GONE);
					Util.showToast(GprsPurchaseActivity.this, "网络连接错误，请稍后再试！");
					break;
				default:
					layout_progress.setVisibility(View.GONE);
					Util.showToast(GprsPurchaseActivity.this, "订购失败，请稍后再试！");
					break;
				}

			}

		}.execute();

	}

	/**
	 * 生产订单
	 * 
	 * @param flowId
	 * @return
	 */
	private String makeOrder(String flowId) {
		String jsondata = "";
		// 试图连接Web Service数据列表对象
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptedPhone = "";
		try {
			encryptedPhone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedPhone);// 用户手机号加密
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("flow_id");
		// Besides the encrypted mobile number, the order call carries the chosen package id.
		proInfo1.setValue(flowId);
		proInfoList.add(proInfo1);

		if (Util.debug) {
			jsondata = "{'state':1,'data':[{'order_id':'201408070000007','t_order_id':null,'order_time':'20140807134331','order_status':'1','pay_status':'0','pay_type':null,'pay_result':null,'flow_id':'8','flow_name':'10MB叠加包','remark':'1、套餐费3元，包含10M移动数据流量。\\n2、立即生效，当月有效。','product_type':'3','price':300.0,'points':300.0,'givepoints':1.0,'scale':3.0}]}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Flow, Util.third_level_Flow,
					Util.order_url, proInfoList);
		}

		System.out.println("proInfoList=========" + proInfoList
				+ "订单参数jsondata----->" + jsondata);
		return jsondata;
	}

	/**
	 * 解析生产订单返回的结果
	 */
	private Bundle praseOrderData(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// 返回状态
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// 返回数据
			if (jsonObject.has("data")) {
				// getString turns the data value into its JSON text, so the confirmation screen
				// receives the whole order array as one string.
				String ordermessage = jsonObject.getString("data");
				bundle.putString("ordermessage", ordermessage);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	private String flowid = "";
	/**
	 * Started once in onCreate; waits until both query tasks have reported and then posts a single
	 * "success" message.
	 */
	Thread thread = new Thread() {
		@Override
		public void run() {
			// 全部子线程执行完毕后再执行主线程
			while (!lastpackagetask_flag || !packagestask_flag) {
				try {
					// 睡眠1秒
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 重新调用主线程
			Message message = Message.obtain();
			message.obj = "success";
			handler.sendMessage(message);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj.toString().equals("success")) {
				// A non-empty parentList counts as success; if neither query added a group, the
				// failure prompt below is shown.
				if (parentList.size() != 0) {
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					elv_packagesList.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
					int intgroupCount = elv_packagesList.getCount();
					// 展开列表
					for (int i = 0; i < intgroupCount; i++) {
						elv_packagesList.expandGroup(i);
					}
					return;
				}
			}
			// Reached when the message is not "success" or no group was loaded; it shows the
			// reload button that drives the btn_reload case.
			layout_progress.setVisibility(View.GONE);
			layout_prompt.setVisibility(View.VISIBLE);
			img_lodfail.setVisibility(View.VISIBLE);
			img_nodata.setVisibility(View.GONE);
			tv_prompt.setText("数据查询失败！");
			tv_prompt.setVisibility(View.VISIBLE);
			btn_reload.setVisibility(View.VISIBLE);
		}

	};

	// 响应
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_back:
			onBackPressed();
			break;
		case R.id.btn_reload:
			// Clears both flags before restarting the tasks so the new poller waits for fresh
			// results.
			layout_progress.setVisibility(View.VISIBLE);
			lastpackagetask_flag = false;
			packagestask_flag = false;
			// 开始执行子线程
			thread = new Thread() {
				@Override
				public void run() {
					// 全部子线程执行完毕后再执行主线程
					while (!lastpackagetask_flag || !packagestask_flag) {
						try {
							// 睡眠1秒
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 重新调用主线程
					Message message = Message.obtain();
					message.obj = "success";
					handler.sendMessage(message);
				}
			};

			thread.start();
			// 查询上次订购的套餐
			searchLastPackageTask();
			// 查询套餐列表
			searchPackagesTask();
			break;
		case R.id.pupw_sure:
			// pupw_sure and pupw_cancel live in popupView, which is shown only through this
			// dialog, so dialog is set when they are clicked.
			dialog.dismiss();
			Intent intent = new Intent();
			intent.setClass(GprsPurchaseActivity.this, PackageDetailActivity.class);
			intent.putExtra("flow_id", flowid);
			// Opens the detail screen for the last purchased package chosen in the prompt.
			startActivity(intent);

			break;
		case R.id.pupw_cancel:
			dialog.dismiss();
			break;

		}

	}

	/**
	 * Renders parentList as group rows and childList as package rows, reading them through the
	 * references given to the constructor.
	 */
	public class ExpendAdapter extends BaseExpandableListAdapter {
		private List<Map<String, Object>> parentList = new ArrayList<Map<String, Object>>();;
		private List<List<Map<String, Object>>> childList = new ArrayList<List<Map<String, Object>>>();
		private LayoutInflater layoutInflater;
		private Context mContext;

		public ExpendAdapter(Context mContext,
				List<Map<String, Object>> parentList,
				List<List<Map<String, Object>>> childList) {
			this.mContext = mContext;
			// The given lists are stored as is, so the activity's later changes to them are what
			// this adapter shows.
			this.parentList = parentList;
			this.childList = childList;
			layoutInflater = LayoutInflater.from(mContext);

		}

		// 得到child的某项
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return this.childList.get(groupPosition).get(childPosition)
					.get("name").toString();
		}

		// 得到child的ID
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// 得到child的view
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.package_child,
						null);
			}
			// Held in a final local so both click listeners below act on this row's package.
			final String flow_id = childList.get(groupPosition)
					.get(childPosition).get("flow_id").toString();
			TextView name = (TextView) convertView.findViewById(R.id.tv_name);
			name.setText(childList.get(groupPosition).get(childPosition)
					.get("flow_name").toString());
			TextView tv_cost = (TextView) convertView
					.findViewById(R.id.tv_cost);
			String price = childList.get(groupPosition).get(childPosition)
					.get("price").toString();
			// The float is cut toward zero, so a price string of "2.9" shows as 2 and "10" shows
			// as 10.
			int money = (int) Float.parseFloat(price);
			String points = childList.get(groupPosition).get(childPosition)
					.get("points").toString();
			tv_cost.setText(new StringBuilder(String.valueOf(money))
					.append("元/").append(points).append("积分").toString());
			TextView tv_reply = (TextView) convertView
					.findViewById(R.id.tv_reply);
			tv_reply.setText("赠送"
					+ childList.get(groupPosition).get(childPosition)
							.get("givepoints").toString() + "积分");
			Button btn_buy = (Button) convertView.findViewById(R.id.btn_buy);
			// Listeners are set on every bind, replacing those left on a recycled row. A tap on
			// the row opens details, while the buy button orders at once.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(GprsPurchaseActivity.this,
							PackageDetailActivity.class);
					intent.putExtra("flow_id", flow_id);
					startActivity(intent);
				}
			});
			btn_buy.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					makeOrderTask(flow_id);
				}
			});

			return convertView;
		}

		// 得到child的个数
		@Override
		public int getChildrenCount(int groupPosition) {
			// Relies on childList having a list at every group index, which both parsers keep by
			// adding a header and its children together.
			return this.childList.get(groupPosition).size();
		}

		// 得到group的某项
		@Override
		public Object getGroup(int groupPosition) {
			return this.parentList.get(groupPosition).get("type").toString();
		}

		// 获得group的个数
		@Override
		public int getGroupCount() {
			return this.parentList.size();
		}

		// 得到group的ID
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// 得到group的view
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.packages_parent,
						null);
			}

			ImageView iv_packages = (ImageView) convertView
					.findViewById(R.id.iv_packages);
			TextView tv_type = (TextView) convertView
					.findViewById(R.id.tv_type);
			// Each known type sets both icon and label; any other type leaves whatever a recycled
			// row showed before.
			String type = parentList.get(groupPosition).get("type").toString();
			if (type.equals("1")) {
				iv_packages.setImageResource(R.drawable.package1);
				tv_type.setText("最近一次购买的套餐");
			} else if (type.equals("2")) {
				iv_packages.setImageResource(R.drawable.package2);
				tv_type.setText("叠加包");
			} else if (type.equals("3")) {
				iv_packages.setImageResource(R.drawable.package3);
				tv_type.setText("季包");
			} else if (type.equals("4")) {
				iv_packages.setImageResource(R.drawable.package4);
				tv_type.setText("半年包");
			}

			return convertView;
		}

		// 返回是否包含stable的id
		@Override
		public boolean hasStableIds() {
			return true;
		}

		// 设置child启用状态
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

}
