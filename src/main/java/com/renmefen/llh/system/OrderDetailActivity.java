/*
 * Shows one order's details. onCreate binds the views, reads the order id from the launching
 * Intent and starts an AsyncTask. The task fetches the order JSON on a worker thread, either from
 * the web service or, when Util.debug is set, from a fixed sample string. The main thread then
 * parses the JSON into the prasebundle field and fills the text views from it. Each run switches
 * between the progress layout, the prompt layout and the detail scroll view, and the reload button
 * runs the same task again with mOrderId.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.BigDecimalUtil;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 订单详情
 * 
 */
public class OrderDetailActivity extends Activity {

	/** 返回 **/
	private ImageView imageview_back;
	/** 返回父类 **/
	private LinearLayout ll_back;
	/** 标题 **/
	private TextView title_name;
	/** 产品类型 **/
	private TextView order_type;
	/** 产品名称 **/
	private TextView order_name;
	/** 详情 **/
	private TextView order_remark;
	/** 价格 **/
	private TextView order_price;
	/** 订单号 **/
	private TextView order_flowid;
	/** 订单时间 **/
	private TextView order_date;
	/** 充值号码 **/
	private TextView order_person;
	/** 支付类型 **/
	private TextView order_paytype;
	/** 支付金额 **/
	private TextView order_payprice;
	/** 支付结果 **/
	private TextView order_payresult;
	/** 进度条 **/
	private LinearLayout layout_progress;
	/** 提示 **/
	private LinearLayout layout_prompt;
	/** 提示 **/
	private TextView tv_prompt;
	/** 重新加载 **/
	private Button btn_reload;
	/** 产品信息ScrollView **/
	private ScrollView sv_detail;
	/** 接口返回产品数据的分析后数据包 **/
	private Bundle prasebundle;
	/** 接收上一页传递参数 **/
	private String mOrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findView, because findViewById searches only the inflated
		// content view.
		setContentView(R.layout.orderdetail);
		// findView must run before initData, because the task's onPreExecute uses layout_progress,
		// layout_prompt and sv_detail straight away.
		findView();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = this.getIntent();
		if (intent != null) {
			// mOrderId stays null if there is no Intent or no "order_id" extra, and the request is
			// then built with a null order_id value.
			mOrderId = intent.getStringExtra("order_id");
		}
		searchDataListTask(mOrderId);
	}

	/**
	 * 查询订单详情
	 */
	private void searchDataListTask(final String orderid) {
		// A new AsyncTask is created on every call, so a reload starts a fresh task. onPreExecute
		// and onPostExecute run on the main thread and doInBackground on a worker thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// Hiding the prompt and details here means a reload started from the error prompt
				// replaces it with the spinner.
				layout_progress.setVisibility(View.VISIBLE);
				layout_prompt.setVisibility(View.GONE);
				sv_detail.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(Void... params) {
				return getOrderInfo();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// ret is 23 when the background call returned null, 0 when the parsed bundle has
				// no "state", and otherwise the numeric state. Only 1 is treated as success.
				int ret = 0;
				if (jsondata == null) {
					ret = 23;// 网络连接超时
				} else {
					// The parser never returns null. After a JSON error the bundle may simply lack
					// "state", which gives ret 0.
					prasebundle = praseOrderInfoJsonData(jsondata);
					String strState = prasebundle.getString("state");
					if (strState == null) {
						ret = 0;// 获取主机状态失败
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				// For example, a response with "state":1 gives ret 1 and shows the details, a null
				// response gives 23, and a state of "2" falls to default.
				switch (ret) {
				case 1: // 获取主机状态成功

					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					sv_detail.setVisibility(View.VISIBLE);

					order_type.setText(prasebundle.getString("product_type"));
					order_name.setText(prasebundle.getString("flow_name"));
					order_remark.setText(prasebundle.getString("remark"));

					String orderprice = prasebundle.getString("price");
					String orderpoint = prasebundle.getString("points");
					// The parser has already formatted both values, so a server price of "1000"
					// and points of "500" display as "10元或500积分".
					String totalprice = orderprice + "或" + orderpoint;

					order_price.setText(totalprice);

					// 时间的显示格式： 2013-05-05 21:21:21
					String time = prasebundle.getString("order_time");
					// The raw time is expected as yyyyMMddHHmmss, so "20140105081030" becomes
					// "2014-01-05   08:10:30". An empty or shorter string is shown unchanged, and
					// the length check keeps substring from going out of range.
					if (time != null && !time.equals("null") && time.length() >= 14) {

						time = time.substring(0, 4) + "-"// 2013
								+ time.substring(4, 6) + "-"// 05
								+ time.substring(6, 8) + "   " // 05
								+ time.substring(8, 10) + ":"// 21
								+ time.substring(10, 12) + ":"// 21
								+ time.substring(12, 14);// 21
					}
					order_flowid.setText(prasebundle.getString("order_id"));
					System.out.println("下单时间=====" + prasebundle.getString("order_time"));
					order_date.setText(time);
					// The recharge number comes from the globally held Util.phone, not from the
					// response.
					order_person.setText(Util.phone);

					// Pay type codes: "0" is phone bill, "1" is points and "2" is Alipay. Any
					// other value is shown as sent.
					String pay_type = prasebundle.getString("pay_type");

					if (pay_type.equals("0")) {
						pay_type = "话费";
					} else if (pay_type.equals("1")) {
						pay_type = "积分";
					} else if (pay_type.equals("2")) {
						pay_type = "支付宝";
					}
					String payje = "";
					// The amount depends on the translated label. Phone bill and Alipay show the
					// price string, points show the points string, and any other type leaves the
					// amount empty.
					if (pay_type.equals("话费") || pay_type.equals("支付宝")) {
						payje = prasebundle.getString("price");
					} else if (pay_type.equals("积分")) {
						payje = prasebundle.getString("points");
					}
					order_payprice.setText(payje);
					order_paytype.setText(pay_type);
					// pay_result was already turned into display text, or a status-based fallback,
					// by praseOrderInfoJsonData.
					order_payresult.setText(prasebundle.getString("pay_result"));

					break;
				// This case is reached only when getOrderInfo returned null.
				case 23:// 网络超时
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					tv_prompt.setText("网络连接失败,请检查您的网络");
					sv_detail.setVisibility(View.GONE);
					break;
				// Covers a missing state (ret 0) and any state other than 1 or 23. The prompt
				// tells the user to tap btn_reload, which runs the task again.
				default:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					tv_prompt.setText("加载数据失败,点击重新加载");
					sv_detail.setVisibility(View.GONE);
					break;
				}
			}

		}.execute();
	}

	/**
	 * 连接网络 获取用户订单详情
	 */
	private String getOrderInfo() {

		// Builds the request parameters: the DES-encrypted phone number under "mobile" and the
		// order id under "order_id".
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		// 号码
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, "mobile" is sent as an empty string.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		// 订单id
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("order_id");
		proInfo1.setValue(mOrderId);
		proInfoList.add(proInfo1);
		String jsondata = "";
		// 非正式版，用于测试
		if (Util.debug) {
			jsondata = "{"
					+ "state:1,"
					+ "data:{'order_id' :'01',"
					+ "'order_status' :'2',"
					+ "'order_time'201401050810:'',"
					+ "pay_type :'1',"
					+ "pay_status :1,"
					+ "pay_result :'0',"
					+ "'flow_id':'1',"
					+ "'flow_name':'10叠加包',remark:'',product_type:'','price'='','points'=''}"
					+ "}";
		} else {
			// onPostExecute treats a null return from this call as a network timeout.
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Flow, Util.third_level_Flow, Util.queryUserOrdersInfo_url, proInfoList);
		}
		System.out.println("用户订单详情jsondata----->" + jsondata + "proInfoList----->" + proInfoList);
		return jsondata;
	}

	/**
	 * 解析用户订单详情接口返回数据
	 * 
	 * @param jsondata
	 *            传入待解析的jsondata{ "state": 1, "data": { }
	 * @return
	 */
	private Bundle praseOrderInfoJsonData(String jsondata) {
		// Turns the response into display-ready strings. A data key is put in the bundle only if
		// it is present, and a JSON null, which getString reads as "null", becomes "". A
		// JSONException or NumberFormatException stops parsing and returns whatever was stored so
		// far. So a price of "abc" keeps state and the earlier fields but leaves out price, points
		// and givepoints.
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsondata);
			// getString turns a numeric state of 1 into "1". A missing "state" throws, leaving the
			// bundle empty so the caller gets ret 0.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				// 获取包含有产品信息的JSONObject
				JSONObject dataObject = jsonObject.getJSONObject("data");
				// 获得产品类型
				if (dataObject.has("product_type")) {
					String product_type = dataObject.getString("product_type");
					// 当地市返回null的时候 给空串""
					if (product_type == null || product_type.equals("null")) {
						bundle.putString("product_type", "");
					} else {
						// Product codes 3, 1 and 2 map to add-on, quarterly and half-year pack
						// labels. Unknown codes are kept as sent.
						if (product_type.equals("3")) {// 叠加包
							product_type = "叠加包";
						} else if (product_type.equals("1")) {// 季
							product_type = "季包";
						} else if (product_type.equals("2")) {// 半年
							product_type = "半年包";
						}
						bundle.putString("product_type", product_type);
					}
				}
				// 获得产品名称
				if (dataObject.has("flow_name")) {
					String flow_name = dataObject.getString("flow_name");
					// 当地市返回null的时候 给空串""
					if (flow_name == null || flow_name.equals("null")) {
						bundle.putString("flow_name", "");
					} else {
						bundle.putString("flow_name", flow_name);
					}
				}
				// 订单id
				if (dataObject.has("order_id")) {
					String order_id = dataObject.getString("order_id");
					// 当地市返回null的时候 给空串""
					if (order_id == null || order_id.equals("null")) {
						bundle.putString("order_id", "");
					} else {
						bundle.putString("order_id", order_id);
					}
				}
				// 订单状态
				String order_status = "";
				if (dataObject.has("order_status")) {
					order_status = dataObject.getString("order_status");
					System.out.println("order_status============" + order_status);
					// 当地市返回null的时候 给空串""
					if (order_status == null || order_status.equals("null")) {
						bundle.putString("order_status", "");
					} else {
						bundle.putString("order_status", order_status);
					}
				}
				// 订单时间
				if (dataObject.has("order_time")) {
					String order_time = dataObject.getString("order_time");
					// 当地市返回null的时候 给空串""
					if (order_time == null || order_time.equals("null")) {
						bundle.putString("order_time", "");
					} else {
						bundle.putString("order_time", order_time);
					}
				}
				// 支付类型
				if (dataObject.has("pay_type")) {
					String pay_type = dataObject.getString("pay_type");
					// 当地市返回null的时候 给空串""
					if (pay_type == null || pay_type.equals("null")) {
						bundle.putString("pay_type", "");
					} else {
						bundle.putString("pay_type", pay_type);
					}
				}
				// 支付状态 （已支付 未支付）
				if (dataObject.has("pay_status")) {
					String pay_status = dataObject.getString("pay_status");
					// 当地市返回null的时候 给空串""
					if (pay_status == null || pay_status.equals("null")) {
						bundle.putString("pay_status", "");
					} else {
						if (pay_status.equals("0")) {// 未支付
							pay_status = "未支付";
						} else if (pay_status.equals("1")) {// 已支付
							pay_status = "已支付";
						}
						bundle.putString("pay_status", pay_status);
					}
				}
				// 支付结果
				if (dataObject.has("pay_result")) {
					String pay_result = dataObject.getString("pay_result");
					// 返回null的时候 按订单状态给出提示
					if (pay_result == null || pay_result.equals("null")) {
						System.out.println("order_status============" + order_status);
						if (order_status.equals("3")) {
							bundle.putString("pay_result", "等待到款");
						} else if (order_status.equals("6")) {
							bundle.putString("pay_result", "已失效");
						}
					} else {
						// "0" and "1" become failed and success texts, and any other value is kept
						// as sent.
						if (pay_result.equals("0")) {// 支付失败
							pay_result = "支付失败";
						} else if (pay_result.equals("1")) {// 支付成功
							pay_result = "支付成功";
						}
						bundle.putString("pay_result", pay_result);
					}
				}
				// 获得流量包id
				if (dataObject.has("flow_id")) {
					String flow_id = dataObject.getString("flow_id");
					// 当地市返回null的时候 给空串""
					if (flow_id == null || flow_id.equals("null")) {
						bundle.putString("flow_id", "");
					} else {
						bundle.putString("flow_id", flow_id);
					}
				}
				// 获得备注描述
				if (dataObject.has("remark")) {
					String remark = dataObject.getString("remark");
					// Turns literal backslash-n sequences from the server into real line breaks.
					// This runs before the null check, which it does not affect.
					remark = remark.replace("\\n", "\n");
					// 当地市返回null的时候 给空串""
					if (remark == null || remark.equals("null")) {
						bundle.putString("remark", "");
					} else {
						bundle.putString("remark", remark);
					}
				}
				// 获得产品金额
				if (dataObject.has("price")) {
					String price = dataObject.getString("price");
					// 当地市返回null的时候 给空串""
					if (price == null || price.equals("null")) {
						bundle.putString("price", "");
					} else {
						// The price is divided by 100 through BigDecimalUtil.div, with 2 passed as
						// the scale argument. The int cast then drops the fraction, so 19.99 shows
						// as "19元".
						double payprice = BigDecimalUtil.div(Double.parseDouble(price), 100, 2);
						int money = (int) (Float.parseFloat(String.valueOf(payprice)));
						bundle.putString("price", String.valueOf(money) + "元");
					}
				}
				// 获得产品积分
				if (dataObject.has("points")) {
					String points = dataObject.getString("points");
					// 当地市返回null的时候 给空串""
					if (points == null || points.equals("null")) {
						bundle.putString("points", "");
					} else {
						// Points are parsed as a float and truncated, so "150.8" becomes "150积分".
						// Non-numeric text throws NumberFormatException, which is caught below.
						int jifen = (int) (Float.parseFloat(points));
						bundle.putString("points", String.valueOf(jifen) + "积分");
					}
				}
				// 获得流量包积分
				if (dataObject.has("givepoints")) {
					String givepoints = dataObject.getString("givepoints");
					// 当地市返回null的时候 给空串""
					if (givepoints == null || givepoints.equals("null")) {
						bundle.putString("givepoints", "");
					} else {
						bundle.putString("givepoints", givepoints);
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 加载控件
	 */
	private void findView() {
		// 初始化布局
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name = (TextView) findViewById(R.id.title_name);
		// The title is fixed here, not taken from the response.
		title_name.setText("订单详情");

		order_type = (TextView) findViewById(R.id.order_type); // 产品类型
		order_name = (TextView) findViewById(R.id.order_name); // 产品名称
		order_remark = (TextView) findViewById(R.id.order_remark); // 产品详情
		order_price = (TextView) findViewById(R.id.order_price); // 金额或者积分
		order_flowid = (TextView) findViewById(R.id.order_flowid); // 订单号
		order_date = (TextView) findViewById(R.id.order_date); // 下单时间
		order_person = (TextView) findViewById(R.id.order_person); // 充值号码
		order_paytype = (TextView) findViewById(R.id.order_paytype); // 支付类型
		order_payprice = (TextView) findViewById(R.id.order_payprice); // 支付金额
		order_payresult = (TextView) findViewById(R.id.order_payresult); // 支付结果

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		sv_detail = (ScrollView) findViewById(R.id.sv_order_detail);

		// All three views share one listener, which dispatches on the view id.
		imageview_back.setOnClickListener(clickListener);
		ll_back.setOnClickListener(clickListener);
		btn_reload.setOnClickListener(clickListener);

	}

	/**
	 * A field initializer runs before onCreate, so the listener already exists when findView
	 * attaches it.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.imageview_back:
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.btn_reload:
				// Reload reuses the order id read from the Intent.
				searchDataListTask(mOrderId);
				break;
			default:
				break;
			}
		}
	};
}
