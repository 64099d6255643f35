/*
 * Drives an in-app update. showUpgradeDialog must be called first, because it stores the activity
 * and app_id that every later step uses. A background thread opens the download URL and stores the
 * stream and length in fields. alertCancleDownLoadMessage then chooses between a failure message
 * and downLoadFile. downLoadFile copies the body to llh.apk on external storage and reports
 * progress through sendMsg to the handler hd, which updates a progress dialog and a notification.
 * Finally installApk launches the installer, but only if the file's package name and signatures
 * match the running app. A success message also logs the download to a web service.
 */
package com.renmefen.llh.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;
import com.renmefen.llh.net.ConnectWebservice2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class VersionUpdate {

	private Activity activity;
	private String app_id;
	/**
	 * The connection fields are written on worker threads and read when later steps run.
	 */
	private HttpURLConnection con;
	private InputStream is = null;
	private FileOutputStream fos;
	/**
	 * Holds the Content-Length: set to 0 for a non-200 response, and -1 when the server sends no
	 * length.
	 */
	private int iFileSize;
	private int iDownLoadFileSize;
	/**
	 * pBar is static, so it is shared across instances. It is created on DOWNLOADING_FILE, updated
	 * on UPDATE_PROGRESS, and dismissed and nulled on UPGRADE_SUCCESS.
	 */
	public static ProgressDialog pBar;
	private String filePath;// 文件路径
	public static NotificationManager manager;
	private static Notification notif;

	public Activity getActivity() {
		return activity;
	}

	/** 显示更新对话框 */
	public void showUpgradeDialog(final Activity activity,
			final String strVerpath, final String app_id) {
		// These are stored before the dialog is shown because hd, installApk and the download log
		// all read these fields.
		this.activity = activity;
		this.app_id = app_id;
		new AlertDialog.Builder(activity)
				.setTitle("升级提示")
				.setMessage("您有新版本,需要立即更新吗？")
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									dialog.dismiss();
									// The post puts the loading dialog on the handler's thread;
									// the network work then starts on its own thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											showProgressDialog();
											downFileConnection(strVerpath);
										}
									});
								} catch (Exception e) {
									// This catch covers only dismiss and post, since the download
									// runs later on other threads.
									dialog.dismiss();
									Util.showToast(activity,
											"网络信号较弱，下载应用升级文件中断，请稍候再试！");
								}
							}
						})
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/** 下载升级文件连接 */
	public void downFileConnection(final String strVerpath) {
		// The connection runs off the calling thread because Android rejects network access on the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				con = null;
				try {
					URL url = new URL(strVerpath);
					con = (HttpURLConnection) url.openConnection();
					// Only the connect timeout is set to 5 seconds; reads have no timeout here.
					con.setConnectTimeout(5000);
					int rescode = con.getResponseCode();
					if (HttpURLConnection.HTTP_OK == rescode) {
						Log.d("HttpConnectionManager", "请求连接服务器成功");
						is = con.getInputStream();
						iFileSize = con.getContentLength();

						System.out
								.println("downFileConnection文件大小----"
										+ iFileSize);
					} else {
						is = null;
						iFileSize = 0;
					}
					// This is called on success, failure and exception alike. It decides the
					// outcome by checking the is and iFileSize fields.
					alertCancleDownLoadMessage();
				} catch (Exception e) {
					e.printStackTrace();
					alertCancleDownLoadMessage();
				}
			}
		}).start();
	}

	/**
	 * @Description 用于接收通知信息 运行在主线程
	 */
	private Handler handler = new Handler();
	/**
	 * Every message first dismisses the loading dialog shown before connecting. The dismiss checks
	 * for null, so repeated messages do no harm.
	 */
	private Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			switch (msg.what) {
			case Const.NETWORK_CONNECT_FAIL:
				Util.showToast(activity, "网络信号较弱，连接超时，请稍候再试");
				break;
			case Const.NO_SD_CARD:
				Util.showToast(activity, "客户端没有安装SD卡");
				break;
			case Const.FILE_EMPTY:
				Util.showToast(activity, "应用升级文件大小为0");
				break;
			case Const.DOWNLOADING_FILE:
				// A horizontal dialog with a 0 to 100 range is paired with a notification built
				// from the update_notice layout. Notification id 0 is reused, so later notify
				// calls replace it in place.
				pBar = new ProgressDialog(activity);
				pBar.setTitle("正在下载升级文件");
				pBar.setMessage("请稍候...");
				pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pBar.setMax(100);
				pBar.show();

				manager = (NotificationManager) activity
						.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				notif = new Notification();
				notif.icon = R.drawable.logo;
				notif.tickerText = "新通知";
				Intent intent = new Intent(activity, SlidingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				PendingIntent contentItent = PendingIntent.getActivity(
						activity, 0, intent, 0);
				notif.setLatestEventInfo(activity, "", "", contentItent);
				notif.contentView = new RemoteViews("com.renmefen.llh", R.layout.update_notice);
				manager.notify(0, notif);
				break;
			case Const.UPDATE_PROGRESS:
				// iFileSize is positive here because downLoadFile only starts after iFileSize > 0
				// was checked. For example, 512000 of 2048000 bytes gives 25.
				int res = iDownLoadFileSize * 100 / iFileSize;
				pBar.setProgress(res);

				notif.contentView.setTextViewText(R.id.tv_update, "流量汇版本更新：" + res + "%");
				notif.contentView.setProgressBar(R.id.pb_update, 100, res, false);
				manager.notify(0, notif);
				break;
			case Const.UPGRADE_SUCCESS:
				// This arrives after the final UPDATE_PROGRESS, because hd handles messages in the
				// order they were sent.
				pBar.dismiss();
				pBar = null;
				addDownLoadLogTask();
				break;
			}
		}
	};

	/** 提示取消更新过时 */
	protected void alertCancleDownLoadMessage() {
		// The post runs the checks on the handler's thread. A null stream means a failed or
		// non-200 connection; a size of 0 or less means an empty body or an unknown length.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (is == null) {
						sendMsg(Const.NETWORK_CONNECT_FAIL);
					} else if (iFileSize <= 0) {
						sendMsg(Const.FILE_EMPTY);
					} else {
						downLoadFile();
					}
				} catch (Exception e) {
					sendMsg(Const.NETWORK_CONNECT_FAIL);
				}
			}
		});
	}

	/** 下载升级文件 */
	protected void downLoadFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String upDateProgressFlag = "";

					// The bucket sets how often progress is reported during the copy. A file over
					// 100 MB matches no bucket and gets only the final report after the loop.
					if (iFileSize > 0 && iFileSize <= 1024) {
						upDateProgressFlag = "byte";
					} else if (iFileSize > 1024 && iFileSize <= 1024 * 1024) {
						upDateProgressFlag = "kb";
					} else if (iFileSize > 1024 * 1024
							&& iFileSize <= 10 * 1024 * 1024) {
						upDateProgressFlag = "lmb";
					} else if (iFileSize > 10 * 1024 * 1024
							&& iFileSize <= 100 * 1024 * 1024) {
						upDateProgressFlag = "mmb";
					}

					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File file = new File(Environment
								.getExternalStorageDirectory(), "llh.apk");
						filePath = file.getPath();
						// Passing false overwrites any llh.apk left by an earlier run.
						fos = new FileOutputStream(file, false);
						byte[] buf = new byte[1024];
						iDownLoadFileSize = 0;
						int len;
						int tempNum = 0;
						// This is sent before the loop so the progress dialog and notification
						// exist before the first UPDATE_PROGRESS is handled.
						sendMsg(Const.DOWNLOADING_FILE);
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
							fos.flush();
							iDownLoadFileSize += len;
							tempNum += len;
							if (upDateProgressFlag.equals("byte")) {
								sendMsg(Const.UPDATE_PROGRESS);
							} else if (upDateProgressFlag.equals("kb")) {
								if (tempNum > 1024) {
									tempNum = 0;
									sendMsg(Const.UPDATE_PROGRESS);
								}
							} else if (upDateProgressFlag.equals("lmb")) {
								// tempNum counts bytes since the last report. For example, for a 5
								// MB file ("lmb") a report goes out after more than 10240 bytes,
								// about every ten full 1024-byte reads.
								if (tempNum > 10240) {
									tempNum = 0;
									sendMsg(Const.UPDATE_PROGRESS);
								}
							} else if (upDateProgressFlag.equals("mmb")) {
								if (tempNum > 1048576) {
									tempNum = 0;
									sendMsg(Const.UPDATE_PROGRESS);
								}
							}
						}
						// A final report is sent so the bar ends at 100 when the bytes read equal
						// Content-Length, whatever the bucket.
						sendMsg(Const.UPDATE_PROGRESS);
						sendMsg(Const.UPGRADE_SUCCESS);

						// The streams are closed only on this normal path; an exception skips
						// straight to the catch.
						is.close();
						fos.close();

						// Installation starts from this worker thread, right after the copy
						// finishes.
						installApk();
					} else {
						sendMsg(Const.NO_SD_CARD);
					}
				} catch (Exception e) {
					// Any IO or other error during the copy is reported as a network failure.
					sendMsg(Const.NETWORK_CONNECT_FAIL);
				}
			}
		}).start();
	}

	protected void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		// Messages go to hd's queue and are handled one at a time in send order.
		hd.sendMessage(msg);
	}

	/** 安装APK文件 */
	protected void installApk() {
		// This is the same path that downLoadFile wrote to.
		File file = new File(Environment.getExternalStorageDirectory(),
				"llh.apk");
		// A mismatched archive is deleted and shown to the user as a network failure, so no
		// installer is launched.
		if (!hasMatchingSignature(file)) {
			file.delete();
			sendMsg(Const.NETWORK_CONNECT_FAIL);
			return;
		}
		// 调用系统应用程序打开文件
		Intent intent = new Intent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		// The APK MIME type with a file URI lets the system package installer take the intent.
		// NEW_TASK is needed because startActivity may be called from a worker thread.
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
		
	}

	/** 校验升级文件与当前应用的包名和签名是否一致 */
	private boolean hasMatchingSignature(File file) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
					PackageManager.GET_SIGNATURES);
			// The archive must parse, carry at least one signature, and have the same package name
			// as the running app.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !activity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					activity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Sets ignore order and duplicates, but the whole set must match. For example,
			// installed {A} against archive {A, B} gives false.
			Set<Signature> expected = new HashSet<Signature>(
					Arrays.asList(installed.signatures));
			Set<Signature> actual = new HashSet<Signature>(
					Arrays.asList(archive.signatures));
			return expected.equals(actual);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading package info counts as a mismatch.
			return false;
		}
	}

	/**
	 * Shown by showProgressDialog before connecting; cleared by the first message hd handles.
	 */
	private Dialog progressDialog;// 请稍等进度条

	/** 显示进度条 */
	private void showProgressDialog() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.loading, null);

		progressDialog = new Dialog(activity, R.style.dialog);
		progressDialog.setContentView(view);
		progressDialog.show();
	}

	/** 隐藏进度条 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/** 添加下载更新日志 */
	private void addDownLoadLogTask() {
		// The web call runs in doInBackground, and the reply is parsed in onPostExecute on the UI
		// thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return addDownLoadLog();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null or empty reply skips parsing.
				if (jsondata != null && !jsondata.equals("")) {
					praseLoginData(jsondata);
				}
			}
		}.execute();
	}

	/** 添加下载更新日志 */
	private String addDownLoadLog() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptedMobile = "";
		try {
			// The phone number is sent encrypted; if encryption throws, an empty string is sent
			// instead.
			encryptedMobile = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedMobile);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("app_id");
		proInfo1.setValue(app_id);
		proInfoList.add(proInfo1);

		String jsondata = "";

		// In debug mode a canned reply with state 1 is returned and no request is made.
		if (Util.debug) {
			jsondata = "{'state':1}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_SystemInterface,
					Util.third_level_SystemInterface, Util.addDownloadLog_url,
					proInfoList);
		}
		System.out.println("更新日志jsondata===========" + jsondata);
		return jsondata;
	}

	/** 添加下载日志解析函数 */
	private Bundle praseLoginData(String jsondata) {
		String state = "";
		Bundle bundle = new Bundle();
		try {
			// Bad JSON or a missing state key is caught, and the bundle is returned without state.
			JSONObject jo = new JSONObject(jsondata);
			state = jo.getString("state");
			bundle.putString("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/** 按数字逐段比较版本号 */
	public static int compareVersion(String a, String b) {
		// Compares dot-separated segments in turn; a missing segment counts as 0, so "1.0" equals
		// "1". The sign of the first unequal segment is returned. For example, "1.10" against
		// "1.9" compares 10 with 9 and is positive.
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// Segments are trimmed so that spaces around a number do not stop it from parsing.
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
			} catch (NumberFormatException e) {
				// If either segment is not a number, the two are compared as strings, so "2b"
				// against "10" is positive.
				c = sa.compareTo(sb);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
