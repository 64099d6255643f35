/*
 * Lets the user pay for a flow deposit with Alipay or WeChat Pay, using the product, price and
 * mobile details passed in the launching intent. Confirming runs a background request that creates
 * an order on the web service. The request is DES-encrypted and carries the chosen pay type and
 * the client IP. If the reply state is 1, the parsed order fields (orderId, prepayId, notifyUrl)
 * feed the chosen payment path. The Alipay path then opens the result screen named by target and
 * closes this one. The shared order fields must be filled by setOrderData before payTask reads
 * them.
 */
package com.renmefen.llh.first.deposit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.AliPay;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.ExitApplication;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.WXPay;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.LLH;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/** 存流量支付方式选择 */
public class DepositType extends Activity implements OnClickListener {
	private String TAG = getClass().getSimpleName();
	private LinearLayout ll_back;
	private ImageView imageview_back,ivHistory;
	private TextView title_name;
	/**
	 * Used both as the intent action for the result screen and as an argument to the WeChat
	 * request.
	 */
	private String target = "com.renmefen.llh.first.deposit.Finish";
	private TextView tvProduct,tvPrice,tvMobileNum;
	private CheckBox cbWxPay, cbAliPay;
	private Button btnConfirm;

	private Dialog progressDialog;
	private String YYSFSize = "";
	/**
	 * "2" means Alipay and "3" means WeChat; the default matches the Alipay box being checked at
	 * start.
	 */
	private String payType = "2";
	private String mobile = null;
	private String terminal = null;
	private String flowId = null;
	private String spBillCreateIp = null;

	/**
	 * Reply state from the last order request; only 1 lets payment start.
	 */
	private int state = 0;
	private String orderId = null, price = null, prepayId = null,
			notifyUrl = null, yysType = null,strFlowSize,strPrice,strPerson;
	/**
	 * These flags are only ever set to true by wxCheck and are never reset.
	 */
	private boolean wxInstalled = false, wxSdkBeSupported = false,
			wxTimelineBeSupported = false;

	private Dialog dialog = null;
	private AliPay aliPay = null;
	private WXPay wxPay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_deposit_type);
		ExitApplication.getInstance().addActivity(this);
		initial();
	}

	private void initial() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		ivHistory = (ImageView) findViewById(R.id.iv_history);
		title_name = (TextView) findViewById(R.id.tv_title);
		tvProduct = (TextView) findViewById(R.id.tv_select_dproduct);
		tvPrice = (TextView) findViewById(R.id.tv_select_dprice);
		tvMobileNum = (TextView) findViewById(R.id.tv_select_dmobilenum);
		cbWxPay = (CheckBox) findViewById(R.id.cb_select_wx);
		cbAliPay = (CheckBox) findViewById(R.id.cb_select_ali);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		
		title_name.setText(getString(R.string.bank_deposit));
		ivHistory.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			// YYSFSize and strFlowSize both take the same "Flow" extra.
			YYSFSize = intent.getStringExtra("Flow");
			mobile = intent.getStringExtra("Mobile");
			flowId = intent.getStringExtra("FlowId");
			strFlowSize = intent.getStringExtra("Flow");
			strPrice = intent.getStringExtra("Price");
			strPerson = intent.getStringExtra("Person");
		}
		tvProduct.setText(strFlowSize);
		tvPrice.setText(strPrice);
		tvMobileNum.setText(strPerson);
		
		// 由于传递的产品金额带单位，这里从产品金额字符串里去除单位
		price = strPrice.substring(0, strPrice.length() - 1);
		cbWxPay.setChecked(false);
		// Checking Alipay here fires its listener, which sets payType to "2".
		cbAliPay.setChecked(true);

		// 当客户端取不到WiFi地址时，使用GPRS地址
		spBillCreateIp = Util.getWifiIp(this);
		if (spBillCreateIp == null) {
			spBillCreateIp = Util.getGprsIp();
		}
		// The two boxes act as a pair: checking one unchecks the other, and unchecking one checks
		// the other, so one stays selected. setChecked only calls a listener when the state
		// actually changes, so the pair does not loop.
		cbWxPay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					if (wxCheck()) {
						payType = "3";
						AdvLog.d(TAG, "Current pay type: " + payType);
						cbAliPay.setChecked(false);
					} else {
						// Unchecking here fires this listener with false, which re-checks Alipay
						// and resets payType to "2".
						cbWxPay.setChecked(false);
						if (!wxInstalled) {
							Toast.makeText(DepositType.this,
									getString(R.string.buy_select_info_nowx),
									Toast.LENGTH_SHORT).show();
						} else if (!wxSdkBeSupported) {
							Toast.makeText(DepositType.this,
									getString(R.string.buy_select_info_wxsdkfail),
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					cbAliPay.setChecked(true);
				}
			}
		});

		cbAliPay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					payType = "2";
					AdvLog.d(TAG, "Current pay type: " + payType);
					cbWxPay.setChecked(false);
				} else {
					cbWxPay.setChecked(true);
				}
			}
		});

		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryOrderTask();
			}
		});
	}

	// 生成订单
	private void queryOrderTask() {
		// The network call runs off the UI thread, while the dialog and the pay step run on it;
		// payTask starts only after the order fields are parsed.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return queryOrder();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				setOrderData(jsondata);
				AdvLog.d(TAG, "Query order state: " + state);
				if (state == 1) {
					payTask(payType);
				}
			}
		}.execute();
	}

	/**
	 * Builds four SOAP properties: mobile and flow_id are DES-encrypted, while pay_type and
	 * spbill_create_ip are sent as plain values. It then calls the "flowin" method of the flowbank
	 * service and returns the raw JSON reply.
	 */
	private String queryOrder() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		String encrypted = null;
		PropertyInfo propInfo;
		propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		try {
			encrypted = DES.encryptDES(mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("flow_id");
		try {
			encrypted = DES.encryptDES(flowId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("pay_type");
		propInfo.setValue(payType);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("spbill_create_ip");
		propInfo.setValue(spBillCreateIp);
		propInfoList.add(propInfo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

		String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
		String METHODNAME = "flowin";
		Webservice wService = Webservice.getInStance();
		String jsondata = wService.connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		System.out.println("存流量生成订单id===" + propInfoList + "返回值--" + jsondata);
		return jsondata;
	}

	// 获取生成订单id
	private void setOrderData(String jsondata) {
		// Any state other than 1 shows a failure toast, and onPostExecute then skips payment.
		state = Util.getJsonState(jsondata);
		if (state == 1) {
			parseOrderJson(jsondata);
		} else {
			Toast.makeText(this, getString(R.string.buy_select_info_return_fail),Toast.LENGTH_SHORT).show();
			return;
		}
	}

	private void parseOrderJson(String jsondata) {
		JSONObject jsonObject;
		boolean empty = TextUtils.isEmpty(jsondata);
		try {
			if (empty == false) {
				jsonObject = new JSONObject(jsondata);
				if (jsonObject.has("data")) {
					JSONObject item = jsonObject.getJSONObject("data");
					try {
						// If decryption throws, the error is only logged and orderId keeps its
						// earlier value, while the remaining fields are still read.
						orderId = DES.decryptDES(item.getString("order_id"));
					} catch (Exception e) {
						AdvLog.d(TAG, "In parseOrderJson error: "
								+ e.toString());
					}
					// getString throws JSONException when a key is missing; the outer catch then
					// leaves this field and any later ones unchanged.
					prepayId = item.getString("prepay_id");
					notifyUrl = item.getString("notify_url");
					AdvLog.d(TAG, "Order ID: " + orderId
							+ ", Prepay ID: " + prepayId + ", Notify URL: "
							+ notifyUrl);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 支付
	private void payTask(String payType) {
		if (TextUtils.equals(payType, "2")) {

			// Alipay's pay call blocks, so it runs in doInBackground; the request string is built
			// first, on the UI thread, in onPreExecute.
			new AsyncTask<Void, Void, String>() {
				// Subject and body both use the product text shown on screen.
				String subject = tvProduct.getText().toString();
				String body = tvProduct.getText().toString();

				String payRequest = null;

				@Override
				protected void onPreExecute() {
					aliPay = AliPay.init();
					System.out.println("调用支付orderId----->" + orderId);
					System.out.println("调用支付subject----->" + subject);
					System.out.println("调用支付body-------->" + body);
					System.out.println("调用支付price------->" + price);
					System.out.println("调用支付notifyUrl--->" + notifyUrl);
					payRequest = aliPay.genRequest(orderId, subject, body,
							price, notifyUrl);
				}

				@Override
				protected String doInBackground(Void... params) {
					return aliPay.pay(DepositType.this, payRequest);
				}

				@Override
				protected void onPostExecute(String response) {
					aliPay.parseResponse(response);
					parsePayResult();
				}
			}.execute();
		} else if (TextUtils.equals(payType, "3")) {
			// No WeChat result is handled in this class; only the request is started.
			wxPay = WXPay.init();
			if (wxPay.genRequest(prepayId, target)) {
				wxPay.pay();
			} else {
				AdvLog.d(TAG, "WX PayReq arguments check fail");
			}
		}
	}

	/**
	 * Passes the Alipay outcome as extras that the result screen reads, with method set to "ali".
	 * It then finishes this screen so that Back does not return to it.
	 */
	private void parsePayResult() {
		Intent intent = new Intent(target);
		System.out.println("存流量支付完成----->" + target);
		intent.putExtra("method", "ali");
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		startActivity(intent);
		finish();
	}

	/** true: WX ok, otherwise false */
	private boolean wxCheck() {
		// WeChat counts as usable only when it is both installed and supports the SDK API; the
		// timeline flag is only logged.
		boolean ret = true;
		if (LLH.getWxApi().isWXAppInstalled()) {
			wxInstalled = true;
		}
		AdvLog.d(TAG, "WX Client installed: " + wxInstalled);

		if (LLH.getWxApi().isWXAppSupportAPI()) {
			wxSdkBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support current SDK: "
				+ wxSdkBeSupported);

		if (LLH.getWxApi().getWXAppSupportAPI() >= 553779201) {
			wxTimelineBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support timeline post: "
				+ wxTimelineBeSupported);

		if (!wxInstalled || !wxSdkBeSupported) {
			ret = false;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {//点击返回或历史记录
		switch (v.getId()) {
		case R.id.ll_back:
		case R.id.iv_back:
			this.onBackPressed();
			break;
		case R.id.iv_history:
			Intent intent = new Intent();
			intent.setClass(this, History.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The dialog is stored in a field so that hideDialog can dismiss it after the order reply
	 * arrives.
	 */
	private void showDialog() {
		// 加载等待对话框
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View looadingView = inflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(looadingView);
		dialog.show();
	}
	
	private void hideDialog() {
		// Clearing the field makes repeated calls do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
