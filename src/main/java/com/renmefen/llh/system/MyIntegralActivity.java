/*
 * Shows the user's point totals and links to the points history, points activities and points
 * rules screens. On create it binds the views, starts a background fetch and wires the click
 * handlers. The fetch sends the DES-encrypted phone number as the mobile parameter, or uses a
 * fixed JSON reply when debug is on, and praseUserJiFengJsonData turns the reply into a Bundle.
 * onPostExecute reads the state code from that Bundle to choose which of the progress, prompt and
 * detail panels is shown, and on state 1 it fills four total fields. The reload button reruns the
 * same fetch.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmefen.llh.Base.MyJiFengBean;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.ActivityTabActivity;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 我的积分
 *
 */
public class MyIntegralActivity extends Activity {
	private LinearLayout ll_back;
	// 返回
	private ImageView imageview_back;
	// 标题
	private TextView title_name;

	private RelativeLayout rl_jfactivity;
	private RelativeLayout rl_jfsm;
	/**
	 * Shows Util.phone as plain text; it is set once in findView.
	 */
	private TextView jf_mytel;
	// 积分记录 rl_jifengjilv
	private RelativeLayout rl_jifengjilv;

	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private ImageView img_lodfail;
	private ImageView img_nodata;
	private Button btn_reload;
	private ScrollView sv_detail;
	private TextView hasno_hgetjf;
	private ImageView iv_hasnojf_img;
	/**
	 * Holds the parsed reply of the latest fetch. Each run replaces it before the switch in
	 * onPostExecute reads it.
	 */
	private Bundle prasebundle;
	public MyJiFengBean userJiFeng;
	// 现有积分值,可用积分,本月已赚收入积分,本月已赚支出积分
	private TextView tv_nowjfzhi, tv_kyjf, tv_byzsrjf, tv_byzzcjf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_jifeng);
		findView();
		getUserJiFengTask();
		setOnClick();
	}

	private void setOnClick() {
		// 积分流水
		rl_jifengjilv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyIntegralActivity.this,
						JiFengDetatilActivity.class);
				startActivity(intent);
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getUserJiFengTask();
			}
		});

		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyIntegralActivity.this.onBackPressed();
			}
		});

		// 积分活动
		rl_jfactivity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_myjf = new Intent();
				intent_myjf.setClass(MyIntegralActivity.this,
						ActivityTabActivity.class);
				startActivity(intent_myjf);

			}
		});

		// 积分说明
		rl_jfsm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyIntegralActivity.this,
						JiFengInstructions.class);
				startActivity(intent);
			}
		});

	}

	// 获取用户积分
	private void getUserJiFengTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Shows only the spinner, hiding any earlier prompt or totals so that a reload
				// starts from the loading state.
				layout_progress.setVisibility(View.VISIBLE);
				layout_prompt.setVisibility(View.GONE);
				sv_detail.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(Void... params) {
				// The network call blocks, so it is kept off the UI thread.
				return getJiFengInfo();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Same mapping as the rules screen: 23 for no reply, 0 for a reply without a
				// state, and otherwise the numeric state. The debug reply carries state 1 and so
				// gives ret 1.
				int ret = 0;

				if (jsondata == null) {
					ret = 23;
				} else {
					prasebundle = praseUserJiFengJsonData(jsondata);
					String strState = prasebundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						// A state that is not an integer string makes parseInt throw
						// NumberFormatException here.
						ret = Integer.parseInt(strState);
					}

				}

				switch (ret) {
				case 1:// 解析数据成功

					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					sv_detail.setVisibility(View.VISIBLE);

					// With the debug reply these fields show 269, 42, 243 and 164. Any key the
					// parser left out yields null here, so its field shows nothing.
					tv_nowjfzhi.setText(prasebundle.getString("point"));
					tv_kyjf.setText(prasebundle.getString("userpoint"));
					tv_byzsrjf.setText(prasebundle.getString("income"));
					tv_byzzcjf.setText(prasebundle.getString("use"));

					break;
				// Unlike the failure branches, this one shows no prompt, so every panel ends up
				// hidden.
				case 4:

					System.out.println("我的积分------》没有查到结果");
					layout_progress.setVisibility(View.GONE);

					layout_prompt.setVisibility(View.GONE);
					img_lodfail.setVisibility(View.GONE);
					img_nodata.setVisibility(View.GONE);
					sv_detail.setVisibility(View.GONE);
					break;
				case 23:
					System.out.println("我的积分------》网络连接失败");

					layout_progress.setVisibility(View.GONE);

					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("网络连接失败,请检查您的网络");
					sv_detail.setVisibility(View.GONE);
					break;
				// Covers ret 0 and any state other than 1, 4 and 23, and shows the prompt panel so
				// the reload button can retry.
				default:

					layout_progress.setVisibility(View.GONE);

					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.GONE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("加载数据失败,点击重新加载");
					sv_detail.setVisibility(View.GONE);
					break;
				}
			}
		}.execute();
	}

	// 从网络获取用户积分的数据
	private String getJiFengInfo() {
		String jsondata = null;
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile"); // 参数列表的参数名以及参数对应的值
		String str = "";
		try {
			// The phone number is sent DES-encrypted. If encryption throws, the value keeps the
			// default assigned above.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		if (Util.debug) {
			// The debug reply uses unquoted keys and numeric values. org.json accepts both, and
			// getString later turns the numbers into strings such as "269".
			jsondata = "{state:1,data:{point:269,userpoint:42,income:243,use:164}}";

		} else {
			// Same request shape as the rules screen, but sent to the user-points endpoint.
			// onPostExecute maps a null return to code 23.
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_Users, Util.third_level_Users,
					Util.QueryUserPoint_url, proInfoList);
		}
		System.out
				.println("我的积分jsondata----->" + jsondata + "我的积分proInfoList----->"
						+ proInfoList);
		return jsondata;
	}

	// 解析数据
	private Bundle praseUserJiFengJsonData(String data) {
		// Only state is required. If it is missing, the JSONException leaves an empty bundle,
		// which onPostExecute maps to ret 0.
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// data and each of its four fields are optional. The has checks stop a missing field
			// from throwing and skipping the fields after it.
			if (jsonObject.has("data")) {
				JSONObject dataObject = jsonObject.getJSONObject("data");
				if (dataObject.has("point")) {
					String point = dataObject.getString("point");

					// getString renders a JSON null as the text "null", so this check keeps such
					// values out of the bundle rather than showing that word.
					if (point != null && !point.equals("null")) {
						bundle.putString("point", point);
					}
				}

				if (dataObject.has("userpoint")) {
					String userpoint = dataObject.getString("userpoint");

					if (userpoint != null && !userpoint.equals("null")) {
						bundle.putString("userpoint", userpoint);
					}
				}

				if (dataObject.has("income")) {
					String income = dataObject.getString("income");

					if (income != null && !income.equals("null")) {
						bundle.putString("income", income);
					}
				}

				if (dataObject.has("use")) {
					String use = dataObject.getString("use");

					if (use != null && !use.equals("null")) {
						bundle.putString("use", use);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bundle;
	}

	private void findView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name = (TextView) findViewById(R.id.title_name);
		rl_jfactivity = (RelativeLayout) findViewById(R.id.rl_jfactivity);
		rl_jfsm = (RelativeLayout) findViewById(R.id.rl_jfsm);

		jf_mytel = (TextView) findViewById(R.id.jf_mytel);

		rl_jifengjilv = (RelativeLayout) findViewById(R.id.rl_jifengjl);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		sv_detail = (ScrollView) findViewById(R.id.sv_detail);
		hasno_hgetjf = (TextView) findViewById(R.id.hasno_hgetjf);
		iv_hasnojf_img = (ImageView) findViewById(R.id.iv_hasnojf_img);
		// 现有积分值,可用积分,本月已赚收入积分,本月已赚支出积分
		tv_nowjfzhi = (TextView) findViewById(R.id.myjf_xyjfz);
		tv_kyjf = (TextView) findViewById(R.id.tv_kyjf);
		tv_byzsrjf = (TextView) findViewById(R.id.tv_byzsrjf);
		tv_byzzcjf = (TextView) findViewById(R.id.tv_byzzcjf);

		rl_jfactivity = (RelativeLayout) findViewById(R.id.rl_jfactivity);
		rl_jfsm = (RelativeLayout) findViewById(R.id.rl_jfsm);

		title_name.setText("我的积分");
		// Shows the phone number unencrypted, while requests send it encrypted.
		jf_mytel.setText(Util.phone);

	}

}
