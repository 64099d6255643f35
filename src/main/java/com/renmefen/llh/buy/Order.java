/*
 * Lets a signed-in user choose a recipient phone number, fetch the data packages offered for it
 * from a SOAP web service, pick one, and hand it to the Select screen. The recipient comes from
 * fragment arguments, the stored login phone, the contact picker or typing. Each edit of the
 * number field clears the package list and the selection, and a valid 11-digit number starts a
 * background query. The query result refills the shared products list that DataAdapter draws in
 * the grid, and the first package's yys_type sets the carrier label. Tapping a cell copies that
 * package, plus buyer, receiver and source, into the selected Bundle, which the confirm button
 * forwards.
 */
package com.renmefen.llh.buy;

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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.renmefen.llh.sys.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Order extends Fragment {
	private String TAG = getClass().getSimpleName();

	private View view;
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageView ivHistory;
	private EditText etPhone;
	private TextView tvPhoneYys;
	private ImageView ivContact;
	private CustomGridView gvProduct;
	private Button btnConfirm;
	private DataAdapter adapter;

	/**
	 * Length at which afterTextChanged validates the number and queries; longer input only
	 * produces a warning toast.
	 */
	private final int MOBILE_NUM_LENGTH = 11;
	private String user = "";
	private String receiver = "";
	private String phoneYys = "";
	/**
	 * Keeps the default "1" unless the fragment arguments carry a non-empty phone; it is copied
	 * into every selection sent to Select.
	 */
	private String source = "1";
	private int total = 0;
	/**
	 * Shared by parseProductJson, which refills it, and DataAdapter, which reads it; both run on
	 * the main thread because parsing happens in onPostExecute.
	 */
	private ArrayList<Map<String, String>> products = new ArrayList<Map<String, String>>();

	/**
	 * Null means nothing is chosen; the confirm button checks this, and every edit of the number
	 * resets it.
	 */
	private Bundle selected = null;
	/**
	 * Non-null while the loading dialog is on screen; showDialog skips creation when it is set, so
	 * overlapping queries share one dialog and the first to finish hides it.
	 */
	private Dialog dialog = null;
	private Config config = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.buy_order, container, false);
		initial();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 查询该账户是否重新登录
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;
		if (!TextUtils.isEmpty(receiver) && etPhone.getText().toString().equals(receiver)) {
			queryProductTask();
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a non-OK result, so nothing is read.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 得到联系人的URI
        Uri uri = data.getData();
        // 内容解析器
        ContentResolver reContentResolverol = getActivity().getContentResolver();
        // 查询联系人
        Cursor cursor = reContentResolverol.query(uri, null, null, null, null);
        // Only the first row of the picked contact is used.
        cursor.moveToFirst();
        // 取出联系人id
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // 根据contactId取出这个联系人的多个号码
        Cursor phone = reContentResolverol.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
            null,
            null);
        // 取出电话号码，保留最后一个
        while (phone.moveToNext()) {
            // Each row overwrites receiver; if the contact has no numbers, receiver keeps its
            // previous value.
            receiver = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        // Keeps digits only, so "+86 138-0000-0000" becomes "8613800000000", 13 digits, which then
        // triggers the too-long toast.
        receiver = receiver.replaceAll("[^0-9]", "");
        // setText fires afterTextChanged, which does the validation and the query.
        etPhone.setText(receiver);
        if (!TextUtils.isEmpty(etPhone.getText())) {
			etPhone.setSelection(etPhone.getText().length());
		}
        phone.close();
        cursor.close();
    }

	private void initial() {
		llBack = (LinearLayout) view.findViewById(R.id.ll_back);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		ivHistory = (ImageView) view.findViewById(R.id.iv_history);
		etPhone = (EditText) view.findViewById(R.id.et_phone);
		tvPhoneYys = (TextView) view.findViewById(R.id.tv_phone_yys);
		ivContact = (ImageView) view.findViewById(R.id.iv_contact);
		gvProduct = (CustomGridView) view.findViewById(R.id.gv_product);
		btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		adapter = new DataAdapter();

		// Config must exist here because onResume reads it again after this runs.
		config = new Config(getActivity());
		user = config.getStringKey("phone");
		Variable.SYS_MOBILE = user;
		Bundle bundle = getArguments();
		// A phone argument means buying for another number and also supplies the source; otherwise
		// the user buys for their own login number.
		if (bundle != null&&!TextUtils.isEmpty(bundle.getString("phone"))) {
			receiver = bundle.getString("phone");
			source = bundle.getString("source");
		} else {
			receiver = user;
		}
		tvTitle.setText(R.string.buy_order_title);

		tvPhoneYys.setText("");
		gvProduct.setAdapter(adapter);
		// The watcher is added after this setText, so the first text does not query; the first
		// query comes from onResume, where the field equals receiver.
		etPhone.setText(receiver);
		if (!TextUtils.isEmpty(etPhone.getText())) {
			etPhone.setSelection(etPhone.getText().length());
		}
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Everything is cleared before validation so packages fetched for the previous
				// number cannot be chosen for the new one.
				products.clear();
				adapter.notifyDataSetChanged();
				selected = null;
				phoneYys = "";
				tvPhoneYys.setText("");
				if (s.length() == MOBILE_NUM_LENGTH) {
					// 判断是否是正确的手机号码
					if (Util.isRegular(s.toString(), "^1(3[0-9]|4[5-9]|5[0-35-9]|7[0-9]|8[0-9])\\d{8}$")) {
						// The pattern needs a leading 1 and an allowed second and third digit,
						// then eight digits: 13812345678 passes, while 16012345678 fails because 6
						// is not an allowed second digit.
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
		ivContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到联系人列表
	            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	            startActivityForResult(intent, 0);
			}
		});
		gvProduct.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid's item is the adapter's map for that position.
				GridView gridView = (GridView) parent;
				@SuppressWarnings("unchecked")
				Map<String, String> product = (Map<String, String>) gridView
						.getItemAtPosition(position);
				// A new Bundle per tap, so the last tap wins; receiver is current because any edit
				// clears selected.
				selected = new Bundle();
				selected.putString("flow_id", product.get("flow_id"));
				selected.putString("flow_name", product.get("flow_name"));
				selected.putString("product_type", product.get("product_type"));
				selected.putString("price", product.get("price"));
				selected.putString("points", product.get("points"));
				selected.putString("givepoints", product.get("givepoints"));
				selected.putString("flowsize", product.get("flowsize"));
				selected.putString("yys_type", product.get("yys_type"));
				selected.putString("flow_type", product.get("flow_type"));
				selected.putString("buyer", user);
				selected.putString("receiver", receiver);
				selected.putString("source", source);

			}
		});
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected == null) {
					Toast.makeText(getActivity(),
					        getString(R.string.buy_order_not_selected),
					        Toast.LENGTH_SHORT).show();
				} else {
					// Select receives every key copied into the selection.
					Intent intent = new Intent(getActivity(), Select.class);
					intent.putExtras(selected);
					startActivity(intent);
				}
			}
		});
		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.getInstance().setChioceItem(0, null);
			}
		});

		ivHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), History.class);
				startActivity(intent);
			}
		});
	}

	private void showDialog() {
		// Only one dialog is created until hideDialog clears the field.
		if (dialog == null) {
			View v = ((LayoutInflater) getActivity().getSystemService(
			        Context.LAYOUT_INFLATER_SERVICE)).inflate(
			        R.layout.pub_page_loading, null);
			dialog = new Dialog(getActivity(), R.style.transparent_loading);
			dialog.setContentView(v);
			dialog.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so it does not outlive the fragment's screen.
		hideDialog();
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Runs on the worker thread: both numbers are DES-encrypted and sent as the mobile and tel
	 * parameters, and the raw JSON text is returned.
	 */
	private String queryProduct() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		String encrypt = null;
		PropertyInfo proInfoMobile = new PropertyInfo();
		proInfoMobile.setName("mobile");
		try {
			encrypt = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfoMobile.setValue(encrypt);
		proInfoList.add(proInfoMobile);

		PropertyInfo proInfoTel = new PropertyInfo();
		proInfoTel.setName("tel");
		try {
			encrypt = DES.encryptDES(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfoTel.setValue(encrypt);
		proInfoList.add(proInfoTel);
		AdvLog.d(TAG, "Transfered params :" + proInfoList.toString());
		// Blocking network call; the service path is two Util fields joined together.
		String jsondata = (Webservice.getInStance()).connectLLH(Util.second_level_Buy + Util.third_level_Buy, Util.queryPackagesForPagerTow_url, proInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;
	}

	private void queryProductTask() {
		// Without a stored login phone no request is made; only a toast is shown.
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(getActivity(), getString(R.string.buy_order_not_login),
			        Toast.LENGTH_SHORT).show();
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {
					showDialog();
				}

				@Override
				protected String doInBackground(Void... params) {
					return queryProduct();
				}

				@Override
				protected void onPostExecute(String result) {
					hideDialog();
					// The dialog is hidden first, then the result is dropped if the fragment is no
					// longer attached.
					if (getActivity() == null) {
						return;
					}
					setProductData(result);
					// Codes 1, 2 and 3 pick one of three carrier strings; any other value leaves
					// the label empty, as the watcher left it.
					if (TextUtils.equals(phoneYys, "1")) {
						tvPhoneYys.setText(getString(R.string.buy_order_phone_yys_cm));
					} else if (TextUtils.equals(phoneYys, "2")) {
						tvPhoneYys.setText(getString(R.string.buy_order_phone_yys_cu));
					} else if (TextUtils.equals(phoneYys, "3")) {
						tvPhoneYys.setText(getString(R.string.buy_order_phone_yys_ct));
					}
				}
			}.execute();
		}
	}

	private void setProductData(String result) {
		// Only state 1 refreshes the grid; other results leave the list as the watcher cleared it.
		if (Util.getJsonState(result) == 1) {
			parseProductJson(result);
			adapter.notifyDataSetChanged();
		}

	}

	private void parseProductJson(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// total is optional and is only stored and logged.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
				AdvLog.d(TAG, "Total records: " + total);
			}

			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// The list is cleared only when data is present, so a reply without it keeps the
				// current rows.
				products.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject sJsonObject = jsonArray.getJSONObject(i);
					// getString throws on a missing key, which ends parsing; rows added before
					// that stay in the list.
					String flow_id = sJsonObject.getString("flow_id");
					String flow_name = sJsonObject.getString("flow_name");
					String product_type = sJsonObject
					        .getString("product_type");
					String price = sJsonObject.getString("price");
					String points = sJsonObject.getString("points");
					String givepoints = sJsonObject.getString("givepoints");
					String flowsize = sJsonObject.getString("flowsize");
					String yys_type = sJsonObject.getString("yys_type");
					String flow_type = sJsonObject.getString("flow_type");
					// The watcher reset phoneYys to empty, so the first row sets the carrier code.
					if (TextUtils.isEmpty(phoneYys)) {
						phoneYys = yys_type;
					}
					Map<String, String> sMap = new HashMap<String, String>();
					// Android's getString turns JSON null into the text "null"; such fields become
					// empty, except price, which becomes "0".
					sMap.put("flow_id", flow_id == null
					        || flow_id.equals("null") ? "" : flow_id);
					sMap.put("flow_name", flow_name == null
					        || flow_name.equals("null") ? "" : flow_name);
					sMap.put("product_type", product_type == null
					        || product_type.equals("null") ? "" : product_type);
					sMap.put("price", price == null || price.equals("null") ? "0"
					        : price);
					sMap.put("points", points == null || points.equals("null") ? ""
					        : points);
					sMap.put("givepoints", givepoints == null
					        || givepoints.equals("null") ? "" : givepoints);
					sMap.put("flowsize", flowsize == null || flowsize.equals("null")
					        ? ""
					        : flowsize);
					sMap.put("yys_type", yys_type == null || yys_type.equals("null")
					        ? ""
					        : yys_type);
					sMap.put("flow_type", flow_type == null || flow_type.equals("null")
					        ? ""
					        : flow_type);
					products.add(sMap);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class DataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The grid shows one cell per parsed package.
			return products != null ? products.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (products != null ? products.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = LayoutInflater.from(getActivity());

			ViewHolder holder;
			// A reused cell keeps its holder in the tag, so findViewById runs only when a cell is
			// first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.buy_flow_grid_item,
				        parent, false);
				holder.tvProduct = (TextView) convertView
				        .findViewById(R.id.tv_product);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> sMap = products.get(position);
			// Only the package name is shown; the other fields are used when the cell is tapped.
			holder.tvProduct.setText(sMap.get("flow_name"));
			return convertView;
		}

		class ViewHolder {
			private TextView tvProduct;
		}

	}

}
