/*
 * Runs payment for an existing order, confirmed by an SMS verification code. The order id and flow
 * name come from the launching Intent, and the phone number comes from Util.phone. The code button
 * sends the DES-encrypted phone and the order id on a background task; a state of 1 starts a
 * 60-second countdown that locks the button. The pay button needs a non-empty code and sends
 * phone, order id, buy way and code; a state of 1 opens OrderResultActivity with the flow name and
 * closes this screen. Both requests map a null or empty reply to the local code 23, and when
 * Util.debug is set they skip the network and return a fixed reply with state 1.
 */
package com.renmefen.llh.activity.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class OrderPayActivity extends Activity implements View.OnClickListener{

	private ImageView imageview_back;
	private TextView title_name;
	private TextView tv_state_pay;
	private ImageView iv_state_pay;
	
	private TextView tv_phone;
	private EditText edt_code;
	private Button btn_code;
	private Button btn_pay;
	
	/**
	 * Read from tv_phone on the UI thread when a code is requested, then used by searchCode on the
	 * worker thread.
	 */
	private String phone;
	private String order_id;
	/**
	 * Set in onClick just before payOrderTask, and read by orderPay on the worker thread.
	 */
	private String code;
	private String flow_name;
	
	/**
	 * Holds the most recent countdown; changeBtnCode replaces it after each successful send.
	 */
	private TimeCount time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.orderpay);
		
		imageview_back=(ImageView)this.findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(this);
		
		title_name=(TextView)this.findViewById(R.id.title_name);
		title_name.setText("订单支付");
		
		tv_state_pay =(TextView)this.findViewById(R.id.tv_state_pay);
		iv_state_pay =(ImageView)this.findViewById(R.id.iv_state_pay);
		
		tv_state_pay.setTextColor(this.getResources().getColor(R.color.orderstate));
		iv_state_pay.setImageResource(R.drawable.ordertype_select);
		
		Intent intent = getIntent();
		order_id = intent.getStringExtra("order_id");
		flow_name = intent.getStringExtra("flow_name");
		
		tv_phone = (TextView)this.findViewById(R.id.tv_phone);
		// The code request reads this text back, but orderPay encrypts Util.phone directly.
		tv_phone.setText(Util.phone);
		
		edt_code = (EditText)this.findViewById(R.id.edt_code);
		
		btn_code =(Button)this.findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		
		btn_pay=(Button)this.findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imageview_back:
			this.onBackPressed();
			break;
		case R.id.btn_code:
			phone = tv_phone.getText().toString().trim();
			searchCodeTask();
			break;
		case R.id.btn_pay:
			code = edt_code.getText().toString();
			// An empty code shows a toast and returns, so no pay request is sent.
			if (code == null || code.equals("")){
				Util.showToast(this, "请输入验证码");
				return;
			}
			payOrderTask();
			break;
		}
	}
	
	/** 请求获取验证码  ，成功则开始倒计时*/
	private void searchCodeTask(){
		AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... params) {
				return searchCode();
			}
			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// 23 is a local marker for "no reply" and is kept apart from server states; a
				// reply without a usable state becomes 0 and gets the generic failure toast.
				if (jsondata == null || jsondata.equals("")){
					ret = 23;
				}else{
					Bundle bundle = praseCodeData(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch(ret){
					case 1:
						Util.showToast(OrderPayActivity.this, "验证码已发送，在5分钟内输入有效");
						// The countdown starts only on state 1, so the button stays clickable
						// after any failure.
						changeBtnCode();
						break;
					case 21:
						Util.showToast(OrderPayActivity.this, "获取验证码已达到今日上限");
						break;
					case 7:
						Util.showToast(OrderPayActivity.this, "该手机号并非移动号码");
						break;
					case 23:
						Util.showToast(OrderPayActivity.this, "网络连接失败，请稍后重试");
						break;
					default:
						Util.showToast(OrderPayActivity.this, "获取验证码失败，请稍后重试");
						break;
				}	
			}
		};
		task.execute();
	}
	
	/** 请求获取验证码*/
	private String searchCode() {
		ArrayList<PropertyInfo> proInfoList =  new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		// If encryption throws, the mobile parameter is sent as the empty string.
		String str = "";
		try {
			str = DES.encryptDES(phone);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("order_id");
		proInfo1.setValue(order_id);
		proInfoList.add(proInfo1);
	
		String jsondata = "";
		// Debug mode returns a fixed success reply without any network call.
		if(Util.debug){
			jsondata = "{'state':1,'yzm':'999999'}";
		}else{
			ConnectWebservice2 connmsg = ConnectWebservice2.getInStance();
			// A null or empty result is handled in onPostExecute as code 23.
			jsondata = connmsg.connectLLH(Util.second_level_Flow,Util.third_level_Flow,Util.getFlowCode_url,proInfoList);
		}
		return jsondata;
	}
	
	/** 解析获取验证码的返回数据*/
	private Bundle praseCodeData(String jsondata){
//		state	结果状态码	1
//		yzm	验证码	00
		Bundle bundle = new Bundle();
		// Android's JSONObject.getString turns a number into text, so the reply {'state':1} gives
		// "1", which parses to 1; malformed JSON or a missing state leaves the bundle without a
		// state.
		try{
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("yzm")){
				String yzm = jsonObject.getString("yzm");
				bundle.putString("yzm", yzm);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return bundle;
	}
	
	protected void changeBtnCode() {
		// Runs for 60000 ms and ticks every 1000 ms; with 45500 ms left, integer division shows
		// 45.
		time = new TimeCount(60000, 1000);
		time.start();
	}
	
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕
			// Restores the label, background and clickability that onTick changed.
			btn_code.setText("获取验证码");
			btn_code.setBackgroundResource(R.drawable.get_code_click);
			btn_code.setClickable(true);
			time.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程
			// Applied on every tick so the button can't start a second request while the countdown
			// runs.
			btn_code.setClickable(false);// 防止重复点击
			btn_code.setText("(" + millisUntilFinished / 1000 +")重新获取");
			btn_code.setBackgroundResource(R.drawable.get_code_unclick);
		}

	}
	
	/** 请求订购订单*/
	private void payOrderTask(){
		AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>(){
			@Override
			protected void onPreExecute() {
				// Disabled while the request is in flight so repeated taps don't submit twice; it
				// is re-enabled on every outcome.
				btn_pay.setEnabled(false);
			}
			@Override
			protected String doInBackground(Void... params) {
				return orderPay();
			}
			@Override
			protected void onPostExecute(String jsondata) {
				btn_pay.setEnabled(true);
				int ret;
				if (jsondata == null || jsondata.equals("")){
					ret = 23;
				}else{
					Bundle bundle = praseOrderPay(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch(ret){
				case 1:
					Util.showToast(OrderPayActivity.this, "支付成功！");
					Intent intent = new Intent();
					intent.setClass(OrderPayActivity.this, OrderResultActivity.class);
					intent.putExtra("flow_name", flow_name);
					OrderPayActivity.this.startActivity(intent);
					// Finishing removes the pay screen, so Back from the result screen doesn't
					// return here.
					OrderPayActivity.this.finish();
					break;
				case 23:
					Util.showToast(OrderPayActivity.this, "网络连接失败，请稍后再试！");
					break;
				default:
					Util.showToast(OrderPayActivity.this, "支付失败，请稍后再试！");
					break;
				}	
			}
		};
		task.execute();
	}
	
	/** 请求订购订单*/
	private String orderPay() {
		ArrayList<PropertyInfo> proInfoList =  new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// Uses Util.phone rather than the phone field, which is set only after a code request.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("order_id");
		proInfo1.setValue(order_id);
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("buyway");
		// buyway is always sent as the integer 2.
		proInfo2.setValue(2);
		proInfoList.add(proInfo2);
		
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("paycode");
		proInfo3.setValue(code);
		proInfoList.add(proInfo3);
		
		String jsondata = "";
		if(Util.debug){
			jsondata = "{'state':1}";
		}else{
			ConnectWebservice2 connmsg = ConnectWebservice2.getInStance();
			jsondata = connmsg.connectLLH(Util.second_level_Flow,Util.third_level_Flow,Util.orderPackage_url,proInfoList);	
		}
		// Prints the raw reply to standard output.
		System.out.println("支付订单jsondata----->"+jsondata);
		return jsondata; 
	}
	
	/** 解析订购订单的返回数据*/
	private Bundle praseOrderPay(String jsondata){
//		state	结果状态码	1
//		dada	支付数据	00
		Bundle bundle = new Bundle();
		try{
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			// Only the state is copied into the bundle.
			bundle.putString("state", state);
			jsonObject.has("dada");
		}catch(Exception e){
			e.printStackTrace();
		}
		return bundle;
	}

}
