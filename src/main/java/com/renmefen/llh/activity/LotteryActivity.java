/*
 * Runs the lottery screen as a Fragment: two background web-service queries fetch the user's
 * current points and the active draw's cost, award_id and prize list, and a third submits a draw.
 * The fields userpoint, jfxh, award_id and arrayList are filled by the parse methods and later
 * read by onPostExecute and onClick. A draw therefore relies on searchTask_jfxh having already
 * succeeded, since that is where award_id and the cost are set. Each task calls a PackageParameter
 * method to send the phone value through DES.encryptDES, and a parse method to read the JSON
 * reply, then updates the views on the main thread.
 */
package com.renmefen.llh.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.GlobalVariable;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 抽奖
 */
@SuppressLint("ShowToast")
public class LotteryActivity extends Fragment implements View.OnClickListener{
	/**
	 * searchTask_jfxh shows one of three panels at a time: layout_progress while loading,
	 * layout_prompt on failure or when there is no activity, and ll_all on success.
	 */
	private LinearLayout ll_all;
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private ImageView img_lodfail;
	private ImageView img_nodata;
	private TextView tv_prompt;
	private Button btn_reload;
	
	private Button btn_lottery_start;
	private Random random;
	private Circleview circleview;
	private TextView tv_lottery_jfxh;
	/**
	 * Public static so other classes can reach the points label; it is reassigned every time
	 * onCreateView inflates a new view.
	 */
	public static TextView tv_lottery_xyjf;
	private TextView tv_lottery_jpsm;
	private View view_;
	private ImageView img_moneyTab_top;
	private ImageView img_moneyTab_fh;
	/**
	 * Starts true so that only the first onCreateView starts the queries; after that,
	 * setUserVisibleHint refreshes them whenever the fragment becomes visible again.
	 */
	private boolean isfirst = true;
	private ArrayList<HashMap<String, String>> arrayList;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			img_moneyTab_top = (ImageView) getActivity().findViewById(R.id.img_moneyTab_top);
			img_moneyTab_top.setBackgroundResource(R.drawable.cjjl);
			img_moneyTab_top.setOnClickListener(this);

			if(!isfirst){
				searchTask_xyjf();
				searchTask_jfxh();
			}
		}
	}
	/**
	 * The argument is ignored; each call returns a new, unconfigured fragment.
	 */
	static LotteryActivity newInstance(String s) {
		LotteryActivity newFragment = new LotteryActivity();
		return newFragment;
	}
	private String itemlevel;
	private String item_name;
	private String award_id;
	/**
	 * jfxh holds cost_points from the award query and userpoint holds the value from the points
	 * query; both start at 0 and are compared in onClick.
	 */
	private int jfxh;
	private int userpoint;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A cached view that is still attached is detached and cleared; a new view is inflated in
		// every case.
		if (view_ != null) {
			ViewGroup parent = (ViewGroup) view_.getParent();
			if (parent != null) {
				parent.removeView(view_);
				view_ = null;
			}
		}
	
		try {
			view_ = inflater.inflate(R.layout.lottery, container, false);
			btn_lottery_start = (Button) view_
					.findViewById(R.id.btn_lottery_start);
			btn_lottery_start.setOnClickListener(this);
			tv_lottery_jfxh = (TextView) view_
					.findViewById(R.id.tv_lottery_jfxh);
			tv_lottery_xyjf = (TextView) view_
					.findViewById(R.id.tv_lottery_xyjf);
			tv_lottery_jpsm = (TextView) view_
					.findViewById(R.id.tv_lottery_jpsm);
			FrameLayout layout = (FrameLayout) view_
					.findViewById(R.id.Lottery);
			int screnWidth = getActivity().getWindowManager()
					.getDefaultDisplay().getWidth();
			random = new Random();
			circleview = new Circleview(getActivity(),screnWidth);
			// Circleview receives the screen width and is added with a height of 300dp, converted
			// to pixels by DensityUtil.
			layout.addView(circleview,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,DensityUtil.dip2px(getActivity(),300)));
			ll_all = (LinearLayout) view_.findViewById(R.id.ll_all);
			layout_progress = (LinearLayout) view_
					.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view_
					.findViewById(R.id.layout_prompt);
			img_lodfail = (ImageView) view_
					.findViewById(R.id.img_lodfail);
			img_nodata = (ImageView) view_
					.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view_
					.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view_.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);
			// Runs the initial load once; isfirst is cleared here so that later visibility changes
			// take over refreshing.
			if(isfirst){
				searchTask_xyjf();
				searchTask_jfxh();
				isfirst = false;
			}
		} catch (Exception e) {
			// Any exception while inflating or looking up views makes the fragment return no view.
			return null;
		}
		return view_;
	}


	/**
	 * 查询现有积分
	 */
	private void searchTask_xyjf() {
		// The reply is checked only for state "1"; on any other state the label is left unchanged,
		// so a failed refresh keeps the last shown points.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter_xyjf();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				if (jsondata != null) {
					Bundle bundle = parseSearchDataList_xyjf(jsondata);
					String state = bundle.getString("state");
					if("1".equals(state)){
						tv_lottery_xyjf.setText(userpoint+"积分");
					}
				}
			}
		}.execute();
	}
	/**
	 * Sends a single "mobile" property. If encryption throws, the value stays null and is still
	 * sent. A null return is treated by callers as a network failure.
	 */
	private String PackageParameter_xyjf() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encry_mobile = null;
		try {
			encry_mobile = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		proInfo.setValue(encry_mobile);
		proInfoList.add(proInfo);
		return ConnectWebservice2
				.getInStance().connectLLH(Util.second_level_Users,
								Util.third_level_Users,
								Util.QueryUserPoint_url,
								proInfoList);
	}
	private Bundle parseSearchDataList_xyjf(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// state is stored before "data" is read, so the caller still gets it even if reading
			// userpoint fails, in which case userpoint keeps its previous value.
			bundle.putString("state", jsonObject.getString("state"));
			JSONObject object = jsonObject.getJSONObject("data");
			userpoint = Integer.parseInt(object.getString("userpoint"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	
	/**
	 * 查询奖品详细
	 */
	private void searchTask_jfxh() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Shows the progress panel and hides the others before the request begins.
				layout_progress.setVisibility(View.VISIBLE);
				layout_prompt.setVisibility(View.GONE);
				ll_all.setVisibility(View.GONE);

			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter_jfxh();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Maps the reply to a code: a null reply gives 23 (network), a missing state gives
				// 0, and anything else is parsed as a number. For example, {"state":"4"} shows the
				// no-activity prompt without a reload button.
				int state_int;
				if (jsondata == null) {// 网络不可用
					state_int = 23;
				} else {
					Bundle bundle = parseSearchDataList_jfxh(jsondata);
					String state = bundle.getString("state");
					if (state == null) {
						state_int = 0;
					} else {
						state_int = Integer.parseInt(state);
					}

				}
				
				switch (state_int) {
				case 0:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					img_lodfail.setVisibility(View.VISIBLE);
					tv_prompt.setText("加载抽奖失败");
					btn_reload.setVisibility(View.VISIBLE);
					break;
				case 1:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					ll_all.setVisibility(View.VISIBLE);
					tv_lottery_jfxh.setText(String.valueOf(jfxh)+"  分/次");
					// Concatenates the entries as "level: name" followed by two spaces. For
					// example, entries (1, Cup) and (2, Pen) give "1: Cup  2: Pen  ".
					String tv_string = "";
					for(int i=0;i<arrayList.size();i++){
						HashMap<String, String> hm = arrayList.get(i);
						String itemlevel = hm.get("itemlevel");
						String item_name =  hm.get("item_name");
						if(i==3){
							tv_string += itemlevel+": "+item_name+"  ";
						}else{
							tv_string +=itemlevel+": "+item_name+"  ";
						}
					}
					
					tv_lottery_jpsm.setText(tv_string);
					break;
				case 4:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.GONE);
					tv_prompt.setText("当前没有抽奖活动");
					btn_reload.setVisibility(View.GONE);
					break;
				case 23:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					img_lodfail.setVisibility(View.VISIBLE);
					tv_prompt.setText("网络连接失败");
					btn_reload.setVisibility(View.VISIBLE);
					break;
				default:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					img_lodfail.setVisibility(View.VISIBLE);
					tv_prompt.setText("加载抽奖失败");
					btn_reload.setVisibility(View.VISIBLE);
					break;
				}
			}
		}.execute();
	}
	private String PackageParameter_jfxh() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encry_mobile = null;
		try {
			encry_mobile = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		proInfo.setValue(encry_mobile);
		proInfoList.add(proInfo);
		return ConnectWebservice2
				.getInStance().connectLLH(Util.second_level_Financial,
								Util.third_Financial,
								Util.queryAwardItem_url,
								proInfoList);
	}
	/**
	 * award_id and jfxh change only when their keys are present, so earlier values survive a reply
	 * that lacks them. arrayList is replaced on every call and stays empty when "data" is absent.
	 */
	private Bundle parseSearchDataList_jfxh(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			bundle.putString("state", jsonObject.getString("state"));
			if(jsonObject.has("award_id")){
				award_id = jsonObject.getString("award_id");
			}
			if(jsonObject.has("cost_points")){
				jfxh = Integer.parseInt(jsonObject.getString("cost_points"));
			}
			arrayList = new ArrayList<HashMap<String,String>>();
			if (jsonObject.has("data")) {
				JSONArray object_data = jsonObject.getJSONArray("data");
				
				for(int i=0;i<object_data.length();i++){
					JSONObject object = object_data.getJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("itemlevel", object.getString("itemlevel"));
					hm.put("item_name", object.getString("item_name"));
					arrayList.add(hm);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 抽奖
	 */
	private void searchTask_cj() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Sets the stop flag to false before the request is sent; each failure path in
				// onPostExecute sets it back to true.
				circleview.setStopRoter(false);
			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter_cj();
			}

			@Override
			protected void onPostExecute(String jsondata) {

				if (jsondata == null) {// 网络不可用
					circleview.setStopRoter(true);
					Util.showToast(getActivity(), "由于网络原因，抽奖失败，请稍后再试");
				} else {
					Bundle bundle = parseSearchDataList_cj(jsondata);
					String state = bundle.getString("state");
					if("1".equals(state)){
						// On success the wheel is told to stop at its chosen place. The prize
						// level has already been written to GlobalVariable.itemlevel by the parse
						// call above.
						circleview.setStopPlace();
					}else{
						circleview.setStopRoter(true);
						Util.showToast(getActivity(), "抽奖失败，请稍后再试");
					}
				}
			}
		}.execute();
	}
	/**
	 * Sends "mobile" together with the award_id captured by the last parse of the award query;
	 * before any such reply, award_id is null.
	 */
	private String PackageParameter_cj() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encry_mobile = null;
		try {
			encry_mobile = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		proInfo.setValue(encry_mobile);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo_award_id = new PropertyInfo();
		proInfo_award_id.setName("award_id");
		proInfo_award_id.setValue(award_id);
		proInfoList.add(proInfo_award_id);
		
		return ConnectWebservice2
				.getInStance().connectLLH(Util.second_level_Financial,
								Util.third_Financial,
								Util.Award_url,
								proInfoList);
	}
	/**
	 * Reads only the first element of "data". The level goes into the static
	 * GlobalVariable.itemlevel, shared beyond this fragment, and the name goes into item_name.
	 */
	private Bundle parseSearchDataList_cj(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			bundle.putString("state", jsonObject.getString("state"));
			JSONArray array = jsonObject.getJSONArray("data");
			
				JSONObject object = array.getJSONObject(0);
				GlobalVariable.itemlevel = Integer.parseInt(object.getString("itemlevel"));
				System.out.println("抽奖返回奖项itemlevel--->"+jsondata);
				item_name = object.getString("item_name");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Reload repeats both initial queries, and the award query resets the panel visibility.
		case R.id.btn_reload://重新加载
			searchTask_xyjf();
			searchTask_jfxh();
			break;
		case R.id.btn_lottery_start:
			// The local check allows a draw only when the points cover the cost. For example, 50
			// points against a cost of 20 sends the request. The local userpoint is not reduced
			// here; it is refreshed only by a later points query.
			if(userpoint>=jfxh){
				searchTask_cj();
			}else{
				Util.showToast(getActivity(), "可用积分不足");
			}
			break;
		case R.id.img_moneyTab_top://抽奖记录
			// The top image opens LotteryResultsActivity; this listener is attached in
			// setUserVisibleHint.
			Intent intent = new Intent(getActivity(),LotteryResultsActivity.class);
			startActivity(intent);
			break;
		}
	}
}
