/*
 * Shows a dialog-sized screen that asks the user to confirm taking out a chosen flow amount.
 * Confirming runs two web-service calls in sequence. The first, QueryUserInfoTask, fetches the
 * account's cfnums value and compares it with the requested amount. Only if the balance is large
 * enough does its callback start flowUseTask, which sends the flowuse request and, on state 1,
 * opens Finish. Both tasks share one loading dialog through showDialog/hideDialog.
 */
package com.renmefen.llh.first.fetch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.ExitApplication;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

@SuppressWarnings("deprecation")
public class Confirm extends Activity{
	private Button btn_sure,btn_cancel;
	private String TAG = getClass().getSimpleName();
	private TextView tv_cfnums,selectFlow;
	/**
	 * Holds the flow name from the intent until initView trims it to the numeric part that is
	 * compared with cfnums.
	 */
	private String valueFlow ="";
	/**
	 * Sent DES-encrypted as the flow_id parameter of the flowuse request.
	 */
	private String Flow_ID= "";
	/**
	 * The single loading dialog shared by both tasks; null means none is showing.
	 */
	private Dialog dialog = null;
	/**
	 * user is the phone number stored under the Config key "phone"; strCfnums holds the account
	 * value from the latest user query.
	 */
	private String user = "",strCfnums = "";

	View.OnClickListener onclicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
			case R.id.btn_sure:
				// With no stored phone number the user is told to log in and no request is sent.
				if(TextUtils.isEmpty(user)){
					
					Toast.makeText(Confirm.this, getString(R.string.login_check), Toast.LENGTH_SHORT).show();
					return;
				}
				// Confirming only starts the balance query; the withdrawal itself is started from
				// that task's callback.
				QueryUserInfoTask();
				break;
			case R.id.btn_cancel:
				
				 Confirm.this.finish();
				break;
			}
			
		}
	};
	
 
@Override
protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(R.layout.first_fetch_confirm);
	ExitApplication.getInstance().addActivity(this);
	
	WindowManager windowManager = getWindowManager();
    Display display = windowManager.getDefaultDisplay();
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // For example, on a 1080 px wide display the window becomes 864 px wide.
    lp.width = (int) (display.getWidth() * 0.80); //设置宽度
    getWindow().setAttributes(lp);
    getWindow().setGravity(Gravity.CENTER);
	
	initView();
}

private void initView(){
	
	Bundle bundle = getIntent().getExtras();
	// Extras are read only when "from" is "fetchflow"; otherwise valueFlow and Flow_ID stay empty.
	if(TextUtils.equals(bundle.getString("from"), "fetchflow")){
		 valueFlow = bundle.getString("flow_name");
		 Flow_ID = bundle.getString("flow_id");
	}
	
	tv_cfnums = (TextView) findViewById(R.id.tv_cfnums);
	selectFlow = (TextView) findViewById(R.id.tv_select);
	btn_sure = (Button) findViewById(R.id.btn_sure);
	btn_cancel = (Button) findViewById(R.id.btn_cancel);
	btn_sure.setOnClickListener(onclicklistener);
	btn_cancel.setOnClickListener(onclicklistener);
	user = new Config(Confirm.this).getStringKey("phone");
	// The prompt uses the full flow name, before it is trimmed below.
	selectFlow.setText("您确认要取出"+valueFlow+"流量吗?");
	// For example "30M" becomes "30", which QueryUserInfoTask later parses as an int.
	valueFlow = valueFlow.substring(0,valueFlow.length()-1);//去掉最后一个字符
	
}

private void flowUseTask(){
	
	new AsyncTask<Void, Void, String>(){

		@Override
		protected void onPreExecute() {
			showDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return confirmFetchProduct();
		}
		
		@Override
		protected void onPostExecute(String jsondata) {
			
			hideDialog();
			int ret;
			// A null response maps to 26 (no data); a response without state maps to 0.
			if(jsondata == null){
				ret = 26;//无返回数据
			}else{
				Bundle dataBundle = parseProductJson(jsondata);
				String strState = dataBundle.getString("state");
				if(strState == null){
					ret = 0;
				}else{
					ret = Integer.parseInt(strState);
				}
			}
			
			// 26 and 4 leave the screen open silently. 0 shows a failure toast and closes. 1 opens
			// Finish with the toastinfo text under "InFo" and closes. Any other state shows the
			// failure toast but stays open.
			switch(ret){
			case 26:
			case 4:
				break;
			case 0:
				Toast.makeText(Confirm.this, getString(R.string.fetch_flow_fail), Toast.LENGTH_SHORT).show();
				Confirm.this.finish();
				break;
			case 1:
				Intent ti = new Intent();
				ti.setClass(Confirm.this, Finish.class);
				String fetchString = getString(R.string.toastinfo);
				ti.putExtra("InFo", fetchString);
				startActivity(ti);
				Confirm.this.finish();
				break;
			default:
				Toast.makeText(Confirm.this, getString(R.string.fetch_flow_fail), Toast.LENGTH_SHORT).show();
				break;
			}
			
		}
	}.execute();
	
}

private void QueryUserInfoTask(){
	
	new AsyncTask<Void, Void, String>(){

		@Override
		protected void onPreExecute() {
			showDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return queryuserInfo();
		}
		
		@Override
		protected void onPostExecute(String jsondata) {
			
			hideDialog();
			
			int ret;
			if(jsondata == null){
				ret = 26;//无返回数据
			}else{
				Bundle dataBundle = parseUserInfoJson(jsondata);
				String strState = dataBundle.getString("state");
				// This is overwritten on every query and is null when the response has no cfnums.
				strCfnums = dataBundle.getString("cfnums");
				if(strState == null){
					ret = 0;
				}else{
					ret = Integer.parseInt(strState);
				}
			}
			
			switch(ret){
			// Only state 1 acts; any other state, including a null response, does nothing.
			case 1:
				tv_cfnums.setText(strCfnums);
				// The check is skipped if either value is empty. With valueFlow "30", a cfnums of
				// "20" shows balance_tooless, while "50" goes on to flowUseTask.
				if(strCfnums!=null&&!strCfnums.equals("")&&valueFlow!=null&&!valueFlow.equals("")){
					
					int value_tq = Integer.parseInt(valueFlow);//套餐流量值
					int value_sy =  Integer.parseInt(strCfnums); //账户流量值
					if(value_tq>value_sy){
						Toast.makeText(Confirm.this, getString(R.string.balance_tooless), Toast.LENGTH_SHORT).show();
					}else{
						// This starts after hideDialog has run, so the loading dialog is hidden
						// and then shown again by the second task.
						flowUseTask();
					}
				}
				break;
			default:
				break;
			}
			
		}
	}.execute();
	
}

private String queryuserInfo(){
	
	ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
	PropertyInfo propInfo = null;
	// Sends only the encrypted mobile to QueryUserAllTwo through Webservice.connectLLH.
	String SERVICE_FILE="/Users/Users.asmx";
	String METHODNAME ="QueryUserAllTwo";
	String jsondata ="";
	propInfo = new PropertyInfo();
	propInfo.setName("mobile");
	String encrypted =null;
	// If encryption throws, the value stays null and the request is still sent.
	try {
		encrypted =DES.encryptDES(user);
	} catch (Exception e1) {
		e1.printStackTrace();
	}
	propInfo.setValue(encrypted);
	propInfoList.add(propInfo);
	AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
	
	jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
	AdvLog.d(TAG, "Response json data is " + jsondata);
	// The raw response goes to standard output as well as AdvLog.
	System.out.println("【确认提取页--用户信息】-----"+jsondata);
	return jsondata;
	
	
}
private String confirmFetchProduct(){
	ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
	PropertyInfo propInfo = null;
	// Calls flowuse with two encrypted parameters, mobile and flow_id.
	String SERVICE_FILE="/interfacetwo/flowbank.asmx";//flowbank.asmx/flowuse
	String METHODNAME ="flowuse";
	String jsondata = "";
	propInfo = new PropertyInfo();
	propInfo.setName("mobile");
	String encrypted =null;
	try {
		encrypted =DES.encryptDES(user);
	} catch (Exception e1) {
		e1.printStackTrace();
	}
	propInfo.setValue(encrypted);
	propInfoList.add(propInfo);
	
	propInfo = new PropertyInfo();
	propInfo.setName("flow_id");
	try {
		encrypted =DES.encryptDES(Flow_ID);
	} catch (Exception e1) {
		e1.printStackTrace();
	}
	propInfo.setValue(encrypted);
	propInfoList.add(propInfo);

	AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

	jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
	System.out.println("取确认返回----"+jsondata+"参数----"+propInfoList);
	AdvLog.d(TAG, "Response json data is " + jsondata);
	return jsondata;
	
}

private Bundle parseUserInfoJson(String jsondata){
	
	Bundle bundle  = new Bundle();
	try {
		// state is read first, so a parse failure before it leaves the bundle empty, and the
		// caller treats that as state 0.
		JSONObject json = new JSONObject(jsondata);
		String state = json.getString("state");
		bundle.putString("state", state);
		// The data object is optional. totalflow, usedflow and restflow are copied, but this class
		// reads only cfnums.
		if(json.has("data")){
			JSONObject dataJson = json.getJSONObject("data");
			if(dataJson.has("totalflow")){
				String totalflow = dataJson.getString("totalflow");
				bundle.putString("totalflow", totalflow);
			}
			if(dataJson.has("usedflow")){
				String usedflow = dataJson.getString("usedflow");
				bundle.putString("usedflow", usedflow);
			}
			if(dataJson.has("restflow")){
				String restflow = dataJson.getString("restflow");
				bundle.putString("restflow", restflow);
			}
			if(dataJson.has("cfnums")){
				String cfnums = dataJson.getString("cfnums");
				bundle.putString("cfnums", cfnums);
			}
			
		}
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	return bundle;
}

private Bundle parseProductJson(String jsondata){
	
	Bundle bundle = new Bundle();
	try {
		JSONObject json = new JSONObject(jsondata);
		// Only state is taken; the caller branches on it alone.
		String state = json.getString("state");
		bundle.putString("state", state);
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	return bundle;
}
//加载页面显示
private void showDialog() {
	// The null check stops a second dialog from being stacked; hideDialog resets the field so the
	// next call builds a new one.
	if (dialog == null) {
		// 得到加载view
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.pub_page_loading, null);

		// 创建自定义样式dialog
		dialog = new Dialog(Confirm.this, R.style.transparent_loading);
		dialog.setContentView(v);
		dialog.show();
	}
}

private void hideDialog() {
	// Clearing the field lets the next task's showDialog create a fresh dialog.
	if (dialog != null) {
		dialog.dismiss();
		dialog = null;
	}
}

}
