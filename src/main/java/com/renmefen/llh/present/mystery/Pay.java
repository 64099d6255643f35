/*
 * Collects a mystery-gift order and pays for it with Alipay or WeChat. initial() binds the views
 * and listeners, resolves the client IP and fills the form from intent extras. onNewIntent runs it
 * again so a reused instance shows the new extras. Confirm starts queryOrderTask, which sends the
 * order to the "boxsend" SOAP method off the UI thread. When the state is 1, the stored order id,
 * prepay id and notify URL are handed to the selected payment SDK by payTask. An Alipay result is
 * forwarded to the target activity under method "ali". These steps share state only through
 * fields, so payType and the order fields must be set before payTask reads them.
 */
package com.renmefen.llh.present.mystery;

import android.app.Activity;
import android.app.Dialog;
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
	
	private String TAG = getClass().getSimpleName();
	
	/**
	 * Used as the intent action in parsePayResult and passed to WXPay.genRequest, so it must stay
	 * equal to the result screen's class name.
	 */
	private String target = "com.renmefen.llh.present.mystery.Finish";
	/**
	 * Sent as pay_type and used to choose the branch in payTask. The checkbox listeners keep it in
	 * step with the box that is checked.
	 */
	private String payType = "2"; // 2 = 支付宝，3 = 微信
	private String mobile = null;
	private String terminal = null;
	private String boxId = null;
	private String spBillCreateIp = null;
	
	/**
	 * Assigned from Util.getJsonState in setOrderData. Only 1 leads on to payment.
	 */
	private int state = 0; // 1: order query succeeded
	                       // other: order query failed
	private String orderId = null;
	private String price = null;
	private String prepayId = null;
	private String notifyUrl = null;
	private String name = null;
	private String yysType = null;
	
	/**
	 * Non-null exactly while the loading dialog is up. showDialog and hideDialog use null as their
	 * flag.
	 */
	private Dialog dialog = null;
	
	private LinearLayout llBack = null;
	private TextView tvTitle = null;
	private ImageView ivHistory = null;
	
	private EditText etMessage = null;
	
	// Present receiver terminal
	private TextView tvReceiver = null;

	// Gift size
	private TextView tvSize = null;

	// WX Pay select check box
	private CheckBox cbWxPay = null;

	// Ali Pay select check box
	private CheckBox cbAliPay = null;

	// Confirm button
	private Button btnConfirm = null;
	
	// Ali Pay Obj
	private AliPay aliPay = null;
	
	// WX Pay Obj
	private WXPay wxPay = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.present_mystery_pay);
		
		initial();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent() in parseIntentExtras return the new
		// extras, not the ones the activity was created with.
		this.setIntent(intent);
		initial();
	}
	
	private void initial() {
		llBack = (LinearLayout)findViewById(R.id.ll_back);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		ivHistory = (ImageView)findViewById(R.id.iv_history);
		
		etMessage = (EditText)findViewById(R.id.et_message);
		tvReceiver = (TextView)findViewById(R.id.tv_receiver);
		tvSize = (TextView)findViewById(R.id.tv_size);
		cbWxPay = (CheckBox)findViewById(R.id.cb_select_wx);
		cbAliPay = (CheckBox)findViewById(R.id.cb_select_ali);
		btnConfirm = (Button)findViewById(R.id.btn_confirm);
		
		tvTitle.setText(R.string.present);
		
		/*
		 * Set WX pay and Ali pay's default select state
		 */
		cbWxPay.setChecked(false);
		// On the first run no listener is attached yet, so payType relies on its "2" default to
		// match this checked Alipay box.
		cbAliPay.setChecked(true);
		
		// The Wi-Fi address is tried first and the mobile-data address is used only when it is
		// null. The result is sent as spbill_create_ip.
		spBillCreateIp = Util.getWifiIp(this);
		if (spBillCreateIp == null) {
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
		
		cbWxPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The two boxes behave as a pair: unchecking either one re-checks the other.
				// Checking WeChat holds only if wxCheck passes.
				if(isChecked) {
					if(wxCheck()) {
						payType = "3";
						AdvLog.d(TAG, "Current pay type: " + payType);
						cbAliPay.setChecked(false);
					} else {
						// Unchecking here re-enters this listener with false, which re-checks
						// Alipay, so payType stays "2".
						cbWxPay.setChecked(false);
						// The toast reports the first failed check, using the flags wxCheck just
						// set: a missing client before an unsupported SDK.
						if(!wxInstalled) {
							Toast.makeText(Pay.this, getString(R.string.buy_select_info_nowx), Toast.LENGTH_SHORT).show();
						} else {
							if(!wxSdkBeSupported) {
								Toast.makeText(Pay.this, getString(R.string.buy_select_info_wxsdkfail), Toast.LENGTH_SHORT).show();
							}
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
	
	private void parseIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		// yys_type "1", "2" and "3" map to three carrier strings. Any other value leaves yysType
		// unchanged, and it feeds the Alipay description.
		mobile = bundle.getString("buyer");
		terminal = bundle.getString("receiver");
		boxId = bundle.getString("box_id");
		price = Util.priceConvert(bundle.getString("price"));
		name = bundle.getString("flow_name");
		if(!TextUtils.isEmpty(bundle.getString("yys_type"))) {
			if(bundle.getString("yys_type").equals("1")) {
				yysType = getString(R.string.buy_select_num_yys_cm);
			} else if(bundle.getString("yys_type").equals("2")) {
				yysType = getString(R.string.buy_select_num_yys_cu);
			} else if(bundle.getString("yys_type").equals("3")) {
				yysType = getString(R.string.buy_select_num_yys_ct);
			}
		}
		etMessage.setText(bundle.getString("box_content"));
		tvReceiver.setText(String.format(getString(R.string.present_receiver), terminal));
		tvSize.setText(String.format(getString(R.string.present_size), name));
	}
	
	private void showDialog() {
		// The null guard stops a second dialog being stacked when a query starts while one is
		// already showing.
		if (dialog == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(this, R.style.transparent_loading);
			dialog.setContentView(view);
			dialog.show();
		}
	}
	
	private void hideDialog() {
		if(dialog != null){
			dialog.dismiss();
			// Clearing the field lets the next showDialog inflate a fresh dialog.
			dialog = null;
		}
	}
	
	private String queryOrder() {
		// Setup order info to server and get order info from server
		// SOAP API
		String url = "/interfacetwo/giftpacks.asmx";
		String method = "boxsend";
		ArrayList<PropertyInfo> array = new ArrayList<PropertyInfo>();
		
		String encrypted = null;
		PropertyInfo info = new PropertyInfo();
		info.setName("mobile");
		try {
			// Only mobile and terminal are DES-encrypted. Box id, pay type, IP and message go out
			// as plain values.
			encrypted = DES.encryptDES(mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.setValue(encrypted);
		array.add(info);
		
		PropertyInfo info1 = new PropertyInfo();
		info1.setName("terminal");
		try {
			encrypted = DES.encryptDES(terminal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info1.setValue(encrypted);
		array.add(info1);
		
		PropertyInfo info2 = new PropertyInfo();
		info2.setName("box_id");
		info2.setValue(boxId);
		array.add(info2);
		
		PropertyInfo info3 = new PropertyInfo();
		info3.setName("pay_type");
		info3.setValue(payType);
		array.add(info3);
		
		PropertyInfo info4 = new PropertyInfo();
		info4.setName("spbill_create_ip");
		info4.setValue(spBillCreateIp);
		array.add(info4);
		
		PropertyInfo info5 = new PropertyInfo();
		info5.setName("box_content");
		// Takes the message as currently edited, trimmed, not the original box_content extra.
		info5.setValue(etMessage.getText().toString().trim());
		array.add(info5);
		
		AdvLog.d(TAG, "Transfered params :" + array.toString());
		// The raw JSON reply is returned to onPostExecute, which parses it on the UI thread.
		String jsondata = Webservice.getInStance().connectLLH(url, method, array);
        AdvLog.d(TAG, "Response json data is " + jsondata);
        
        return jsondata;
	}
	
	/**
	 * Implement async task of query order to server
	 */
	private void queryOrderTask() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. Each
		// Confirm click starts a new task.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return queryOrder();
			}

			@Override
			protected void onPostExecute(String json) {
				hideDialog();
				// setOrderData must run before state is tested, because it is what assigns state.
				setOrderData(json);
				AdvLog.d(TAG, "Query order state: " + state);
				if(state == 1) { // Query order success
					payTask(payType);
				}
			}
		};
		task.execute();
	}
	
	private void setOrderData(String jsondata) {
		// Any state other than 1 shows the failure toast and leaves the order fields as they were.
		state = Util.getJsonState(jsondata);
		if(state == 1) {
			parseOrderJson(jsondata);
		} else {
			Toast.makeText(this, getString(R.string.buy_select_info_return_fail), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void parseOrderJson(String json) {
		// An empty reply or one without "data" leaves orderId, prepayId and notifyUrl holding
		// their previous values.
		boolean isEmpty = TextUtils.isEmpty(json);
		JSONObject obj;
		try {
			if (!isEmpty) {
				obj = new JSONObject(json);
				if (obj.has("data")) {
					JSONObject objData;
					objData = obj.getJSONObject("data");
					// JSON keys of order
					try {
						// order_id arrives encrypted. If decryption fails it is only logged and
						// orderId keeps its old value.
						orderId = DES.decryptDES(objData.getString("order_id"));
					} catch (Exception e) {
						AdvLog.d(TAG, "In parseOrderJson error: "
								+ e.toString());
					}
					// A missing key makes getString throw JSONException, which skips the fields
					// after it and lands in the outer catch.
					prepayId = objData.getString("prepay_id");
					notifyUrl = objData.getString("notify_url");
					AdvLog.d(TAG, "Order ID: " + orderId
							+ ", Prepay ID: " + prepayId + ", Notify URL: "
							+ notifyUrl);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Start Ali Pay or WX Pay for the queried order
	 * 
	 * @param payType
	 *            pay type: 2 = Ali Pay, 3 = WX Pay
	 */
	private void payTask(String payType) {
		// Alipay order info
		if (TextUtils.equals(payType, "2")) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				// The carrier text and gift name are joined into one description, which genRequest
				// receives as both of its text arguments.
				String desc = yysType + name;
				String payInfo = null;

				@Override
				protected void onPreExecute() {
					// The request string is built on the UI thread. aliPay.pay runs on the worker,
					// and its result is parsed back on the UI thread.
					aliPay = AliPay.init();
					payInfo = aliPay.genRequest(orderId, desc, desc, price, notifyUrl);
				}

				@Override
				protected String doInBackground(Void... params) {
					return aliPay.pay(Pay.this, payInfo);
				}

				@Override
				protected void onPostExecute(String result) {
					aliPay.parseResponse(result);
					parsePayResult();
				}
			};
			task.execute();
		} else if (TextUtils.equals(payType, "3")) {
			// WX order info
			wxPay = WXPay.init();
			// If the arguments are rejected, the failure is only logged. This branch does not
			// start the result screen itself.
			if(wxPay.genRequest(prepayId, target)) {
				wxPay.pay();
			} else {
				AdvLog.d(TAG, "WX PayReq arguments check fail");
			}
		}
	}
	
	private void parsePayResult() {
		// Carries method "ali", which the result screen uses to read resultStatus. finish() then
		// removes this form from the back stack.
		Intent intent = new Intent(target);
		intent.putExtra("method", "ali");
		// Parse pay result
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		startActivity(intent);
		finish();
	}
	
	/**
	 * wxCheck only ever sets these flags to true, and the WeChat checkbox listener reads them to
	 * choose its toast.
	 */
	private boolean wxInstalled = false;
	private boolean wxSdkBeSupported = false;
	private boolean wxTimelineBeSupported = false;
	
	/**
	 * Check WX Pay base environment
	 * 
	 * @return boolean
	 */
	private boolean wxCheck() { 
		// check current client install state
		if(LLH.getWxApi().isWXAppInstalled()){
			wxInstalled = true;
		}
		AdvLog.d(TAG, "WX Client installed: " + wxInstalled);
		
		// check current sdk be support
		if(LLH.getWxApi().isWXAppSupportAPI()) {
			wxSdkBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support current SDK: " + wxSdkBeSupported);
		
		// check WX Timeline publish be support
		if(LLH.getWxApi().getWXAppSupportAPI() >= 0x21020001) {
			wxTimelineBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support timeline post: " + wxTimelineBeSupported);
		
		// True only when the client is installed and supports the SDK.
		return !wxInstalled || !wxSdkBeSupported ? false : true;
	}
}
