/*
 * Binds each record map's point, custommobile and orderdate entries into a recycled row of three
 * text views, for display only with no click handling.
 */
package com.renmefen.llh.Base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmefen.llh.R;

import java.util.ArrayList;
import java.util.HashMap;

/** 我赠送给好友的记录列表，显示赠送积分数量、好友手机号和赠送时间。 */
public class BaseZeongSongMyWho extends BaseAdapter {
	private ArrayList<HashMap<String, String>> list;
	private Context context;
	private LayoutInflater layoutInflater;
	private Holder holder;

	/**
	 * Stores the caller's list by reference, so the caller must call notifyDataSetChanged after
	 * changing it.
	 */
	public BaseZeongSongMyWho(Context context, ArrayList<HashMap<String, String>> mylist) {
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
		// Reused rows keep their Holder in the view tag, so view lookups happen only on first
		// inflation.
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout.zengsongmywho_list_item, null);
			holder = new Holder();
			holder.tv_zsjf_num = (TextView)convertView.findViewById(R.id.tv_zsjf_num);
			holder.tv_zs_tel = (TextView)convertView.findViewById(R.id.tv_zs_tel);
			holder.tv_zs_shijian = (TextView)convertView.findViewById(R.id.tv_zs_shijian);
			convertView.setTag(holder);
		}
		HashMap<String, String> hm = list.get(position);
		if (hm != null) {
			holder.tv_zsjf_num.setText(hm.get("point"));
			// Reads the custommobile key, unlike the mobile key of the gifts-received list.
			holder.tv_zs_tel.setText(hm.get("custommobile"));
			holder.tv_zs_shijian.setText(hm.get("orderdate"));
		}
		return convertView;
	}

	private class Holder {
		TextView tv_zsjf_num, tv_zs_tel, tv_zs_shijian;
	}

}
