/*
 * Shows up to five gift packs that the server offers for one buyer and receiver pair, and forwards
 * the chosen pack with an editable message to Pay. onCreate binds the views, reads buyer and
 * receiver from the launching intent, then runs a background SOAP query. The JSON reply fills
 * presents, and presents drives the five item slots. Tapping a slot builds the selected bundle and
 * copies that pack's default message into the message field. The send button adds the message and
 * starts Pay.
 */
package com.renmefen.llh.present.fate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Select extends Activity {
	private String TAG = getClass().getSimpleName();
	/**
	 * Sent as the type parameter of every boxquery call.
	 */
	private final String PRESENT_TYPE = "3";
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

	/**
	 * Overwritten only when a reply with state 1 carries a total field.
	 */
	private int total = 0;
	private String user = "";
	private String receiver = "";
	/**
	 * Holds one map per pack, keyed box_id, size, yys_type, flow_name, price, name and
	 * box_content; slot k on screen shows entry k-1.
	 */
	private List<Map<String, String>> presents = new ArrayList<Map<String, String>>();
	/**
	 * Non-null only while the loading dialog is up, so showDialog never stacks a second one.
	 */
	private Dialog dialog = null;
	/**
	 * Stays null until a slot is tapped; the send button refuses to continue while it is null.
	 */
	private Bundle selected = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.present_fate_select);
		// Order matters: views and listeners come first, and user must be read from the intent
		// before queryPresentTask checks it.
		initial();
		parseIntentExtras();
		queryPresentTask();
	}

	private void initial() {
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

		tvTitle.setText(R.string.present);
		// Slots start blank; updatePresentDisplay fills or disables them once the reply arrives.
		tvItemOne.setText(null);
		tvItemTwo.setText(null);
		tvItemThree.setText(null);
		tvItemFour.setText(null);
		tvItemFive.setText(null);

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
				// The slot index is fixed; updatePresentDisplay enables this slot only when
				// presents has at least one entry.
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
				if (selected == null) {
					Toast.makeText(Select.this, getString(R.string.present_unselected), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(Select.this, Pay.class);
					// The message is read at send time, so Pay receives any edit made after the
					// pack was chosen.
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
			user = bundle.getString("buyer");// 订购人=登录用户
			receiver = bundle.getString("receiver");
			AdvLog.d(TAG, "Buyer: " + user + ", Receiver: " + receiver);
		}
	}

	private void showDialog() {
		if (dialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(this, R.style.transparent_loading);
			dialog.setContentView(layout);
			dialog.show();
		}
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// 查询套餐礼包
	private String queryPresent() {
		// 默认参数
		String url = "/interfacetwo/giftpacks.asmx";
		String method = "boxquery";
		// 添加参数
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		// Both phone numbers pass through DES.encryptDES before sending; an exception there is
		// only printed, and the request is still built and sent.
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypt = null;
		try {
			encrypt = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypt);
		propInfoList.add(propInfo);

		PropertyInfo propInfoTwo = new PropertyInfo();
		propInfoTwo.setName("tel");
		try {
			encrypt = DES.encryptDES(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfoTwo.setValue(encrypt);
		propInfoList.add(propInfoTwo);

		PropertyInfo propInfoThree = new PropertyInfo();
		propInfoThree.setName("type");
		propInfoThree.setValue(PRESENT_TYPE);
		propInfoList.add(propInfoThree);

		PropertyInfo propInfoFour = new PropertyInfo();
		propInfoFour.setName("holiday_id");
		// holiday_id is always sent as an empty string here.
		propInfoFour.setValue("");
		propInfoList.add(propInfoFour);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		// This is a blocking network call, and it is made only from doInBackground in
		// queryPresentTask.
		String jsondata = Webservice.getInStance().connectLLH(url, method, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}

	private void queryPresentTask() {
		// With no buyer, no request is made and the slots keep the blank text set in initial.
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(Select.this, getString(R.string.buy_order_not_login), Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {
					showDialog();// 显示加载中提示框
				}

				@Override
				protected String doInBackground(Void... unused) {
					return queryPresent();
				}

				@Override
				protected void onPostExecute(String jsondata) {
					hideDialog();// 隐藏进度框
					parsePresentJson(jsondata);// 解析json数据
					updatePresentDisplay(presents);
				}
			}.execute();
		}
	}

	private void parsePresentJson(String jsondata) {
		// Any state other than 1 from Util.getJsonState leaves presents untouched, so the display
		// shows what it held before, which is empty on first load.
		if (Util.getJsonState(jsondata) == 1) {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				if (jsonObject.has("total")) {
					total = jsonObject.getInt("total");
				}
				if (jsonObject.has("data")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					// The list is cleared only once a data array is found, so a reply without data
					// keeps the old list.
					presents.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						String box_id = item.getString("box_id");
						String size = item.getString("size");
						String yys_type = item.getString("yys_type");
						String flow_name = item.getString("flow_name");
						String price = item.getString("price");
						String name = item.getString("name");
						String box_content = item.getString("box_content");
						Map<String, String> map = new HashMap<String, String>();
						// The literal text null counts as missing: flow_name falls back to 0 and
						// every other field falls back to an empty string.
						if (box_id == null || box_id.equals("null")) {
							box_id = "";
						}
						map.put("box_id", box_id);
						if (size == null || size.equals("null")) {
							size = "";
						}
						map.put("size", size);
						if (yys_type == null || yys_type.equals("null")) {
							yys_type = "";
						}
						map.put("yys_type", yys_type);
						if (flow_name == null || flow_name.equals("null")) {
							flow_name = "0";
						}
						map.put("flow_name", flow_name);
						if (price == null || price.equals("null")) {
							price = "";
						}
						map.put("price", price);
						if (name == null || name.equals("null")) {
							name = "";
						}
						map.put("name", name);
						if (box_content == null || box_content.equals("null")) {
							box_content = "";
						}
						map.put("box_content", box_content);
						presents.add(map);
					}
				}
			} catch (JSONException e) {
				// A malformed item ends the loop, and packs parsed before it stay in presents.
				e.printStackTrace();
			}
		}
	}

	private void updatePresentDisplay(List<Map<String, String>> list) {
		// Slot k (1 to 5) shows pack k-1 when presents has at least k entries; otherwise the slot
		// is cleared and disabled. With 3 packs, slots four and five are disabled.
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
		// A fresh bundle is built on each tap, so switching packs drops the earlier choice
		// completely; buyer and receiver are copied in so Pay gets both.
		selected = new Bundle();
		selected.putString("buyer", user);
		selected.putString("receiver", receiver);
		selected.putString("box_id", present.get("box_id"));
		selected.putString("size", present.get("size"));
		selected.putString("yys_type", present.get("yys_type"));
		selected.putString("flow_name", present.get("flow_name"));
		selected.putString("price", present.get("price"));
		selected.putString("name", present.get("name"));
		// Replaces whatever the user typed with the tapped pack's default message.
		etMessage.setText(present.get("box_content"));
	}
}
