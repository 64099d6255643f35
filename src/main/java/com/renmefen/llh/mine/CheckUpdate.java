/*
 * Downloads and installs an app update. The confirm dialog opens an HTTP connection on a worker
 * thread, a check on the handler thread decides whether to proceed, and a second worker thread
 * writes the body to llh.apk on external storage. Worker threads report progress and outcome as
 * integer codes through sendMsg to hd, which shows toasts, a progress dialog and a status-bar
 * notification. After code 29, a download log entry is posted to a web service. The connection
 * stream, file size and byte count are instance fields shared across these threads, so
 * showUpgradeDialog must run first to set activity and app_id.
 */
package com.renmefen.llh.mine;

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
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 检查更新
 * 
 */
public class CheckUpdate {
	/**
	 * Static, so it is shared by every instance. It is created on code 30, updated on code 31, and
	 * dismissed and cleared on code 29.
	 */
	public  static ProgressDialog pBar;
	public static NotificationManager manager;
    /**
     * Kept between messages so code 31 can change its RemoteViews and re-post it under the same id
     * 0.
     */
    private static Notification notif;
    
	private Dialog progressDialog;
	/**
	 * Set by the connection thread and read later by downLoadFile; it stays null when the response
	 * is not 200 or the request throws.
	 */
	private InputStream is = null;
	private HttpURLConnection con;
	/**
	 * The Content-Length header value. It is 0 on a non-200 response and -1 if the server sends no
	 * length, which leads to code 27.
	 */
	private int iFileSize;
	private int iDownLoadFileSize;
	private FileOutputStream fos;
	private String filePath;
	private Activity activity ;
	private String app_id;
	/**
	 * A no-argument Handler, so it is bound to the looper of the thread that constructs this
	 * object. That thread needs a looper for the posts to run.
	 */
	private Handler handler = new Handler();
	public Activity getActivity() {
		return activity;
	}
	/**
	 * 升级对话框
	 * @param activity
	 * @param strVerpath 应用升级文件下载路径
	 * @param app_id 应用id
	 */
	public void showUpgradeDialog(final Activity activity,final String strVerpath,final String app_id) {
		// These fields must be set before any download step, because hd and addDownLoadLog read
		// them later.
		this.activity=activity;
		this.app_id=app_id;
		new AlertDialog.Builder(activity)
				.setTitle("升级提示")
				.setMessage("您有新版本,需要立即更新吗？")
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									dialog.dismiss();
									// Posting runs the loading dialog and the connection start
									// after the click handling returns.
									handler.post(new Runnable() {
										public void run() {
											showProgressDialog();
											downFileConnection(strVerpath);
										}
									});
								} catch (Exception e) {
									dialog.dismiss();
									Util.showToast(activity,
											"网络信号较弱，下载应用升级文件中断，请稍候再试！");
								}
							}
						})
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();

	}

	/**
	 * 开启下载文件连接流对象,并获取文件的大小
	 * @param strVerpath 文件的路径
	 */
	public void downFileConnection(final String strVerpath) {
		new Thread(new Runnable() {
			public void run() {
				con = null;
				try {
					URL url = new URL(strVerpath);
					con = (HttpURLConnection) url.openConnection();
					con.setConnectTimeout(5000);
					// Blocks on the network, which is why this runs on a separate thread.
					int rescode = con.getResponseCode();
					if (200 == rescode) {
						Log.d("HttpConnectionManager", "请求连接服务器成功");
						is = con.getInputStream();
						iFileSize = con.getContentLength();
						System.out.println("downFileConnection文件大小----" + iFileSize);
					} else {
						is = null;
						iFileSize = 0;
					}
					// Called on success and on failure, so the handler thread always decides the
					// next step from is and iFileSize.
					alertCancleDownLoadMessage();
				} catch (Exception e1) {
					e1.printStackTrace();
					alertCancleDownLoadMessage();
				}
			}
		}).start();
	}
	/**
	 * 异常判断对话框
	 */
	protected void alertCancleDownLoadMessage() {
		handler.post(new Runnable() {
			public void run() {
				try {
					// Checks run in order. A missing stream gives code 26, a non-positive size
					// gives code 27, and otherwise downloading starts.
					if (is == null) {
						sendMsg(26);
					}else if (iFileSize <= 0) {
						sendMsg(27);
					} else {
						downLoadFile();
					}
				} catch (Exception e) {
					sendMsg(26);
				}
			}
		});
	}
	/**
	 * 下载文件，并更新进度条
	 */
	protected void downLoadFile() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String upDateProgressFlag = "";
					// Picks the throttle bucket for progress messages. For example, a 5 MB file
					// falls in "lmb". Files over 100 MB match no bucket and get no updates inside
					// the loop.
					if (iFileSize > 0 && iFileSize <= 1024) {
						upDateProgressFlag = "byte";
					} else if (iFileSize > 1024 && iFileSize <= 1024 * 1024) {
						upDateProgressFlag = "kb";
					} else if (iFileSize > 1024 * 1024 && iFileSize <= 10 * 1024 * 1024) {
						upDateProgressFlag = "lmb";
					} else if (iFileSize > 10 * 1024 * 1024 && iFileSize <= 100 * 1024 * 1024) {
						upDateProgressFlag = "mmb";
					}
					// 如果SD卡不存在或无法使用，则无法下载安装文件
					if (!Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						sendMsg(28);
						return;
					}
					File file = new File(Environment.getExternalStorageDirectory(),
							"llh.apk");
					filePath=file.getPath();
					// false truncates any earlier llh.apk rather than appending to it.
					fos = new FileOutputStream(file, false);
					byte buf[] = new byte[1024];
					iDownLoadFileSize = 0;
					int tempNum = 0;
					sendMsg(30);
					do {
						int numread = is.read(buf);
						if (numread == -1) {
							break;
						}
						fos.write(buf, 0, numread);
						fos.flush();
						iDownLoadFileSize += numread;
						// 更新进度条
						tempNum += numread;
						if (upDateProgressFlag.equals("byte")) {
							sendMsg(31);
						} else if ((upDateProgressFlag.equals("kb"))) {
							// Sends an update only after more than 1024 bytes have built up since
							// the last one. The other buckets work the same way with 10 KB and 1
							// MB.
							if (tempNum > 1024) {
								tempNum = 0;
								sendMsg(31);
							}
						} else if ((upDateProgressFlag.equals("lmb"))) {
							if (tempNum > 1024 * 10) {
								tempNum = 0;
								sendMsg(31);
							}
						} else if ((upDateProgressFlag.equals("mmb"))) {
							if (tempNum > 1024 * 1024) {
								tempNum = 0;
								sendMsg(31);
							}
						}
					} while (true);
					// Sends a final progress update whatever the throttling, so files over 100 MB
					// still reach their final percentage.
					sendMsg(31);
					sendMsg(29);
					is.close();
					fos.close();
					// Runs right after code 29 is queued, and opens the file just written.
					installApk();
				} catch (Exception e) {
					sendMsg(26);
				}
			}
		}).start();
	}
	/**
	 * 消息发送方法
	 * @param flag 消息标志
	 */
	protected void sendMsg(int flag) {
		// Safe to call from worker threads, because hd runs handleMessage on the thread whose
		// looper it was created with.
		Message msg = new Message();
		msg.what = flag;
		hd.sendMessage(msg);
	}
	/**
	 * 消息接收处理函数
	 */
	private Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			// Every code closes the transparent loading dialog, so it disappears at the first
			// message, which is normally 30.
			dismissProgressDialog();
			switch (msg.what) {
			case 29:
				// Dismissing and clearing pBar here comes before the log upload, which happens
				// only after a finished download.
				CheckUpdate.pBar.dismiss();
				CheckUpdate.pBar = null;
				addDownLoadLogTask();
				break;
			case 26:
				Util.showToast(activity,"网络信号较弱，连接超时，请稍候再试");
				break;
			case 27:
				Util.showToast(activity,"应用升级文件大小为0");
				break;
			case 28:
				Util.showToast(activity,"客户端没有安装SD卡");
				break;
			case 30:
        		// A new determinate dialog on a 0 to 100 scale; code 31 fills it in.
        		CheckUpdate.pBar = new ProgressDialog(activity);
        		CheckUpdate.pBar.setTitle("正在下载升级文件");
        		CheckUpdate.pBar.setMessage("请稍候...");
        		CheckUpdate.pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		CheckUpdate.pBar.setMax(100);
        		CheckUpdate.pBar.show();
        		
				// Get a reference to the NotificationManager:
				manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Instantiate the Notification:
				notif = new Notification();
				notif.icon = R.drawable.pub_llh_logo;
				notif.tickerText ="新通知";
				Intent intent = new Intent(activity, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// Tapping the notification opens Main in a new or reset task.
				PendingIntent contentItent = PendingIntent.getActivity(activity, 0, intent, 0);
				notif.setLatestEventInfo(activity, "", "",contentItent);
				// Use a custom layout for the expanded message view:
				notif.contentView = new RemoteViews("com.renmefen.llh",R.layout.mine_checkupdate_notice);
				// Send the notification:
				manager.notify(0, notif);
				break;
			
			case 31:
				// 使用long计算，避免大文件时溢出
				int iProgress = (int) (((long) iDownLoadFileSize * 100) / iFileSize);
				// iFileSize is positive here, because downLoadFile only starts when it is above 0.
				// For example, 30,000,000 bytes of 60,000,000 gives 3,000,000,000 / 60,000,000 =
				// 50; that product would overflow an int.
				CheckUpdate.pBar.setProgress(iProgress);
				notif.contentView.setTextViewText(R.id.tv_update,"流量汇版本更新："+iProgress+"%");
				notif.contentView.setProgressBar(R.id.pb_update, 100, iProgress, false);
				manager.notify(0, notif);
				break;
			}

		}
	};
	/**
	 * 安装文件
	 */
	protected void installApk() {
		// Builds the same path that downLoadFile wrote, and hands it to the package installer by
		// its MIME type.
		File file = new File(Environment.getExternalStorageDirectory(),"llh.apk");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
	}
	/**
     * 创建进度Dialog
     */
    private void showProgressDialog() {
        //通过layoutInflater来生成xml布局对应的View对象
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pageLoadingView = inflater.inflate(R.layout.pub_page_loading, null);
        // Shown while the connection opens, and closed by the first message that hd handles.
        progressDialog = new Dialog(activity, R.style.transparent_loading);
        progressDialog.setContentView(pageLoadingView);
        progressDialog.show();
    }
    /**
     * 关闭进度Dialog
     */
    private void dismissProgressDialog() {
        // The null check and reset keep repeated messages from dismissing the dialog twice.
        if(progressDialog != null){
        	progressDialog.dismiss();
        	progressDialog = null;
        }
    }
    
    
    
    private void addDownLoadLogTask() {
		// The web call runs off the UI thread, and the reply is parsed only if it is non-empty.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... params) {
				String jsondata = addDownLoadLog();
				return jsondata;
			}
			@Override
			protected void onPostExecute(String jsondata) {
				if (jsondata != null && !jsondata.equals("")) {
					praseLoginData(jsondata);
				}
			}
		};
		task.execute();
	}
    
    /**
     * Sends the phone number passed through DES.encryptDES, plus app_id, to AddDownloadLog. If
     * encryption throws, an empty mobile value is sent. In debug mode a fixed {'state':1} reply is
     * used and no call is made.
     */
    private String addDownLoadLog() {
		String jsondata = "";
		String name = "";
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("app_id");
		proInfo1.setValue(app_id);
		proInfoList.add(proInfo1);
		name = "/SystemInterface/SystemInterface.asmx";
		if (Util.debug) {
			jsondata = "{'state':1}";
		} else {
	     	jsondata = Webservice.getInStance().connectLLH(name,"AddDownloadLog",
					proInfoList);
		}
		System.out.println("更新日志jsondata==========="+jsondata);
		return jsondata;
	}
    /**
     * Copies the "state" field into a Bundle. On malformed JSON or a missing key it returns an
     * empty Bundle.
     */
    private Bundle praseLoginData(String jsondata) {
		Bundle bundle1 = new Bundle();
		try {
			JSONObject jsonObj2 = new JSONObject(jsondata);
			String state = jsonObj2.getString("state");
			bundle1.putString("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle1;
	}
	}
