/*
 * Fills a list view with one picture per row and uses the same row layout as the other picture
 * adapter. Each map supplies "eventimagepath", which the shared FinalBitmap loads into the row's
 * ImageView, and "eventurl", which a tap on the row passes to ActivityDetailActivity under the
 * "url" key. Rows are recycled through the Holder kept in the view tag.
 */
package com.renmefen.llh.Base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renmefen.llh.R;
import com.renmefen.llh.activity.ActivityDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

public class BaseLsjd extends BaseAdapter
{
	private Context context;
	private ArrayList<HashMap<String, String>> list;
	private LayoutInflater layoutInflater;
	/**
	 * Points at the Holder of the row being built, and is overwritten on every getView call.
	 */
	private Holder holder;
	private FinalBitmap fb;
	
	
	
	public BaseLsjd(Context context,
			ArrayList<HashMap<String, String>> list,FinalBitmap fb)
	{
		this.context = context;
		this.list = list;
		layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fb = fb;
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
			holder = (Holder) convertView.getTag();
		}
		else
		{
			// Inflated only when no row can be recycled; a reused row gets its ImageView from the
			// tag.
			convertView = layoutInflater.inflate(R.layout.dqrm_list, null);
			holder = new Holder();
			holder.img_dqrm_list = (ImageView)convertView.findViewById(R.id.img_dqrm_list);
			convertView.setTag(holder);
		}
		// Sets the failure picture on the shared FinalBitmap before each load, so it applies to
		// this load and to later loads through the same instance.
		fb.configLoadfailImage(R.drawable.load_fail);
		HashMap<String, String> hm = list.get(position);
		// eventurl must be in every map because trim is called on it, and it is held in a final
		// local so the listener below captures this row's address.
		final String url = hm.get("eventurl").trim();
		
		if(hm!=null)
		{
			fb.display(holder.img_dqrm_list, hm.get("eventimagepath").toString().trim());   
		}
		
		// A new listener replaces the old one on each call, so a recycled row always opens its
		// current address.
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
		ImageView img_dqrm_list;
	}
	
}
