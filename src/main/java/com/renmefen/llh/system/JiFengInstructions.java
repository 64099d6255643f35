/*
 * Shows a points-rules text screen. On create it binds the views, then starts a background fetch
 * whose result decides which of the progress, prompt and scrolling detail panels is visible.
 * getInstructions sends one DES-encrypted mobile parameter to the web service, or returns a fixed
 * JSON string when debug is on. praseInstructionsJsonData turns the reply into a Bundle, and the
 * state code in that Bundle picks the branch in onPostExecute. The reload button reruns the same
 * task, which is why each run resets the panels before fetching.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 积分说明
 *
 */
public class JiFengInstructions extends Activity {

	// 返回
	private ImageView imageview_back;

	private TextView tv_instructions;

	// 标题
	private TextView title_name;

	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private ImageView img_lodfail;
	private ImageView img_nodata;
	private Button btn_reload;
	private ScrollView sv_detail;
	/**
	 * Set from the parsed reply on every run, and shown in tv_instructions only when the state is
	 * 1.
	 */
	private String strContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.jfinstructions);
		// findView must run before the task starts, because onPreExecute touches the panel views
		// at once on the UI thread.
		findView();
		getInstructionsTask();
		setOnClick();
	}

	private void setOnClick() {
		imageview_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JiFengInstructions.this.onBackPressed();
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getInstructionsTask();
			}
		});
	}

	// 获取积分规则
	private void getInstructionsTask() {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the fetch and shows only the spinner, so a reload
				// also hides the previous error or content.
				layout_progress.setVisibility(View.VISIBLE);
				layout_prompt.setVisibility(View.GONE);
				sv_detail.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(Void... params) {
				// The web service call blocks, so it runs here off the UI thread.
				return getInstructions();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// ret picks the branch: 23 when no reply came back, 0 when the reply had no state,
				// and otherwise the state value itself. For example, a reply with state "1" gives
				// ret 1, and the text is shown.
				int ret = 0;
				if (jsondata == null) {
					ret = 23;
				} else {
					Bundle bundle = praseInstructionsJsonData(jsondata);
					System.out.println("bundle-----解析积分规则返回值--->" + bundle);

					String strState = bundle.getString("state");
					strContent = bundle.getString("content");
					System.out.println("bundle-----解析积分规则内容---->"
							+ strContent);
					if (strState == null) {
						ret = 0;
					} else {
						// A state that is not an integer string makes parseInt throw
						// NumberFormatException here.
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 1:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					img_lodfail.setVisibility(View.GONE);
					img_nodata.setVisibility(View.GONE);
					sv_detail.setVisibility(View.VISIBLE);

					System.out.println("RET_SUCCESSbundle-----------======>");
					tv_instructions.setText(strContent);
					break;
				case 4:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					img_lodfail.setVisibility(View.GONE);
					img_nodata.setVisibility(View.GONE);
					sv_detail.setVisibility(View.GONE);

					tv_prompt.setText("没有找到您想要的信息");
					break;
				case 23:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("网络连接失败,请检查您的网络");
					sv_detail.setVisibility(View.GONE);
					break;
				// Covers ret 0 and any state other than 1, 4 and 23, and leaves the prompt panel
				// up so the reload button can retry.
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

	// 解析积分规则JSON数据
	private Bundle praseInstructionsJsonData(String data) {
		// Keys are read in order. If content is missing, the JSONException is swallowed after
		// state is already stored, so the bundle holds state but no content. If the input cannot
		// be parsed at all, the bundle is empty.
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			String content = jsonObject.getString("content");
			bundle.putString("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	// 获取积分规则返回的数据
	private String getInstructions() {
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

		// When debug is on, the network is skipped and a fixed JSON reply is returned instead.
		if (Util.debug) {
			jsondata = "{'state':1,'data':{'content':'" + " 用户通过在流量汇的一系列合法操作行为，能够获得应用奖励的一种虚拟分值，称为积分。用户需按照积分规则获得积分,积分可以兑换流量，通过分享给周边的朋友可以赚取相应的积分，一天内可获得的积分值有限'" + "}}";

		} else {
			// Returns the raw reply string. onPostExecute maps a null return to code 23.
			jsondata = ConnectWebservice2.getInStance().connectLLH(
					Util.second_level_point, Util.third_level_point,
					Util.QueryPointContent_url, proInfoList);
		}
		System.out.println("积分说明jsondata----->" + jsondata + "积分说明proInfoList----->"
				+ proInfoList);
		return jsondata;
	}

	private void findView() {
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("积分说明");
		tv_instructions = (TextView) findViewById(R.id.tv_instructions);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		sv_detail = (ScrollView) findViewById(R.id.sv_detail);
	}
}
