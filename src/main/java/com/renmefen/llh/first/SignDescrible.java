/*
 * Shows the check-in explanation text. On create, a loading dialog appears and the text is fetched
 * from the QueryContent web service off the UI thread, using the encrypted phone and a fixed type
 * value. The dialog is then dismissed and the text displayed. The dialog field is shared by
 * showDialog, onPostExecute and onDestroy; each dismiss nulls it so it is dismissed only once.
 */
package com.renmefen.llh.first;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class SignDescrible extends Activity {
	private TextView tvTitle;
	private ImageView ivBak;
	private Dialog dialog;
	private TextView tv_login, tv_contents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_sign_describle);

		init();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing when the activity closes before the request finishes.
		// onPostExecute checks for null because the dialog may already be gone.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 初始化View
	 */
	private void init() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.first_explain));
		tv_login = (TextView)findViewById(R.id.tv_login);
		tv_login.setVisibility(View.INVISIBLE);
		ivBak = (ImageView) findViewById(R.id.iv_back);
		tv_contents = (TextView) findViewById(R.id.tv_contents);
		
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute(){
				// Runs on the UI thread before the background request starts.
				showDialog();
			}
			@Override
			protected String doInBackground(String... params) {
				return getContents();
			}
			@Override
			protected void onPostExecute(String jsondata){
				// The dialog is dismissed for any result. On a null result showDescrible is
				// skipped and tv_contents keeps its layout text.
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
				}
				if(jsondata != null){
					showDescrible(jsondata);
				}
			}
		};task.execute();
	}
	
	/**
	 * 设置监听
	 */
	private void setListeners(){
		//返回
		ivBak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back starts a new Sign activity instead of returning to the existing one, then
				// finishes this one.
				Intent intent = new Intent(SignDescrible.this, Sign.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * 获取说明
	 */
	private String getContents(){
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String en_mobile = new Config(this).getStringKey("phone");
		try {
			en_mobile = DES.encryptDES(en_mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		// Sends the same encrypted mobile argument as Sign plus the fixed type value "4".
		proInfo1.setValue("4");
		proInfoList.add(proInfo1);
		
		String jsondata = Webservice.getInStance().connectLLH("/Point/Point.asmx", "QueryContent", proInfoList);

		return jsondata;
	}
	
	/**
	 * 显示说明
	 */
	private void showDescrible(String jsondata){
		// Placeholder text is set first and replaced only when state is "1" and "content" is
		// present; any parse error leaves the placeholder.
		tv_contents.setText("\n   啊哦，还在完善中了...");
		if(jsondata!=null){
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				if(jsonObject.has("state")){
					boolean state = jsonObject.getString("state").trim().equals("1");
					if(state){
						if(jsonObject.has("content")){
							String content = jsonObject.getString("content");
							tv_contents.setText("\n    "+content);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Kept in a field so onPostExecute and onDestroy can dismiss it.
	 */
	private void showDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(layout);
		dialog.show();
	}
}
