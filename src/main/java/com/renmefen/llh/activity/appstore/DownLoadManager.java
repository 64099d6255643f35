/*
 * Screen that lists queued and running app downloads with their progress. It reads a static list
 * of string maps that DownLoadApp fills through addlist and updates through NotifyListDateChange.
 * Each row shows a percentage, or a waiting label, and a button. Cancelling a row removes it, sets
 * the app's downMap flag to false so the download loop stops, trims the shared id and name strings
 * in AppStoreActivity, and deletes the file. At 100 the label changes, and tapping the row
 * launches the installer. Because the list and the adapter are static, updates reach whichever
 * screen instance last ran findView.
 */
package com.renmefen.llh.activity.appstore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class DownLoadManager extends Activity {
	private TextView title_name;
	private ImageView imageview_back;
	private LinearLayout ll_back;
	private static ListView lv_downlist;
	/**
	 * Static so the static NotifyListDateChange can refresh it; null until this screen has been
	 * created.
	 */
	private static DownAdapter downAdapter;
	private int total = 0;
	private int page = 1;
	private String strImg;
	/**
	 * Each map holds apkname, apppicpath, appid and appname, plus point_values once progress
	 * arrives; without point_values the row reads as waiting.
	 */
	private static ArrayList<Map<String, String>> mdownList = new ArrayList<Map<String, String>>();
	private String trsApkname;
	private String trsAppname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_manager);
		findView();
		onclick();
	}

	private void onclick() {
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Appends without checking for duplicates, so adding the same id twice gives two rows, and
	 * progress updates only the first one.
	 */
	public static void addlist(String id, String name, String imgicon, String apkname) {
		System.out.println(id + "-----------" + name);
		Map<String, String> map = new HashMap<String, String>();
		map.put("apkname", apkname);
		map.put("apppicpath", imgicon);
		map.put("appid", id);
		map.put("appname", name);
		mdownList.add(map);
	}

	/**
	 * 更新一个项目的列表信息
	 * 
	 * @param appid
	 */
	public static void NotifyListDateChange(String appid, int downvalues) {
		String downValues = downvalues + "";
		int i = 0;
		// Linear scan that stops at the first row whose appid matches.
		while (i < mdownList.size()) {
			if (mdownList.get(i).get("appid").equals(appid)) {
				Map<String, String> map = mdownList.get(i);
				if (downValues == null || downValues.equals("null")) {
					downValues = "";
				}
				map.put("point_values", downValues);
				break;
			}
			i++;
		}
		// While no screen exists, the map is still updated, and it is shown when the adapter is
		// next built.
		if (downAdapter != null) {
			downAdapter.notifyDataSetChanged();
		}
	}

	private void findView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("下载管理");
		lv_downlist = (ListView) findViewById(R.id.lv_downlist);
		// Replaces the static adapter, so later progress refreshes this instance.
		downAdapter = new DownAdapter();
		lv_downlist.setAdapter(downAdapter);
		downAdapter.notifyDataSetChanged();
	}

	/**
	 * 下载完成并安装
	 */
	private void installApk(String apkname) {
		// Builds the same external-storage path that DownLoadApp wrote to.
		File file = new File(Environment.getExternalStorageDirectory(), apkname);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	/**
	 * Inflates a new row view on every call and does not reuse convertView.
	 */
	private class DownAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mdownList != null ? mdownList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mdownList != null ? mdownList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Map<String, String> map = mdownList.get(position);
			LayoutInflater inflater = LayoutInflater.from(DownLoadManager.this);
			View view = inflater.inflate(R.layout.download_item, null);
			TextView appid = (TextView) view.findViewById(R.id.appid);
			TextView app_name = (TextView) view.findViewById(R.id.app_name);
			TextView point_values = (TextView) view.findViewById(R.id.point_values);
			final TextView btn_click = (TextView) view.findViewById(R.id.btn_click);
			ImageView app_imgicon = (ImageView) view.findViewById(R.id.app_imgicon);

			String strName = map.get("appname");
			if (strName != null && !strName.equals("null") && !strName.equals("")) {
				app_name.setText(strName);
			} else {
				app_name.setText("");
			}

			String strpointValues = map.get("point_values");
			// For example "45" is shown as "45%"; a missing or empty value shows the waiting
			// label.
			if (strpointValues != null && !strpointValues.equals("null") && !strpointValues.equals("")) {
				point_values.setText(strpointValues + "%");
			} else {
				point_values.setText("等待中");
			}
			String strAppid = map.get("appid");
			if (strAppid != null && !strAppid.equals("null") && !strAppid.equals("")) {
				appid.setText(strAppid);
			} else {
				appid.setText("");
			}
			FinalBitmap fb = FinalBitmap.create(DownLoadManager.this);
			String picuel = map.get("apppicpath");
			if (picuel != null && !picuel.equals("")) {
				fb.display(app_imgicon, picuel);
			} else {
				app_imgicon.setBackgroundResource(R.drawable.load_fail);
			}
			// The label reads complete only when the value is exactly "100"; any other value, or
			// no value, gives the cancel label.
			if (map.containsKey("point_values")) {
				if (map.get("point_values").equals("100")) {
					btn_click.setText("完成");
				} else {
					btn_click.setText("取消");
				}
			} else {
				btn_click.setText("取消");
			}

			// The cancel handler is attached only to unfinished rows; finished rows use the row
			// tap below.
			if (btn_click.getText().equals("取消")) {
				btn_click.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("下载管理取消点击事件" + "==========");
						mdownList.remove(position);
						downAdapter.notifyDataSetChanged();
						// DownLoadApp's loop reads this false flag on its next chunk, then stops
						// and deletes its partial file.
						AppStoreActivity.downMap.put(map.get("appid"), false);
						System.out.println("AppStoreActivity.appid===============" + AppStoreActivity.appid);
						System.out.println("===============" + ";" + map.get("appid") + ";");
						// The id string is semicolon-delimited, so replacing ";7;" with ";" turns
						// ";3;7;" into ";3;"; names are removed as "name;".
						AppStoreActivity.appid = AppStoreActivity.appid.replace(";" + map.get("appid") + ";", ";");
						System.out.println("AppStoreActivity.appid===============" + AppStoreActivity.appid);
						AppStoreActivity.appname = AppStoreActivity.appname.replace(map.get("appname") + ";", "");
						String apkname = map.get("apkname");
						// 删除下载文件
						String filePath = Environment.getExternalStorageDirectory() + "/" + apkname;
						File fl = new File(filePath);
						fl.delete();

						// With no rows left, the id-0 notification posted by DownLoadApp is
						// cancelled.
						if (mdownList.size() == 0 && DownLoadApp.mManager != null) {
							DownLoadApp.mManager.cancel(0);
						}
					}
				});
			}

			// A row tap installs only when its button shows the complete label.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btn_click.getText().equals("完成")) {
						installApk(map.get("apkname"));
					}
				}
			});
			return view;
		}
	}
}
