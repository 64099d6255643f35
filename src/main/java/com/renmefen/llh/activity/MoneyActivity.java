/*
 * Shows the user's point balance, the deposit bounds and rule text, and lets the user deposit
 * points, as a pager fragment built from the money layout. onCreateView starts three background
 * queries: balance, deposit parameters and rule text. Each query builds a parameter list with the
 * encrypted mobile number, calls the web service in doInBackground and parses the JSON on the UI
 * thread. The parse methods write the shared fields userpoint, jfmin, jfmax and lilv, which the
 * deposit check and the text watcher read later. Deposit stays blocked until lilv is non-zero, and
 * a successful deposit or a return from request 5 re-runs the balance query.
 */
package com.renmefen.llh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;
import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

@SuppressLint("ShowToast")
public class MoneyActivity extends Fragment implements View.OnClickListener {

	private View view;
	private TextView tv_money_jifen_sum, tv_money_hongli, tn_money_shuoming;
	private EditText edt_money_crjf;
	private Button btn_money_cunru;
	private ImageView img_moneyTab_top;
	private int userpoint;// 用户积分，从服务器获取
	private int jfmin, jfmax;// 存入积分范围，从服务器获取
	private int crjf;// 存入积分，用户填写
	/**
	 * Zero doubles as "deposit parameters not loaded yet": onClick tests it before allowing a
	 * deposit, and the text watcher tests it so it never divides by zero.
	 */
	private int lilv = 0;// 利率，从服务器获取

	private RelativeLayout adcontent;

	static MoneyActivity newInstance(String str) {
		MoneyActivity newFragment = new MoneyActivity();
		return newFragment;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			img_moneyTab_top = (ImageView) getActivity().findViewById(
					R.id.img_moneyTab_top);
			img_moneyTab_top.setBackgroundResource(R.drawable.lcxq);
			img_moneyTab_top.setOnClickListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view from an earlier call that still sits in a parent is removed from it and cleared;
		// the inflate below builds a new view in every case.
		if (view != null) {

			ViewGroup parent = (ViewGroup) view.getParent();

			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
		}

		try {

			view = inflater.inflate(R.layout.money, container, false);

			tv_money_jifen_sum = (TextView) view
					.findViewById(R.id.tv_money_jifen_sum);
			tv_money_hongli = (TextView) view.findViewById(R.id.tv_money_hongli);
			tn_money_shuoming = (TextView) view
					.findViewById(R.id.tn_money_shuoming);
			edt_money_crjf = (EditText) view.findViewById(R.id.edt_money_crjf);
			btn_money_cunru = (Button) view.findViewById(R.id.btn_money_cunru);

			edt_money_crjf.addTextChangedListener(new edt_TextWatcher());

			btn_money_cunru.setOnClickListener(this);

			// The banner is built only while Util.ifaddshow is set; closing the banner clears that
			// flag, so later creations of this page skip the ad.
			if(Util.ifaddshow){
				adcontent = (RelativeLayout) view.findViewById(R.id.adcontent);
				
				final AdView adv = new AdView(getActivity(), AdSize.BANNER,
						"YOUR_APP_ID", // 广告联盟APPID
						"YOUR_BANNER_POS_ID"); // Banner广告位ID
				adcontent.addView(adv);
				

				AdRequest adr = new AdRequest();
				adr.setRefresh(30); // 设置广告条自动切换间隔
				adr.setShowCloseBtn(true); // 显示关闭按钮
				adv.setAdListener(new AdListener() {
					
					@Override
					public void onNoAd() {
						// 没有返回有效广告
						System.out.println("失败=================");
					}
					
					@Override
					public void onAdReceiv() {
						// 接收到广告
							System.out.println("成功=================");
					}
					
					@Override
					public void onAdExposure() {
						// Banner广告展示
						System.out.println("曝光=================");
					
					}
					
					@Override
					public void onAdClicked() {
					}
					
					@Override
					public void onBannerClosed() {
						// Banner广告被关闭
						Util.ifaddshow=false;
					}
				});
				
				adv.fetchAd(adr);
			}
			
			// No order is relied on among these queries, except that the deposit button waits for
			// the second one through lilv.
			searchTask_xyjf();// 获取用户显示积分
			searchTask_hongli();// 获取理财红利、积分上限
			searchTask_jfgz();// 获取积分规则
		} catch (Exception e) {
			// Any failure while setting up the views gives the pager a null view for this page.
			return null;
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 is the one onClick uses to open LcxqActivity; coming back refreshes the
		// balance.
		if (requestCode == 5) {
			searchTask_xyjf();// 获取用户显示积分
		}
	}

	// -----------------获取用户显示积分
	private void searchTask_xyjf() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// 对返回的数据进行解析
				if (jsondata != null) {
					// Parsing sets userpoint as a side effect even when state is not "1". If the
					// JSON fails to parse, the bundle has no state, getString yields null and the
					// label is left unchanged.
					if ("1".equals(parseSearchDataList_xyjf(jsondata).getString("state"))) {
						tv_money_jifen_sum.setText(userpoint + "积分");
					}
				}
			}

		}.execute();
	}

	// 封装获取积分webservices参数
	private String PackageParameter() {

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();

		// -------------------参数一：电话号码mobile
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		// If DES encryption throws, the parameter is sent with a null value rather than the
		// request being dropped.
		String phone = null;
		try {
			phone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(phone);
		proInfoList.add(proInfo);

		// Runs on the AsyncTask worker thread; onPostExecute only parses a non-null result.
		String jsondata = ConnectWebservice2.getInStance().connectLLH(
				Util.second_level_Users, Util.third_level_Users,
				Util.QueryUserPoint_url, proInfoList);
		System.out.println("积分jsondata==========" + jsondata);

		return jsondata;

	}

	/**
	 * Returns a bundle carrying only the state string; the balance goes straight into userpoint. A
	 * missing data object or a non-numeric userpoint leaves userpoint at its previous value, even
	 * though state may already be stored.
	 */
	private Bundle parseSearchDataList_xyjf(String jsondata) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			bundle.putString("state", jsonObject.getString("state"));

			jsonObject = jsonObject.getJSONObject("data");
			userpoint = Integer.parseInt(jsonObject.getString("userpoint"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bundle;
	}

	// -------------------获取理财红利
	private void searchTask_hongli() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter_hongli();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// 对返回的数据进行解析
				if (jsondata != null) {
					// The returned state is discarded; the call is made for its side effect of
					// filling jfmin, jfmax and lilv.
					parseSearchDataList_hongli(jsondata).getString("state");
				}
			}

		}.execute();
	}

	// 封装获取理财红利webservices参数
	private String PackageParameter_hongli() {

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();

		// -------------------参数一：电话号码mobile
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String phone = null;
		try {
			phone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(phone);
		proInfoList.add(proInfo);

		String jsondata = ConnectWebservice2.getInStance().connectLLH(
				Util.second_level_SystemInterface,
				Util.third_level_SystemInterface, Util.querySysParam_url,
				proInfoList);

		return jsondata;

	}

	private Bundle parseSearchDataList_hongli(String jsondata) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			bundle.putString("state", jsonObject.getString("state"));

			JSONObject jsonObject_data = jsonObject.getJSONObject("data");

			// The three values are parsed in this order inside one try, so a freshly set lilv
			// means jfmin and jfmax were parsed too. Any earlier failure leaves lilv at its
			// previous value.
			jfmin = Integer.parseInt(jsonObject_data.getString("financialmin")
					.trim());
			jfmax = Integer.parseInt(jsonObject_data.getString("financialmax")
					.trim());
			// Only the part after the first slash of pointperday is kept, so "5/100" gives lilv =
			// 100. A value without a slash throws, leaving lilv unchanged.
			lilv = Integer.parseInt(jsonObject_data.getString("pointperday")
					.trim().split("/")[1]);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bundle;
	}

	// ----------获取积分规则
	private void searchTask_jfgz() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter_jfgz();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// 对返回的数据进行解析
				if (jsondata != null) {
					Bundle bundle = parseSearchDataList_jfgz(jsondata);

					if ("1".equals(bundle.getString("state"))) {
						tn_money_shuoming.setText(bundle.getString("content"));
					}
				}
			}

		}.execute();
	}

	// 封装获取积分规则webservices参数
	private String PackageParameter_jfgz() {

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();

		// -------------------参数一：电话号码mobile
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String phone = null;
		try {
			phone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(phone);
		proInfoList.add(proInfo);

		String jsondata = ConnectWebservice2.getInStance().connectLLH(
				Util.second_level_point, Util.third_level_point,
				Util.QueryPointContent_url, proInfoList);

		return jsondata;

	}

	private Bundle parseSearchDataList_jfgz(String jsondata) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			bundle.putString("state", jsonObject.getString("state"));
			// State is stored before content, so a response with a state but no content still
			// yields a bundle carrying that state.
			bundle.putString("content", jsonObject.getString("content"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bundle;
	}

	// ----------存入积分
	private void searchTask_crjf() {
		// Empty input is treated as 0 points.
		String jifen = edt_money_crjf.getText().toString().trim();
		if (jifen != null && !jifen.equals("")) {
			// BigInteger accepts any number of digits and min clamps the value to
			// Integer.MAX_VALUE, so "99999999999" becomes 2147483647 instead of overflowing an
			// int.
			crjf = new BigInteger(jifen).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
		} else {
			crjf = 0;
		}

		// The checks run in the order range, balance, multiple of 100, and only the first failure
		// is shown. With jfmin 100, jfmax 10000 and userpoint 500, an input of 250 passes the
		// first three checks and is rejected as not a multiple of 100.
		if (crjf < jfmin) {// 存入积分不能小于积分最小范围（服务器获取）
			Toast.makeText(getActivity(), "积分不能小于" + jfmin, 1000).show();
		} else if (crjf > jfmax) {// 存入积分不能大于积分最大范围（服务器获取）
			Toast.makeText(getActivity(), "积分不能大于" + jfmax, 1000).show();
		} else if (userpoint < crjf) {// 积分不足
			Toast.makeText(getActivity(), "积分不足", 1000).show();
		} else if (crjf % 100 != 0) {// 存入积分不是100倍
			Toast.makeText(getActivity(), "存入积分必须为100的整倍数", 1000).show();
		} else {
			// crjf is read by PackageParameter_crjf on the worker thread, so it carries the value
			// validated just above.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected String doInBackground(Void... params) {
					return PackageParameter_crjf();
				}

				@Override
				protected void onPostExecute(String jsondata) {
					// 对返回的数据进行解析
					if (jsondata != null) {
						if ("1".equals(parseSearchDataList_crjf(jsondata).getString(
								"state"))) {

							Toast.makeText(getActivity(), "存入成功", 1000).show();
							// Balance, input and dividend preview are cleared, then the balance is
							// queried again to show the figure after the deposit.
							tv_money_jifen_sum.setText("");
							edt_money_crjf.setText("");
							tv_money_hongli.setText("");

							searchTask_xyjf();// 获取用户显示积分
						} else {
							Toast.makeText(getActivity(), "存入失败", 1000).show();
						}
					}
				}

			}.execute();
		}
	}

	// 封装存入积分webservices参数
	private String PackageParameter_crjf() {

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();

		// -------------------参数一：电话号码mobile
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String phone = null;
		try {
			phone = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(phone);
		proInfoList.add(proInfo);

		// -------------------参数二：存入积分desposit_points
		proInfo = new PropertyInfo();
		proInfo.setName("desposit_points");
		// Sent as the plain int validated in searchTask_crjf, not DES-encrypted like the mobile
		// number.
		proInfo.setValue(crjf);
		proInfoList.add(proInfo);

		String jsondata = ConnectWebservice2.getInStance().connectLLH(
				Util.second_level_Financial, Util.third_Financial,
				Util.SavePoint_url, proInfoList);// 存入积分

		return jsondata;

	}

	private Bundle parseSearchDataList_crjf(String jsondata) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			bundle.putString("state", jsonObject.getString("state"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bundle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_money_cunru:
			// Until the deposit parameters are parsed, jfmin and jfmax are still 0, so the range
			// checks would have nothing real to test against.
			if (lilv == 0) {
				Util.showToast(getActivity(), "获取理财规则中，请稍后");
			} else {
				searchTask_crjf();// 存入积分
			}

			break;
		case R.id.img_moneyTab_top:
			// Clears the balance label before opening the details screen; onActivityResult fills
			// it again for request 5.
			tv_money_jifen_sum.setText("");
			Intent intent = new Intent();
			intent.setClass(getActivity(), LcxqActivity.class);
			startActivityForResult(intent, 5);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a live dividend preview: the typed amount divided by lilv with BigInteger, which
	 * truncates, so 1050 with lilv 100 shows 10.
	 */
	class edt_TextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the EditText rather than s. Empty input or a zero lilv leaves the preview as
			// it was.
			String crjf = edt_money_crjf.getText().toString().trim();
			if (crjf != null && !crjf.equals("")) {
				if (lilv != 0) {
					tv_money_hongli.setText(new BigInteger(crjf).divide(BigInteger.valueOf(lilv)) + "");
				}
			}
		}

	}
}
