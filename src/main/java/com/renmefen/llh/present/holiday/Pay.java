/*
 * Confirms a gift box purchase and starts its payment. Buyer, receiver, box, price and plan name
 * come from the launching intent's extras, and two checkboxes choose the payment method, stored in
 * payType as "2" for AliPay or "3" for WXPay. Confirm runs the "boxsend" web service call off the
 * UI thread. When the returned state is 1, the order fields it parses are passed to payTask. The
 * AliPay path opens the target activity with the result and closes this screen; the WXPay path
 * hands prepayId and target to WXPay.
 */
package com.renmefen.llh.present.holiday;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.PresentList;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.AliPay;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.WXPay;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.LLH;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Pay extends Activity {
	
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Used both as the Intent action in parsePayResult and as the argument passed to
	 * WXPay.genRequest.
	 */
	private String target = "com.renmefen.llh.present.holiday.Finish";
	/**
	 * Defaults to "2" to match cbAliPay starting checked in initial; sent to the server as
	 * pay_type and used by payTask to pick the payment path.
	 */
	private String payType = "2";
	private String mobile = null;
	private String terminal = null;
	private String boxId = null;
	/**
	 * Sent as spbill_create_ip; the Wi-Fi address is tried first and the Util.getGprsIp result is
	 * used when it is null.
	 */
	private String spBillCreateIp = null;
	/**
	 * Holds Util.getJsonState of the last order reply; only 1 lets onPostExecute go on to payTask.
	 */
	private int state = 0;
	
	/**
	 * Filled by parseOrderJson and read by payTask, so a payment can only use them after a
	 * successful order query.
	 */
	private String orderId = null;
	private String price = null;
	private String prepayId = null;
	private String notifyUrl = null;
	private String name = null;
	/**
	 * Set only when the yys_type extra is "1", "2" or "3"; joined with name to form the AliPay
	 * description.
	 */
	private String yysType = null;
	
	/**
	 * wxCheck only ever sets these to true, never back to false.
	 */
	private boolean wxInstalled = false;
	private boolean wxSdkBeSupported = false;
	private boolean wxTimelineBeSupported = false;
	
	/**
	 * Non-null while the loading dialog is shown, which stops showDialog from opening a second
	 * one.
	 */
	private Dialog dialog = null;
	private AliPay aliPay = null;
	private WXPay wxPay = null;
	
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageView ivHistory;
	
	private EditText etMessage;
	private TextView tvReceiver;
	private TextView tvSize;
	
	private CheckBox cbWxPay;
	private CheckBox cbAliPay;
	
	private Button btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.present_holiday_pay);
		
		initial();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		initial();
	}
	
	private void initial() {
		
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivHistory = (ImageView) findViewById(R.id.iv_history);
		
		etMessage = (EditText) findViewById(R.id.et_message);
		tvReceiver = (TextView) findViewById(R.id.tv_receiver);
		tvSize = (TextView) findViewById(R.id.tv_size);
		
		cbWxPay = (CheckBox) findViewById(R.id.cb_select_wx);
		cbAliPay = (CheckBox) findViewById(R.id.cb_select_ali);
		
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		
		tvTitle.setText(R.string.present);	
		
		// On the first call the listeners are not attached yet, so these calls start in the AliPay
		// state without firing any callbacks.
		cbWxPay.setChecked(false);
		cbAliPay.setChecked(true);
		
		spBillCreateIp = Util.getWifiIp(this);
		if(spBillCreateIp == null){
			spBillCreateIp = Util.getGprsIp();
		}
		
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		ivHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Pay.this, PresentList.class);
				startActivity(intent);
			}
			
		});
		
		// The two listeners make the boxes act as a radio pair. Checking one unchecks the other,
		// and unchecking one re-checks the other. If wxCheck fails, for example when no client is
		// installed, cbWxPay is unchecked again. That fires the else branch, which checks cbAliPay
		// and sets payType back to "2".
		cbWxPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					if(wxCheck()){
						payType = "3";
						AdvLog.d(TAG, "Current pay type: " + payType);
						cbAliPay.setChecked(false);
					} else {
						cbWxPay.setChecked(false);
						// Only the first failing reason is shown; a failure of the support check
						// alone produces a toast only when the client is installed.
						if(!wxInstalled){
							Toast.makeText(Pay.this, getString(R.string.buy_select_info_nowx), Toast.LENGTH_SHORT).show();
						} else if(!wxSdkBeSupported){
							Toast.makeText(Pay.this, getString(R.string.buy_select_info_wxsdkfail), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					cbAliPay.setChecked(true);
				}	
			}
			
		});
		
		cbAliPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					payType = "2";
					AdvLog.d(TAG, "Current pay type: " + payType);
					cbWxPay.setChecked(false);
				} else {
					cbWxPay.setChecked(true);
				}				
			}
			
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryOrderTask();
			}
			
		});
		
		parseIntentExtras();
	}
	
	/**
	 * Requires the launching intent to carry extras; every field read here feeds both the views
	 * and the later order request.
	 */
	private void parseIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		mobile = bundle.getString("buyer");
		terminal = bundle.getString("receiver");
		boxId = bundle.getString("box_id");
		price = Util.priceConvert(bundle.getString("price"));
		name = bundle.getString("flow_name");
		if(!TextUtils.isEmpty(bundle.getString("yys_type"))){
			if(bundle.getString("yys_type").equals("1")){
				yysType = getString(R.string.buy_select_num_yys_cm);
			} else if (bundle.getString("yys_type").equals("2")){
				yysType = getString(R.string.buy_select_num_yys_cu);
			} else if (bundle.getString("yys_type").equals("3")){
				yysType = getString(R.string.buy_select_num_yys_ct);
			}
		}
		
		etMessage.setText(bundle.getString("box_content"));
		// Fills the views after the fields are set, because the labels embed terminal and name.
		tvReceiver.setText(String.format(getString(R.string.present_receiver), terminal));
		tvSize.setText(String.format(getString(R.string.present_size), name));
	}

	private void showDialog() {
		if (dialog == null) {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(this, R.style.transparent_loading);
			dialog.setContentView(view);
			dialog.show();
		}
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Blocking network call, so it is run only from doInBackground. Six parameters are sent:
	 * mobile and terminal are DES-encrypted, and the rest go as plain values. The raw reply is
	 * returned unparsed.
	 */
	private String queryOrder() {
		String path = "/interfacetwo/giftpacks.asmx";
		String method = "boxsend";
		
		// Web server transfer param list
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		// Set param with DES
		String tmp = null;
		PropertyInfo param0 = new PropertyInfo();
		param0.setName("mobile");
		try {
			tmp = DES.encryptDES(mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		param0.setValue(tmp);
		propInfoList.add(param0);
		
		PropertyInfo param1 = new PropertyInfo();
		param1.setName("terminal");
		try {
			tmp = DES.encryptDES(terminal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		param1.setValue(tmp);
		propInfoList.add(param1);
		
		PropertyInfo param2 = new PropertyInfo();
		param2.setName("box_id");
		param2.setValue(boxId);
		propInfoList.add(param2);
		
		PropertyInfo param3 = new PropertyInfo();
		param3.setName("pay_type");
		param3.setValue(payType);
		propInfoList.add(param3);
		
		PropertyInfo param4 = new PropertyInfo();
		param4.setName("spbill_create_ip");
		param4.setValue(spBillCreateIp);
		propInfoList.add(param4);
		
		PropertyInfo param5 = new PropertyInfo();
		param5.setName("box_content");
		// Read at send time and trimmed, so any edits the user made to the prefilled message are
		// sent.
		param5.setValue(etMessage.getText().toString().trim());
		propInfoList.add(param5);
		
		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		String jsondata = Webservice.getInStance().connectLLH(path, method, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}
	
	// Query order task
	private void queryOrderTask() {
		// The dialog opens on the UI thread, the request runs in the background, and the reply is
		// handled back on the UI thread. payType is read when the reply arrives.
		new AsyncTask<Void, Void, String>() {

			protected void onPreExecute() {
				showDialog();
			}

			protected String doInBackground(Void... params) {
				return queryOrder();
			}

			protected void onPostExecute(String jsondata) {
				hideDialog();
				setOrderData(jsondata);
				AdvLog.d(TAG, "Query order state: " + state);
				if(state == 1){
					payTask(payType);
				}
			}
		}.execute();
	}
	
	private void setOrderData(String jsondata) {
		state = Util.getJsonState(jsondata);
		if (state == 1) {
			parseOrderJson(jsondata);
		} else {
			Toast.makeText(this, getString(R.string.buy_select_info_return_fail), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Expects a data object holding order_id (DES-encrypted), prepay_id and notify_url. If the
	 * reply has no data, the previous values are kept. A failed decryption is logged and parsing
	 * continues.
	 */
	private void parseOrderJson(String jsondata) {
		if (!TextUtils.isEmpty(jsondata)) {
			try {
				JSONObject res = new JSONObject(jsondata);
				if (res.has("data")) {
					JSONObject data = res.getJSONObject("data");
					try {
						orderId = DES.decryptDES(data.getString("order_id"));
					} catch (Exception e) {
						AdvLog.d(TAG, "In parseOrderJson error: " + e.toString());
					}
					prepayId = data.getString("prepay_id");
					notifyUrl = data.getString("notify_url");
					AdvLog.d(TAG, "Order ID: " + orderId + ", Prepay ID: " + prepayId + ", Notify URL: "+ notifyUrl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Pay task
	private void payTask(String payType) {
		if (TextUtils.equals(payType, "2")) {
			new AsyncTask<Void, Void, String>() {

				// The same text is passed as both description arguments of genRequest.
				String description = yysType + name;
				String payRequest = null;

				// The request is built on the UI thread before aliPay.pay blocks in the
				// background; the response is then parsed and forwarded by parsePayResult.
				protected void onPreExecute() {
					aliPay = AliPay.init();
					payRequest = aliPay.genRequest(orderId, description, description, price, notifyUrl);
				}

				protected String doInBackground(Void... params) {
					return aliPay.pay(Pay.this, payRequest);
				}

				protected void onPostExecute(String response) {
					aliPay.parseResponse(response);
					parsePayResult();
				}

			}.execute();
		} else if (TextUtils.equals(payType, "3")) {
			// Unlike the AliPay path, this branch neither finishes the activity nor starts the
			// target here.
			wxPay = WXPay.init();
			if(wxPay.genRequest(prepayId, target)){
				wxPay.pay();
			} else {
				AdvLog.d(TAG, "WX PayReq arguments check fail");
			}
		}
	}
	
	private void parsePayResult() {
		// "ali" in the method extra identifies the source of the result for the target activity.
		// finish then removes this screen from the back stack.
		Intent intent = new Intent(target);
		intent.putExtra("method", "ali");
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		startActivity(intent);
		finish();
	}
	
	/**
	 * Returns true only when the client is installed and supports the SDK; the timeline flag is
	 * logged but does not affect the result.
	 */
	private boolean wxCheck() {
		boolean result = true;
		if (LLH.getWxApi().isWXAppInstalled()) {
			wxInstalled = true;
		}
		AdvLog.d(TAG, "WX Client installed: " + wxInstalled);

		if (LLH.getWxApi().isWXAppSupportAPI()) {
			wxSdkBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support current SDK: "
		+ wxSdkBeSupported);

		// Compares the client's reported API level against a fixed threshold.
		if (LLH.getWxApi().getWXAppSupportAPI() >= 0x21020001) {
			wxTimelineBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support timeline post: "
		+ wxTimelineBeSupported);
		
		if(!wxInstalled || !wxSdkBeSupported){
			result = false;
		}
		
		return result;
	}
}
