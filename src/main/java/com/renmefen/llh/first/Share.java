/*
 * Shows a share screen whose text, link and logo come from the server, and lets the user post them
 * through ShareSDK to four platforms or copy them. init binds the views, makes the activity the
 * click listener for six buttons, initialises ShareSDK and calls getShare. getShare fetches the
 * template in the background and stores contents, appPath and appImgPath. Every click first needs
 * a stored phone number. Each share button builds its parameters with setShare from those fields,
 * then addShare reports the share to the server with a channel code.
 */
package com.renmefen.llh.first;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Copy;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.Main;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Share extends Activity implements OnClickListener{
	private  ImageView ivBak;
	private TextView tvTitle;
	private ImageView ivHistory;
	
	private ImageView iv_logo;
	private EditText edt_contents;
	private ImageView iv_wxfriend;
	private ImageView iv_friend;
	private ImageView iv_qqzone;
	private ImageView iv_sina;
	private ImageView iv_copy;
	
	private Dialog dialog;
	private FinalBitmap fb;
	
	/**
	 * Template fields filled by getShare. They stay null until a reply is handled, and are set to
	 * empty strings when the reply is null or its state is not "1".
	 */
	private String contents_id;
	private String title;
	private String contents;
	private String appPath;
	private String appImgPath;
	private String titlePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_share);
		init();

	}

	@SuppressLint("CutPasteId")
	private void init() {
		ivBak = (ImageView)findViewById(R.id.iv_back);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.share));
		ivHistory = (ImageView)findViewById(R.id.iv_history);
		// The history icon from the shared header layout is hidden on this screen.
		ivHistory.setVisibility(View.INVISIBLE);
		
		iv_logo =(ImageView)findViewById(R.id.iv_logo);
		
		edt_contents =(EditText)findViewById(R.id.edt_contents);
		
		iv_wxfriend =(ImageView)findViewById(R.id.iv_wxfriend);
		iv_friend =(ImageView)findViewById(R.id.iv_friend);
		iv_qqzone =(ImageView)findViewById(R.id.iv_qqzone);
		iv_sina =(ImageView)findViewById(R.id.iv_sina);
		iv_copy =(ImageView)findViewById(R.id.iv_copy);
		
		// Loads the logo image from appImgPath in getShare.
		fb = FinalBitmap.create(this);
		
		ivBak.setOnClickListener(this);
		iv_wxfriend.setOnClickListener(this);
		iv_friend.setOnClickListener(this);
		iv_qqzone.setOnClickListener(this);
		iv_sina.setOnClickListener(this);
		iv_copy.setOnClickListener(this);
		
		// ShareSDK is initialised before getShare runs and before any click can reach
		// ShareSDK.getPlatform.
		ShareSDK.initSDK(getApplicationContext());
		getShare();

	}

	@Override
	public void onClick(View v) {
		// Every button, back included, needs a stored phone. If the phone is empty,
		// Util.CheckIfLogin is called with the "Share" tag and the phone is read again. If it is
		// still empty, the click is dropped.
		Config config = new Config(this);
		String phone = config.getStringKey("phone").trim();

		if(phone.equals("")){
			Util.CheckIfLogin(this, "Share");
			
			phone = config.getStringKey("phone").trim();

			if(phone.equals("")){
				return;
			}
			
		}
		
		switch (v.getId()) {
		case R.id.iv_back:
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
			finish();
			break;
		// Shares to WechatMoments with setShare(0). Channel "3" is reported only from onComplete;
		// errors and cancels report nothing.
		case R.id.iv_wxfriend:
			Platform.ShareParams sp = setShare(0);
			Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
			weixin.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					addShare("3");
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
				}
			});
			weixin.share(sp);
			break;
		// Shares to Wechat with setShare(1), which leaves out the image URL. Channel "5" is
		// reported only on completion.
		case R.id.iv_friend:
			Platform.ShareParams sp1 = setShare(1);
			Platform wx = ShareSDK.getPlatform(Wechat.NAME);
			wx.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					addShare("5");
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
				}
			});	
			wx.share(sp1);
			break;
		// Shares to QZone with setShare(2). Its onComplete is empty.
		case R.id.iv_qqzone:
			Platform.ShareParams sp2 = setShare(2);
			Platform qzone = ShareSDK.getPlatform(QZone.NAME);
			qzone.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
				}
			});
			qzone.share(sp2);
			// Channel "1" is reported right after share() is called, apart from the listener.
			addShare("1");
			break;
		// Shares to SinaWeibo with setShare(3), and reports channel "2" from onComplete.
		case R.id.iv_sina:
			Platform.ShareParams sp3 = setShare(3);
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
				}
				
				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					addShare("2");
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
				}
			});
			weibo.share(sp3);
			break;
		case R.id.iv_copy:
			// Copy gets the trimmed text currently in the edit box under "contents", so any edits
			// the user made are included.
			Bundle bundle = new Bundle();
			bundle.putString("contents", edt_contents.getText().toString().trim());
			
			intent = new Intent(this, Copy.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Replaces only null fields with defaults: contents falls back to app_name, and appPath and
	 * appImgPath fall back to a fixed address. Empty strings left by a failed query stay empty.
	 * The title and site are app_name, and appPath is used as the title link, the url and the site
	 * url.
	 */
	private Platform.ShareParams setShare(int type) {
		if(contents == null){
			contents = getString(R.string.app_name);
		}
		if(appPath == null){
			appPath = "www.app.example";
		}
		
		if(appImgPath == null){
			appImgPath = "www.app.example";
		}
		
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(getString(R.string.app_name));
		sp.setTitleUrl(appPath); // 标题的超链接
		sp.setUrl(appPath);
		sp.setText(contents);
		// Type 1, the Wechat friend case, gets no image URL; types 0, 2 and 3 do.
		if(type != 1){
			sp.setImageUrl(appImgPath);
		}
		
		sp.setSite(getString(R.string.app_name));
		sp.setSiteUrl(appPath);

		return sp;
	}
	
	/**
	 * Runs getContents off the UI thread while the loading dialog shows. On state "1" it stores
	 * the trimmed fields, loads appImgPath into iv_logo and puts contents followed directly by
	 * appPath in the edit box: "Hi " and "p/1" give "Hip/1". A null reply, a missing state or any
	 * other state sets the four fields to empty strings.
	 */
	private void getShare(){
		new AsyncTask<String, Void, String> () {
			@Override
			protected void onPreExecute() {
				showDialog();
			}
			@Override
			protected String doInBackground(String... params) {
				return getContents();
			}
			@Override
			protected void onPostExecute(String jsondata) {
				// 隐藏加载中对话框
				if (null != dialog) {
					dialog.dismiss();
					dialog = null;
				}
				
				if (null == jsondata) {
					contents_id = "";
					contents = "";
					appPath = "";
					appImgPath = "";
				} else {
					try {
						JSONObject obj = new JSONObject(jsondata);
						if (obj.has("state")) {
							// The data keys are read in order. If one is missing, it throws after
							// the earlier fields have been overwritten, and the later ones keep
							// their old values. On first load those are null, so setShare's
							// defaults then apply.
							if(obj.getString("state").trim().equals("1")){
								JSONObject obj_tmp = obj.getJSONObject("data");
								contents_id = obj_tmp.getString("tempid")
										.trim();
								
								contents = obj_tmp.getString("tempcontent")
										.trim();
								
								appPath = obj_tmp.getString("apppath").trim();
								appImgPath = obj_tmp.getString("appimgpath")
								.trim();
								
								fb.display(iv_logo, appImgPath);
								edt_contents.setText(contents + appPath);
							}else{
								contents_id = "";
								contents = "";
								appPath = "";
								appImgPath = "";
							}
							
						}else{
							contents_id = "";
							contents = "";
							appPath = "";
							appImgPath = "";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}}.execute();
	}

	/**
	 * Sends the stored phone, DES-encrypted, as mobile, plus a fixed type "1", to
	 * QueryShareTempTwo on /share/Share.asmx. The reply is handled by getShare's onPostExecute.
	 */
	private String getContents() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		Config cfg = new Config(this);
		String en_mobile = cfg.getStringKey("phone");
		try {
			en_mobile = DES.encryptDES(en_mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		proInfo1.setValue("1");
		proInfoList.add(proInfo1);

		String jsondata = Webservice.getInStance().connectLLH(
				"/share/Share.asmx", "QueryShareTempTwo", proInfoList);
		return jsondata;
	}

	/**
	 * Runs share(way) in the background. onPostExecute does nothing with the reply, so the result
	 * of the report is not shown to the user.
	 */
	private void addShare(final String way) {
		new AsyncTask<String, Void, String> () {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(String... params) {
				return share(way);
			}
			@Override
			protected void onPostExecute(String jsondata) {
			
				
			}}.execute();
	}
	
	/**
	 * Reports one share to AddShareTwo on /share/Share.asmx with four parameters: the encrypted
	 * phone, type "1", the template text in contents (not the edited box text) and the channel
	 * code way.
	 */
	private String share(String way) {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		Config cfg = new Config(this);
		String en_mobile = cfg.getStringKey("phone");
		try {
			en_mobile = DES.encryptDES(en_mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		proInfo1.setValue("1");
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("sharecontent");
		proInfo2.setValue(contents);
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("shareway");
		proInfo3.setValue(way);
		proInfoList.add(proInfo3);

		String jsondata = Webservice.getInStance().connectLLH(
				"/share/Share.asmx", "AddShareTwo", proInfoList);
		return jsondata;
	}

	/**
	 * 显示加载中对话框
	 */
	private void showDialog() {
		// Called from getShare's onPreExecute. The dialog is kept in the field so that
		// onPostExecute can dismiss it and set it to null.
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(view);
		dialog.show();
	}

}
