/*
 * Shows the details of one order and lets the user pay for it when it is still waiting for
 * payment. onCreate binds the views and then starts a background request that sends the encrypted
 * mobile number and order id to the order-detail web service. praseOrderInfoJsonData then fills
 * the views from the JSON reply and keeps the product name, price, notify URL, prepay id and pay
 * type in fields. The pay button reads those fields, so a payment only works after the reply has
 * been parsed. An AliPay payment ends by opening the result activity and closing this one, while a
 * WXPay payment is handed to WXPay with the same target.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 订单详情布局
 */
public class OrderDetail extends Activity {

	private static final String TAG = "TestFragment";
	private Dialog dialog = null;

	private AliPay aliPay = null;
	private WXPay wxPay = null;
	private IWXAPI wxApi;
	/**
	 * Intent action of the screen that shows the payment result; parsePayResult uses it and it is
	 * also passed to WXPay.genRequest.
	 */
	private String target = "com.renmefen.llh.buy.Finish";

	private TextView order_flowid;
	private TextView order_date;
	private TextView order_person;
	private TextView order_payresult;

	private TextView order_paytype;
	private TextView order_payprice;
	private Button bt_pay;

	private TextView tv_login;

	private ImageView imageview_back;
	private LinearLayout ll_back;
	private TextView title_name;
	private TextView tv_product;

	private ScrollView sv_detail;

	/**
	 * Taken from the "order_id" intent extra and null if the extra is absent.
	 */
	private String mOrderId;
	private String prepayId;
	private String notifyUrl=null;
	private String name;
	private String payprice;
	private String paytype;

	private TextView tv_mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_orderdetail);
		findView();
		initData();
	}

	private void findView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		title_name = (TextView) findViewById(R.id.tv_title);

		title_name.setText(R.string.order_detail);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_product = (TextView) findViewById(R.id.tv_product);
		bt_pay = (Button) findViewById(R.id.bt_pay);
		// The pay button stays hidden until the parsed order_status is "3" (waiting for payment).
		bt_pay.setVisibility(View.GONE);
		tv_login.setVisibility(View.GONE);

		order_flowid = (TextView) findViewById(R.id.order_flowid);
		order_date = (TextView) findViewById(R.id.order_date);
		order_person = (TextView) findViewById(R.id.order_person);
		order_payresult = (TextView) findViewById(R.id.order_status);

		order_paytype = (TextView) findViewById(R.id.order_paytype);
		order_payprice = (TextView) findViewById(R.id.order_payprice);

		tv_mobile = (TextView) findViewById(R.id.tv_mobile);

		sv_detail = (ScrollView) findViewById(R.id.sv_order_detail);

		imageview_back.setOnClickListener(clickListener);
		ll_back.setOnClickListener(clickListener);
		bt_pay.setOnClickListener(clickListener);

		wxApi = WXAPIFactory.createWXAPI(this, null);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:// 返回
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.bt_pay:
				// Uses the pay type saved during parsing, so a click before the reply arrives
				// passes null and payTask does nothing.
				payTask(paytype);
			}
		}
	};

	private void initData() {
		Intent intent = getIntent();

		if (null != intent) {
			mOrderId = intent.getStringExtra("order_id");
		}

		searchDataListTask(mOrderId);

	}

	/**
	 * Result of the last parse; onPostExecute reads the "state" and "order_time" keys from it.
	 */
	private Bundle prasebundle;

	private void searchDataListTask(String orderid) {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

				showDialog();
				sv_detail.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(Void... params) {

				return getOrderInfo();
			}

			@Override
			protected void onPostExecute(String jsondata) {

				int ret;
				if (null == jsondata) {
					// 26 marks "no reply"; it only selects the branch that hides the dialog and
					// keeps the details hidden.
					ret = 26;
				} else {
					// Runs on the UI thread inside onPostExecute, which lets the parser write to
					// the views directly.
					prasebundle = praseOrderInfoJsonData(jsondata);
					String strState = prasebundle.getString("state");
					if (null == strState) {
						// A missing state (for example when the JSON could not be parsed and the
						// bundle is empty) maps to 0 and takes the default branch.
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}

				}

				switch (ret) {
				case 1:
					hideDialog();
					sv_detail.setVisibility(View.VISIBLE);
					String time = prasebundle.getString("order_time");
					// Only a value of at least 14 characters in yyyyMMddHHmmss layout is
					// reformatted, so "12345678901234" becomes "1234-56-78   90:12:34". Shorter
					// values are shown unchanged.
					if (null != time && !time.equals("null")
							&& time.length() >= 14) {
						time = time.substring(0, 4)
								+ "-"
								+ time.substring(4, 6)
								+ "-"
								+ time.substring(6, 8)
								+ "   "
								+ time.substring(8, 10)
								+ ":"
								+ time.substring(10, 12)
								+ ":"
								+ time.substring(12, 14);
					}

					System.out.println("下单时间====="
							+ prasebundle.getString("order_time"));

					order_date.setText(time);
					order_person.setText(Variable.SYS_MOBILE);
					break;
				case 26:
					sv_detail.setVisibility(View.GONE);
					hideDialog();

					break;
				default:
					sv_detail.setVisibility(View.GONE);
					hideDialog();
					break;
				}
			}

		}.execute();
	}

	/**
	 * 网络请求 用户查询订单详细内容
	 */
	private String getOrderInfo() {

		String jsondata;

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");

		String str = "";
		try {
			str = DES.encryptDES(Variable.SYS_MOBILE);// 手机号加密
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// If encryption throws, the "mobile" property is sent as an empty string.
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("order_id");
		try {
			// If encryption throws here, the property is added without a value.
			proInfo1.setValue(DES.encryptDES(mOrderId));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		proInfoList.add(proInfo1);
		// In debug mode a fixed sample reply replaces the network call.
		if (Util.debug) {
			jsondata = "{state:1,data:{'order_id' :'31039','order_status' :'2','order_time':20140105081010,pay_type :'1',pay_status :1,pay_result :'0','flow_id':'1','flow_name':'10叠加包',remark:'1',product_type:'1','price'='10','points'='10'}}";
		} else {
			// The two level values are joined as strings, not added as numbers.
			jsondata = Webservice.getInStance().connectLLH(
					String.valueOf(Util.second_level_Flow) + Util.third_level_Flow,
					Util.queryUserOrdersInfoTow_url, proInfoList);
		}

		System.out.println("用户订单详情jsondata----->" + jsondata + "proInfoList----->"
				+ proInfoList);

		return jsondata;
	}

	/**
	 * 解析返回的用户订订单详细内容
	 */
	private Bundle praseOrderInfoJsonData(String jsondata) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// getString throws when "state" is missing; the catch below then returns an empty
			// bundle.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			if (jsonObject.has("data")) {
				JSONObject dataObject = jsonObject.getJSONObject("data");

				if (dataObject.has("order_id")) {
					String order_id = dataObject.getString("order_id");
					try {
						order_flowid.setText(DES.decryptDES(order_id));// 解密
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (dataObject.has("terminal")) {
					String terminal = dataObject.getString("terminal");
					try {
						tv_mobile.setText(DES.decryptDES(terminal));// 解密
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Codes 1 to 3 are replaced by operator names. Any other code is kept as it is and
				// becomes the prefix of the product name.
				String yystype = "";
				if (dataObject.has("yys_type")) {

					yystype = dataObject.getString("yys_type");
					if (yystype.equals("1")) {
						yystype = "中国移动";
					}
					if (yystype.equals("2")) {
						yystype = "中国联通";
					}
					if (yystype.equals("3")) {
						yystype = "中国电信";
					}
				}

				if (dataObject.has("flow_name")) {
					String flow_name = dataObject.getString("flow_name");
					// name is only set here and is not read in the code shown.
					name = yystype + flow_name;
					tv_product.setText(yystype + flow_name);
				}
				
				if(dataObject.has("notify_url")){
					String notify_url = dataObject.getString("notify_url");
				
					notifyUrl = notify_url;
				}

				// order_status 订单状态 3 待付款 4 交易成功 5 交易未成功 6取消 7 待到货
				if (dataObject.has("order_status")) {
					String order_status = dataObject.getString("order_status");
					System.out.println("order_status============" + order_status);
					// The value is overwritten with display text after a match, so the later
					// equals checks fail and only one branch applies. Codes outside 3 to 7 leave
					// the status text unchanged.
					if (order_status.equals("3")) {
						order_status = "等待到款";
						order_payresult.setText(order_status);
						bt_pay.setVisibility(View.VISIBLE);
					}
					if (order_status.equals("4")) {
						order_status = "交易成功";
						order_payresult.setText(order_status);

					}
					if (order_status.equals("5")) {
						order_status = "交易未成功";
						order_payresult.setText(order_status);

					}
					if (order_status.equals("6")) {
						order_status = "取消";
						order_payresult.setText(order_status);
					}
					if (order_status.equals("7")) {
						order_status = "等待到货";
						order_payresult.setText(order_status);
					}

				}

				if (dataObject.has("prepay_id")) {
					String prepay_id = dataObject.getString("prepay_id");

					// Stays null when the reply has no prepay_id, and that null is then passed to
					// WXPay.genRequest.
					prepayId = prepay_id;
				}

				if (dataObject.has("order_time")) {
					String order_time = dataObject.getString("order_time");
					if (null == order_time || order_time.equals("null")) {
						bundle.putString("order_time", "");
					} else {
						bundle.putString("order_time", order_time);
					}
				}
				
				if (dataObject.has("pay_type")) {
					String pay_type = dataObject.getString("pay_type");
					// Any code other than "2" or "3" is stored as it is but has no label, and
					// payTask ignores it.
					paytype = pay_type;
					if (null == pay_type || pay_type.equals("null")) {
						// A "null" pay type defaults to the AliPay path.
						paytype = "2";
						order_paytype.setText("支付宝");
					} else {
						if (pay_type.equals("2")) {
							pay_type = "支付宝";
							order_paytype.setText(pay_type);
						} else if (pay_type.equals("3")) {
							pay_type = "微信";
							order_paytype.setText(pay_type);
						}
					}

					

				}

				if (dataObject.has("remark")) {
					String remark = dataObject.getString("remark");
					// 把转义的\n换成真正的换行
					remark = remark.replace("\\n", "\n");
					if (null == remark || remark.equals("null")) {
						bundle.putString("remark", "");

					} else {
						bundle.putString("remark", remark);
					}
				}

				if (dataObject.has("price")) {
					String price = dataObject.getString("price");
					if (!TextUtils.isEmpty(price) && !price.equals("null")) {
						// The price is parsed as a double and truncated to an int before
						// Util.priceConvert, so "10.9" becomes "10". Empty or "null" prices skip
						// the conversion and are shown as an empty string.
						price = String.valueOf((int) (Double.valueOf(price) / 1.0));
						price = Util.priceConvert(price);
					}
					payprice = price;
					if (TextUtils.isEmpty(price) || price.equals("null")) {
						bundle.putString("price", "");
						order_payprice.setText("");
					} else {
						bundle.putString("price", price + "元");

						order_payprice.setText(price+"元");

					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	private void payTask(String payType) {

		if (TextUtils.equals(payType, "2")) {

			new AsyncTask<Void, Void, String>() {

				// These initializers run when the task is built on the UI thread, so they capture
				// the view texts from the parsed order.
				String subject = tv_product.getText().toString();
				String body = tv_product.getText().toString();
				String orderId = order_flowid.getText().toString();// 订单号
				String payRequest = null;

				@Override
				protected void onPreExecute() {

					aliPay = AliPay.init();
					// Built in onPreExecute on the UI thread from the saved price and notify URL.
					payRequest = aliPay.genRequest(orderId, subject, body,
							payprice, notifyUrl);

					System.out.print(payRequest);
				}

		

				@Override
				protected String doInBackground(Void... params) {
					// The pay call runs off the UI thread, and its response string goes to
					// onPostExecute.
					return aliPay.pay(OrderDetail.this, payRequest);
				}
				@Override
				protected void onPostExecute(String response) {
					// parseResponse must run first, because parsePayResult reads the status,
					// result and memo it sets.
					aliPay.parseResponse(response);
					parsePayResult();
				}
			}.execute();
		} else if (TextUtils.equals(payType, "3")) {

			wxPay = WXPay.init();
			// If genRequest rejects the arguments, for example a missing prepay id, nothing is
			// shown to the user and only a log line is written.
			if (wxPay.genRequest(prepayId, target)) {
				wxPay.pay();
			} else {
				AdvLog.d(TAG, "WX PayReq arguments check fail");
			}
		}
	}
	private void parsePayResult() {
		// Passes the AliPay outcome to the target activity as extras with method "ali", then
		// finishes this screen.
		Intent intent = new Intent(target);
		intent.putExtra("method", "ali");
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		startActivity(intent);
		finish();
	}
	private void showDialog() {
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pub_page_loading, null);

		// Creates a new dialog on every call; the field keeps it so hideDialog can dismiss it.
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(v);
		dialog.show();
	}

	private void hideDialog() {
		if (null != dialog) {
			dialog.dismiss();
			// Clearing the field makes any later call do nothing, because every result branch of
			// the load task calls hideDialog.
			dialog = null;
		}
	}
}
