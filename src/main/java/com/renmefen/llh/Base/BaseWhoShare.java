/*
 * Shows who shared, grouped by date. Each entry is a map whose "date" list carries the date text
 * in its first map and whose "data" list holds that day's records. getView recycles the outer row
 * through the Holder tag. On each call it empties the inner LinearLayout and inflates one child
 * row per record, showing its "mobile" and "fenZhong" values.
 */
package com.renmefen.llh.Base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseWhoShare extends BaseAdapter
{
	private Context context;
	private ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> list;
	private LayoutInflater layoutInflater;
	/**
	 * Points at the Holder of the row being built, and is overwritten on every getView call.
	 */
	private Holder holder;

	public BaseWhoShare(Context context, ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> list)
	{
		this.context = context;
		this.list = list;
		layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			holder = (Holder) convertView.getTag();
		}
		else
		{
			convertView = layoutInflater.inflate(R.layout.whoshare_list_info,null);
			holder = new Holder();
			holder.tv_whoshare_list_date = (TextView) convertView.findViewById(R.id.tv_whoshare_list_date);
			holder.ll_whoshare_list_container = (LinearLayout) convertView.findViewById(R.id.ll_whoshare_list_container);
			convertView.setTag(holder);
		}

		HashMap<String, ArrayList<HashMap<String, String>>> hm = list.get(position);

		// data
		ArrayList<HashMap<String, String>> arrayList_hm = hm.get("data");

		if (hm != null) {
			// 只有一个元素
			ArrayList<HashMap<String, String>> arrayList = hm.get("date");
			// The date text comes from key "date" in the first map of the "date" list.
			holder.tv_whoshare_list_date.setText(arrayList.get(0).get("date"));

			// 要移除
			holder.ll_whoshare_list_container.removeAllViews();

			// The container is emptied first because a recycled row still carries its last group's
			// children; without that, a 4-record group shown after a 1-record group would show 5
			// child rows. An empty "data" list shows the date alone.
			for (int k = 0; k < arrayList_hm.size(); k++) {
				HashMap<String, String> hm_info = arrayList_hm.get(k);

				// Each child row is inflated anew on every call and is never reused, so the cost
				// follows the group's record count.
				View view_item = layoutInflater.inflate(
						R.layout.whoshare_list_item, null);

				TextView tv_whoshare_list_tel = (TextView) view_item
						.findViewById(R.id.tv_whoshare_list_tel);
				TextView tv_whoshare_list_xiaoshi = (TextView) view_item
						.findViewById(R.id.tv_whoshare_list_xiaoshi);

				// A missing "mobile" or "fenZhong" key gives null, and the TextView then shows
				// nothing.
				tv_whoshare_list_tel.setText(hm_info.get("mobile"));
				tv_whoshare_list_xiaoshi.setText(hm_info.get("fenZhong"));

				holder.ll_whoshare_list_container.addView(view_item);
			}

		}
		return convertView;
	}

	private class Holder
	{
		TextView tv_whoshare_list_date;
		LinearLayout ll_whoshare_list_container;
	}

}
