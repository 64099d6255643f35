/*
 * Screen where a user picks a holiday present for a receiver and moves on to payment. It reads
 * buyer, receiver, holiday id and picture URL from the intent extras, shows that picture as the
 * background (reused from disk or downloaded), then runs a background web-service query. The JSON
 * reply fills `presents` and up to five item views. Tapping an item copies its fields into
 * `selected` and puts its message in the edit box. The send button hands `selected` and the edited
 * message to Pay, so `user` and `receiver` must be parsed before the query and before any item is
 * chosen.
 */
package com.renmefen.llh.present.holiday;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.PresentList;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Function;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Select extends Activity {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Sent unchanged as the "type" parameter of every present query.
	 */
	private final String PRESENT_TYPE = "2";
	/**
	 * Set from the reply's "total" field when present; the item views are driven by
	 * presents.size() instead.
	 */
	private int total = 0;
	// 用户电话号码
	private String user = "";
	/**
	 * Sent encrypted as "tel" in the query and forwarded to Pay as "receiver".
	 */
	private String receiver = "";
	/**
	 * Sent to the service as-is; may stay null if the extras lack it.
	 */
	private String holidayId = null;
	/**
	 * URL of the background picture; its last path segment becomes the cached file name.
	 */
	private String holidayPic = null;
	/**
	 * One map per present with fixed keys (box_id, size, yys_type, flow_name, price, name,
	 * box_content); refilled by parsePresentJson.
	 */
	private List<Map<String, String>> presents = new ArrayList<Map<String, String>>();
	/**
	 * Non-null exactly while the loading dialog is showing; showDialog and hideDialog use it as
	 * their flag.
	 */
	private Dialog dialog = null;
	/**
	 * Stays null until an item is tapped; the send button refuses to continue while it is null.
	 */
	private Bundle selected = null;

	private LinearLayout llMain;
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageView ivHistory;
	private EditText etMessage;
	private TextView tvItemOne;
	private TextView tvItemTwo;
	private TextView tvItemThree;
	private TextView tvItemFour;
	private TextView tvItemFive;
	private TextView tvSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initial() looks up its views.
		setContentView(R.layout.present_holiday_select);
		// 初始化控件
		initial();
		// 处理参数
		parseIntentExtras();
		// 获取背景图片
		prepareBackground(holidayPic);
		// 获取http数据
		queryPresentTask();
	}

	private void initial() {
		llMain = (LinearLayout) findViewById(R.id.ll_main);
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivHistory = (ImageView) findViewById(R.id.iv_history);
		etMessage = (EditText) findViewById(R.id.et_message);
		tvItemOne = (TextView) findViewById(R.id.tv_item_one);
		tvItemTwo = (TextView) findViewById(R.id.tv_item_two);
		tvItemThree = (TextView) findViewById(R.id.tv_item_three);
		tvItemFour = (TextView) findViewById(R.id.tv_item_four);
		tvItemFive = (TextView) findViewById(R.id.tv_item_five);
		tvSend = (TextView) findViewById(R.id.tv_send);
		// 设置标题
		tvTitle.setText(R.string.present);
		// 默认为空
		tvItemOne.setText(null);
		tvItemTwo.setText(null);
		tvItemThree.setText(null);
		tvItemFour.setText(null);
		tvItemFive.setText(null);
		// 设置监听器
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Select.this, PresentList.class);
				startActivity(intent);
			}
		});
		tvItemOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index matches the slot's position; updatePresentDisplay disables slots past
				// presents.size(), so their clicks are not delivered.
				Map<String, String> item = presents.get(0);
				processPresent(item);
			}
		});
		tvItemTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(1);
				processPresent(item);
			}
		});
		tvItemThree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(2);
				processPresent(item);
			}
		});
		tvItemFour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(3);
				processPresent(item);
			}
		});
		tvItemFive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(4);
				processPresent(item);
			}
		});
		tvSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only processPresent assigns selected, so sending needs a prior item tap.
				if (selected == null) {
					Toast.makeText(Select.this, getString(R.string.present_unselected), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(Select.this, Pay.class);
					// The message is read at send time, so edits made after choosing an item
					// replace the item's own box_content.
					selected.putString("box_content", etMessage.getText().toString());
					intent.putExtras(selected);
					startActivity(intent);
				}
			}
		});
	}

	private void parseIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getString yields null for a missing key; queryPresentTask's isEmpty check treats
			// null and "" alike.
			user = bundle.getString("buyer");
			receiver = bundle.getString("receiver");
			holidayId = bundle.getString("holiday_id");
			holidayPic = bundle.getString("holiday_pic");
			AdvLog.d(TAG, "Buyer: " + user + ", Receiver: " + receiver);
			AdvLog.d(TAG, "Holiday ID: " + holidayId + ", Holiday Pic: " + holidayPic);
		}
	}

	private void showDialog() {
		// Repeated calls while a dialog is up do nothing, so only one loading dialog exists at a
		// time.
		if (dialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(this, R.style.transparent_loading);
			dialog.setContentView(dialogView);
			dialog.show();
		}
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the field lets the next showDialog build a fresh dialog.
			dialog = null;
		}
	}

	/**
	 * setBackground(Drawable) requires API 16, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	private void prepareBackground(final String url) {
		// 1. 从url中解析出图片文件名
		String filename = null;
		// For "pics/spring.jpg" the name is "spring.jpg"; a null URL or one without "/" skips the
		// background step and the layout's own background stays.
		if (url != null && url.lastIndexOf("/") != -1) {
			filename = url.substring(url.lastIndexOf("/") + 1);
		}
		// Names Util.IsImage rejects are ignored, leaving the default background.
		if (filename != null && Util.IsImage(filename)) {
			// 2. 按文件名，判斷是否已存在
			Function function = new Function();
			function.initFile();
			final String path = function.getLLHPath() + "/" + filename;
			File file = new File(path);
			// The file name alone is the cache key, so any URL ending in the same name reuses the
			// stored file.
			if (!file.exists()) {
				// 不存在，则下载图片
				FinalHttp fh = new FinalHttp();
				// The download writes straight to path, and onSuccess then loads the drawable from
				// that same path.
				fh.download(url, path, new AjaxCallBack<File>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(File t) {
						super.onSuccess(t);
						AdvLog.d(TAG, "Download remote image success: " + url);
						llMain.setBackground(Drawable.createFromPath(path));
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						AdvLog.d(TAG, "Download remote image fail: " + url);
					}
				});
			} else {
				// 3. 存在，则读取它设置为背景
				AdvLog.d(TAG, "Background image path: " + path);
				// If building the drawable throws, the bundled default background is used instead.
				try {
					llMain.setBackground(Drawable.createFromPath(path));
				} catch (Exception e) {
					llMain.setBackgroundResource(R.drawable.present_default_bg);
				}
			}
		}
	}

	/**
	 * Blocking network call, run only from doInBackground; returns the raw JSON text for
	 * parsePresentJson.
	 */
	private String queryPresent() {
		String http = "/interfacetwo/giftpacks.asmx";
		String method = "boxquery";
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		String encrypted = null;
		PropertyInfo propInfo = null;

		propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		// If encryption throws, the trace is printed and encrypted keeps its previous value, here
		// null.
		try {
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("tel");
		try {
			encrypted = DES.encryptDES(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("type");
		propInfo.setValue(PRESENT_TYPE);
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("holiday_id");
		propInfo.setValue(holidayId);
		propInfoList.add(propInfo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		// Performs the SOAP call to the service path with the given method and parameters.
		String jsondata = Webservice.getInStance().connectLLH(http, method, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}

	private void queryPresentTask() {
		// 用户未登录，不需要执行后续操作
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(Select.this, getString(R.string.buy_order_not_login), Toast.LENGTH_SHORT).show();
			return;
		}
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
		// views are touched only in the pre and post steps.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return queryPresent();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				// Parsing must come first; on a rejected or malformed reply presents keeps its
				// earlier content and the display repeats it.
				parsePresentJson(jsondata);
				updatePresentDisplay(presents);
			}
		}.execute();
	}

	private void parsePresentJson(String jsondata) {
		// Only a reply whose state Util.getJsonState reports as 1 is parsed; any other leaves
		// presents untouched.
		if (Util.getJsonState(jsondata) == 1) {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				if (jsonObject.has("total")) {
					total = jsonObject.getInt("total");
				}
				if (jsonObject.has("data")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					// The list is cleared only when "data" exists, so a reply without it keeps the
					// previous items.
					presents.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						// getString throws if a key is missing, ending the loop; items added
						// before that remain. A JSON null comes back as the text "null", hence the
						// checks below.
						String box_id = item.getString("box_id");
						String size = item.getString("size");
						String yys_type = item.getString("yys_type");
						String flow_name = item.getString("flow_name");
						String price = item.getString("price");
						String name = item.getString("name");
						String box_content = item.getString("box_content");
						Map<String, String> map = new HashMap<String, String>();
						map.put("box_id", box_id == null || box_id.equals("null") ? "" : box_id);
						map.put("size", size == null || size.equals("null") ? "" : size);
						map.put("yys_type", yys_type == null || yys_type.equals("null") ? "" : yys_type);
						// Unlike the other fields, a missing flow_name becomes "0": "null" maps to
						// "0", while "500" is kept.
						map.put("flow_name", flow_name == null || flow_name.equals("null") ? "0" : flow_name);
						map.put("price", price == null || price.equals("null") ? "" : price);
						map.put("name", name == null || name.equals("null") ? "" : name);
						map.put("box_content", box_content == null || box_content.equals("null") ? "" : box_content);
						presents.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void updatePresentDisplay(List<Map<String, String>> list) {
		// Slot n is filled and enabled only when presents.size() >= n; with three items, slots
		// four and five are cleared and disabled.
		if (presents.size() >= 1) {
			Map<String, String> item = presents.get(0);
			tvItemOne.setText(Util.readableString(item.get("name"), 3, 3));
			tvItemOne.setEnabled(true);
		} else {
			tvItemOne.setText(null);
			tvItemOne.setEnabled(false);
		}
		if (presents.size() >= 2) {
			Map<String, String> item = presents.get(1);
			tvItemTwo.setText(Util.readableString(item.get("name"), 3, 3));
			tvItemTwo.setEnabled(true);
		} else {
			tvItemTwo.setText(null);
			tvItemTwo.setEnabled(false);
		}
		if (presents.size() >= 3) {
			Map<String, String> item = presents.get(2);
			tvItemThree.setText(Util.readableString(item.get("name"), 3, 3));
			tvItemThree.setEnabled(true);
		} else {
			tvItemThree.setText(null);
			tvItemThree.setEnabled(false);
		}
		if (presents.size() >= 4) {
			Map<String, String> item = presents.get(3);
			tvItemFour.setText(Util.readableString(item.get("name"), 3, 3));
			tvItemFour.setEnabled(true);
		} else {
			tvItemFour.setText(null);
			tvItemFour.setEnabled(false);
		}
		if (presents.size() >= 5) {
			Map<String, String> item = presents.get(4);
			tvItemFive.setText(Util.readableString(item.get("name"), 3, 3));
			tvItemFive.setEnabled(true);
		} else {
			tvItemFive.setText(null);
			tvItemFive.setEnabled(false);
		}
	}

	private void processPresent(Map<String, String> present) {
		// A new Bundle on every tap means the last tapped item wins and earlier choices are
		// dropped.
		selected = new Bundle();
		selected.putString("buyer", user);
		selected.putString("receiver", receiver);
		selected.putString("box_id", present.get("box_id"));
		selected.putString("size", present.get("size"));
		selected.putString("yys_type", present.get("yys_type"));
		selected.putString("flow_name", present.get("flow_name"));
		selected.putString("price", present.get("price"));
		selected.putString("name", present.get("name"));
		// Replaces whatever message was typed with the chosen item's default content.
		etMessage.setText(present.get("box_content"));
	}
}
