/*
 * Shows one pending order and lets the user pay it with points, with phone credit or through
 * cbox_zhifubao, or cancel it. Order details come either as a JSON array in the "ordermessage"
 * extra, or, when "order_from" is set, from a web-service lookup by order_id whose "data" object
 * is fed back through init. A separate background task loads the user's available points and
 * credit into userpoint and payfee, and onClick checks those balances before paying. Every network
 * call builds ksoap2 PropertyInfo arguments with a DES-encrypted phone number, runs in an
 * AsyncTask, copies the reply's "state" into a Bundle and treats 1 as success.
 */
package com.renmefen.llh.activity.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class OrderConfirmActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private TextView title_name, tv_state_confirm;
	private ImageView imageview_back, iv_state_confirm;
	private ScrollView scrollView;
	private TextView tv_type, tv_flowname, tv_remark, tv_cost, tv_orderid, tv_ordertime, tv_username, tv_score, score_left, score_right, tv_telcharge, telcharge_left, telcharge_right, tv_zhifubao, tv_pay;
	private CheckBox cbox_score, cbox_telcharge, cbox_zhifubao;
	private Button btn_cancle, btn_confirm, btn_reload;
	/**
	 * ordermessage and order_id come from the launching intent; order_id is replaced by init once
	 * order JSON is parsed. flow_name is forwarded to OrderResultActivity after a points payment.
	 */
	private String ordermessage = "", order_id = "", order_from, flow_name;
	/**
	 * The "0" defaults let the Double and Float parsing in onClick and onCheckedChanged run before
	 * init or praseOrderData have filled the values. buyway holds the chosen method: "0" none, "1"
	 * points, "2" phone credit, "3" cbox_zhifubao.
	 */
	private String order_points = "0", order_price = "0", userpoint = "0", payfee = "0", buyway = "0";
	private LinearLayout layout_progress, layout_prompt;
	private ImageView img_lodfail, img_nodata;
	private TextView tv_prompt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderconfirm);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(this);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("订单确认");
		tv_state_confirm = (TextView) findViewById(R.id.tv_state_confirm);
		iv_state_confirm = (ImageView) findViewById(R.id.iv_state_confirm);
		// Colours the confirm-state label and swaps its icon to mark this step in the order-state
		// header.
		int textcolor = getResources().getColor(R.color.orderstate);
		tv_state_confirm.setTextColor(textcolor);
		iv_state_confirm.setImageResource(R.drawable.ordertype_select);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_flowname = (TextView) findViewById(R.id.tv_flowname);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_cost = (TextView) findViewById(R.id.tv_cost);
		tv_orderid = (TextView) findViewById(R.id.tv_orderid);
		tv_ordertime = (TextView) findViewById(R.id.tv_ordertime);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_score = (TextView) findViewById(R.id.tv_score);
		score_left = (TextView) findViewById(R.id.score_left);
		score_right = (TextView) findViewById(R.id.score_right);
		tv_telcharge = (TextView) findViewById(R.id.tv_telcharge);
		telcharge_left = (TextView) findViewById(R.id.telcharge_left);
		telcharge_right = (TextView) findViewById(R.id.telcharge_right);
		tv_zhifubao = (TextView) findViewById(R.id.tv_zhifubao);
		cbox_score = (CheckBox) findViewById(R.id.cbox_score);
		cbox_telcharge = (CheckBox) findViewById(R.id.cbox_telcharge);
		cbox_zhifubao = (CheckBox) findViewById(R.id.cbox_zhifubao);
		cbox_score.setOnCheckedChangeListener(this);
		cbox_telcharge.setOnCheckedChangeListener(this);
		cbox_zhifubao.setOnCheckedChangeListener(this);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		btn_cancle = (Button) findViewById(R.id.btn_cancle);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_cancle.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		btn_reload.setOnClickListener(this);
		Intent intent = getIntent();
		ordermessage = intent.getStringExtra("ordermessage");
		// order_from is still null here because it is read below, so init parses this extra as a
		// JSON array and uses its first element.
		if (ordermessage!= null && !ordermessage.equals("")) {
			init(ordermessage);
		}
		order_from = intent.getStringExtra("order_from");
		if (order_from != null && !order_from.equals("")) {
			order_id = intent.getStringExtra("order_id");
			// The lookup's reply reaches init again through praseOrderdetail, this time as a
			// single object because order_from is now set.
			searchOrderdetailTask();
		}
		// Runs on every path, so userpoint and payfee stay "0" until this reply arrives.
		searchUserInfoTask();
	}
	/**
	 * Fills the order views and sets order_points, order_price, order_id and flow_name from one
	 * order object. On a JSONException the remaining steps are skipped, so fields assigned before
	 * the failing key keep their new values and the rest keep the old ones.
	 */
	private void init(String ordermessage) {
		JSONObject job;
		try {
			if (order_from != null && !order_from.equals("")) {
				job = new JSONObject(ordermessage);
			} else {
				JSONArray jsa = new JSONArray(ordermessage);
				job = jsa.getJSONObject(0);
			}
			String type = "";
			// String.equals is applied to the raw JSON value, so only the string codes "1", "2"
			// and "3" get a label; any other value leaves the type blank.
			if (job.get("product_type").equals("3")) {
				type = "叠加包";
			}else if (job.get("product_type").equals("1")) {
				type = "季包";
			}else if (job.get("product_type").equals("2")) {
				type = "半年包";
			}
			tv_type.setText(type);
			flow_name = job.get("flow_name").toString();
			tv_flowname.setText(flow_name);
			String remark = job.get("remark").toString().replace("\\n", "\n");
			tv_remark.setText(remark);
			order_points = job.get("points").toString();
			order_price = job.get("price").toString();
			String price = job.get("price").toString();
			// price is delivered in hundredths of a yuan
			order_price = BigDecimalUtil.div(Double.parseDouble(price), 100,2)+ "";
			// The int cast drops the fraction, so 15.5 yuan is displayed as 15元.
			int money = (int) Float.parseFloat(order_price);
			tv_cost.setText(money + "元或"+ order_points + "积分");
			order_id = job.get("order_id").toString();
			tv_orderid.setText(order_id);
			String ordertime = job.get("order_time").toString();
			// A timestamp of the form yyyyMMddHHmmss is rewritten as yyyy-MM-dd HH:mm:ss. Strings
			// shorter than 14 characters are shown unchanged, and characters past 14 are dropped.
			if (ordertime.length() >= 14)
			ordertime = ordertime.substring(0, 4)+"-"+ordertime.substring(4, 6)+"-"+ordertime.substring(6, 8)+" "+ordertime.substring(8, 10)+":"+ordertime.substring(10, 12)+":"+ordertime.substring(12, 14);
			tv_ordertime.setText(ordertime);
			tv_username.setText(Util.phone);
			String paytype = job.get("pay_type").toString();
			// pay_type "0" leaves only the phone-credit row, "1" only the points row and "2" only
			// the cbox_zhifubao row. Any other value keeps all three visible.
			if (paytype.equals("0")) {
				score_left.setVisibility(View.GONE);
				score_right.setVisibility(View.GONE);
				tv_score.setVisibility(View.GONE);
				cbox_score.setVisibility(View.GONE);
				tv_zhifubao.setVisibility(View.GONE);
				cbox_zhifubao.setVisibility(View.GONE);
			} else if(paytype.equals("1"))	{
				telcharge_left.setVisibility(View.GONE);
				telcharge_right.setVisibility(View.GONE);
				tv_telcharge.setVisibility(View.GONE);
				cbox_telcharge.setVisibility(View.GONE);
				tv_zhifubao.setVisibility(View.GONE);
				cbox_zhifubao.setVisibility(View.GONE);
			} else if (paytype.equals("2")) {
				score_left.setVisibility(View.GONE);
				score_right.setVisibility(View.GONE);
				tv_score.setVisibility(View.GONE);
				cbox_score.setVisibility(View.GONE);
				telcharge_left.setVisibility(View.GONE);
				telcharge_right.setVisibility(View.GONE);
				tv_telcharge.setVisibility(View.GONE);
				cbox_telcharge.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_back:
			onBackPressed();
			break;
		case R.id.btn_confirm:
			// buyway is kept up to date by onCheckedChanged; "0" means no box is currently
			// checked.
			if (buyway.equals("0")) {
				Util.showToast(OrderConfirmActivity.this, "请选择支付方式！");
			} else if (buyway.equals("1")) {
				// Both values are parsed as doubles. Example: userpoint "120" and order_points
				// "100" start the payment, while "80" shows the shortage toast.
				if (Double.parseDouble(userpoint) >= Double.parseDouble(order_points)) {
					payOrderTask(buyway);
				} else {
					Util.showToast(this, "可用积分不足！");
				}
			} else if (buyway.equals("2")) {
				// payfee and order_price are both in yuan, so a balance of 127.33 covers an order
				// of 15.5.
				if (Double.parseDouble(payfee) >= Double.parseDouble(order_price)) {
					payOrderTask(buyway);
				} else {
					Util.showToast(this, "可用话费不足！");
				}
			} else if (buyway.equals("3")) {
				// The cbox_zhifubao method is paid outside the app, so no balance is checked here.
				payOrderTask(buyway);
			}
			
			break;
		case R.id.btn_cancle:
			orderCancleTask();
			break;
		}
	}
	/**
	 * Re-fetches the order named by order_id. Used only when the activity was opened with
	 * order_from.
	 */
	private void searchOrderdetailTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... params) {
				return searchOrderdetail();
			}
			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// 23 marks an empty response
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle bundle = praseOrderdetail(jsondata);
					String strState = bundle.getString("state");
					// A reply that parsed but produced no state is counted as 0 and falls through
					// to the failure toast.
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch (ret) {
				case 1:
					break;
				default:
					Util.showToast(OrderConfirmActivity.this, "获取用户积分以及话费余额失败！");
					break;
				}
			}
		}.execute();
	}

	/**
	 * Sends the encrypted phone number and order_id to the order-info endpoint. If encryption
	 * throws, an empty mobile value is sent. In debug mode a fixed sample reply is returned
	 * without any network access.
	 */
	private String searchOrderdetail() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptphone = "";
		try {
			encryptphone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptphone);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("order_id");
		proInfo1.setValue(order_id);
		proInfoList.add(proInfo1);
		String jsondata;
		if (Util.debug) {
			jsondata = "{'state':1,'data':{'use':'0','todaypoint':0,'usedflow':'11.71','payfee':'127.33','point':'0','userpoint':'0','ranking':'','restflow':'48.29','income':'0','totalflow':'60'}}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Flow, Util.third_level_Flow, Util.queryUserOrdersInfo_url,proInfoList);
		}
		// Prints the request arguments and the raw reply to standard output.
		System.out.println("proInfoList========="+proInfoList+"用户信息jsondata----->"+jsondata);
		return jsondata;
	}
	/**
	 * Runs from onPostExecute on the UI thread, so init may update the views directly. "state" is
	 * stored before "data" is handled, so a parse failure in init cannot hide it.
	 */
	private Bundle praseOrderdetail(String jsondata) {
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsondata);
			String	state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				String message = jsonObject.getString("data");
				init(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * Loads the user's point and credit balances shown next to the payment boxes.
	 */
	private void searchUserInfoTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... params) {
				return searchUserInfo();
			}
			
			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// 23 marks an empty response
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle bundle = praseOrderData(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch (ret) {
				case 1:
					break;
				default:
					Util.showToast(OrderConfirmActivity.this, "获取用户积分以及话费余额失败！");
					break;
				}
			}
		}.execute();
	}

	/**
	 * Same request shape as searchOrderdetail, but with only the mobile argument and the
	 * user-account endpoint.
	 */
	private String searchUserInfo() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptphone = "";
		try {
			encryptphone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptphone);
		proInfoList.add(proInfo);
		String jsondata;
		if (Util.debug) {
			jsondata = "{'state':1,'data':{'use':'0','todaypoint':0,'usedflow':'11.71','payfee':'127.33','point':'0','userpoint':'0','ranking':'','restflow':'48.29','income':'0','totalflow':'60'}}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Users, Util.third_level_Users, Util.queryUserAll_url,proInfoList);
		}
		System.out.println("proInfoList========="+proInfoList+"用户信息jsondata----->"+jsondata);
		return jsondata;
	}
	/**
	 * Sets userpoint and payfee, the values onClick compares against the order's cost, and shows
	 * them in the points and credit rows. If "data" is absent or lacks either key, the old values
	 * (initially "0") stay in place.
	 */
	private Bundle praseOrderData(String jsondata) {
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsondata);
			String	state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject job = jsonObject.getJSONObject("data");
				userpoint = job.getString("userpoint").toString();
				payfee = job.getString("payfee").toString();
				tv_score.setText(userpoint+"积分");
				tv_telcharge.setText("￥"+payfee+"元");
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * On state 1 the activity finishes. Any other result only shows a toast, so the user can try
	 * again.
	 */
	private void orderCancleTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... params) {
				return orderCancle();
			}
			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// 23 marks an empty response
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle bundle = praseOrderCancle(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch (ret) {
				case 1:
					Util.showToast(OrderConfirmActivity.this, "订单取消成功");
					OrderConfirmActivity.this.finish();
					break;
				default:
					Util.showToast(OrderConfirmActivity.this, "取消订单失败，请稍后再试！");
					break;
				}
			}
		}.execute();
	}

	/**
	 * Sends the encrypted phone number and order_id to the cancel endpoint. In debug mode it
	 * returns a success reply directly.
	 */
	private String orderCancle() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptphone = "";
		try {
			encryptphone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptphone);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("order_id");
		proInfo1.setValue(order_id);
		proInfoList.add(proInfo1);
		String jsondata;
		if (Util.debug) {
			jsondata = "{'state':1}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Flow, Util.third_level_Flow, Util.orderCanner_url,proInfoList);
		}
		System.out.println("proInfoList========="+proInfoList+"取消订单jsondata----->"+jsondata);
		return jsondata;
	}
	/**
	 * Only "state" is read; any other content of the reply is ignored.
	 */
	private Bundle praseOrderCancle(String jsondata) {
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsondata);
			String	state = jsonObject.getString("state");
			bundle.putString("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	/**
	 * buyway is passed in, so the payment keeps the method chosen at click time even if a checkbox
	 * changes while the request runs.
	 */
	private void payOrderTask(final String buyway) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Replaces the form with the progress layout for the duration of the request; each
				// branch of onPostExecute restores it.
				scrollView.setVisibility(View.GONE);
				layout_progress.setVisibility(View.VISIBLE);
			}
			@Override
			protected String doInBackground(Void... params) {
				return orderPay(buyway);
			}
			@Override
			protected void onPostExecute(String jsondata) {
				// bundle stays null only when ret is 23, and that branch never reads it.
				Bundle bundle = null;
				int ret;
				// 23 marks an empty response
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					bundle = praseOrderPay(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch (ret) {
				case 1:
					scrollView.setVisibility(View.VISIBLE);
					layout_progress.setVisibility(View.GONE);
					// A points payment completes on the server, so the user goes straight to
					// OrderResultActivity. Credit and cbox_zhifubao payments open AlipayActivity
					// with the "rurl" from the reply instead.
					if (buyway.equals("1")) {
						Util.showToast(OrderConfirmActivity.this, "支付成功！");
						Intent intent = new Intent();
						intent.setClass(OrderConfirmActivity.this, OrderResultActivity.class);
						intent.putExtra("flow_name", flow_name);
						OrderConfirmActivity.this.startActivity(intent);
						OrderConfirmActivity.this.finish();
					} else {
						String url = bundle.getString("rurl");
						Intent intent = new Intent();
						intent.setClass(OrderConfirmActivity.this, AlipayActivity.class);
						intent.putExtra("url", url);
						OrderConfirmActivity.this.startActivity(intent);
						OrderConfirmActivity.this.finish();
					}
					
					break;
				// An empty reply shows a toast and closes the activity. Any other non-1 state
				// falls to default, which keeps the form open for another attempt.
				case 23:
					layout_progress.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
					Util.showToast(OrderConfirmActivity.this, "网络连接失败，请稍后再试！");
					OrderConfirmActivity.this.finish();
					break;
				default:
					layout_progress.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
					Util.showToast(OrderConfirmActivity.this, "支付失败，请稍后再试！");
					break;
				}
			}
		}.execute();
	}

	/**
	 * Sends mobile, order_id, the chosen buyway and an empty paycode to the order-package
	 * endpoint. In debug mode it returns a fixed sample reply with a redirect URL.
	 */
	private String orderPay(String burway) {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptphone = "";
		try {
			encryptphone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptphone);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("order_id");
		proInfo1.setValue(order_id);
		proInfoList.add(proInfo1);
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("buyway");
		proInfo2.setValue(burway);
		proInfoList.add(proInfo2);
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("paycode");
		proInfo3.setValue("");
		proInfoList.add(proInfo3);
		String jsondata;
		if (Util.debug) {
			jsondata = "{'state':1,'data':{'order_id':'201408130000012','status':'0','rurl':'http://203.0.113.10:61050/uus/ORPMPUB1/4420220.dow?userid=0026&userpassword=PASSWORD_PLACEHOLDER&apiid=4421400&applicationid=442&apiversion=1.0.0&operationtime=20140813144704&businessdate=20140813&paymentdate=&requestjournal=201408131447046524&responsejournal=&responsetype=&responsecode=&responsemessage=&securitylevel=1&signaturemethod=MD5&sessionid=201408130217419485&keyinformation=&signaturevalue=SIGNATURE_PLACEHOLDER'}}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Flow, Util.third_level_Flow, Util.orderPackage_url,proInfoList);
		}
		System.out.println("proInfoList========="+proInfoList+"支付订单jsondata----->"+jsondata);
		return jsondata;
	}
	/**
	 * "state" is put into the Bundle before "data" is read, so a data object without "rurl" still
	 * reports its state but leaves "rurl" unset.
	 */
	private Bundle praseOrderPay(String jsondata) {
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsondata);
			String	state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {

				JSONObject job = jsonObject.getJSONObject("data");
				String rurl = job.getString("rurl");
				bundle.putString("rurl", rurl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Makes the three boxes behave as a single choice and keeps buyway and the amount label in
	 * step with the checked box.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cbox_score:
			if (isChecked) {
				// Unchecking another box calls back into this method with isChecked false, which
				// resets buyway to "0" and the label. That is why buyway and the label are set
				// only after these calls, so the final value belongs to the box just checked.
				cbox_telcharge.setChecked(false);
				cbox_zhifubao.setChecked(false);
				tv_pay.setText("需支付"+order_points+"积分");
				buyway = "1";
			} else {
				tv_pay.setText("需支付");
				buyway = "0";
			}
			break;
		case R.id.cbox_telcharge:
			if (isChecked) {
				cbox_score.setChecked(false);
				cbox_zhifubao.setChecked(false);
				// Shows whole yuan only, truncated as in init. Example: 15.5 is shown as ￥15元.
				int money = (int) Float.parseFloat(order_price);
				tv_pay.setText("需支付￥"+money+"元");
				buyway = "2";
			} else {
				tv_pay.setText("需支付");
				buyway = "0";
			}
			break;
		case R.id.cbox_zhifubao:
			if (isChecked) {
				cbox_score.setChecked(false);
				cbox_telcharge.setChecked(false);
				int money = (int) Float.parseFloat(order_price);
				tv_pay.setText("需支付￥"+money+"元");
				buyway = "3";
			} else {
				tv_pay.setText("需支付");
				buyway = "0";
			}
			break;
		}
	}
}
