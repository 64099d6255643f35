/*
 * Binds gift records, each a map with point, mobile, orderdate, send_id and status entries, into
 * recycled rows, and turns rows whose status is "0" into claim buttons. A click passes that row's
 * map and send_id to searchTask_lingqujifen. It runs PackageParameter_lingqujifen on a background
 * thread to call the web service with the stored phone number. Back on the UI thread,
 * parseSearchDataList_lingqujifen pulls the reply's state. A state of "1" sets the map's status to
 * "1" and calls notifyDataSetChanged, so getView redraws the row as claimed; "15" and every other
 * state only show a toast.
 */
package com.renmefen.llh.Base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 好友赠送给我的积分列表，未领取的可点击领取。
 */
@SuppressLint("ShowToast")
public class BaseZengSongWhoMy extends BaseAdapter {
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private Context context;
	private LayoutInflater layoutInflater;
	private Holder holder;
	/**
	 * Shared by every row and overwritten on each bind and each click; a claim takes the value that
	 * its click set.
	 */
	private String send_id = "";

	/**
	 * Keeps the caller's list by reference, not a copy, so edits to its maps, such as a successful
	 * claim, show up on the next rebind.
	 */
	public BaseZengSongWhoMy(Context context, ArrayList<HashMap<String, String>> mylist) {
		this.context = context;
		list = mylist;
		layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row carries its Holder in its tag, so findViewById runs only when a new row
		// is inflated.
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout.zengsongwhomy_list_item, null);
			holder = new Holder();
			holder.tv_whymu_num = (TextView)convertView.findViewById(R.id.tv_whymu_num);
			holder.tv_whymu_tel = (TextView)convertView.findViewById(R.id.tv_whymu_tel);
			holder.tv_whymu_shijian = (TextView)convertView.findViewById(R.id.tv_whymu_shijian);
			holder.btn_whymu_lingqu = (Button)convertView.findViewById(R.id.btn_whymu_lingqu);
			convertView.setTag(holder);
		}
		// Final so the click listener captures this row's own map rather than whatever row was
		// bound last.
		final HashMap<String, String> hm = list.get(position);
		if (hm != null) {
			holder.tv_whymu_num.setText(hm.get("point"));
			holder.tv_whymu_tel.setText(hm.get("mobile"));
			holder.tv_whymu_shijian.setText(hm.get("orderdate"));
			send_id = hm.get("send_id");
			// Only a status that trims to "0" is claimable: " 0 " shows the claim button, while
			// "1", "2" or any other value shows the claimed look.
			if (hm.get("status").trim().equals("0")) {
				holder.btn_whymu_lingqu.setBackgroundResource(R.drawable.lingqu);
				holder.btn_whymu_lingqu.setText("点击领取");
				holder.btn_whymu_lingqu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 领取被点击这一行的赠送记录
						send_id = hm.get("send_id");
						searchTask_lingqujifen(hm, send_id);
					}
				});
			} else {
				// A recycled view may still hold a click listener from an earlier unclaimed row.
				holder.btn_whymu_lingqu.setOnClickListener(null);
				holder.btn_whymu_lingqu.setBackgroundResource(R.drawable.yjlq);
				holder.btn_whymu_lingqu.setText("已领取");
			}
		}
		return convertView;
	}

	private class Holder {
		TextView tv_whymu_num, tv_whymu_tel, tv_whymu_shijian;
		public Button btn_whymu_lingqu;
	}

	/**
	 * Runs the claim request off the UI thread and shows the outcome as a toast. A success marks
	 * the row's map claimed and rebinds the list.
	 */
	private void searchTask_lingqujifen(final HashMap<String, String> hm, final String send_id) {
		// doInBackground does the network call off the UI thread; onPostExecute runs on the UI
		// thread, where toasts and notifyDataSetChanged are allowed.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {

			}

			protected String doInBackground(Void... param) {
				return PackageParameter_lingqujifen(send_id);
			}

			protected void onPostExecute(String jsondata) {
				// A null reply leaves the map untouched, so the row stays claimable.
				if (null == jsondata) {
					Toast.makeText(context, "后台接口错误", 1000).show();
				} else {
					Bundle bundle = parseSearchDataList_lingqujifen(jsondata);
					String state = bundle.getString("state");
					// Comparing from the literal side means a null state, from a reply that failed
					// to parse, falls through to the failure toast instead of throwing.
					if ("1".equals(state)) {
						Toast.makeText(context, "领取成功", 1000).show();
						// Changes the shared map in place; the rebind shows the claimed background
						// and text and clears the listener.
						hm.put("status", "1");
						notifyDataSetChanged();
					} else if ("15".equals(state)) {
						Toast.makeText(context, "积分已经过期", 1000).show();
					} else {
						Toast.makeText(context, "领取失败", 1000).show();

					}
				}
			}
		}.execute();
	}

	/**
	 * Sends the user's phone and the given send_id. A null result is handled as an interface
	 * error in onPostExecute.
	 */
	private String PackageParameter_lingqujifen(String send_id) {
		// Two SOAP properties go out, mobile first and then send_id; each needs its own
		// PropertyInfo, hence the new instance before the second.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		proInfo.setValue(Util.phone);
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("send_id");
		proInfo.setValue(send_id);
		proInfoList.add(proInfo);

		return ConnectWebservice2.getInStance().connectLLH(Util.second_level_Share, Util.third_level_Share,
				Util.HasPoint_url, proInfoList);

	}

	/**
	 * Returns a Bundle holding "state" only when the reply parses and contains that key; otherwise
	 * the Bundle is empty and getString("state") yields null.
	 */
	private Bundle parseSearchDataList_lingqujifen(String jsondata) {
		System.out.println("谁赠送给我jsondata--->" + jsondata);
		Bundle bundle = new Bundle();
		if (null == jsondata) {
			Toast.makeText(context, "后台接口错误", 1000).show();
		} else {
			JSONObject jsonall;
			String state = "";
			try {
				jsonall = new JSONObject(jsondata);
				// org.json's getString throws JSONException when "state" is absent; the catch
				// below then leaves the Bundle empty.
				state = jsonall.getString("state");
				bundle.putString("state", state);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bundle;
	}
}
