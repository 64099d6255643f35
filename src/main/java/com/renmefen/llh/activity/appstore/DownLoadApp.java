/*
 * Downloads one app's APK to external storage and shows its progress in the download list and in a
 * status-bar notification. When the file is complete it starts the package installer and registers
 * the download with a web service. Control runs from the confirm dialog to downFileConnection,
 * which opens the HTTP connection on a worker thread. alertCancleDownLoadMessage then checks the
 * stream and size on the handler thread and starts downLoadFile on a second worker. The workers
 * report back through sendMsg and the hd handler, and share the connection, stream, sizes and the
 * app's flag in AppStoreActivity.downMap, which must all be set before downLoadFile reads them.
 */
package com.renmefen.llh.activity.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class DownLoadApp {

	private Activity activity;
	private String appname;
	private String appurl;
	private String appid;
	private String apkname;
	private String imgicon;
	private String filePath;
	private Dialog progressDialog = null;
	private HttpURLConnection con;
	private InputStream is = null;
	private FileOutputStream fos;
	/**
	 * Tied to the looper of the thread that builds this object, so runnables posted from the
	 * download threads run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Content length from the response: 0 when the status is not 200, and -1 when the server sends
	 * no length, which alertCancleDownLoadMessage treats as an empty file.
	 */
	private int iFileSize;
	/**
	 * Bytes written so far; set by the download thread and read by hd when it computes the
	 * percentage.
	 */
	private int iDownLoadFileSize;
	/**
	 * Copy of this app's downMap entry, read again for every chunk; false means the user
	 * cancelled.
	 */
	private boolean downloadflag = true;
	private int downvalues;
	/**
	 * Static so DownLoadManager can cancel notification 0 once its list is empty.
	 */
	public static NotificationManager mManager;
	private Notification mNotification;
	Intent intent = null;

	/**
	 * Every message first closes the loading dialog, then acts on its code: 23, 24 and 25 show
	 * network, zero-size and no-SD-card toasts, 26 starts the registration request, 27 posts the
	 * notification and 28 publishes progress.
	 */
	private Handler hd = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dismissProgressDialog();
			switch (msg.what) {
			case 23:
				Util.showToast(activity, "网络连接超时，请稍候再试");
				break;
			case 24:
				Util.showToast(activity, "应用文件大小为0");
				break;
			case 25:
				Util.showToast(activity, "客户端没有安装SD卡");
				break;
			case 26:
				downloadTask(appid);
				break;
			case 27:
				initNotifiManager();
				break;
			case 28:
				// The multiply is done in long because 30,000,000 bytes times 100 would overflow
				// an int; for example 524288 of 2097152 bytes gives 25.
				downvalues = (int) (((long) iDownLoadFileSize * 100) / iFileSize);
				DownLoadManager.NotifyListDateChange(appid, downvalues);

				break;
			default:
				break;
			}
		}

	};

	public DownLoadApp(Activity activity, String appname, String apkname, String imgicon, String appid) {
		this.activity = activity;
		this.appname = appname;
		this.appid = appid;
		this.apkname = apkname;
		this.imgicon = imgicon;
	}

	/**
	 * Runs on hd's thread in response to message 27, so the notification is posted before the
	 * download thread starts writing.
	 */
	private void initNotifiManager() {

		mManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		int appIcon = R.drawable.logo;

		mNotification = new Notification();
		mNotification.icon = appIcon;
		mNotification.tickerText = "流量汇应用商汇下载提示";
		mNotification.defaults |= Notification.DEFAULT_SOUND;

		showNotification();
	}

	/**
	 * 应用下载登记异步请求
	 */
	public void downloadTask(String id) {
		// doInBackground runs the blocking web-service call off the UI thread. onPostExecute maps
		// the reply: null or empty means network failure, state "1" means success, and a missing
		// or unparseable state or any other value means failure.
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... strs) {
				String jsondata = download(strs[0]);
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {
				if (jsondata == null || jsondata.equals("")) {
					Util.showToast(activity, "网络连接失败");
				} else {
					// praseDownload returns an empty bundle when parsing fails, so strState is
					// null in that case.
					Bundle bundle = praseDownload(jsondata);
					String strState = bundle.getString("state");
					if (strState == null) {
						// 服务器系统异常
						Util.showToast(activity, "应用下载失败");
					} else {
						if (strState.equals("1")) {
							// 下载成功登记
							Util.showToast(activity, "应用下载成功!");
						} else if (strState.equals("0")) {
							// 系统异常
							Util.showToast(activity, "应用下载失败");
						} else {
							// 参数异常
							Util.showToast(activity, "应用下载失败");
						}
					}
				}
			};
		}.execute(id);
	}

	/**
	 * json解析
	 * 
	 * @param data
	 */
	public Bundle praseDownload(String data) {
		// getString throws if "state" is absent, and the bundle is then cleared; the numeric reply
		// {'state':1} comes back as the string "1".
		Bundle bundle = new Bundle();
		JSONObject jsonOb;
		try {
			jsonOb = new JSONObject(data);
			String state = jsonOb.getString("state");
			bundle.putString("state", state);
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 封装数据并提交无线服务器
	 * 
	 * @param id
	 */
	public String download(String id) {
		System.out.println("应用下载登记请求参数" + "--id---" + id);

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// The phone number is sent DES-encrypted; if encryption throws, the empty string set
			// above is sent instead.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("sharecontent");
		proInfo1.setValue(id);
		proInfoList.add(proInfo1);

		String jsondata;
		// In debug mode no request is made, and the fixed reply is read as state "1".
		if (Util.debug) {
			jsondata = "{'state':1}";
		} else {
			// 链接无线服务器方法
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Download,
					Util.third_level_Download, Util.DownloadApps_url, proInfoList);
		}
		System.out.println("下载应用登记事件proInfoList---->：" + proInfoList + "*******下载应jsondata---->：" + jsondata);
		return jsondata;
	}

	/**
	 * 新建对话框
	 * 
	 * @param activity
	 */
	private void showProgressDialog(Activity activity) {
		// The dialog is kept in progressDialog so the next hd message can close it.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pView = inflater.inflate(R.layout.loading, null);
		progressDialog = new Dialog(activity, R.style.dialog);
		progressDialog.setContentView(pView);
		progressDialog.show();

	}

	/**
	 * 取消对话框
	 */
	private void dismissProgressDialog() {
		// The null check lets each hd message call this even when no dialog is showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 应用下载对话框提示
	 * 
	 * @param activity
	 * @param appurl
	 */
	public void showAppdownLoadDialog(final Activity activity, final String appid, final String appurl) {
		new AlertDialog.Builder(activity).setTitle("应用下载提示").setMessage("您确定要下载该应用吗？")
				// 设置内容
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						// 确定按钮的响应事件
						try {
							dialog.dismiss();
							// The loading dialog and connection start run through the handler
							// after the confirm dialog has been dismissed.
							handler.post(new Runnable() {
								@Override
								public void run() {
									showProgressDialog(activity);
									downFileConnection(appurl);
								}
							});
						} catch (Exception e) {
							dialog.dismiss();
							Util.showToast(activity, "网络信号较弱，下载应用升级文件中断，请稍候再试！");
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 设置取消按钮的响应事件
						dialog.dismiss();
					}
				}).show();// 在按键响应事件中显示此对话框
	}

	public void downFileConnection(final String appurl) {

		this.appurl = appurl;
		// The flag is set to true before the thread starts, so the first check in downLoadFile's
		// loop lets writing proceed.
		AppStoreActivity.downMap.put(appid, true);
		sendMsg(27);
		new Thread(new Runnable() {
			@Override
			public void run() {
				con = null;
				try {
					URL url = new java.net.URL(appurl);
					System.out.println("应用下载地址--->" + appurl + "--应用id--->" + appid + "--应用名称--->" + appname + "--APK名称--->"
							+ apkname);
					// 打开连接
					con = (HttpURLConnection) url.openConnection();
					// 设置连接获取文件的请求属性
					con.setRequestProperty("Accept-Encoding", "identity");
					// 设置连接超时时间
					con.setConnectTimeout(10000);
					con.connect();
					// 获取返回码
					int rescode = con.getResponseCode();
					// A non-200 status leaves the stream null, which alertCancleDownLoadMessage
					// reports with message 23.
					if (HttpURLConnection.HTTP_OK == rescode) {
						Log.d("HttpConnectionManager", "请求连接服务器成功");
						iFileSize = con.getContentLength();
						is = con.getInputStream();
						Log.d("HttpConnectionManager", "读取到的下载文件大小" + iFileSize);
					} else {
						is = null;
						iFileSize = 0;
					}
					// Success and failure both go through the same check, so the handler thread
					// always decides the next step.
					alertCancleDownLoadMessage();
				} catch (Exception e1) {
					e1.printStackTrace();
					alertCancleDownLoadMessage();
				}
			}

		}).start();
	}

	/**
	 * 查看服务器返回状态
	 */
	public void alertCancleDownLoadMessage() {
		// The decision runs on the handler's thread: a null stream sends 23, a size of zero or
		// less sends 24, and otherwise the file download starts.
		handler.post(new Runnable() {
			@Override
			public void run() {

				try {
					if (is == null) {
						// 返回的输入流为null
						Log.d("HttpConnectionManager", "连接服务器失败！");
						sendMsg(23);
					} else if (iFileSize <= 0) {
						// 文件大小可能为0
						Log.d("alertCancleDownLoadMessage", "文件大小！" + iFileSize);
						sendMsg(24);
					} else {
						// 在确定有返回数据的情况下
						// 获得服务端文件大小，开始写本地文件
						downLoadFile();
					}
				} catch (Exception e) {
					sendMsg(23);
				}
			}
		});
	}

	/**
	 * The message reaches hd on its looper, so UI work asked for by a worker thread runs there and
	 * not on the worker.
	 */
	private void sendMsg(int i) {
		android.os.Message msg = new android.os.Message();
		msg.what = i;
		hd.sendMessage(msg);
	}

	/**
	 * The PendingIntent opens DownLoadManager when the notification is tapped. Id 0 is used, so a
	 * repost replaces the earlier one and the same id is cancelled later.
	 */
	private void showNotification() {
		// 定义Notification的各种属性
		mNotification.when = System.currentTimeMillis();

		// 创建PendingIntent作为设置递延运行的Activity
		intent = new Intent(activity, DownLoadManager.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		System.out.println("在状态栏显示通知----2" + intent);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.setLatestEventInfo(activity, "", "", pendingIntent);
		mNotification.contentView = new RemoteViews("com.renmefen.llh", R.layout.appdownload_notice);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		mNotification.contentView.setTextViewText(R.id.tv_noticetime, sdf.format(new Date()));
		// Shows AppStoreActivity.appname, the shared name string, rather than this object's
		// appname.
		mNotification.contentView.setTextViewText(R.id.tv_noticemessage, AppStoreActivity.appname);
		mManager.notify(0, mNotification);

	}

	/** 清除通知 * */
	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	/**
	 * 本地写文件的实现。通过为文件的输出流指定本地文件写入文件，并分块读取数据写入本地。
	 * 
	 */
	public void downLoadFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String upDateProgressFlag = "";
					// The size tier sets how often progress is sent. Files up to 1 KB report every
					// chunk, up to 1 MB after more than 1 KB, up to 10 MB after more than 10 KB,
					// and up to 100 MB after more than 1 MB. Larger files report only at the end.
					// For a 5 MB file with full 1024-byte reads, a message goes out every 11 reads
					// (11264 > 10240).
					if (iFileSize > 0 && iFileSize <= 1024) {
						upDateProgressFlag = "byte";
					} else if (iFileSize > 1024 && iFileSize <= 1048576) {
						upDateProgressFlag = "kb";
					} else if (iFileSize > 1048576 && iFileSize <= 10485760) {
						upDateProgressFlag = "lmb";
					} else if (iFileSize > 10485760 && iFileSize <= 104857600) {
						upDateProgressFlag = "mmb";
					}
					// 判断SDCARD是否存在//并且是否具有读写权
					boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					if (sdCardExist) {
						// The file goes in the external storage root under apkname, the same path
						// used by installApk and by DownLoadManager's cancel.
						File file = new File(Environment.getExternalStorageDirectory(), apkname);
						filePath = file.getPath();
						// 根据关于文件操作的API，第二个参数append的意思为是否支持直接在文件后追加数据，false为不追加
						fos = new FileOutputStream(file, false);
						byte[] buf = new byte[1024];
						int b;
						iDownLoadFileSize = 0;
						int tempNum = 0;
						while ((b = is.read(buf)) != -1) {
							// Unboxing throws if appid has no entry, and the catch below then
							// sends 23; a false flag stops the loop after the current chunk.
							downloadflag = AppStoreActivity.downMap.get(appid);
							if (downloadflag) {
								fos.write(buf, 0, b);
								fos.flush();
								iDownLoadFileSize += b;
								tempNum += b;

								if (upDateProgressFlag.equals("byte")) {
									sendMsg(28);
								} else if (upDateProgressFlag.equals("kb")) {
									if (tempNum > 1024) {
										tempNum = 0;
										sendMsg(28);
									}
								} else if (upDateProgressFlag.equals("lmb")) {
									if (tempNum > (1024 * 10)) {
										tempNum = 0;
										sendMsg(28);
									}
								} else if (upDateProgressFlag.equals("mmb")) {
									if (tempNum > (1024 * 1024)) {
										tempNum = 0;
										sendMsg(28);
									}
								}
							} else {
								break;
							}
						}
						fos.close();
						is.close();
						// On completion a final 28 forces the row to 100%, 26 registers the
						// download, and the installer is launched from this worker thread. On
						// cancel, the partial file is deleted.
						if (downloadflag) {
							sendMsg(28);
							sendMsg(26);
							installApk(activity);
						} else {
							// 删除下载文件
							File fl = new File(filePath);
							fl.delete();
						}
					} else {
						// 没安装sd卡
						sendMsg(25);
					}
				} catch (Exception e) {
					// Any I/O failure, including a missing stream, ends in the network-failure
					// toast.
					e.printStackTrace();
					sendMsg(23);
				}
			}
		}).start();

	}

	/**
	 * Opens the saved APK with the package-archive MIME type and then sets Util.ifinstallApk.
	 */
	private void installApk(Context activity) {
		File file = new File(Environment.getExternalStorageDirectory(), apkname);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
		Util.ifinstallApk = true;
	}
}
