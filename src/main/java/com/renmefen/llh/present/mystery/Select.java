/*
 * A fragment that lets the user enter or pick a recipient phone number, load a list of gift boxes
 * from a web service, choose one, and go on to the Pay screen with the choice. `initial` wires the
 * views and starts a name-only query. When an 11-digit number passes the pattern, a full query
 * runs for that sender and receiver. Both queries feed `setPresentData`, which fills the shared
 * `presents` list and the five item views. The `isNameOnly` flag records which query filled
 * `presents`; parsing, item clicks and text edits all branch on it. A click in full mode builds
 * the `selected` bundle that the send button forwards to Pay.
 */
package com.renmefen.llh.present.mystery;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Select extends Fragment {

	private View view;
	private EditText etPhone, etMessage;
	private TextView tvPhoneYys, tvItemOne, tvItemTwo, tvItemThree, tvItemFour,
			tvItemFive, tvSend;
	private ImageView ivContact;

	private String TAG = getClass().getSimpleName();
	/**
	 * Exact number of characters at which the phone field is checked against the pattern and a
	 * full query can start.
	 */
	private final int MOBILE_NUM_LENGTH = 11;
	private final String PRESENT_TYPE = "1";
	private int total = 0;
	private String user = "", receiver = "", phoneYys = "";
	/**
	 * Rows from the last successfully parsed response, in server order. Index i backs item view i,
	 * for i from 0 to 4.
	 */
	private List<Map<String, String>> presents = new ArrayList<Map<String, String>>();
	private Dialog dialog = null;
	private Config config = null;
	/**
	 * Stays null until an item from a full query is clicked, and is reset to null whenever a
	 * name-only query starts. Send refuses to proceed while it is null.
	 */
	private Bundle selected = null;
	/**
	 * True when `presents` came from the name-only query, whose rows carry only name and message
	 * text. Each task sets it in `onPostExecute`, before parsing.
	 */
	private boolean isNameOnly = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.present_mystery_select, container,
				false);
		initial();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the logged-in phone on every resume, so a login made on another screen is used
		// by the next query.
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;
		TextUtils.isEmpty(etPhone.getText().toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData(); // 联系人的Uri
			ContentResolver reContentResolverol = getActivity()
					.getContentResolver();
			Cursor cursor = reContentResolverol.query(uri, null, null, null,
					null);
			// Only the first row of the picked contact is used; its _ID selects that contact's
			// phone rows.
			cursor.moveToFirst();
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			// 获取联系人电话
			Cursor phone = reContentResolverol.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
							+ contactId, null, null);
			// If the contact has several numbers, each pass overwrites `receiver`, so the last row
			// returned is kept.
			while (phone.moveToNext()) {
				receiver = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			// Strips spaces, dashes, brackets and '+', e.g. "(139) 1234-5678" becomes
			// "13912345678". Setting the text then fires the TextWatcher, which validates the
			// number and may start a query.
			receiver = receiver.replaceAll("[^0-9]", "");
			etPhone.setText(receiver);
			if (!TextUtils.isEmpty(etPhone.getText()))
				etPhone.setSelection(etPhone.getText().length());
			phone.close();
			cursor.close();
		}
	}

	private void initial() {
		etPhone = (EditText) view.findViewById(R.id.et_phone);
		tvPhoneYys = (TextView) view.findViewById(R.id.tv_phone_yys);
		ivContact = (ImageView) view.findViewById(R.id.iv_contact);
		etMessage = (EditText) view.findViewById(R.id.et_message);
		tvItemOne = (TextView) view.findViewById(R.id.tv_item_one);
		tvItemTwo = (TextView) view.findViewById(R.id.tv_item_two);
		tvItemThree = (TextView) view.findViewById(R.id.tv_item_three);
		tvItemFour = (TextView) view.findViewById(R.id.tv_item_four);
		tvItemFive = (TextView) view.findViewById(R.id.tv_item_five);
		tvSend = (TextView) view.findViewById(R.id.tv_send);

		// 下面第一次进入就给惊喜一个名字
		queryPresentNameTask();

		config = new Config(getActivity());
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;

		// 点击事件
		ivContact.setOnClickListener(new OnClickListener() { // 点击联系人
															// 导入联系人
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI), 0);
					}
				});

		// 添加事件
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An edit after a full query reloads the name-only list, which also clears
				// `selected`, so prices and a choice for the old number are not kept.
				if (!isNameOnly)
					queryPresentNameTask();
				if (s.length() == MOBILE_NUM_LENGTH) {// 判断手机号
					// Accepts 11 digits that begin with 1 and one of the listed second/third-digit
					// prefixes, followed by any 8 digits.
					String pattern = "^1(3[0-9]|4[5-9]|5[0-35-9]|7[0-9]|8[0-9])\\d{8}$";
					if (Util.isRegular(s.toString(), pattern)) {
						receiver = s.toString();
						// Sender and receiver must differ, so a number equal to the logged-in
						// phone gets a toast instead of a query.
						if (TextUtils.equals(user, receiver)) {// 不能是自己送自己
							Toast.makeText(
									getActivity(),
									getString(R.string.present_user_eq_receiver),
									Toast.LENGTH_SHORT).show();
						} else {
							queryPresentTask();
						}
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.buy_order_phone_invalid),
								Toast.LENGTH_SHORT).show();
					}
				} else if (s.length() > MOBILE_NUM_LENGTH) {
					Toast.makeText(getActivity(),
							getString(R.string.buy_order_phone_exceed),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		tvItemOne.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Safe to index directly: `updatePresentDisplay` disables each item view whose
				// index is at or beyond the list size, so it cannot be clicked.
				Map<String, String> item = presents.get(0);
				processPresent(item);
			}
		});
		tvItemTwo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(1);
				processPresent(item);
			}
		});
		tvItemThree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(2);
				processPresent(item);
			}
		});
		tvItemFour.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(3);
				processPresent(item);
			}
		});
		tvItemFive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> item = presents.get(4);
				processPresent(item);
			}
		});
		tvSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pattern = "^1(3[0-9]|4[5-9]|5[0-35-9]|7[0-9]|8[0-9])\\d{8}$";
				// The checks run in order: valid receiver, logged-in user, then a chosen box; only
				// the first failing one shows a toast.
				if (!Util.isRegular(etPhone.getText().toString(), pattern)) {
					Toast.makeText(getActivity(),
							getString(R.string.present_receiver_unselected),
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(user)) {
					Toast.makeText(getActivity(),
							getString(R.string.present_not_login),
							Toast.LENGTH_SHORT).show();
				} else if (selected == null) {
					Toast.makeText(getActivity(),
							getString(R.string.present_unselected),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), Pay.class);
					// The message is read at send time, so user edits to the text filled in by
					// `processPresent` are what Pay receives.
					selected.putString("box_content",
							etMessage.getText().toString());
					intent.putExtras(selected);
					startActivity(intent);
				}
			}
		});
	}

	private void showDialog() {
		// A single dialog is shared by both tasks; while one is showing, another call leaves it as
		// is.
		if (dialog == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(getActivity(), R.style.transparent_loading);
			dialog.setContentView(view);
			dialog.show();
		}
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the reference lets the next `showDialog` build a new dialog.
			dialog = null;
		}
	}

	private String queryPresentName() {
		String url = "/interfacetwo/giftpacks.asmx";
		String method = "boxnamequery";

		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = null, propInfoType = null;
		String encrypted = null;
		propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		try {
			// If encryption throws, the stack trace is printed and the "mobile" property is sent
			// with a null value.
			encrypted = DES.encryptDES(user);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfoType = new PropertyInfo();
		propInfoType.setName("type");
		propInfoType.setValue(PRESENT_TYPE);
		propInfoList.add(propInfoType);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		// Blocking network call; it is called only from `doInBackground`.
		String jsondata = Webservice.getInStance().connectLLH(url, method,
				propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}

	private String queryPresent() {
		String url = "/interfacetwo/giftpacks.asmx";
		String method = "boxquery";

		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = null, propInfoTel = null, propInfoType = null, propInfoHoliday = null;
		String encrypted = null;
		propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		try {
			encrypted = DES.encryptDES(user);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);

		propInfoTel = new PropertyInfo();
		propInfoTel.setName("tel");
		try {
			// `encrypted` is reused from the sender step, so it is assigned here only when this
			// encryption succeeds.
			encrypted = DES.encryptDES(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfoTel.setValue(encrypted);
		propInfoList.add(propInfoTel);

		propInfoType = new PropertyInfo();
		propInfoType.setName("type");
		propInfoType.setValue(PRESENT_TYPE);
		propInfoList.add(propInfoType);

		propInfoHoliday = new PropertyInfo();
		propInfoHoliday.setName("holiday_id");
		propInfoHoliday.setValue("");
		propInfoList.add(propInfoHoliday);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		String jsondata = Webservice.getInStance().connectLLH(url, method,
				propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}

	private void queryPresentNameTask() {
		// Cleared before the request, so a choice made from an earlier full list cannot be sent
		// with the name-only list.
		selected = null;
		(new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return queryPresentName();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				// Must be set before `setPresentData`, because `parsePresentJson` uses the flag to
				// decide which fields to read.
				isNameOnly = true;
				etMessage.setText(null);
				setPresentData(jsondata);
			}
		}).execute();
	}

	private void queryPresentTask() {
		// Without a logged-in phone, no request is made and the current list stays on screen.
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(getActivity(), getString(R.string.present_not_login),
					Toast.LENGTH_SHORT).show();
		} else {
			(new AsyncTask<Void, Void, String>() {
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
					// Full mode makes `parsePresentJson` read box_id, size, yys_type, flow_name
					// and price, and makes item clicks build `selected`.
					isNameOnly = false;
					etMessage.setText(null);
					setPresentData(jsondata);
				}
			}).execute();
		}
	}

	private void setPresentData(String jsondata) {
		// Only a response whose state is 1 replaces the list; any other state leaves `presents`
		// and the item views unchanged.
		if (Util.getJsonState(jsondata) == 1) {
			parsePresentJson(jsondata);
			updatePresentDisplay(presents);
		}
	}

	private void parsePresentJson(String jsondata) {
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// The old rows are dropped only when the response has a "data" array.
				presents.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					// In name-only mode these fields are not read from the item, so those rows
					// hold "" for them.
					String box_id = isNameOnly ? "" : item.getString("box_id");
					String size = isNameOnly ? "" : item.getString("size");
					String yys_type = isNameOnly ? "" : item
							.getString("yys_type");
					String flow_name = isNameOnly ? "" : item
							.getString("flow_name");

					String price = isNameOnly ? "" : item.getString("price");
					// `getString` throws if a key is missing; the catch below then ends the loop,
					// leaving only the rows added before that item.
					String name = item.getString("name");
					String box_content = item.getString("box_content");
					if (TextUtils.isEmpty(phoneYys))
						phoneYys = yys_type;
					Map<String, String> map = new HashMap<String, String>();
					// A JSON null comes back from `getString` as the text "null", and this map
					// stores it as "". flow_name is the one field that defaults to "0" instead.
					map.put("box_id", ((box_id == null)
							|| box_id.equals("null") ? "" : box_id));
					map.put("size", ((size == null) || size.equals("null") ? ""
							: size));

					map.put("yys_type", ((yys_type == null)
							|| yys_type.equals("null") ? "" : yys_type));

					map.put("flow_name", ((flow_name == null)
							|| flow_name.equals("null") ? "0" : flow_name));
					map.put("price", ((price == null) || price.equals("null") ? ""
							: price));
					map.put("name", ((name == null) || name.equals("null") ? ""
							: name));
					map.put("box_content",
							((box_content == null)
									|| box_content.equals("null") ? ""
									: box_content));
					presents.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updatePresentDisplay(List<Map<String, String>> list) {
		// Each of the five fixed slots shows a row's name and is enabled only if that row exists.
		// With 3 rows, for example, slots four and five are cleared and disabled.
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
		// In name-only mode a click only fills the message field; `selected` stays null, so send
		// still reports that no box is chosen.
		if (!isNameOnly) {
			selected = new Bundle();
			selected.putString("buyer", user);
			selected.putString("receiver", receiver);
			selected.putString("box_id", present.get("box_id"));
			selected.putString("size", present.get("size"));
			selected.putString("yys_type", present.get("yys_type"));
			selected.putString("flow_name", present.get("flow_name"));
			selected.putString("price", present.get("price"));
			selected.putString("name", present.get("name"));
		}
		// Overwrites whatever the user typed in the message field with this box's text.
		etMessage.setText(present.get("box_content"));
	}
}
