/*
 * Fragment that loads data-flow packages for the stored phone number from a SOAP web service and
 * lets the user pick one to pass on to the DepositType activity. onCreateView calls initview,
 * which reads the phone, starts queryFlowPackage on a background task and binds the views. The
 * task's result is parsed into dataList and a carrier label, then UpDateUi writes each of the
 * first five packages into a row as a label plus an "id;price;name" string. onClick splits that
 * string back into the selection. Row visibility is coordinated through temp, and savaValue
 * reading "0M" means nothing is selected.
 */
package com.renmefen.llh.first.deposit;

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
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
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
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class DepositFlow extends Fragment implements View.OnClickListener {

	private static final String TAG = "FlowFragment";

	private TextView tvNowDeposit;
	private TextView price_info, savaValue, flowid_info, viewhello;
	/**
	 * Public static and mutable, shared by every instance of this fragment.
	 */
	public static String sendValue = "DepositFlow";

	/**
	 * Filled by praseFlowPackageData and read by UpDateUi; each map holds the same nine string
	 * keys, with JSON nulls replaced by "" (or "0" for price).
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/**
	 * Text shown in viewhello until the parsed carrier label replaces it.
	 */
	private String hello;

	private LinearLayout rl_01, rl_02, rl_03, rl_04, rl_05;
	private TextViewVertical package01, package02, package03, package04, package05;

	private TextView entry01, entry02, entry03, entry04, entry05;

	private String defaultHello = "default value";
	private String phoneYys = "";// 用来判断要显示的流量包 1：移动 2：联通 3：电信
	private String selsecFlow;// 流量包
	private String sFlowYYS = "";// 判断流量包的类型 移动：联通：电信
	private String sFlowSize = ""; // 流量包大小
	private String sFlowPrice = "";// 流量包价格
	private String sFlowId = "";// 流量包l_id
	private String strSPackage = "";
	private String mobile = "";
	private Dialog progressDialog;
	/**
	 * Index "1" to "5" of the row hidden by the last finished animation, or "0" when every row
	 * should be shown and the selection cleared.
	 */
	private String temp = "0";

	private Dialog dialog = null;

	/**
	 * Stores helloValue under the "hello" argument key, which onCreate reads back.
	 */
	public static DepositFlow newInstance(String helloValue) {
		AdvLog.d("DepositFlow", "[newInstance]" + "------");
		DepositFlow fragment = new DepositFlow();
		Bundle bundle = new Bundle();
		bundle.putString("hello", helloValue);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdvLog.d("DepositFlow", "[onCreate]" + "------");
		Bundle bundle = getArguments();
		// Arguments are missing when the fragment is created without newInstance, so defaultHello
		// is used instead.
		hello = bundle != null ? bundle.getString("hello") : defaultHello;
	}

	/**
	 * Root view inflated in onCreateView; initview looks up every child view from it, so it must
	 * be assigned first.
	 */
	View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.first_deposit_flow, container, false);

		initview();

		setListeners();

		return view;
	}

	private void initview() {
		// Without a saved phone the query is not started and no child views are bound.
		mobile = new Config(getActivity()).getStringKey("phone");
		if (TextUtils.isEmpty(mobile)) {
			Toast.makeText(getActivity(), getString(R.string.login_check),
					Toast.LENGTH_SHORT).show();
		} else {
			// The query only starts here; its result is delivered later on the UI thread, after
			// the lookups below have bound the views it writes to.
			queryFlowPackage();
			tvNowDeposit = (TextView) view.findViewById(R.id.tv_nowdeposit);
			flowid_info = (TextView) view.findViewById(R.id.flowid);
			price_info = (TextView) view.findViewById(R.id.price_info);
			viewhello = (TextView) view.findViewById(R.id.deposit_info);
			savaValue = (TextView) view.findViewById(R.id.value_info);
			// "0M" is the marker onClick checks to decide that no package has been picked yet.
			savaValue.setText("0M");
			rl_01 = (LinearLayout) view.findViewById(R.id.rl_01);
			rl_02 = (LinearLayout) view.findViewById(R.id.rl_02);
			rl_03 = (LinearLayout) view.findViewById(R.id.rl_03);
			rl_04 = (LinearLayout) view.findViewById(R.id.rl_04);
			rl_05 = (LinearLayout) view.findViewById(R.id.rl_05);

			package01 = (TextViewVertical) view.findViewById(R.id.package_one);
			package02 = (TextViewVertical) view.findViewById(R.id.package_two);
			package03 = (TextViewVertical) view.findViewById(R.id.package_thr);
			package04 = (TextViewVertical) view.findViewById(R.id.package_for);
			package05 = (TextViewVertical) view.findViewById(R.id.package_five);
			entry01 = (TextView) view.findViewById(R.id.entry_01);
			entry02 = (TextView) view.findViewById(R.id.entry_02);
			entry03 = (TextView) view.findViewById(R.id.entry_03);
			entry04 = (TextView) view.findViewById(R.id.entry_04);
			entry05 = (TextView) view.findViewById(R.id.entry_05);

			viewhello.setText(hello);
			// Kept invisible because its text is used only as a prefix for the package labels in
			// UpDateUi.
			viewhello.setVisibility(View.INVISIBLE);
		}

	}

	private void setListeners() {
		tvNowDeposit.setOnClickListener(this);
		rl_01.setOnClickListener(this);
		rl_02.setOnClickListener(this);
		rl_03.setOnClickListener(this);
		rl_04.setOnClickListener(this);
		rl_05.setOnClickListener(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_nowdeposit:
			// "0M" is set by initview and by ShowBtnView when temp is "0", so it means no package
			// is selected.
			if (savaValue.getText().toString().equals("0M")) {
				Toast.makeText(getActivity(),
						getString(R.string.bank_deposit_person),
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(Variable.SYS_MOBILE)) {
				Toast.makeText(getActivity(), getString(R.string.login_check),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getActivity(), DepositType.class);
				intent.putExtra("Phone", mobile);
				intent.putExtra("Flow", selsecFlow);
				// FlowId and Price are read from the TextViews that the row click filled, so they
				// match the last selected row.
				intent.putExtra("FlowId", flowid_info.getText().toString()
						.trim());
				intent.putExtra("Price", price_info.getText().toString());
				intent.putExtra("Person", mobile);
				intent.putExtra("Mobile", mobile);
				// The extras are already captured, so the rows can be reset and the selection
				// cleared before leaving.
				temp = "0";
				ShowBtnView();
				startActivity(intent);
			}
			break;
		case R.id.rl_01:
			// Rows without a package have an empty entry view, and clicking them does nothing.
			if (TextUtils.isEmpty(entry01.getText())) {
				break;
			}
			// Restores the row hidden by the previous selection before this one starts moving up.
			ShowBtnView();
			MoveUpAnimations(rl_01, "1");
			selsecFlow = package01.getText().toString();
			sFlowYYS = selsecFlow.split("")[0];
			strSPackage = entry01.getText().toString().trim();
			// The entry text is "flow_id;price;flow_name" as built in UpDateUi. For example
			// "7;5.00X;100M" gives id "7", price "5.00X" and size "100M". The limit -1 keeps empty
			// trailing fields, so three fields are present even when the name is empty.
			String[] temp01 = strSPackage.split(";", -1);
			sFlowId = temp01[0];
			sFlowPrice = temp01[1];
			sFlowSize = temp01[2];
			flowid_info.setText(sFlowId);
			price_info.setText(sFlowPrice);
			// The third field is the package name, and showing it replaces the "0M" marker, which
			// enables the deposit button.
			savaValue.setText(sFlowSize);
			break;
		case R.id.rl_02:
			if (TextUtils.isEmpty(entry02.getText())) {
				break;
			}
			ShowBtnView();
			// Besides ShowBtnView's restore, this case also makes row one visible.
			rl_01.setVisibility(View.VISIBLE);
			MoveUpAnimations(rl_02, "2");
			selsecFlow = package02.getText().toString();
			sFlowYYS = selsecFlow.split("")[0];
			strSPackage = entry02.getText().toString().trim();
			String[] temp02 = strSPackage.split(";", -1);
			sFlowId = temp02[0];
			sFlowPrice = temp02[1];
			sFlowSize = temp02[2];
			flowid_info.setText(sFlowId);
			price_info.setText(sFlowPrice);
			savaValue.setText(sFlowSize);
			break;
		case R.id.rl_03:
			if (TextUtils.isEmpty(entry03.getText())) {
				break;
			}
			ShowBtnView();
			MoveUpAnimations(rl_03, "3");
			selsecFlow = package03.getText().toString();
			sFlowYYS = selsecFlow.split("")[0];
			strSPackage = entry03.getText().toString().trim();
			String[] temp03 = strSPackage.split(";", -1);
			sFlowId = temp03[0];
			sFlowPrice = temp03[1];
			sFlowSize = temp03[2];
			flowid_info.setText(sFlowId);
			price_info.setText(sFlowPrice);
			savaValue.setText(sFlowSize);
			break;
		case R.id.rl_04:
			if (TextUtils.isEmpty(entry04.getText())) {
				break;
			}
			ShowBtnView();
			MoveUpAnimations(rl_04, "4");
			selsecFlow = package04.getText().toString();
			sFlowYYS = selsecFlow.split("")[0];
			strSPackage = entry04.getText().toString().trim();
			String[] temp04 = strSPackage.split(";", -1);
			sFlowId = temp04[0];
			sFlowPrice = temp04[1];
			sFlowSize = temp04[2];
			flowid_info.setText(sFlowId);
			price_info.setText(sFlowPrice);
			savaValue.setText(sFlowSize);
			break;
		case R.id.rl_05:
			if (TextUtils.isEmpty(entry05.getText())) {
				break;
			}
			System.out.println("点击中05---->" + temp);
			ShowBtnView();
			MoveUpAnimations(rl_05, "5");
			selsecFlow = package05.getText().toString();
			sFlowYYS = selsecFlow.split("")[0];
			strSPackage = entry05.getText().toString().trim();
			String[] temp05 = strSPackage.split(";", -1);
			sFlowId = temp05[0];
			sFlowPrice = temp05[1];
			sFlowSize = temp05[2];
			flowid_info.setText(sFlowId);
			price_info.setText(sFlowPrice);
			savaValue.setText(sFlowSize);
			break;
		default:
			break;
		}
	}

	// 设置控件显示
	private void ShowBtnView() {
		// temp "0" resets the selection label and every row. Otherwise only the row recorded by
		// the last animation is made visible again, because it is the only one that was hidden.
		if (temp.equals("0")) {
			savaValue.setText("0M");
			rl_01.setVisibility(View.VISIBLE);
			rl_02.setVisibility(View.VISIBLE);
			rl_03.setVisibility(View.VISIBLE);
			rl_04.setVisibility(View.VISIBLE);
			rl_05.setVisibility(View.VISIBLE);
		} else if (temp.equals("1")) {
			rl_01.setVisibility(View.VISIBLE);
		} else if (temp.equals("2")) {
			rl_02.setVisibility(View.VISIBLE);
		} else if (temp.equals("3")) {
			rl_03.setVisibility(View.VISIBLE);
		} else if (temp.equals("4")) {
			rl_04.setVisibility(View.VISIBLE);
		} else if (temp.equals("5")) {
			rl_05.setVisibility(View.VISIBLE);
		}
	}

	/**********************************
	 * @Description: 动画事件
	 **********************************/
	private void MoveUpAnimations(final LinearLayout butview,
			final String flowIndex) {
		// Moves the row up by 20% of its own height over one second. fillAfter keeps it at the
		// moved position when the animation ends.
		AnimationSet animSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.2F);
		translateAnimation.setDuration(1000);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				butview.setVisibility(View.INVISIBLE);
				// temp changes only when the animation ends, so a click during the one-second
				// animation restores the row recorded earlier.
				temp = flowIndex;
			}
		});
		translateAnimation.setFillAfter(true);
		animSet.addAnimation(translateAnimation);
		butview.startAnimation(animSet);

	}

	/**********************************
	 * @Description: 流量包查询--异步方法
	 **********************************/
	private void queryFlowPackage() {
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the request, so the loading dialog appears while
				// doInBackground waits on the network.
				showDialog();
			};

			@Override
			protected String doInBackground(Void... params) {
				return getFlowPackageServiceData();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				hideDialog();
				// The fragment may be detached by the time the response arrives. Toasts and finish
				// need an activity, so the result is dropped then.
				if (getActivity() == null) {
					return;
				}
				// 26 matches no case, so an empty response falls through to the silent default. A
				// null response skips the switch entirely.
				int ret = 26;
				if (jsondata != null) {
					if (jsondata != null && !jsondata.equals("")) {
						Bundle bundle = praseFlowPackageData(jsondata);
						String strState = bundle.getString("state");
						// praseFlowPackageData stores no state if parsing fails before the key is
						// read, which gives 0 and also does nothing.
						if (strState == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(strState);
						}
					} else {
						ret = 26;
					}
					switch (ret) {
					case 1:
						// State 1 means dataList was just refilled by the parse above, so the rows
						// can be redrawn from it.
						UpDateUi();
						break;
					case 3:
						Toast.makeText(getActivity(),
								getString(R.string.ret_fall),
								Toast.LENGTH_SHORT).show();
						// State 3 shows the failure text and closes the whole hosting activity,
						// not just this fragment.
						getActivity().finish();
						break;
					case 8:
						Toast.makeText(getActivity(),
								getString(R.string.login_check),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			}
		};
		asyncTask.execute();
	}

	/**********************************
	 * @Description: 动态更新UI
	 **********************************/

	protected void UpDateUi() {
		int length = dataList.size();
		// Only the first five entries have a row. Later entries are read but not shown.
		for (int i = 0; i < length; i++) {
			Map<String, String> mapitem = dataList.get(i);
			String flow_id = mapitem.get("flow_id");// ID
			String flow_name = mapitem.get("flow_name");
			String product_type = mapitem.get("product_type");
			String price = mapitem.get("price");
			String points = mapitem.get("points");
			String givepoints = mapitem.get("givepoints");
			String flowsize = mapitem.get("flowsize");
			String yys_type = mapitem.get("yys_type");
			String flow_type = mapitem.get("flow_type");

			// The price shown and embedded in the entry string is the converted value followed by
			// a unit string resource.
			price = Util.priceConvert(price)
					+ getString(R.string.buy_order_flow_price);
			if (i == 0) {
				// viewhello holds the carrier label set during parsing, so each row reads as
				// carrier plus package name.
				package01.setText(viewhello.getText().toString() + flow_name);
				// Serialized with ';' separators for onClick to split again. A name or price
				// containing ';' would shift the fields.
				entry01.setText(flow_id + ";" + price + ";" + flow_name);
			} else if (i == 1) {
				package02.setText(viewhello.getText().toString() + flow_name);
				entry02.setText(flow_id + ";" + price + ";" + flow_name);
			} else if (i == 2) {
				package03.setText(viewhello.getText().toString() + flow_name);
				entry03.setText(flow_id + ";" + price + ";" + flow_name);
			} else if (i == 3) {
				package04.setText(viewhello.getText().toString() + flow_name);
				entry04.setText(flow_id + ";" + price + ";" + flow_name);
			} else if (i == 4) {
				package05.setText(viewhello.getText().toString() + flow_name);
				entry05.setText(flow_id + ";" + price + ";" + flow_name);
			}
		}

	}

	/******************************************************************************************
	 * 方法描述：解析数据
	 * 
	 * @param jsondata
	 *            解析JSON的形式
	 ******************************************************************************************/
	public Bundle praseFlowPackageData(String jsondata) {
		// Returned with only "state" set, and empty if parsing fails before that key is read.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsnobj = new JSONObject(jsondata);
			// getString throws when "state" is absent, so the catch below skips the data too.
			String state = jsnobj.getString("state");
			bundle.putString("state", state);
			if (jsnobj.has("data")) {

				JSONArray jsnArry = jsnobj.getJSONArray("data");
				// The list is cleared only when a data array is present, so a response without one
				// leaves the previous packages in place.
				dataList.clear();
				for (int i = 0; i < jsnArry.length(); i++) {
					JSONObject data = jsnArry.getJSONObject(i);
					String flow_id = data.getString("flow_id");// ID
					String flow_name = data.getString("flow_name");
					String product_type = data.getString("product_type");
					String price = data.getString("price");
					String points = data.getString("points");
					String givepoints = data.getString("givepoints");
					String flowsize = data.getString("flowsize");
					String yys_type = data.getString("yys_type");
					String flow_type = data.getString("flow_type");

					// Taken from the first package and kept afterwards, because later calls see it
					// non-empty. The carrier label therefore never changes once set.
					if (TextUtils.isEmpty(phoneYys)) {
						phoneYys = yys_type;
					}

					Map<String, String> map = new HashMap<String, String>();

					// org.json's getString turns a JSON null into the text "null", so that text is
					// treated as missing.
					if (!(flow_id == null || flow_id.equals("null"))) {
						map.put("flow_id", flow_id);
					} else {
						map.put("flow_id", "");
					}

					if (!(flow_name == null || flow_name.equals("null"))) {
						map.put("flow_name", flow_name);
					} else {
						map.put("flow_name", "");
					}

					if (!(product_type == null || product_type.equals("null"))) {
						map.put("product_type", product_type);
					} else {
						map.put("product_type", "");
					}

					if (!(price == null || price.equals("null"))) {
						map.put("price", price);
					} else {
						// A missing price becomes "0" instead of "", so UpDateUi always passes a
						// number string to priceConvert.
						map.put("price", "0");
					}

					if (!(points == null || points.equals("null"))) {
						map.put("points", points);
					} else {
						map.put("points", "");
					}

					if (!(givepoints == null || givepoints.equals("null"))) {
						map.put("givepoints", givepoints);
					} else {
						map.put("givepoints", "");
					}

					if (!(flowsize == null || flowsize.equals("null"))) {
						map.put("flowsize", flowsize);
					} else {
						map.put("flowsize", "");
					}

					if (!(yys_type == null || yys_type.equals("null"))) {
						map.put("yys_type", yys_type);
					} else {
						map.put("yys_type", "");
					}
					if (!(flow_type == null || flow_type.equals("null"))) {
						map.put("flow_type", flow_type);
					} else {
						map.put("flow_type", "");
					}

					// Runs on the UI thread because this method is called from onPostExecute,
					// which makes setting the view here possible. A yys_type other than 1, 2 or 3
					// leaves the label unchanged.
					if (TextUtils.equals(phoneYys, "1")) {
						viewhello
								.setText(getString(R.string.buy_select_num_yys_cm));
					} else if (TextUtils.equals(phoneYys, "2")) {
						viewhello
								.setText(getString(R.string.buy_select_num_yys_cu));
					} else if (TextUtils.equals(phoneYys, "3")) {
						viewhello
								.setText(getString(R.string.buy_select_num_yys_ct));
					}
					dataList.add(map);
				}
			}
		} catch (Exception e) {
			// Any failure stops at the current item. Maps already added stay in dataList.
			e.printStackTrace();
		}
		return bundle;
	}

	/******************************************************************************************
	 * 方法描述：调用服务--流量包查询
	 ******************************************************************************************/
	protected String getFlowPackageServiceData() {
		// Runs on the background thread inside doInBackground, so it blocks on the network call
		// without freezing the UI.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		// 手机号
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String value = "";
		try {
			value = mobile;
			// The same phone number is sent DES-encrypted under both "mobile" and "tel".
			value = DES.encryptDES(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(value);
		propInfoList.add(propInfo);

		// 手机号
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("tel");
		String valuetel = "";
		try {
			valuetel = mobile;
			valuetel = DES.encryptDES(valuetel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo1.setValue(valuetel);
		propInfoList.add(propInfo1);

		String SERVICE_FILE = "/Buy/Buy.asmx";
		String METHODNAME = "QueryPackagesForPagerTwo";
		// The raw response string goes back to onPostExecute, where null and empty are handled
		// differently.
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);
		AdvLog.d("DepositFlow", "[DepositFlow-jsondata]" + "=========" + jsondata);
		return jsondata;
	}

	/**********************************
	 * @Description: 加载等待框
	 **********************************/
	private void showDialog() {

		// A dialog that is still shown is reused, so repeated calls do not stack dialogs.
		// hideDialog clears the field so the next query can show one again.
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
			// Clearing the field makes a second call harmless and lets showDialog build a new
			// dialog.
			dialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from DepositType, or any resume, brings back every row and the "0M" marker, so
		// no earlier selection is kept.
		temp = "0";
		ShowBtnView();
		AdvLog.d("DepositFlow", "[onResume]" + "------");
	}

}
