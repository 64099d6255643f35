/*
 * Shows a group-buy order confirmation and lets the user choose Alipay or WeChat Pay through two
 * checkboxes kept mutually exclusive. The confirm button starts a background web-service call that
 * creates the order. The response fills the shared fields orderId, prepayId and notifyUrl, and
 * only then does payTask start the chosen payment. The Alipay result is forwarded to the activity
 * named by target, while the WeChat path hands prepayId and target to WXPay.
 */
package com.renmefen.llh.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.WXPay;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.LLH;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Paytype extends Activity {
	
	/**
	 * Log tag taken from the runtime simple class name.
	 */
	private String TAG = this.getClass().getSimpleName();
	
	private LinearLayout llBack;
	private TextView tvTitle;
	private TextView tvReceiver;	//收货人手机号
	private CheckBox cbWxPay;		//选择微信支付
	private CheckBox cbAliPay;		//选择支付宝支付
	private TextView tvProduct;
	private TextView tvPrice;
	private Button btnConfirm;
	private ImageView iv_share;
	private TextView tvHistory;
	
	/**
	 * Action string of the implicit intent that opens the result page; it is also passed to
	 * WXPay.genRequest.
	 */
	private String target = "com.renmefen.llh.group.Finish";
	/**
	 * The default "2" matches the Alipay checkbox that initial checks.
	 */
	private String payType = "2";	//支付方式，2-支付宝支付，3-微信支付
	private String buyflow_id = null;
	private String buyflow_name = null;
	private String buy_zk = null;
	/**
	 * Device IP sent as spbill_create_ip; it stays null if both the WiFi and GPRS lookups return
	 * null.
	 */
	private String spBillCreateIp = null;
	/**
	 * Status code of the last order response; only 1 lets payment proceed.
	 */
	private int state = 0;
	private String orderId = null;
	private String price = null;	//原价
	private String zhprice = null;	//折合价
	/**
	 * Read from the order response and used only by the WeChat path.
	 */
	private String prepayId = null;
	/**
	 * Read from the order response and passed into the Alipay request.
	 */
	private String notifyUrl = null;
	private String scale_price=null;//折后价
	
	/**
	 * Set to true by wxCheck when the matching check passes; nothing in this class sets them back
	 * to false.
	 */
	private boolean wxInstalled = false;
	private boolean wxSdkBeSupported = false;
	private boolean wxTimelineBeSupported = false;
	
	/**
	 * Holds the loading dialog while it is shown and null otherwise, which hideDialog relies on.
	 */
	private Dialog dialog = null;
	private AliPay aliPay = null;
	private WXPay wxPay = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_paytype);
		
		initial();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);	//must store the new intent, otherwise getIntent() will return the old one
		// Re-runs the whole setup so views, listeners and extras reflect the new intent, resetting
		// the choice to Alipay.
		initial();
	}
	
	private void initial() {
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvReceiver = (TextView) findViewById(R.id.tv_receiver);
		cbWxPay = (CheckBox) findViewById(R.id.cb_select_wx);
		cbAliPay = (CheckBox) findViewById(R.id.cb_select_ali);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		tvProduct = (TextView) findViewById(R.id.tv_product);
		tvPrice = (TextView) findViewById(R.id.tv_price);
		iv_share = (ImageView) findViewById(R.id.iv_share);		
		
		tvTitle.setText(getString(R.string.group_confirm));
		// On first creation the listeners are not attached yet, so these calls fire nothing. On a
		// new intent they do fire, and the chain ends with payType back at "2".
		cbWxPay.setChecked(false);
		cbAliPay.setChecked(true);
		
		//first to try using WIFI get ip, if fail, using GPRS
		spBillCreateIp = Util.getWifiIp(this);
		// Falls back to the GPRS address only when no WiFi IP is found.
		if (spBillCreateIp == null)
			spBillCreateIp = Util.getGprsIp();
		
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//分享功能
		iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String imgfile = Util.getScreen(v);//应该分享图文件的路径
				// Shares a screenshot of the clicked view, with its file path taken from
				// Util.getScreen.
				PubShare ps = new PubShare(Paytype.this, "13", getString(R.string.group),"", imgfile);
				ps.showAtLocation((View) Paytype.this.findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);	
			}
		});
		
		// Checking WeChat succeeds only if wxCheck passes, and it then unchecks Alipay. Unchecking
		// WeChat re-checks Alipay, so one box always stays selected. For example, a failed check
		// unchecks WeChat, which re-enters this listener with isChecked false and checks Alipay,
		// setting payType to "2".
		cbWxPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked) {
            		if (wxCheck()) {
            			payType = "3";	//微信支付
            			AdvLog.d(TAG, "Current pay type: "+payType);
            			cbAliPay.setChecked(false);
            		} else {
            			cbWxPay.setChecked(false);
            			// A missing client takes priority over an unsupported SDK when choosing
            			// the message.
            			if (! wxInstalled) {
            				Toast.makeText(Paytype.this, getString(R.string.buy_select_info_nowx), Toast.LENGTH_SHORT).show();
            			} else if (! wxSdkBeSupported) {
            				Toast.makeText(Paytype.this, getString(R.string.buy_select_info_wxsdkfail), Toast.LENGTH_SHORT).show();
            			}
            		}
            	} else {
            		cbAliPay.setChecked(true);
            	}
            }
        });
		
		// Mirror of the WeChat listener: unchecking Alipay checks WeChat, which runs wxCheck and
		// may bounce the choice back to Alipay.
		cbAliPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked) {
        			payType = "2";	//支付宝支付
        			AdvLog.d(TAG, "Current pay type: "+payType);
        			cbWxPay.setChecked(false);
        		} else {
        			cbWxPay.setChecked(true);
        		}
            }
        });
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				queryOrderTask();
			}
		});
		
		parseIntentExtras();		
	}
	
	/**
	 * 获取订单显示参数
	 */
	private void parseIntentExtras() {
		// Prices arrive as strings and are normalized with Util.priceConvert before display.
		Bundle bundle = getIntent().getExtras();		
		
		buyflow_id = bundle.getString("buyflow_id");
		buyflow_name = bundle.getString("buyflow_name");
		price = bundle.getString("price");	//原价
		price = Util.priceConvert(price);	//去掉小数点以上的0
		buy_zk = bundle.getString("buy_zk");
		scale_price=bundle.getString("scale_price"); //折后价
		scale_price=Util.priceConvert(scale_price); //折后价去掉小数点以上的0
        tvProduct.setText(bundle.getString("buyflow_name"));
        // The discounted price shown here is the same scale_price the Alipay request charges.
        tvPrice.setText("原价"+price+"元  折后价"+scale_price+"元");
		// The receiver line shows the signed-in mobile number from Variable.SYS_MOBILE.
		tvReceiver.setText(Variable.SYS_MOBILE);
	}
	
	/**
	 * 显示加载进度条
	 */
	private void showDialog()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View loginLayout = inflater.inflate(R.layout.pub_page_loading,null);
		// Stored in the field so hideDialog can dismiss it later.
		dialog = new Dialog(this,R.style.transparent_loading);
		dialog.setContentView(loginLayout);
		dialog.show();
	}

	/**
	 * 隐藏加载进度条
	 */
	private void hideDialog() {
		if(dialog != null) {
			dialog.dismiss();
			// Clearing the field makes any further hideDialog call do nothing.
			dialog = null;
		}
	}
	
	/**
	 * 生成WebService请求参数并获取响应数据
	 * @return String, json data
	 */
	private String queryOrder() {
		//1. put the parameters to query order
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		
		// The mobile number is DES-encrypted before sending; if encryption throws, the parameter
		// goes out with a null value.
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypted = null;
		try {
			encrypted = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);
		
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("buyflow_id");
		propInfo1.setValue(buyflow_id);
		propInfoList.add(propInfo1);
		
		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("pay_type");	//支付类型，"2"-支付宝支付，"3"-微信支付
		propInfo2.setValue(payType);
		propInfoList.add(propInfo2);
		
		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("spbill_create_ip");
		propInfo3.setValue(spBillCreateIp);
		propInfoList.add(propInfo3);
		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		
		//2. query the web service and get the response
		String jsondata = Webservice.getInStance().connectLLH(
				"/interfacetwo/box.asmx", "boxadd", propInfoList);
		
		// Returned unparsed; setOrderData interprets it on the UI thread.
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}
	
	/**
	 * 获取订单数据，并进行支付
	 */
	private void queryOrderTask() {
		// onPreExecute and onPostExecute run on the UI thread, while the network call in
		// doInBackground runs off it, as Android requires for network access.
		AsyncTask<Void, Void, String> queryOrderTask = new AsyncTask<Void, Void, String> () {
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
				
				//parse the response json data
				setOrderData(jsondata);
				
				AdvLog.d(TAG, "Query order state: " + state);
				// payType is read when the response arrives, not when the request was built.
				if (state == 1) {
					//pay task
					payTask(payType);
				}
			}
		};
		
		queryOrderTask.execute();
	}
	
	
	/**
	 * 解析订单响应数据
	 * @param jsondata, String, 响应数据
	 */
	private void setOrderData(String jsondata) {
		//parse the response json data
		state = Util.getJsonState(jsondata);
		// Any state other than 1 shows a toast saying the user has already joined the group buy.
		if (state == 1) {
			parseOrderJson(jsondata);
		} else {
			Toast.makeText(this, "你已经参加团购了呦", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 解析订单数据
	 * @param jsondata, String, json格式(可能经过加密)的订单数据
	 */
	private void parseOrderJson(String jsondata) {
		// An empty response, or one without a "data" key, leaves the order fields with their
		// previous values.
		boolean empty = TextUtils.isEmpty(jsondata);
		try {
			if (!empty) {
				JSONObject jsonObject = new JSONObject(jsondata);
				if (jsonObject.has("data")) {
					//transfer the string data to json object
					JSONObject item = jsonObject.getJSONObject("data");
					
					//get order related parameters
					try {
						// order_id arrives DES-encrypted. If decryption fails, orderId keeps its
						// old value while prepay_id and notify_url are still read.
						orderId = DES.decryptDES(item.getString("order_id"));
					} catch(Exception e) {
						AdvLog.d(TAG, "In parseOrderJson error: " + e.toString());
					}
					
					// A missing key throws a JSONException, which is caught below, so the fields
					// after it stay unchanged.
					prepayId = item.getString("prepay_id");
					notifyUrl = item.getString("notify_url");
					
					AdvLog.v(TAG, "Order ID: " + orderId + ", Prepay ID: " + prepayId + ", Notify URL: " + notifyUrl);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 支付操作
	 * @param payType, 支付类型，"2"-支付宝支付，"3"-微信支付
	 */
	private void payTask(String payType) {
		// "2" pays through Alipay in a background task, "3" calls WXPay directly on this thread,
		// and any other value does nothing.
		if (TextUtils.equals(payType, "2")) {
			//AliPay
			AsyncTask<Void, Void, String> payTask = new AsyncTask<Void, Void, String> () {
				
				// These initializers run when the task is constructed on the UI thread, capturing
				// the product name as both subject and body.
				String subject = tvProduct.getText().toString();
				String body = tvProduct.getText().toString();
				
				String payRequest = null;
				
				@Override
				protected void onPreExecute() {
					//pay
					aliPay = AliPay.init();
					// The request is built on the UI thread from the order fields that were just
					// filled, charging the discounted price.
					payRequest = aliPay.genRequest(orderId, subject, body, scale_price, notifyUrl);
				}
	
				@Override
				protected String doInBackground(Void... params) {
					// The blocking Alipay call runs off the UI thread, and its result string is
					// handled in onPostExecute.
					return aliPay.pay(Paytype.this, payRequest);
				}
				
				@Override
				protected void onPostExecute(final String resultJson) {
					aliPay.parseResponse(resultJson);					
					parsePayResult();
				}
				
			};
			
			payTask.execute();
		} else if (TextUtils.equals(payType, "3")) {
			//WXPay
			wxPay = WXPay.init();
			// If the arguments fail genRequest, the failure is only logged. The WeChat payment
			// result is not handled in this class.
			if (wxPay.genRequest(prepayId, target)) {
				wxPay.pay();
			} else {
				AdvLog.d(TAG, "WX PayReq arguments check fail");
			}
		}
	}
	
	/**
	 * 支付结果在新页面进行显示
	 */
	private void parsePayResult() {
		// Opens the result page by action name, passing the payment method and Alipay's parsed
		// status, result and memo.
		Intent intent = new Intent(target);
		//AliPay current
		intent.putExtra("method", "ali");
		intent.putExtra("resultStatus", aliPay.getResultStatus());
		intent.putExtra("result", aliPay.getResult());
		intent.putExtra("memo", aliPay.getMemo());
		
		startActivity(intent);
		// Finishing removes this page, so going back does not return to an order that was already
		// submitted.
		finish();
	}
	
	/**
	 * 检查系统是否安装微信客户端并支持微信SDK，如支持返回true，不支持返回false
	 */
	private boolean wxCheck() {
		// 判断是否安装了微信客户端
		if (LLH.getWxApi().isWXAppInstalled()) {
			// Each flag is raised only here and never cleared, so once true it stays true for this
			// activity instance.
			wxInstalled = true;
		}
		AdvLog.d(TAG, "WX Client installed: " + wxInstalled);
		
		// 判断微信客户端是否支持当前SDK版本
		if (LLH.getWxApi().isWXAppSupportAPI()) {
			wxSdkBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support current SDK: " + wxSdkBeSupported);
		
		// 判断微信客户端是否支持发送朋友圈
		if (LLH.getWxApi().getWXAppSupportAPI() >= 0x21020001) {
			wxTimelineBeSupported = true;
		}
		AdvLog.d(TAG, "WX Client support timeline post: " + wxTimelineBeSupported);
		
		// Returns true only when the client is installed and supports the SDK; timeline support is
		// logged but does not affect the result.
		if (! wxInstalled || ! wxSdkBeSupported) {
			return false;
		}
		
		return true;
	}

}
