/*
 * Broadcast receiver that handles three actions. On boot it starts the app's push-message service,
 * and on the WeChat refresh broadcast it re-registers the app through the IWXAPI held by LLH. On a
 * push-message broadcast it reads the id, title and type extras and posts a notification: types 1
 * and 4 open MessageDetail for the message id, while types 2 and 3 take a phone number from the
 * bracketed part of the title and open Main with it. Other types and other actions only log. Each
 * posted notification consumes the shared counter NOTIFY_ID.
 */
package com.renmefen.llh.sys;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.MessageDetail;
import com.renmefen.llh.pub.AdvLog;

public class LaunchReceiver extends BroadcastReceiver
{

	/**
	 * PUSH_MSG_RECEIVED ：自定义消息动作，收到推送消息时发出此Action
	 */
	public static final String PUSH_MSG_RECEIVED = "com.renmefen.llh.PUSH_MSG_RECEIVED";
	
	/**
	 * BOOT_COMPLETED : 手机开机广播，收到后启动消息服务
	 */
	public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

	/**
	 * ACTION_REFRESH：重新注册微信
	 */
	public static final String ACTION_REFRESH_WXAPP = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";
	
	private String TAG = this.getClass().getSimpleName();
	private final String PUSH_SERVICE = "com.renmefen.llh.RECEIVE_MSG_SERVICE";
	/**
	 * Static counter used as both notification id and PendingIntent request code. It starts at
	 * 1024 whenever the process starts and grows by one per notification, so a new notification
	 * does not replace an earlier one.
	 */
	public static int NOTIFY_ID = 1024;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		String msgType = "";
		String action = intent.getAction();
		AdvLog.d(TAG, "Action received: " + action);
		
		if (TextUtils.equals(BOOT_COMPLETED, action)) {
			
			Intent i = new Intent(PUSH_SERVICE);
			// setPackage limits the service intent to this app's own package.
			i.setPackage(context.getPackageName());
			context.startService(i);
			
		} else if (TextUtils.equals(ACTION_REFRESH_WXAPP, action)) {
			
			// Relies on LLH.onCreate having created the IWXAPI; getWxApi returns null before that.
			LLH.getWxApi().registerApp("YOUR_WX_APP_ID");
			
		} else if (TextUtils.equals(PUSH_MSG_RECEIVED, action)) {
			
			// The extras Bundle is read only on this branch.
			String msgId = bundle.getString("id");
			String msgContent = bundle.getString("title");
			msgType = bundle.getString("type");
			AdvLog.d(TAG, "Push message id: " + msgId);
			AdvLog.d(TAG, "Push message content: " + msgContent);
			AdvLog.d(TAG, "Push message type: " + msgType);
			
			if (TextUtils.equals(msgType, "1") || TextUtils.equals(msgType, "4")) {
				
				msgNotify(context, msgContent, msgId);
				
			} else if (TextUtils.equals(msgType, "2") || TextUtils.equals(msgType, "3")) {
				
				String phone = getPhoneFromMsg(msgContent);
				buyNotify(context, msgContent, phone, msgType);
				
			}
		}
	}
	
	/**
	 * Returns the text between the first '[' and the first ']', e.g. "abc[123]def" gives "123"; if
	 * either bracket is missing it returns null, and that null is passed on as the phone extra.
	 */
	private String getPhoneFromMsg(String msg) {
		String target = null;
		int start = msg.indexOf("[");
		int end = msg.indexOf("]");
		if (start != -1 && end != -1) {
			target = msg.substring(start + 1, end);
		}
		return target;
	}
	
	@SuppressLint("NewApi")
	private void msgNotify(Context context, String msgContent, String msg_id) {
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(context, MessageDetail.class);
		intent.putExtra("from", "msg");
		intent.putExtra("msg_id", msg_id);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT combined with the per-notification request code gives each
		// notification its own PendingIntent with its own extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.pub_llh_logo)
				.setTicker(context.getString(R.string.notify) + "-" + msgContent)
				.setContentTitle(context.getString(R.string.notify))
				.setContentText(msgContent)
				.setContentIntent(pendingIntent).build();
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		AdvLog.d(TAG, "In msgNotify, message id: " + msg_id);
		manager.notify(NOTIFY_ID, notification);
		NOTIFY_ID++;
	}
	
	@SuppressLint("NewApi")
	private void buyNotify(Context context, String msgContent, String phone, String msgType) {
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The message type is passed as source, so Main receives either 2 or 3 along with the
		// phone.
		Intent intent = new Intent(context, Main.class);
		intent.putExtra("phone", phone);
		intent.putExtra("source", msgType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.pub_llh_logo)
				.setTicker(context.getString(R.string.notify) + "："+ msgContent)
				.setContentTitle(context.getString(R.string.notify))
				.setContentText(msgContent)
				.setContentIntent(pendingIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		AdvLog.d(TAG, "In buyNotify, phone: " + phone + ", source: " + msgType);
		manager.notify(NOTIFY_ID, notification);
		NOTIFY_ID++;
	}
}
