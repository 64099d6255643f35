/*
 * Shows lottery records one per row, and each row holds the item name, the points spent and the
 * time, copied as text from the row's map. Rows are recycled through the Holder stored in the view
 * tag, so the three TextViews are looked up only when a row is first inflated.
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

/**
 * 抽奖记录
 * 
 */
public class BaseLotteryResults extends BaseAdapter
{
	private Context context;
	private ArrayList<HashMap<String, Object>> list;
	private LayoutInflater layoutInflater;
	/**
	 * Points at the Holder of the row being built, and is overwritten on every getView call.
	 */
	private Holder holder;

	public BaseLotteryResults(Context context,
			ArrayList<HashMap<String, Object>> list)
	{
		this.context = context;
		this.list = list;
		layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		if(convertView!=null)
		{
			holder = (Holder)convertView.getTag();
		}
		else
		{
			convertView = layoutInflater.inflate(R.layout.lotteryresults_info, null);
			holder = new Holder();
			// tv_cj_jieguo shows the item name, tv_cj_xhjf the points spent and tv_cj_sj the time;
			// the Holder field names record which map key each view displays.
			holder.tv_item_name = (TextView)convertView.findViewById(R.id.tv_cj_jieguo);
			holder.tv_use_points = (TextView)convertView.findViewById(R.id.tv_cj_xhjf);
			holder.tv_log_time = (TextView)convertView.findViewById(R.id.tv_cj_sj);
			convertView.setTag(holder);
		}
		HashMap<String, Object> hm = list.get(position);
		if(hm!=null)
		{
			// Each value goes through toString, so item_name, use_points and log_time must all be
			// present, and each is shown as it is, with no unit or reformatting.
			holder.tv_item_name.setText(hm.get("item_name").toString());
			holder.tv_use_points.setText(hm.get("use_points").toString());
			holder.tv_log_time.setText(hm.get("log_time").toString());
		}
		return convertView;
	}

	private class Holder
	{
		TextView tv_item_name; //物品名称
		TextView tv_use_points; //使用积分
		TextView tv_log_time; //操作时间
	}
}
