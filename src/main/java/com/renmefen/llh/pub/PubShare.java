/*
 * Shows a bottom popup of share buttons and sends the current content to one of four social
 * platforms through ShareSDK. The constructor inflates the panel and calls init, which wires the
 * buttons and starts initShare, a background fetch that fills contents, appPath and appImgPath
 * from a web service. A platform click checks login, builds ShareParams with setShare from those
 * fields, and on completion calls addShare to record the share through a second web-service call.
 * Cancel, or a tap above the panel, deletes the screenshot file in screenImage and dismisses the
 * popup.
 */
package com.renmefen.llh.pub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renmefen.llh.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class PubShare extends PopupWindow {
	private Activity context;
	private View shareView;
	private ImageView iv_wcfriend, iv_friend, iv_qq, iv_sina;
	private ImageView iv_copy;    // 复制
	private Button btn_cancel;

	// 分享类型
	private String type;
	// 分享标题以及标题路径
	private String title;
	/**
	 * Used as the share link for types "1", "5", "6" and "12"; setShare replaces null with the app
	 * name string.
	 */
	private String titlePath;
	// 分享内容
	private String contents;
	/**
	 * File path of a local image. An empty string means there is none, so setShare sends appPath
	 * as the image URL instead. The file is deleted when the popup is cancelled or tapped outside.
	 */
	private String screenImage;
	private String contents_id;

	/**
	 * Both start null and are filled, or set to "", by initShare once the server replies.
	 */
	private String appPath;
	private String appImgPath;

	/**
	 * Rebuilt by setShare on every platform click, so each share reflects the fields as they are
	 * at that moment.
	 */
	private Platform.ShareParams sp;

	public PubShare(final Activity context, String type, String title, String titlepath, String screenImage) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		shareView = inflater.inflate(R.layout.pub_share_area, null);
		this.context = context;
		this.type = type;
		this.title = title;
		this.titlePath = titlepath;
		this.screenImage = screenImage;

		// ShareSDK is initialised here, before any click handler calls ShareSDK.getPlatform.
		ShareSDK.initSDK(context);

		// 设置PubShare的View
		this.setContentView(shareView);
		// 设置PubShare弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置PubShare弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PubShare弹出窗体可点击
		this.setFocusable(true);
		// 设置PubShare弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置PubShare弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// shareView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		shareView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// pop_layout is the visible panel inside shareView. A release with y above its top
				// means the tinted area outside the panel was tapped. Returning true consumes
				// every touch, including those inside the panel.
				int height = shareView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						Util.delFile(PubShare.this.screenImage);
						dismiss();
					}
				}
				return true;
			}
		});

		// init looks up views in shareView, so it runs after the view is inflated and set as
		// content.
		init();
	}

	private void init() {
		// 按钮
		btn_cancel = (Button) shareView.findViewById(R.id.cancleButton);
		iv_wcfriend = (ImageView) shareView.findViewById(R.id.iv_wxfriend);
		iv_friend = (ImageView) shareView.findViewById(R.id.iv_friend);
		iv_qq = (ImageView) shareView.findViewById(R.id.iv_qqzone);
		iv_sina = (ImageView) shareView.findViewById(R.id.iv_sina);
		iv_copy = (ImageView) shareView.findViewById(R.id.iv_copy);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.delFile(screenImage);
				dismiss();
			}
		});
		// 微信朋友圈
		iv_wcfriend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 1:登录检查
				boolean flag = PubShare.this.checkLogin();
				// Every platform handler follows the same order: login check, setShare, attach a
				// listener, then share. Only onComplete does anything, so errors and cancels are
				// silently ignored.
				if (flag == true) {
					// 1:弹出分享界面
					sp = setShare(0);
					// 设置分享事件回调
					Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
					weixin.setPlatformActionListener(new PlatformActionListener() {

						public void onError(Platform arg0, int arg1, Throwable arg2) {
						}

						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							addShare("3");
						}

						public void onCancel(Platform arg0, int arg1) {
						}

					});
					weixin.share(sp);
				}

			}
		});
		// 微信好友
		iv_friend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 1:登录检查
				boolean flag = PubShare.this.checkLogin();
				if (flag == true) {
					// 1:弹出分享界面
					sp = setShare(1);
					// 设置分享事件回调
					Platform wx = ShareSDK.getPlatform(Wechat.NAME);
					wx.setPlatformActionListener(new PlatformActionListener() {

						public void onError(Platform arg0, int arg1, Throwable arg2) {
						}

						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							// 分享成功后记录分享信息
							addShare("5");
						}

						public void onCancel(Platform arg0, int arg1) {
						}
					});
					wx.share(sp);
				}
			}
		});
		// qq空间
		iv_qq.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 1:登录检查
				boolean flag = PubShare.this.checkLogin();
				if (flag == true) {
					sp = setShare(2);
					// 设置分享事件回调
					Platform qzone = ShareSDK.getPlatform(QZone.NAME);
					qzone.setPlatformActionListener(new PlatformActionListener() {

						public void onError(Platform arg0, int arg1, Throwable arg2) {
						}

						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							// 分享成功后记录分享信息
							addShare("1");
						}

						public void onCancel(Platform arg0, int arg1) {
						}
					});
					qzone.share(sp);
				}
			}
		});
		// 新浪
		iv_sina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 1:登录检查
				boolean flag = PubShare.this.checkLogin();
				if (flag == true) {
					sp = setShare(3);
					// 设置分享事件回调
					Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					weibo.setPlatformActionListener(new PlatformActionListener() {

						public void onError(Platform arg0, int arg1, Throwable arg2) {
						}

						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							// 分享成功后记录分享信息
							addShare("2");
							// Of the four platforms, only Weibo shows a toast on success.
							Toast.makeText(context, "已分享成功", Toast.LENGTH_SHORT).show();
						}

						public void onCancel(Platform arg0, int arg1) {
						}
					});
					weibo.share(sp);
				}
			}
		});
		// 复制
		iv_copy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 跳转到复制
				Bundle bundle = new Bundle();
				// contents is still null if initShare has not finished and no share has run
				// setShare yet.
				bundle.putString("contents", contents);

				Intent intent = new Intent(context, Copy.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		// 自动从服务端同步相关信息
		initShare();
	}
	
	// 登陆检查
	private boolean checkLogin(){
		// 1：检查登录
		Config config = new Config(context);
		// A stored "phone" value is the only sign of login that this method checks.
		String phone = config.getStringKey("phone");
		if (phone.trim().equals("")) {
			// After this call the phone is read again, so the result is true only if a non-blank
			// phone is stored by the time the call returns.
			Util.CheckIfLogin(context, "PubShare");
			phone = config.getStringKey("phone");
			// 如果获取手机号码为空则代表没有进行登录
			if (phone.trim().equals("")) {
				return false;
			} else { // 说明登录成功，开始执行之前的程序
				return true;
			}
		} else {
			return true;
		}
	}

	private Platform.ShareParams setShare(int flag) {
		// The defaults are written back into the fields, so they stay for later clicks and for the
		// share record.
		if (type == null) {
			type = "1";
		}
		if (titlePath == null) {
			titlePath = context.getString(R.string.app_name);
		}
		if (contents == null) {
			contents = context.getString(R.string.app_name);
		}
		if (appPath == null) {
			appPath = "www.sharehost.example";
		}
		if (appImgPath == null) {
			appImgPath = "www.sharehost.example";
		}
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);

		// With type "1", the link is titlePath, the text is contents followed by the link, and the
		// image URL is appImgPath. Types "5", "6" and "12" set no image URL here. Any other type
		// links to appPath instead.
		if (type.equals("1")) {
			sp.setTitleUrl(titlePath);
			sp.setUrl(titlePath); // 微信朋友圈回调
			sp.setText(contents + titlePath);
			sp.setImageUrl(appImgPath);
		} else if (type.equals("5") || type.equals("6") || type.equals("12")) {
			sp.setTitleUrl(titlePath);
			sp.setUrl(titlePath); // 微信朋友圈回调
			sp.setText(contents + titlePath);
		} else {// 默认
			sp.setTitleUrl(appPath);
			sp.setUrl(appPath); // 微信朋友圈回调
			sp.setText(contents + appPath);
		}
		// For example, with type "1", flag 0 and an empty screenImage, the appImgPath set above is
		// overwritten with appPath. With a non-empty screenImage, the local file is attached
		// instead.
		if (flag != 1) {
			if (this.screenImage.equals("")) {
				sp.setImageUrl(appPath);
			} else {
				sp.setImagePath(this.screenImage);
			}
		}
		return sp;
	}
	
	// 自动从服务端同步数据
	private void initShare() {
		// The web call runs in doInBackground. onPostExecute then writes the fields on the UI
		// thread, which is where the click handlers read them.
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				String jsondata = PubShare.this.getContents();
				
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {

				if (jsondata != null) {
					JSONObject jsonObject;					
					try {
						jsonObject = new JSONObject(jsondata);
						if(jsonObject.has("state")){
							// Only state "1" counts as success. In that case data must hold all
							// four keys, or getString throws and the catch below leaves the fields
							// unchanged.
							if (jsonObject.getString("state").trim().equals("1")) {
								JSONObject item = jsonObject.getJSONObject("data");
	
								// 分享内容ID
								contents_id = item.getString("tempid").trim();
								// 分享内容
								contents = item.getString("tempcontent").trim();
								appPath = item.getString("apppath").trim();
								appImgPath = item.getString("appimgpath").trim();
							}else{
								// These are empty strings, not null, so setShare's defaults no
								// longer apply. The share text then becomes just the link.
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
						// After a parse failure the fields keep their previous values, null at
						// first, so setShare's defaults still take effect.
						e.printStackTrace();
					}
				}else{
					contents_id = "";
					contents = "";
					appPath = "";
					appImgPath = "";
				}
			}

		}.execute();
	}

	// 获取分享内容
	private String getContents() {
		/* 定义一个请求的WebService方法的参数列表 */
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();// 用于封装WEBSERVICE参数的对象
		// 用户手机号码
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		Config config = new Config(context);
		String en_mobile = config.getStringKey("phone");
		try {
			// If encryption throws, en_mobile still holds the stored phone value read above, and
			// that value is sent.
			en_mobile = DES.encryptDES(en_mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		// 分享类型
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		proInfo1.setValue(type);
		proInfoList.add(proInfo1);

		// The service is queried with the encrypted phone and the share type. It returns JSON
		// text, or null, which initShare treats like a failed state.
		String jsondata = Webservice.getInStance().connectLLH("/share/Share.asmx",
				"QueryShareTempTwo", proInfoList);
		
		return jsondata;
	}

	// 添加分享记录 ,way==1--qq空间2--微博3--微信朋友圈5--微信好友
	private void addShare(final String way) {
		// The server reply is ignored, so a failed record does not reach the user.
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				String jsondata = PubShare.this.share(way);
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {

			}

		}.execute();
	}
	// 分享操作
	private String share(String way) {
		/* 定义一个请求的WebService方法的参数列表 */
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();// 用于封装WEBSERVICE参数的对象
		// 用户手机号码
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		Config config = new Config(context);
		String en_mobile = config.getStringKey("phone");
		try {
			en_mobile = DES.encryptDES(en_mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		// 分享类型
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		proInfo1.setValue(type);
		proInfoList.add(proInfo1);
		// 分享内容
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("sharecontent");
		// contents is read when the share completes, so it is whatever initShare and setShare left
		// in the field.
		proInfo2.setValue(contents);
		proInfoList.add(proInfo2);
		// 分享方式
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("shareway");
		proInfo3.setValue(way);
		proInfoList.add(proInfo3);

		String jsondata = Webservice.getInStance().connectLLH("/share/Share.asmx", "AddShareTwo",
				proInfoList);
		return jsondata;
	}
}
