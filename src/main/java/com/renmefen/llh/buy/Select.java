/*
 * Lets the user choose one of two payment channels for an order described by the intent extras,
 * places the order with a web service, and then starts payment. initial binds the views, links the
 * two check boxes so exactly one stays checked and payType follows it, and reads the extras. The
 * confirm button runs queryOrderTask, which calls queryOrder off the UI thread. setOrderData then
 * stores the state and, when the state is 1, the order id, prepay id and notify URL in fields, and
 * only after that does payTask read them. The "2" path pays and forwards its own result to target,
 * while the "3" path only hands a request to WXPay.
 */
package com.renmefen.llh.buy;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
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

public class Select extends Activity {

	private String TAG = getClass().getSimpleName();
	/**
	 * Used as the Intent action in parsePayResult, and also joined with "&" and shareType as the
	 * extra passed to the "3" path's request.
	 */
	private String target = "com.renmefen.llh.buy.Finish";
	
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageView ivHistory;
	private TextView tvProduct, tvPrice, tvMobileNum, tvBuyer;
	private CheckBox cbWxPay, cbAliPay;
	private Button btnConfirm;
	/**
	 * "2" matches the Ali box, which initial checks by default, and "3" is used while the WX box
	 * is checked. The value is sent as pay_type and selects the branch in payTask.
	 */
	private String payType = "2";
	
	private String mobile = null;
	private String terminal = null;
	private String flowId = null;
	
	private String spBillCreateIp = null;
	
	private String source = null;
	/**
	 * Result code of the last order query; only 1 lets payment start.
	 */
	private int state = 0;
	
	private String orderId = null;
	private String price = null;
	
	private String prepayId = null;
	private String notifyUrl = null;
	
	private String yysType = null;
	/**
	 * Stays "1" unless parseIntentExtras maps source "1", "2" or "3" to "2", "3" or "4"; for
	 * example, source "2" gives "3".
	 */
	private String shareType = "1";
	
	/**
	 * Only wxCheck sets these flags, and it only ever sets them to true.
	 */
	private boolean wxInstalled = false, wxSdkBeSupported=false, wxTimelineBeSupported=false;
	
	private Dialog dialog = null;
	
	private AliPay aliPay = null;
	private WXPay wxPay = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_select);
		
		initial();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent must come before initial so that parseIntentExtras reads the new extras rather
		// than those from creation.
		setIntent(intent);
		initial();
	}
	
	private void initial(){
		
		llBack = (LinearLayout)findViewById(R.id.ll_back);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		ivHistory = (ImageView)findViewById(R.id.iv_history);
		tvProduct = (TextView)findViewById(R.id.tv_product);
		tvPrice = (TextView)findViewById(R.id.tv_price);
		tvMobileNum = (TextView)findViewById(R.id.tv_receiver);
		tvBuyer = (TextView)findViewById(R.id.tv_buyer);
		cbWxPay = (CheckBox)findViewById(R.id.cb_select_wx);
		cbAliPay = (CheckBox)findViewById(R.id.cb_select_ali);
		btnConfirm = (Button)findViewById(R.id.btn_confirm);
		
		tvTitle.setText(getString(R.string.buy_select_title));
		// These calls run before any listener is attached, so they set the default without
		// changing payType.
		cbWxPay.setChecked(false);
		cbAliPay.setChecked(true);
		
		// Fall back to the mobile data address when no Wi-Fi address is available
		spBillCreateIp = Util.getWifiIp(this);
		if(spBillCreateIp == null)
			spBillCreateIp = Util.getGprsIp();
		
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Select.this.finish();
			}
		});
		
		ivHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Select.this, History.class);
				startActivity(intent);
			}
		});
		
		// Checking this box runs wxCheck. On success payType becomes "3" and the Ali box is
		// unchecked; that box's listener then asks to check this box, which is already checked, so
		// nothing more happens. On failure this box is reset, which re-enters this listener with
		// false and checks the Ali box again.
		cbWxPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(wxCheck()){
						payType = "3";
						AdvLog.d(TAG, "Current pay type: " + payType);
						cbAliPay.setChecked(false);
					}
					else{
						cbWxPay.setChecked(false);
						if(!wxInstalled)
							Toast.makeText(Select.this, getString(R.string.buy_select_info_nowx), Toast.LENGTH_SHORT).show();
						else if(!wxSdkBeSupported)
							Toast.makeText(Select.this, getString(R.string.buy_select_info_wxsdkfail), Toast.LENGTH_SHORT).show();
					}
				}
				else
					cbAliPay.setChecked(true);
			}
		});
		
		// Mirrors the WX listener: unchecking this box checks the WX box, which runs wxCheck and
		// may bounce back here.
		cbAliPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					payType = "2";
					AdvLog.d(TAG, "Current pay type: " + payType);
					cbWxPay.setChecked(false);
				}
				else
					cbWxPay.setChecked(true);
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
	 * Reads buyer, receiver, flow_id, price and source from the extras; the screen labels are
	 * filled only when yys_type is non-empty.
	 */
	private void parseIntentExtras(){
		Bundle bundle = getIntent().getExtras();
		mobile = bundle.getString("buyer");
		terminal = bundle.getString("receiver");
		flowId = bundle.getString("flow_id");
		// The converted price is both shown on screen and passed to the Ali request.
		price = Util.priceConvert(bundle.getString("price"));
		source = bundle.getString("source");
		
		if(TextUtils.equals(source, "1"))
			shareType = "2";
		else if(TextUtils.equals(source, "2"))
			shareType = "3";
		else if(TextUtils.equals(source, "3"))
			shareType = "4";
			
		if(!TextUtils.isEmpty(bundle.getString("yys_type"))){
			if(bundle.getString("yys_type").equals("1"))
				yysType =getString(R.string.buy_select_num_yys_cm);
			else if(bundle.getString("yys_type").equals("2"))
				yysType =getString(R.string.buy_select_num_yys_cu);
			else if(bundle.getString("yys_type").equals("3"))
				yysType =getString(R.string.buy_select_num_yys_ct);
			
			tvProduct.setText(yysType + bundle.getString("flow_name"));
			tvPrice.setText(price + " 元");
			tvMobileNum.setText(terminal);
			tvBuyer.setText(mobile);
		}
	}
	
	/**
	 * Builds and shows a dialog only when none is held, so a repeated call does not stack dialogs;
	 * hideDialog clears the reference so the next call builds a new one.
	 */
	private void showDialog(){
		View loadingView = null;
		if(dialog == null){
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loadingView = inflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(this, R.style.transparent_loading);
			dialog.setContentView(loadingView);
			dialog.show();
		}
	}
	
	private void hideDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	// Return json data
	private String queryOrder(){
		// Runs in doInBackground and builds six SOAP properties: mobile, terminal and flow_id are
		// DES-encrypted, while pay_type, spbill_create_ip and source are sent as they are.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("mobile");
		
		String encryptedParam = null;
		// Encryption exceptions are printed and not rethrown.
		try {
			encryptedParam = DES.encryptDES(mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		propInfo1.setValue(encryptedParam);
		propInfoList.add(propInfo1);
		
		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("terminal");
		
		try {
			encryptedParam = DES.encryptDES(terminal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		propInfo2.setValue(encryptedParam);
		propInfoList.add(propInfo2);
		
		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("flow_id");
		
		try {
			encryptedParam = DES.encryptDES(flowId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		propInfo3.setValue(encryptedParam);
		propInfoList.add(propInfo3);
		
		PropertyInfo propInfo4 = new PropertyInfo();
		propInfo4.setName("pay_type");
		propInfo4.setValue(payType);
		propInfoList.add(propInfo4);
		
		PropertyInfo propInfo5 = new PropertyInfo();
		propInfo5.setName("spbill_create_ip");
		propInfo5.setValue(spBillCreateIp);
		propInfoList.add(propInfo5);
		
		PropertyInfo propInfo6 = new PropertyInfo();
		propInfo6.setName("source");
		propInfo6.setValue(source);
		propInfoList.add(propInfo6);
		
		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		
		// A blocking network call; its response string goes back unchanged, through onPostExecute,
		// to setOrderData.
		String jsondata = Webservice.getInStance().connectLLH(Util.second_level_Flow + Util.third_level_Flow, Util.orderAddTwo_url, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}
	
	private void queryOrderTask(){
		new AsyncTask<Void, Void, String>(){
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
				// Runs on the UI thread. payTask gets the payType field as it stands when the
				// response arrives, not when the button was pressed.
				hideDialog();
				setOrderData(jsondata);
				
				AdvLog.d(TAG, "Query order state: " + state);
				if(state == 1)
					payTask(payType);
			}
		}.execute();
	}
	
	private void setOrderData(String jsondata){
		// Any state other than 1 shows a failure toast and skips payment.
		state = Util.getJsonState(jsondata);
		
		if(state == 1)
			parseOrderJson(jsondata);
		else
			Toast.makeText(this, getString(R.string.buy_select_info_return_fail), Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Fills orderId, prepayId and notifyUrl from the "data" object. A decryption failure is logged
	 * and leaves orderId unchanged. A missing prepay_id or notify_url throws JSONException, which
	 * the outer catch prints, and any field not yet reached keeps its earlier value.
	 */
	private void parseOrderJson(String jsondata){
		boolean isEmpty = TextUtils.isEmpty(jsondata);
		JSONObject jsonObj = null;
		try {
			if(!isEmpty){
				jsonObj = new JSONObject(jsondata);
				if (jsonObj.has("data")) {
					JSONObject jsondataObj = null;
					jsondataObj = jsonObj.getJSONObject("data");
					
					// orderId is encrypted and need to decrypt it
					try {
						orderId = DES.decryptDES(jsondataObj.getString("order_id"));
					} catch (Exception e) {
						AdvLog.d(TAG, "In parseOrderJson error: " + e.toString());
					}
					
					prepayId = jsondataObj.getString("prepay_id");
					notifyUrl = jsondataObj.getString("notify_url");
					AdvLog.d(TAG, "Order ID: " + orderId + ", Prepay ID: " + prepayId + ", Notify URL: " + notifyUrl);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void payTask(String payType){
		
		// On the Ali path, subject and body both come from the product label. The request is built
		// on the UI thread, aliPay.pay runs in the background, and the response is parsed back on
		// the UI thread before parsePayResult.
		if(TextUtils.equals(payType, "2")){
			new AsyncTask<Void, Void, String>(){
				
				String subject = tvProduct.getText().toString();
				String body = tvProduct.getText().toString();
				String payRequest = null;
				
				@Override
				protected void onPreExecute() {
					
					aliPay = AliPay.init();
					payRequest = aliPay.genRequest(orderId, subject, body, price, notifyUrl);
				}

				@Override
				protected String doInBackground(Void... arg0) {
					return aliPay.pay(Select.this, payRequest);
				}
				
				@Override
				protected void onPostExecute(String response) {
					aliPay.parseResponse(response);
					parsePayResult();
				}
			}.execute();
		}
		else if(TextUtils.equals(payType, "3")){
			
			// The WX path runs synchronously and does not navigate. The request gets prepayId
			// plus, for example, "com.renmefen.llh.buy.Finish&3"; when genRequest returns false,
			// only a log line is written.
			wxPay = WXPay.init();
			boolean argsCheck = wxPay.genRequest(prepayId, target + "&" + shareType);
			
			if(argsCheck)
				wxPay.pay();
			else
				AdvLog.d(TAG, "WX PayReq arguments check fail");
		}
	}
	
	/**
	 * Opens the activity for action target with method "ali", share_type and the three values
	 * aliPay parsed, then finishes so that Back does not return to this screen.
	 */
	private void parsePayResult(){
		Intent intent = new Intent(target);
		intent.putExtra("method", "ali");
		intent.putExtra("share_type", shareType);
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		
		startActivity(intent);
		finish();
	}
	
	// Check Weixin Pay
	private boolean wxCheck(){
		
		// Queries LLH.getWxApi three times and returns true only when both the installed check and
		// the SDK support check hold. The timeline flag compares the reported API level with the
		// fixed value 0x21020001 and is only logged here.
		if(LLH.getWxApi().isWXAppInstalled())
			wxInstalled = true;
		AdvLog.d(TAG, "WX Client installed: " + wxInstalled);
		
		if(LLH.getWxApi().isWXAppSupportAPI())
			wxSdkBeSupported = true;
		AdvLog.d(TAG, "WX Client support current SDK: " + wxSdkBeSupported);
		
		if(LLH.getWxApi().getWXAppSupportAPI() >= 0x21020001)
			wxTimelineBeSupported = true;
		AdvLog.d(TAG, "WX Client support timeline post: " + wxTimelineBeSupported);
		
		if(!wxInstalled || !wxSdkBeSupported)
			return false;
		else
			return true;
	}
}
