/*
 * Shows the signed-in user's points summary and a points explanation text. onCreate binds the
 * views, then starts two AsyncTasks, one for the point figures and one for the explanation, plus
 * the click handlers. Each task posts the encrypted mobile number to the web service, or uses
 * canned JSON when Util.debug is set. Each task parses the reply into a Bundle on the UI thread
 * and maps a numeric state to one of three panels: progress, prompt or the detail scroll view. The
 * two tasks share those panels and the prasebundle field. Once the points task has stored its
 * result, the explanation task only fills its text view.
 */
package com.renmefen.llh.mine;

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

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/*
 * 我的积分
 */
public class JiFenActivity extends Activity  {
	
	private ImageView iv_hasnojf_img,img_lodfail,img_nodata;
	private LinearLayout ll_back;
	private ImageView imageview_back;
	private TextView title_name,tv_prompt,hasno_hgetjf,tv_login,tv_instructions;
	private TextView  tv_nowjfzhi,tv_kyjf,tv_byzsrjf,tv_byzzcjf;
	private ScrollView sv_detail;
	/**
	 * Both tasks switch among these three panels, so whichever task finishes last decides what is
	 * visible, unless the explanation task sees prasebundle already set.
	 */
	private LinearLayout layout_progress,layout_prompt;
	private Button btn_reload;
	private TextView jf_mytel;
	private RelativeLayout rl_jifengjilv;
	/**
	 * Written only by the explanation task's onPostExecute. It stays null when the reply lacks a
	 * top-level "content" value.
	 */
	private String strContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_jifen);
		
		// The views must be bound first, because each task's onPreExecute reads layout_progress,
		// layout_prompt and sv_detail on the UI thread.
		findView();
		getUserJiFengTask();
		getInstructionsTask();
		setOnClick();
	}

	private void setOnClick(){
		
		rl_jifengjilv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(JiFenActivity.this, JiFenDetatilActivity.class);
				startActivity(intent);
			}
		});
		
		// Reload reruns only the points request. The explanation text is not fetched again.
		btn_reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getUserJiFengTask();
			}
		});
		
		ll_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	
	}
	
	/*
	 * 获取是否有积分
	 * 返回积分有关的值 
	 */
	private Bundle prasebundle;
	/**
	 * Fetches the point figures off the UI thread and shows them. A non-null reply is parsed into
	 * prasebundle, which also tells the explanation task that the page layout is already decided.
	 * A null reply leaves prasebundle untouched, so on a retry it may still hold an earlier
	 * result.
	 */
	private void getUserJiFengTask() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				layout_progress.setVisibility(View.VISIBLE);
				layout_prompt.setVisibility(View.GONE);
				sv_detail.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String jsondata = getJiFengInfo();
				return jsondata;
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret = 0;
				if (jsondata == null) {
					// A null reply from getJiFengInfo is treated as state 26, the network failure
					// branch.
					ret = 26;
				} else {
					prasebundle = praseUserJiFengJsonData(jsondata);
					String strState = prasebundle.getString("state");
					// If the JSON could not be parsed, the Bundle has no "state" and ret stays 0,
					// so the default "load failed" prompt is shown.
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				
				// With the debug JSON, the state is "1", so ret is 1, and point 269 appears in
				// tv_nowjfzhi and userpoint 42 in tv_kyjf.
				switch (ret) {
				case 1:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					sv_detail.setVisibility(View.VISIBLE);
					tv_nowjfzhi.setText(prasebundle.getString("point"));
					tv_kyjf.setText(prasebundle.getString("userpoint"));
					tv_byzsrjf.setText(prasebundle.getString("income"));
					tv_byzzcjf.setText(prasebundle.getString("use"));
					break;
				// State 4 hides the progress, prompt and detail panels, so none of the three is
				// shown.
				case 4:
					System.out.println("我的积分------》没有查到结果");
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					
					img_lodfail.setVisibility(View.GONE);
					img_nodata.setVisibility(View.GONE);
					sv_detail.setVisibility(View.GONE);
					break;
				case 26:
					System.out.println("我的积分------》网络连接失败");
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("网络连接失败,请检查您的网络");
					sv_detail.setVisibility(View.GONE);
					break;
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

	/*
	 * 调用接口连接网络 获取积分信息
	 */
	private String getJiFengInfo() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, str stays "" and the request still goes out with an empty
			// mobile value.
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		String jsondata;
		if (Util.debug) {// 测试用
			jsondata = "{state:1,"
					+ "data:{point:269,userpoint:42,income:243,use:164}}";
		} else {
			// The service path is the concatenation of the two Users path parts. The method name
			// comes from Util.QueryUserPoint_url.
			jsondata = Webservice.getInStance().connectLLH(
					Util.second_level_Users + Util.third_level_Users,
					Util.QueryUserPoint_url, proInfoList);
		}
		System.out.println("我的积分jsondata----->"+jsondata+"我的积分proInfoList----->"+proInfoList);
		return jsondata;
	}
	
	/*
	 * 解析json数据json
	 */
	private Bundle praseUserJiFengJsonData(String data) {
		// Returns an empty Bundle when the text is not valid JSON or lacks "state". Since "state"
		// is stored before "data" is read, a later JSONException still leaves the state in place.
		Bundle bundle = new Bundle();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject dataObject = jsonObject.getJSONObject("data");

				if (dataObject.has("point")) {
					String point = dataObject.getString("point");
					// For a JSON null, org.json getString yields the text "null", so this check
					// leaves such a field out of the Bundle.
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
	//积分说明
	 private void getInstructionsTask() {
			// Fetches the explanation text. Its onPreExecute shows the progress panel again, which
			// can briefly hide figures the points task has already displayed.
			new AsyncTask<Void, Void, String>() {
				protected void onPreExecute() {
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					sv_detail.setVisibility(View.GONE);
				}

				@Override
				protected String doInBackground(Void... params) {
					String jsondata = getInstructions();
					return jsondata;
				}

				@Override
				protected void onPostExecute(String jsondata) {
					int ret = 0;
					if (jsondata == null) {
						ret = 26;
					} else {
						Bundle bundle = praseInstructionsJsonData(jsondata);
						System.out.println("bundle-----解析积分规则返回值--->" + bundle);
						String strState = bundle.getString("state");
						// Read before the state check, so strContent is overwritten, possibly with
						// null, on every non-null reply.
						strContent=bundle.getString("content");
						System.out.println("bundle-----解析积分规则内容---->"+strContent);
						if (strState == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(strState);
						}
					}
					// The points result owns the layout. This only sets the text, and
					// setText(null) shows an empty view when ret is not 1.
					if (prasebundle != null) {// 积分已加载，页面的显示由它决定
						tv_instructions.setText(ret == 1 ? strContent : null);
						return;
					}
					
					// This switch runs only when no points result has been stored yet, for example
					// when the points request returned null or has not finished.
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
						// The prompt text is set here while layout_prompt stays hidden, so it is
						// not visible in this branch.
						tv_prompt.setText("没有找到您想要的信息");
						break;
					case 26:
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
						sv_detail.setVisibility(View.GONE);
						break;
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
	 
	 /*
	 	 * 解析json
	 	 */
	 private Bundle praseInstructionsJsonData(String data) {
		// Both values are read from the top level of the reply. A missing "content" throws
		// JSONException after "state" is stored, so the Bundle then holds only the state.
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
	    
	 
	private String getInstructions(){
			ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
			PropertyInfo proInfo = new PropertyInfo();
			proInfo.setName("mobile");
			String str = "";
			try {
				str = DES.encryptDES(Variable.SYS_MOBILE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			proInfo.setValue(str);
			proInfoList.add(proInfo);
			// Adds a second parameter named "type" with the integer 1, alongside the encrypted
			// mobile.
			PropertyInfo proInfo1 = new PropertyInfo();
			proInfo1.setName("type");
			proInfo1.setValue(1);
			proInfoList.add(proInfo1);
			String jsondata;
			if (Util.debug) {// 测试用
				jsondata = "{'state':1,"
						+ "'data':{'content':' 用户通过在流量汇的一系列合法操作行为，能够获得应用奖励的一种虚拟分值，称为积分。用户需按照积分规则获得积分,积分可以兑换流量，通过分享给周边的朋友可以赚取相应的积分，一天内可获得的积分值有限'}}";
			} else {
				// The service path is the concatenation of the two point path parts, calling the
				// "QueryContent" method.
				jsondata = Webservice.getInStance().connectLLH(
						(Util.second_level_point + Util.third_level_point), "QueryContent",
						proInfoList);
			}
			System.out.println("积分说明jsondata----->"+jsondata+"积分说明proInfoList----->"+proInfoList);
			return jsondata;
		}
	
	
	
	private void findView() {
		ll_back=(LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		title_name = (TextView) findViewById(R.id.tv_title);
		 jf_mytel=(TextView) findViewById(R.id.jf_mytel);
		rl_jifengjilv=(RelativeLayout) findViewById(R.id.rl_jifengjl);
		layout_progress= (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt=(LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail=(ImageView) findViewById(R.id.img_lodfail);
		img_nodata=(ImageView) findViewById(R.id.img_nodata);
		btn_reload=(Button) findViewById(R.id.btn_reload);
		tv_prompt=(TextView) findViewById(R.id.tv_prompt);
		sv_detail=(ScrollView) findViewById(R.id.sv_detail);
		tv_login=(TextView) findViewById(R.id.tv_login);
		hasno_hgetjf=(TextView) findViewById(R.id.hasno_hgetjf);
		iv_hasnojf_img=(ImageView) findViewById(R.id.iv_hasnojf_img);
		tv_instructions=(TextView) findViewById(R.id.tv_instructions);
		
		tv_nowjfzhi=(TextView) findViewById(R.id.myjf_xyjfz);
		tv_kyjf=(TextView) findViewById(R.id.tv_kyjf);
		tv_byzsrjf=(TextView) findViewById(R.id.tv_byzsrjf);
		tv_byzzcjf=(TextView) findViewById(R.id.tv_byzzcjf);
		// Hides the login link and shows the stored mobile number in plain text, while the
		// requests send it DES-encrypted.
		tv_login.setVisibility(View.GONE);
		title_name.setText("我的积分");
		jf_mytel.setText(Variable.SYS_MOBILE);

	}
}
