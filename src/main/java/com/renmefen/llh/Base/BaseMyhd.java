/*
 * Lists events from maps of text fields, with each row showing a title, a start and end date line
 * and a description. A tap on a row opens ActivityDetailActivity with the trimmed "eventurl" under
 * the "url" key. Rows are recycled through the Holder kept in the view tag, and the bound list is
 * held by reference.
 */
package com.renmefen.llh.Base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.ActivityDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

public class BaseMyhd extends BaseAdapter
{
	private Context context;
	private ArrayList<HashMap<String, String>> list;
	private LayoutInflater layoutInflater;
	/**
	 * Points at the Holder of the row being built, and is overwritten on every getView call.
	 */
	private Holder holder;
	private FinalBitmap fb;

	public BaseMyhd(Context context,
			ArrayList<HashMap<String, String>> list)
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
		if (convertView != null)
		{
			holder = (Holder) convertView.getTag();
		}
		else
		{
			// Inflated only for a new row, after which the three TextViews are cached in the tag
			// for reuse.
			convertView = layoutInflater.inflate(R.layout.myhd_list, null);
			holder = new Holder();
			holder.tv_myhd_title = (TextView) convertView
					.findViewById(R.id.tv_myhd_title);
			holder.tv_myhd_mingxi = (TextView) convertView
					.findViewById(R.id.tv_myhd_mingxi);
			holder.tv_myhd_shuoming = (TextView) convertView
					.findViewById(R.id.tv_myhd_shuoming);
			convertView.setTag(holder);
		}
		HashMap<String, String> hm = list.get(position);
		if(hm!=null)
		{
			holder.tv_myhd_title.setText(hm.get("eventtitle"));
			// String concatenation turns a missing key into the word "null"; for example,
			// starttime A and enddate B produce "开始日期  A      结束日期 B".
			holder.tv_myhd_mingxi.setText("开始日期  "+hm.get("starttime")+"      结束日期 "+hm.get("enddate"));
			holder.tv_myhd_shuoming.setText(hm.get("eventtitle"));
			// The description view ends up showing eventcontent, which is the last text set on it.
			holder.tv_myhd_shuoming.setText(hm.get("eventcontent"));
		}
		
		
		// eventurl must be present in every map because trim is called on it; the trimmed value is
		// kept final so the listener captures this row's address.
		final String url =hm.get("eventurl").trim();
		
		// A new listener replaces the old one on each call, so a recycled row always opens its
		// current event.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				Intent intent = new Intent(context, ActivityDetailActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		
		
		
		return convertView;
	}

	private class Holder
	{
		TextView tv_myhd_title;
		TextView tv_myhd_mingxi;
		TextView tv_myhd_shuoming;
	}
}
