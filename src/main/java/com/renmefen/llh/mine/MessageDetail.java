/*
 * Shows one message's title, content and date. initView takes the message id from the launching
 * Intent: when "from" is "msg" it uses "msg_id" with source "2", and otherwise "send_id" with
 * source "1". onCreate then starts queryProductTask, which shows a loading dialog and calls the
 * "msgdetail" service on a background thread with the encrypted mobile, id and source.
 * setProductData dismisses the dialog and fills the views only when Util.getJsonState returns 1.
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
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 消息详情
 */
public class MessageDetail extends Activity implements OnClickListener {

	private ImageView imageview_back;
	private TextView tv_message_time;
	private TextView tv_message_title;
	private TextView tv_message_content;
	private Dialog dialog = null;
	private WebView activity_detail;
	private TextView title_name;
	private String send_id;
	private TextView tv_login;
	private String source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_messagedetail);
		initView();
		queryProductTask();
	}

	private void initView() {
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		tv_message_time = (TextView) findViewById(R.id.tv_message_time);
		tv_message_title = (TextView) findViewById(R.id.tv_message_title);
		tv_message_content = (TextView) findViewById(R.id.tv_message_content);
		title_name = (TextView) findViewById(R.id.tv_title);
		tv_login = (TextView) findViewById(R.id.tv_login);
		title_name.setText("消息详情");
		tv_login.setVisibility(View.GONE);
		// 设置监听器
		imageview_back.setOnClickListener(this);
		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		// TextUtils.equals accepts a null "from", so a missing extra takes the send_id branch.
		if (TextUtils.equals(from, "msg")) {
			send_id = intent.getStringExtra("msg_id");
			source = "2";
		} else {
			send_id = intent.getStringExtra("send_id");
			source = "1";
			System.out.println("我的信息查询" + send_id + source);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询消息详情
	 * 
	 * @return 接口返回的JSON数据
	 */
	private String queryProduct() {
		// 设置调用参数
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		// 电话号码参数
		PropertyInfo phoneProp = new PropertyInfo();
		phoneProp.setName("mobile");
		String encrypted = null;
		try {
			// If encryption throws, the mobile parameter is sent as null.
			encrypted = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		phoneProp.setValue(encrypted);
		propInfoList.add(phoneProp);

		// 信息id参数
		PropertyInfo nowFlowID = new PropertyInfo();
		nowFlowID.setName("send_id");
		nowFlowID.setValue(send_id);
		propInfoList.add(nowFlowID);
		PropertyInfo msgType = new PropertyInfo();
		msgType.setName("source");
		msgType.setValue(source);
		propInfoList.add(msgType);

		final String SERVICE_FILE = "/interfacetwo/msg.asmx";
		final String METHODNAME = "msgdetail";
		// 发送请求报文
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);
		System.out.println("信息详情jsondata----->" + jsondata + "信息详情proInfoList----->"
				+ propInfoList);
		return jsondata;
	}

	private void queryProductTask() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... args) {
				String jsondata = queryProduct(); // 调用webservice获取数据
				return jsondata;
			}

			// The dialog opened in onPreExecute is dismissed inside setProductData whatever the
			// reply holds.
			protected void onPostExecute(String jsondata) {
				setProductData(jsondata);
			}
		};

		// 开始执行任务
		task.execute();
	}

	/**
	 * 设置界面数据
	 * 
	 * @param jsondata
	 */
	private void setProductData(String jsondata) {

		hideDialog();
		int ret = Util.getJsonState(jsondata);
		// Any other state leaves the title, content and time empty with no message shown.
		if (ret == 1) {
			parseProductJson(jsondata);
		}
	}

	/**
	 * 解析消息详情JSON数据
	 * 
	 * @param jsondata
	 */
	private void parseProductJson(String jsondata) {
		try {
			JSONObject jsonObject = new JSONObject(jsondata);

			if (jsonObject.has("data")) // 检查JSON数据中是否存在消息列表
			{
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				// Each element overwrites the same three views, so when "data" has several entries
				// the last one is shown.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);

					tv_message_title.setText(item.getString("eventtitle"));
					tv_message_content.setText(item.getString("contents"));
					tv_message_time.setText(convertDate(item
							.getString("send_time")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示数据加载提示框
	 */
	private void showDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * 隐藏数据加载提示框
	 */
	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Parses a yyyyMMddHHmmss value and reformats it as yyyy/MM/dd, so "20150301123045" becomes
	 * "2015/03/01". A null or unparseable value gives an empty string, because the parse exception
	 * is caught and dtDate stays null.
	 */
	private String convertDate(String date) {
		SimpleDateFormat sdfInput = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dtDate = null;

		try {
			dtDate = sdfInput.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dtDate == null) {
			return "";
		}
		SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy/MM/dd");
		return sdfOutput.format(dtDate);
	}
}
