/*
 * Lets a logged-in user send a flow package from their own account to another mobile number. The
 * user's number comes from Config. The receiver comes from the fragment arguments, a picked
 * contact or typed text, and each valid 11-digit receiver starts a background web service call
 * whose JSON reply fills the products list that DataAdapter shows in the grid. A separate
 * background call loads the user's cfnums balance into intCfnums. Tapping a grid item stores its
 * fields in selected, and the confirm button checks receiver, selection and balance before passing
 * selected to the Select activity.
 */
package com.renmefen.llh.first.send;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.CustomGridView;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Fragment whose views are built in initial. Its state lives in fields shared by the listeners,
 * the two AsyncTasks and the adapter, and doInBackground reads user and receiver from the worker
 * thread.
 */
public class SendFlow extends Fragment {
	private String TAG = this.getClass().getSimpleName();
	private View view;
	private ImageView ivContact;
	private ImageView ivHistory;
	private EditText etPhone;
	private TextView tv_explain;
	private CustomGridView gvProduct;
	private Button btnConfirm;
	/**
	 * Length of a mobile number; afterTextChanged validates and queries only at exactly this
	 * length and shows a warning above it.
	 */
	private final int MOBILE_NUM_LENGTH = 11;
	private DataAdapter adapter;

	/**
	 * user is the stored login number, empty when not logged in; receiver is the number the
	 * package goes to and is what queryProduct encrypts as "tel".
	 */
	private String user = "";
	private String receiver = "";
	/**
	 * Record count from the product reply; it is only logged.
	 */
	private int total = 0;
	/**
	 * Backing list for DataAdapter, one map per product with every key present; cleared on each
	 * text change and refilled by parseProductJson.
	 */
	private ArrayList<Map<String, String>> products = new ArrayList<Map<String, String>>();

	/**
	 * Extras for the Select activity, built on a grid tap and set back to null on every text
	 * change, so a package chosen for an earlier receiver cannot be confirmed.
	 */
	private Bundle selected = null;
	/**
	 * Loading dialog, non-null only while it is shown.
	 */
	private Dialog dialog = null;
	private Config config = null;
	/**
	 * Balance as text and as int from the user info reply; intCfnums stays 0 until a state-1 reply
	 * arrives, so any positive flowsize is refused before then.
	 */
	private String strCfnums = "";
	private int intCfnums = 0;
	private String strSFValue = "";
	/**
	 * Flow size of the selected package, parsed on confirm and compared with intCfnums.
	 */
	private int intFValue = 0;

	public SendFlow() {
	}

	/**
	 * Builds the fragment with a "hello" argument only; initial reads a "phone" argument, so a
	 * fragment made here starts with the user's own number as receiver.
	 */
	public static SendFlow newInstance(String arg) {
		SendFlow sendFragment = new SendFlow();
		Bundle bundle = new Bundle();
		bundle.putString("hello", arg);
		sendFragment.setArguments(bundle);
		return sendFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.first_send_flow, container, false);

		initial();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reads the stored number on each resume, so a change saved to Config while paused is
		// used by the next query.
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;

		// Refreshes the list for the number already in the field, which is also how the first list
		// loads, since initial sets the text before attaching the watcher. With no stored user the
		// field stays empty and nothing is queried.
		if (!TextUtils.isEmpty(etPhone.getText().toString())) {
			queryProductTask();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles the contact picker started with request code 0; the code is not checked, so any
		// OK result is read as a contact URI.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = getActivity().getContentResolver();

			Cursor contact = cr.query(uri, null, null, null, null);
			contact.moveToFirst();

			String id = contact.getString(contact
					.getColumnIndex(ContactsContract.Contacts._ID));
			// Looks up every phone row of the picked contact by its _ID.
			Cursor phones = cr
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { id }, null);
			// Each row overwrites receiver, so the contact's last number wins; with no rows
			// receiver keeps its earlier value.
			while (phones.moveToNext()) {
				receiver = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}

			// Keeps digits only, e.g. "138-0013-8000" becomes "13800138000", which then reaches
			// the 11-digit check.
			receiver = receiver.replaceAll("[^0-9]", "");
			// Setting the text fires afterTextChanged, which validates the number and queries
			// products.
			etPhone.setText(receiver);
			if (!TextUtils.isEmpty(etPhone.getText())) {
				etPhone.setSelection(etPhone.getText().length());
			}

			phones.close();
			contact.close();
		}
	}

	/**
	 * Binds views and, when a user is stored, wires the listeners; without a stored number only
	 * the login toast is shown and no listener is attached.
	 */
	private void initial() {
		ivHistory = (ImageView) view.findViewById(R.id.iv_history);
		etPhone = (EditText) view.findViewById(R.id.et_phone);
		tv_explain = (TextView) view.findViewById(R.id.tv_explain);
		ivContact = (ImageView) view.findViewById(R.id.iv_contact);
		gvProduct = (CustomGridView) view.findViewById(R.id.gv_product);
		btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		btnConfirm.setText(getString(R.string.featch_send_button_text));
		tv_explain.setVisibility(View.INVISIBLE);
		adapter = new DataAdapter();
		config = new Config(getActivity());
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;

		if (TextUtils.isEmpty(user)) {
			Toast.makeText(getActivity(), getString(R.string.login_check),
					Toast.LENGTH_SHORT).show();
		} else {
			QueryUserInfoTask();

			Bundle bundle = getArguments();

			// A non-empty "phone" argument becomes the receiver; otherwise the user's own number
			// is shown, which the confirm button refuses as a target.
			if (null != bundle
					&& !TextUtils.isEmpty(bundle.getString("phone"))) {
				receiver = bundle.getString("phone");
			} else {
				receiver = user;
			}

			gvProduct.setAdapter(adapter);
			// The text is set before the watcher is added, so this does not start a query;
			// onResume does the first one.
			etPhone.setText(receiver);
			if (!TextUtils.isEmpty(etPhone.getText())) {
				etPhone.setSelection(etPhone.getText().length());
			}

			etPhone.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Any edit drops the old list and selection first, so partial or invalid
					// numbers leave the grid empty.
					products.clear();
					adapter.notifyDataSetChanged();
					selected = null;

					if (s.length() == MOBILE_NUM_LENGTH) {
						// Accepts 1, an allowed second and third digit, then eight more digits,
						// e.g. "13912345678" passes while "12012345678" fails on its second digit.
						if (Util.isRegular(s.toString(),
								"^1(3[0-9]|4[5-9]|5[0-35-9]|7[0-9]|8[0-9])\\d{8}$")) {
							receiver = s.toString();
							queryProductTask();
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

			ivContact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the system contact picker; its result returns to onActivityResult.
					startActivityForResult(
							new Intent(Intent.ACTION_PICK,
									ContactsContract.Contacts.CONTENT_URI), 0);
				}
			});

			gvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					GridView gridView = (GridView) parent;
					@SuppressWarnings("unchecked")
					Map<String, String> product = (Map<String, String>) gridView
							.getItemAtPosition(index);

					// Copies the tapped product's fields plus buyer, receiver and a "from" marker
					// into the extras for Select; receiver is taken as it is at tap time.
					selected = new Bundle();
					selected.putString("flow_id", product.get("flow_id"));
					selected.putString("flow_name", product.get("flow_name"));
					selected.putString("product_type",
							product.get("product_type"));
					selected.putString("price", product.get("price"));
					selected.putString("points", product.get("points"));
					selected.putString("givepoints", product.get("givepoints"));
					selected.putString("flowsize", product.get("flowsize"));
					selected.putString("yys_type", product.get("yys_type"));
					selected.putString("flow_type", product.get("flow_type"));
					selected.putString("from", "SendFlow");
					selected.putString("buyer", user);
					selected.putString("receiver", receiver);
				}
			});

			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// TextUtils.equals compares contents, so sending to the user's own number or
					// to an empty field is refused first.
					if (TextUtils.equals(etPhone.getText(), user)
							|| TextUtils.equals(etPhone.getText(), "")) {
						Toast.makeText(getActivity(),
								getString(R.string.select_persion_package),
								Toast.LENGTH_SHORT).show();
					} else if (selected == null) {
						Toast.makeText(getActivity(),
								getString(R.string.send_selected_package),
								Toast.LENGTH_SHORT).show();
					} else {
						String flowsize = selected.getString("flowsize");
						// A blank flowsize comes from a missing or JSON-null value in the reply
						// and is treated like no selection.
						if (TextUtils.isEmpty(flowsize)) {
							Toast.makeText(getActivity(),
									getString(R.string.send_selected_package),
									Toast.LENGTH_SHORT).show();
							return;
						}
						intFValue = Integer.parseInt(flowsize);

						// Example: with cfnums "500", a flowsize of "100" opens Select, while
						// "1024" shows the low-balance toast.
						if (intCfnums < intFValue) {
							Toast.makeText(getActivity(),
									getString(R.string.balance_tooless),
									Toast.LENGTH_SHORT).show();

						} else {
							Intent intent = new Intent(getActivity(),
									Select.class);
							intent.putExtras(selected);
							startActivity(intent);
						}
					}
				}
			});
		}

	}

	/**
	 * Runs on a worker thread: sends the DES-encrypted user and receiver to
	 * QueryPackagesForPagerTwo and returns the raw reply for setProductData.
	 */
	private String queryProduct() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		String jsondata = "";

		PropertyInfo propInfo0 = new PropertyInfo();
		propInfo0.setName("mobile");
		String ENC_user = null;
		// If encryption throws, the stack trace is printed and the parameter value stays null.
		try {
			ENC_user = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo0.setValue(ENC_user);
		propInfoList.add(propInfo0);

		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("tel");
		String ENC_receiver = null;
		try {
			ENC_receiver = DES.encryptDES(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo1.setValue(ENC_receiver);
		propInfoList.add(propInfo1);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

		String SERVICE_FILE = "/Buy/Buy.asmx";
		String METHODNAME = "QueryPackagesForPagerTwo";

		jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);

		AdvLog.d(TAG, "Response json data is " + jsondata);

		return jsondata;
	}

	/**
	 * Runs queryProduct off the main thread and applies its reply on the main thread; quick edits
	 * can start overlapping tasks, and each successful reply replaces products.
	 */
	private void queryProductTask() {
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(getActivity(),
					getString(R.string.buy_order_not_login), Toast.LENGTH_SHORT)
					.show();
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected String doInBackground(Void... params) {
					return queryProduct();
				}

				@Override
				protected void onPostExecute(String jsondata) {
					setProductData(jsondata);
				}
			}.execute();
		}
	}

	/**
	 * Only a state-1 reply changes the list; any other state leaves products and the grid as they
	 * were.
	 */
	private void setProductData(String jsondata) {
		int state = Util.getJsonState(jsondata);
		// state 1 means the request succeeded
		if (state == 1) {
			parseProductJson(jsondata);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills products from the "data" array. getString returns JSON null as the text "null", which
	 * is stored as an empty string, except price, which becomes "0". A missing key throws
	 * JSONException and ends the loop, keeping the products added before it.
	 */
	private void parseProductJson(String jsondata) {
		try {
			JSONObject jsonObj = new JSONObject(jsondata);
			if (jsonObj.has("total")) {
				total = jsonObj.getInt("total");
				AdvLog.d(TAG, "Total records: " + total);
			}

			if (jsonObj.has("data")) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				// Cleared only when the reply has a "data" array, so a reply without one keeps the
				// previous list.
				products.clear();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					String flow_id = jsonObject.getString("flow_id");
					String flow_name = jsonObject.getString("flow_name");
					String product_type = jsonObject.getString("product_type");
					String price = jsonObject.getString("price");
					String points = jsonObject.getString("points");
					String givepoints = jsonObject.getString("givepoints");
					String flowsize = jsonObject.getString("flowsize");
					String yys_type = jsonObject.getString("yys_type");
					String flow_type = jsonObject.getString("flow_type");

					Map<String, String> product = new HashMap<String, String>();
					if (flow_id != null && !flow_id.equals("null")) {
						product.put("flow_id", flow_id);
					} else {
						product.put("flow_id", "");
					}
					if (flow_name != null && !flow_name.equals("null")) {
						product.put("flow_name", flow_name);
					} else {
						product.put("flow_name", "");
					}

					if (product_type != null && !product_type.equals("null")) {
						product.put("product_type", product_type);
					} else {
						product.put("product_type", "");
					}

					if (price != null && !price.equals("null")) {
						product.put("price", price);
					} else {
						product.put("price", "0");
					}

					if (points != null && !points.equals("null")) {
						product.put("points", points);
					} else {
						product.put("points", "");
					}

					if (givepoints != null && !givepoints.equals("null")) {
						product.put("givepoints", givepoints);
					} else {
						product.put("givepoints", "");
					}

					if (flowsize != null && !flowsize.equals("null")) {
						product.put("flowsize", flowsize);
					} else {
						product.put("flowsize", "");
					}

					if (yys_type != null && !yys_type.equals("null")) {
						product.put("yys_type", yys_type);
					} else {
						product.put("yys_type", "");
					}

					if (flow_type != null && !flow_type.equals("null")) {
						product.put("flow_type", flow_type);
					} else {
						product.put("flow_type", "");
					}

					products.add(product);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the user's balance once per view creation; only a state-1 reply with a non-empty
	 * cfnums sets intCfnums.
	 */
	private void QueryUserInfoTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return userInfo();
			}

			@Override
			protected void onPostExecute(String result) {
				int state;
				String strState;

				if (result == null) {
					state = 26;// 处理服务器无结果返回的情况
				} else {
					Bundle bundle = parseUserInfoJson(result);
					strState = bundle.getString("state");
					strCfnums = bundle.getString("cfnums");

					// A reply that failed to parse gives an empty Bundle, so strState is null,
					// state becomes 0 and the balance is left unchanged.
					if (strState == null) {
						state = 0;
					} else {
						state = Integer.parseInt(strState);
					}
				}

				switch (state) {
				case 1:
					if (!TextUtils.isEmpty(strCfnums)) {
						intCfnums = Integer.parseInt(strCfnums);
					}
					break;
				default:
					break;
				}
			}
		}.execute();
	}

	/**
	 * Worker-thread call to QueryUserAllTwo with the DES-encrypted user number; returns the raw
	 * reply for parsing in onPostExecute.
	 */
	private String userInfo() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		String jsondata = "";

		PropertyInfo propInfo0 = new PropertyInfo();
		propInfo0.setName("mobile");
		String ENC_num = null;
		try {
			ENC_num = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo0.setValue(ENC_num);
		propInfoList.add(propInfo0);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

		String SERVICE_FILE = "/Users/Users.asmx";
		String METHODNAME = "QueryUserAllTwo";

		jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);

		AdvLog.d(TAG, "Response json data is " + jsondata);
		System.out.println("【送流量页--用户信息】" + "-----" + jsondata);

		return jsondata;
	}

	/**
	 * Copies state and the optional data fields into a Bundle; on a JSONException it returns what
	 * was copied so far, possibly an empty Bundle.
	 */
	private Bundle parseUserInfoJson(String jsondata) {
		Bundle data = new Bundle();

		try {
			JSONObject jsonObj = new JSONObject(jsondata);

			String state = jsonObj.getString("state");
			data.putString("state", state);

			if (jsonObj.has("data")) {
				JSONObject jsonObject = jsonObj.getJSONObject("data");

				if (jsonObject.has("totalflow")) {
					String totalflow = jsonObject.getString("totalflow");
					data.putString("totalflow", totalflow);
				}

				if (jsonObject.has("totalflow")) {
					String usedflow = jsonObject.getString("usedflow");
					data.putString("usedflow", usedflow);
				}

				if (jsonObject.has("totalflow")) {
					String restflow = jsonObject.getString("restflow");
					data.putString("restflow", restflow);
				}

				if (jsonObject.has("cfnums")) {
					String cfnums = jsonObject.getString("cfnums");
					data.putString("cfnums", cfnums);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Creates and shows the loading dialog only when none is held, so repeated calls do not stack
	 * dialogs.
	 */
	private void showDialog() {
		if (dialog == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.pub_page_loading, null);
			dialog = new Dialog(getActivity(), R.style.transparent_loading);
			dialog.setContentView(layout);
			dialog.show();
		}
	}

	/**
	 * Dismisses and forgets the dialog, so the next showDialog builds a new one.
	 */
	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Adapter over products for the grid; each cell shows only flow_name, and getItem returns the
	 * product map that the item click reads.
	 */
	class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return products != null ? products.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return (products != null) ? products.get(index) : null;
		}

		@Override
		public long getItemId(int index) {
			// The position doubles as the id.
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			LayoutInflater mInflater = LayoutInflater.from(getActivity());

			// Inflates a cell only when no recycled view is offered and keeps its TextView in a
			// ViewHolder tag, so recycled cells skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = (View) mInflater.inflate(
						R.layout.buy_flow_grid_item, parent, false);
				viewHolder.tvProduct = (TextView) convertView
						.findViewById(R.id.tv_product);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			@SuppressWarnings("unchecked")
			Map<String, String> product = (Map<String, String>) products
					.get(index);
			viewHolder.tvProduct.setText(product.get("flow_name"));

			return convertView;
		}

		class ViewHolder {
			private TextView tvProduct;
		}
	}
}
