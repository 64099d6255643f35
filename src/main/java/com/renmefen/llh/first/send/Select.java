/*
 * Lets a logged-in user confirm sending a flow package to another number and choose which of two
 * accounts pays. initial() binds the views, reads the stored phone and the intent extras, then
 * starts a background balance query whose result fills intCfnums. The confirm button compares that
 * balance with the package size before sendFlow() posts the encrypted order. setSendFlowData()
 * then either opens Finish or shows a failure toast. Both background tasks share the single dialog
 * field, shown in onPreExecute and cleared in onPostExecute.
 */
package com.renmefen.llh.first.send;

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
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.WXPay;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.Main;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

@SuppressWarnings("static-access")
public class Select extends Activity {
	private String TAG = getClass().getSimpleName();
	
	private String target = "com.renmefen.llh.first.send.Finish";
	private String payType = "1";  //接收方账户方式：
	private String mobile = null;
	private String terminal = null;
	private String flowId = null;
	/**
	 * Package size as received in the extras; the confirm button parses it into intFValue.
	 */
	private String flowsize = "";
	/**
	 * Result code of the last send; 1 means success in setSendFlowData.
	 */
	private int state = 0;
	private String orderId = null;
	private String price = null;
	private String prepayId = null;
	private String notifyUrl = null;
	private String yysType = null;
	
	private boolean wxInstalled = false; // Whether wx has installed or not in this mobile
	private boolean wxSdkBeSupported = false; 
	private boolean wxTimelineBeSupported = false;
	
	private Dialog dialog = null;
	
	private AliPay aliPay = null;
	private WXPay wxPay = null;
	
	private String strCfnums="";
	/**
	 * Balance parsed from the user-info query; it stays 0 until that query returns state 1.
	 */
	private int intCfnums=0;
	private String strSFValue="";
	/**
	 * Parsed flowsize; it keeps its previous value (initially 0) when flowsize is null or empty.
	 */
	private int intFValue=0;
	
	private String user="";  //用户手机号
	 
	/* 标题标签 */
	private TextView tvTitle;
	/* 返回按钮 */
	private LinearLayout llBack;
	private ImageView ivBak;
	/* 历史 */
	private ImageView tvHistory;
	/* 各种界面元素 */
	private TextView tvProduct;
	private TextView tvPrice;
	private TextView tvMobileNum;
	private CheckBox cbLLHAccount;
	private CheckBox cbPhoneAccount;
	private Button btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_send_select);
		initial();
		// setOnClick runs after initial, so on first creation its llBack listener (onBackPressed)
		// replaces the finish listener set in initial.
		setOnClick();
	}
	private void setOnClick() {
		ivBak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 Intent intent=new Intent(Select.this, Main.class);
				 startActivity(intent);
				 finish();
			}		
		});
		tvHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 Intent intent=new Intent();
				 intent.setClass(Select.this, History.class);
				 startActivity(intent);
			}
			
		});
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		//setIntent()会使用新的intent刷新老的intent,然后重新初始化界面
		super.onNewIntent(intent); 
		setIntent(intent);
		// Only initial runs here, so after a new intent llBack keeps the finish listener from
		// initial.
		initial();
	}
	/**
	 * Rebinds every view and listener on each call, so it is safe to run again from onNewIntent.
	 */
	private void initial(){
		llBack = (LinearLayout)findViewById(R.id.ll_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivBak = (ImageView)findViewById(R.id.iv_back);
		tvHistory = (ImageView) findViewById(R.id.iv_history);
		tvProduct = (TextView)findViewById(R.id.tv_send_product);
		tvPrice = (TextView)findViewById(R.id.tv_send_price);
		tvMobileNum = (TextView)findViewById(R.id.tv_send_mobilenum);
		cbLLHAccount = (CheckBox)findViewById(R.id.cb_send_llha);
		cbPhoneAccount = (CheckBox)findViewById(R.id.cb_send_phonea);
		btnConfirm = (Button) findViewById(R.id.btn_select_confirm);
		tvTitle.setText(getString(R.string.bank_send));
		cbLLHAccount.setChecked(true);
		cbPhoneAccount.setChecked(false);
		 Config config=new Config(Select.this);
		 user=config.getStringKey("phone");
		 // Publishes the stored phone globally before the extras are parsed, since
		 // parseIntentExtras copies user into mobile.
		 Variable.SYS_MOBILE=user;
		parseIntentExtras();
		//未登录
		if(TextUtils.isEmpty(user)){
			Toast.makeText(Select.this, getString(R.string.login_check), Toast.LENGTH_SHORT).show();
			}else
			{
		QueryUserInfoTask();
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Keeps exactly one box checked: unchecking the LLH box checks the phone box, whose
		// listener sets payType to "2" and unchecks the LLH box, which is already unchecked, so no
		// further event fires.
		cbLLHAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					payType = "1";
					cbPhoneAccount.setChecked(false); //两个选项互斥，保证始终有一个被选中
				}else{
					cbPhoneAccount.setChecked(true);
				}
			}
		});
		cbPhoneAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					payType = "2";
					cbLLHAccount.setChecked(false);
				}else{
					cbLLHAccount.setChecked(true);
				}
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: cfnums "50" and flowsize "100" give 50 < 100, so the balance toast
				// shows. If the balance query failed, intCfnums is still 0, so any positive size
				// blocks sending.
				if(flowsize!=null&&!flowsize.equals(""))
				{
				    intFValue=Integer.parseInt(flowsize);
				}
				if(intCfnums<intFValue)
				{
					Toast.makeText(Select.this, getString(R.string.balance_tooless), Toast.LENGTH_SHORT).show();
				}
				else{
					SendFlowTask();
				}
			}
		});
			}
	}
	/**
	 * Expects the launching intent to carry extras. Fields are filled only when "from" equals
	 * "SendFlow"; otherwise mobile, terminal, flowId and price keep their earlier values.
	 */
	private void parseIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		System.out.println("接收送的套餐信息----"+bundle);
		if(TextUtils.equals(bundle.getString("from"),"SendFlow")){
			mobile = user;
			terminal = bundle.getString("receiver");
			flowId = bundle.getString("flow_id");
			flowsize = bundle.getString("flowsize");
			price = Util.priceConvert(bundle.getString("price"));
			
			// Maps codes "1", "2" and "3" to three label strings shown before the flow name; any
			// other code leaves yysType unchanged.
			if(!TextUtils.isEmpty(bundle.getString("yys_type"))){
				if(bundle.getString("yys_type").equals("1")){
					yysType = getString(R.string.buy_select_num_yys_cm);
				}else if(bundle.getString("yys_type").equals("2")){
					yysType = getString(R.string.buy_select_num_yys_cu);
				}else if(bundle.getString("yys_type").equals("3")){
					yysType = getString(R.string.buy_select_num_yys_ct);
				}
			}
			tvProduct.setText(yysType + bundle.getString("flow_name"));
			tvPrice.setText(price + " 元");
			tvMobileNum.setText(terminal);
		}
	}
	/**
	 * Runs on the AsyncTask worker thread: it builds four SOAP properties and returns the raw JSON
	 * reply, or whatever connectLLH returns on failure.
	 */
	private String sendFlow(){
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		
		String encrypted = null;
		PropertyInfo info0 = new PropertyInfo();
		info0.setName("mobile");
		try {
			// mobile, terminal and flow_id are each DES-encrypted before sending; only type goes
			// as plain payType.
			encrypted = DES.encryptDES(mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info0.setValue(encrypted);
		propInfoList.add(info0);
		PropertyInfo info = new PropertyInfo();
		info.setName("terminal");
		try {
			encrypted = DES.encryptDES(terminal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.setValue(encrypted);
		propInfoList.add(info);
		PropertyInfo info1 = new PropertyInfo();
		info1.setName("flow_id");
		try {
			encrypted = DES.encryptDES(flowId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info1.setValue(encrypted);
		propInfoList.add(info1);
		PropertyInfo info2 = new PropertyInfo();
		info2.setName("type");
		info2.setValue(payType);
		propInfoList.add(info2);
		
		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		//连接网路 webservices
		//服务器地址
		String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
		//调用的方法
		String METHODNAME = "flowsend";
		//去连接 SERVICE_FILE地址  METHODNAME方法 propInfoList参数
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		System.out.println("送流量确认----"+jsondata+"参数---"+propInfoList);
		return jsondata;
	}
	/**
	 * 发送流量
	 */
	private void SendFlowTask() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				showDialog();
			};
			@Override
			protected String doInBackground(Void... value) {
				return sendFlow();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				setSendFlowData(jsondata);
			}
		}.execute();
	}
	
	/**
	 * 确认发送流量结果
	 * @param jsondata
	 */
	private void setSendFlowData(String jsondata) {
		// Util.getJsonState reduces the reply to a code; only 1 is treated as success.
		state = Util.getJsonState(jsondata);
		String recflowsize = "";
		if (state == 1) {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				// If recflowsize is absent or the JSON fails to parse, Finish receives an empty
				// string.
				if(jsonObject.has("recflowsize")){
					recflowsize = jsonObject.getString("recflowsize");
				}
			}catch (JSONException e){
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setClass(Select.this, Finish.class);
			intent.putExtra("RecFlowSize",recflowsize);
			startActivity(intent);
		} else {
			Toast.makeText(Select.this, getString(R.string.ret_fall), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 查询用户剩余流量信息
	 */
	private void QueryUserInfoTask() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				showDialog();
			};

			@Override
			protected String doInBackground(Void... values) {
				return userInfo();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				int ret;
				if (jsondata == null) {
					// A null reply sets ret to 26, which falls to the default branch and leaves
					// intCfnums unchanged.
					ret = 26;
				} else {
					Bundle data = parseUserInfoJson(jsondata);
					String strState=data.getString("state");
					 strCfnums=data.getString("cfnums");
					  // A missing state key gives ret 0, so the balance is not updated.
					  if (strState == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(strState);
						}
				}
				switch (ret) {
					case 1:
						// Reached only for state 1; it assumes cfnums was present and numeric in
						// that reply.
						intCfnums=Integer.parseInt(strCfnums);    //存放金额
					break;
					default:
					break;
				}
			}
		}.execute();
	}
	
	/**
	 * Asks the users service for the logged-in user's record by the DES-encrypted phone; runs on
	 * the worker thread.
	 */
	private String userInfo() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		String encrypted = null;
		PropertyInfo info = new PropertyInfo();
		info.setName("mobile");
		try {
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.setValue(encrypted);
		propInfoList.add(info);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		String SERVICE_FILE = "/Users/Users.asmx";
		String METHODNAME = "QueryUserAllTwo";
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		System.out.println("【用户信息】-----"+jsondata);
		return jsondata;
	}
	/**
	 * Copies state and the nested data fields into a Bundle. On a JSON error it returns whatever
	 * was copied before the error, possibly an empty Bundle.
	 */
	private Bundle parseUserInfoJson(String jsondata) {
		Bundle infos = new Bundle();
		
			JSONObject json;
			try {
				json = new JSONObject(jsondata);
				// getString throws when state is absent, so the catch leaves the Bundle empty and
				// the caller reads a null state.
				String state = json.getString("state");
				infos.putString("state", state);
				if(json.has("data")){
					JSONObject jsonData = json.getJSONObject("data");
					if(jsonData.has("totalflow")){
						String TotalSum = jsonData.getString("totalflow");
						infos.putString("totalflow", TotalSum);
					}
					if(jsonData.has("totalflow")){
						String UsedFlow = jsonData.getString("usedflow");
						infos.putString("usedflow", UsedFlow);
					}
					if(jsonData.has("totalflow")){
						String RestFlow = jsonData.getString("restflow");
						infos.putString("restflow", RestFlow);
					}
					//金钱余额查询
					if(jsonData.has("cfnums")){
						String strcfnums = jsonData.getString("cfnums");
						infos.putString("cfnums", strcfnums);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		return infos;
	}
	/**
	 * Builds a new dialog on every call and overwrites the field, so hideDialog dismisses only the
	 * most recently shown one.
	 */
	private void showDialog() {
		LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.pub_page_loading,null);
		dialog = new Dialog(Select.this, R.style.transparent_loading);
		dialog.setContentView(layout);
		dialog.show();
	}
	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the field makes a second hideDialog call do nothing.
			dialog = null;
		}
	}

}
