/*
 * Same flow as the grab screen, for the luck_fight page. onCreate builds the views, and init sets
 * up the WebView and starts an AsyncTask. That task shows a loading dialog, calls getURL in the
 * background and passes the JSON reply to loadURL, which loads the event address with the saved
 * uid added. The share button appears only when a page has fully loaded. It shares url with code
 * "5", and the back button returns to Main.
 */
package com.renmefen.llh.first;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.Main;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Luck extends Activity
{
	private ImageView ivBak;
	private TextView tvTitle;
	private ImageView ivShare;
	private WebView wv_first_luck;
	/**
	 * Created in showDialog and nulled after dismissal, so the dialog is dismissed at most once.
	 */
	private Dialog dialog;
	/**
	 * Holds the trimmed eventurl without the uid suffix, and is set even when that value is empty.
	 * It stays null if no reply was parsed, and the share popup passes it on unchanged.
	 */
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_luck);
		init();
		setListeners();
	}
	
	private void init() {
		ivBak = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.luck_fight));
		ivShare = (ImageView) findViewById(R.id.iv_share);
		wv_first_luck = (WebView)findViewById(R.id.wv_first_luck);
		WebSettings ws = wv_first_luck.getSettings();
		ws.setJavaScriptEnabled(true);
		//为webview设置自适应屏幕，两者合用
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		
		//处理在当前网页跳转
		wv_first_luck.setWebViewClient(new WebViewClient() {
			// Loads the tapped link in this same WebView, then returns the base class result.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		wv_first_luck.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				//更新浏览器进度条
				setTitle("页面加载中，请稍候..." + newProgress + "%");
				// WebView progress runs from 0 to 100, and Activity progress from 0 to 10000: 80%
				// becomes 8000.
				setProgress(newProgress * 100);
				// The share button hides during loading and appears only at 100%.
				if (newProgress == 100)
				{
					ivShare.setVisibility(View.VISIBLE);
					setTitle(R.string.app_name);
					//网页加载完成
				}
				else
					ivShare.setVisibility(View.INVISIBLE);
			}
		});
		
		// getURL does network work, so it runs in doInBackground. Dialog handling and the WebView
		// load stay on the UI thread in the pre and post steps.
		new AsyncTask<String, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				showDialog();
			}
			
			@Override
			protected String doInBackground(String... params)
			{
				return getURL();
			}
			@Override
			protected void onPostExecute(String jsondata)
			{
				//隐藏加载中对话框
				if (null != dialog)
				{
					dialog.dismiss();
					dialog = null;
				}
				// A null reply leaves the page blank and url null.
				if (null != jsondata)
				{
					//解析JSON返回数据，加载到页面中
					loadURL(jsondata);
				}
			}
		}.execute();
	}
	
	/**
	 * Reads data.eventurl from the reply. A missing key loads nothing, and a parse failure or a
	 * wrong type throws and is only printed.
	 */
	private void loadURL(String jsondata)
	{
		try
		{
			JSONObject obj = new JSONObject(jsondata);
			if (obj.has("data"))//关键字
			{
				obj = obj.getJSONObject("data");
				if (obj.has("eventurl"))
				{
					// url is stored before the empty check, so an empty eventurl still replaces an
					// earlier value.
					url = obj.getString("eventurl").trim();
					if (url.length() > 0)
					{
						Config pcfg = new Config(Luck.this);
						String uid = pcfg.getStringKey("uid").trim();
						// The uid is joined with "&": eventurl p?id=3 with uid 9 loads
						// p?id=3&uid=9. With an empty uid, the address loads as it is.
						if (!uid.equals(""))
							wv_first_luck.loadUrl(url + "&uid=" + uid);
						else
							wv_first_luck.loadUrl(url);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void setListeners() {
		//返回
		ivBak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns to Main and finishes this activity, so the activity is not kept
				// underneath.
				Intent intent = new Intent(Luck.this,
						Main.class);
				startActivity(intent);
				finish();
			}
		});
		//分享
		ivShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Util.getScreen is given the tapped view, and its string is passed to PubShare as
				// the image, together with code "5", the luck_fight title and url.
				String imgfile = Util.getScreen(v);
				PubShare sharedialog = new PubShare(Luck.this, "5",
						getString(R.string.luck_fight), url, imgfile);
				sharedialog.showAtLocation((View) findViewById(R.id.iv_share),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	private String getURL()
	{
		// Sends one mobile parameter holding the DES.encryptDES result, or the initial en_mobile
		// value if encryption throws.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String en_mobile = "";
		try
		{
			en_mobile = DES.encryptDES("");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		// Calls newscratch on /interfacetwo/scratch.asmx, and the reply goes straight to
		// onPostExecute.
		String jsondata = Webservice.getInStance().connectLLH("/interfacetwo/scratch.asmx", "newscratch", proInfoList);
		return jsondata;
	}
	
	/**
	 * 显示加载中对话框
	 */
	private void showDialog()
	{
		// Called on the UI thread from onPreExecute. The field keeps the dialog so that
		// onPostExecute can dismiss it.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(view);
		dialog.show();
	}
	
	/**
	 * 关闭加载对话框
	 */
	@SuppressWarnings("unused")
	private void hideDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
}
