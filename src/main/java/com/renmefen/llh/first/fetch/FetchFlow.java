/*
 * Shows a grid of data-plan products for the current mobile number and opens Confirm with the
 * product the user taps. onCreateView inflates the layout and calls initial, which attaches
 * DataAdapter and starts queryProductTask when Variable.SYS_MOBILE is set. That AsyncTask shows a
 * loading dialog and runs queryProduct off the UI thread, sending DES-encrypted numbers to
 * Webservice. Back on the UI thread, setProductData fills dataList, which the adapter reads. The
 * first carrier code found in the response picks the carrier label, and the dialog is dismissed
 * after the request or in onDestroy.
 */
package com.renmefen.llh.first.fetch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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

public class FetchFlow extends Fragment {
	private String TAG = getClass().getSimpleName();
	private final int MOBILE_NUM_LENGTH = 11;
	private GridView gvProduct;
	private DataAdapter adapter;
	private TextView tvPhoneYys;
	private View view,popView;;
	/**
	 * Buyer number sent to the service and to Confirm; initial first copies the stored "phone"
	 * value here and into receiver, then replaces this field with Variable.SYS_MOBILE, so the two
	 * can differ.
	 */
	private String user = "";
	private String receiver = "";
	/**
	 * Carrier code from the response; "1", "2" and "3" map to labels. It is filled only while
	 * empty and is not reset in this class, so later queries keep the first carrier found.
	 */
	private String phoneYys = "";
	private View mFootView;
	private int totalRecord = 0;
	/**
	 * Written by parseProductJson and read by DataAdapter on the UI thread; it is replaced only
	 * when a response carries "data".
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * dialog is non-null exactly while the loading dialog is showing; showDialog and hideDialog
	 * keep that pairing.
	 */
	private Dialog dialog = null,dialogTemp;
	private boolean popflag = false;
	
	
	/**
	 * The text is stored as the "hello" argument; nothing in this class reads it back.
	 */
	public static FetchFlow newInstance(String text) {
		AdvLog.d("FetchFlow","[newInstance]------");
		FetchFlow fetchFragment = new FetchFlow();
		Bundle b = new Bundle();
		b.putString("hello", text);
		fetchFragment.setArguments(b);
		return fetchFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AdvLog.d("FetchFlow","[onCreateView]------");
		// The root view is kept in a field because initial looks up its children through it.
		view = inflater.inflate(R.layout.first_fetch_flow, container, false);
		initial();
		
		return view;
	}

	private void initial() {
		

		tvPhoneYys = (TextView) view.findViewById(R.id.tv_fetch_phone_yys);
		gvProduct = (GridView) view.findViewById(R.id.gv_fetch_package);

		tvPhoneYys.setVisibility(View.INVISIBLE);

		user = new Config(getActivity()).getStringKey("phone");
		receiver = user;

		adapter = new DataAdapter();
		
		tvPhoneYys.setText("");
		gvProduct.setAdapter(adapter);
		
		// This overwrites the Config value taken above, while receiver keeps that value.
		user = Variable.SYS_MOBILE;
		// Without SYS_MOBILE no request is made and the grid stays empty.
		if(!TextUtils.isEmpty(Variable.SYS_MOBILE)){
			
			queryProductTask();
		}

		gvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridView gv_v = (GridView) parent;
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) gv_v.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), Confirm.class);
				Bundle bundle = new Bundle();
				bundle.putString("flow_id", map.get("flow_id")); // --流量id
				bundle.putString("flow_name", map.get("flow_name")); // --流量名称
				bundle.putString("product_type", map.get("product_type")); // --产品类型
				bundle.putString("price", map.get("price")); // --流量报价
				bundle.putString("points", map.get("points")); // --流量点券
				bundle.putString("givepoints", map.get("givepoints")); // --点券赠送
				bundle.putString("flowsize", map.get("flowsize")); // --流量大小
				bundle.putString("yys_type", map.get("yys_type")); // --运营商类型
				bundle.putString("flow_type", map.get("flow_type")); // --流量类别

				// Besides the product fields, Confirm gets a fixed source tag plus the buyer and
				// receiver numbers.
				bundle.putString("from", "fetchflow");		  // --来源
				bundle.putString("buyer", user); 	          // -- 买家
				bundle.putString("receiver", receiver);       // -- 收件人
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}

	

	/**
	 * Runs on the background thread. It sends two SOAP properties, "mobile" holding the encrypted
	 * user and "tel" holding the encrypted receiver, and returns the raw JSON text from
	 * connectLLH.
	 */
	private String queryProduct() {
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = null;
		String jsondata = "";
		// 第一个参数用户名

		propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypted =null;
		try {
			// If encryption throws, the exception is only printed and "mobile" is sent with a null
			// value.
			encrypted =DES.encryptDES(user);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		propInfo.setValue(encrypted);		
		propInfoList.add(propInfo);

		propInfo = new PropertyInfo();
		propInfo.setName("tel");
		try {
			encrypted =DES.encryptDES(receiver);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		propInfo.setValue(encrypted);		
		propInfoList.add(propInfo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

		jsondata = Webservice.getInStance().connectLLH(Util.second_level_Buy + Util.third_level_Buy,
				Util.queryPackagesForPagerTow_url, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		
		return jsondata;
	}

	private void queryProductTask() {
		// Shows a not-logged-in toast and sends no request when there is no buyer number.
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(getActivity(), getString(R.string.buy_order_not_login), Toast.LENGTH_SHORT).show();
			return;
		}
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
			protected void onPostExecute(String jsondata) {
				hideDialog();
				// The fragment may be detached while the request runs; getString needs an
				// activity. The dialog is hidden before this check so it never stays up.
				if (getActivity() == null) {
					return;
				}
				setProductData(jsondata);
				// Other codes leave the label text unchanged.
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

	private void setProductData(String jsondata) {
		// Only state 1 parses and refreshes; any other state keeps the previous list on screen.
		int jsonState = Util.getJsonState(jsondata);
		if (jsonState == 1) {
			parseProductJson(jsondata);
			adapter.notifyDataSetChanged();
		}
	}

	private void parseProductJson(String jsondata) {
		try {
			JSONObject json = new JSONObject(jsondata);
			if (json.has("total")) {
				totalRecord = json.getInt("total");
				AdvLog.d(TAG, "Total records: " + totalRecord);
			}
			if (json.has("data")) {
				JSONArray array = json.getJSONArray("data");
				// The list is cleared before refilling so that a repeat query replaces the items
				// instead of appending them.
				dataList.clear();
				for (int i = 0; i < array.length(); i++) {				
					JSONObject item = array.getJSONObject(i);
					// getString throws when a key is missing, which ends the loop; items added
					// before the bad entry stay in the list.
					String flow_id = item.getString("flow_id"); // --流量id
					String flow_name = item.getString("flow_name"); // --流量名称
					String product_type = item.getString("product_type"); // --产品类型
					String price = item.getString("price"); // --流量报价
					String points = item.getString("points"); // --流量点券
					String givepoints = item.getString("givepoints"); // --点券赠送
					String flowsize = item.getString("flowsize"); // --流量大小
					String yys_type = item.getString("yys_type"); // --运营商类型
					String flow_type = item.getString("flow_type"); // --流量类别

					// This is read before the "null" normalization below, so a JSON null carrier
					// is stored as the text "null" and no label matches it.
					if (TextUtils.isEmpty(phoneYys))
						phoneYys = yys_type;

					Map<String, String> map = new HashMap<String, String>();
					// org.json returns a JSON null as the text "null", which is turned into an
					// empty string here.
					if (flow_id == null || flow_id.equals("null"))
						flow_id = "";
					map.put("flow_id", flow_id);
					if (flow_name == null || flow_name.equals("null"))
						flow_name = "";
					map.put("flow_name", flow_name);
					if (product_type == null || product_type.equals("null"))
						product_type = "";
					map.put("product_type", product_type);
					// Price defaults to "0" rather than an empty string.
					if (price == null || price.equals("null"))
						price = "0";
					map.put("price", price);
					if (points == null || points.equals("null"))
						points = "";
					map.put("points", points);
					if (givepoints == null || givepoints.equals("null"))
						givepoints = "";
					map.put("givepoints", givepoints);
					if (flowsize == null || flowsize.equals("null"))
						flowsize = "";
					map.put("flowsize", flowsize);
					if (yys_type == null || yys_type.equals("null"))
						yys_type = "";
					map.put("yys_type", yys_type);

					if (flow_type == null || flow_type.equals("null"))
						flow_type = "";
					map.put("flow_type", flow_type);
					dataList.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	class DataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the shared dataList, so notifyDataSetChanged after parsing is what updates the
			// grid.
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return dataList != null ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; items have no separate numeric key.
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			ViewHolder holder;
			// Cells are inflated only when none is recycled; a recycled cell reuses its holder
			// from the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.feach_flow_grid_item, parent, false);
				holder.tvProductSize = (TextView) convertView.findViewById(R.id.tv_product_value);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> item = (Map<String, String>) dataList.get(position);
			// Only the product name is shown; the other fields travel to Confirm on tap.
			holder.tvProductSize.setText(item.get("flow_name"));

			return convertView;
		}

		class ViewHolder {
			private TextView tvProductSize;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AdvLog.d("FetchFlow","[onResume]------");
	}
	
	
	// 加载页面显示
	private void showDialog() {
		// While a dialog is up, a new task reuses it instead of stacking a second one.
		if (dialog == null) {
			// 得到加载view
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.pub_page_loading, null);

			// 创建自定义样式dialog
			dialog = new Dialog(getActivity(), R.style.transparent_loading);
			dialog.setContentView(v);
			dialog.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing if the fragment is destroyed mid-request.
		hideDialog();
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the field makes repeat calls harmless and lets showDialog create a fresh
			// dialog next time.
			dialog = null;
		}
	}
}
