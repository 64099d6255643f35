/*
 * Feeds a list view with one picture per row, each row built from a map that carries an image path
 * and a target address. getView reuses rows through the Holder kept in the view tag and asks the
 * shared FinalBitmap to load the picture into the row's ImageView. It also sets a row click that
 * opens ActivityDetailActivity with the address under the "url" key. The list is held by
 * reference, so later changes to it appear once the adapter is notified.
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

public class BaseDqrm extends BaseAdapter
{
	private Context context;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private LayoutInflater layoutInflater;
	/**
	 * Points at the Holder of the row being built, and is overwritten on every getView call.
	 */
	private Holder holder;
	private FinalBitmap fb;

	public BaseDqrm(Context context,
			ArrayList<HashMap<String, String>> list, FinalBitmap fb)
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
		if (convertView != null)
		{
			holder = (Holder) convertView.getTag();
		}
		else
		{
			// Runs only for a new row; a recycled convertView skips it and gets its ImageView back
			// through the tag.
			convertView = layoutInflater.inflate(R.layout.dqrm_list, null);
			holder = new Holder();
			holder.img_dqrm_list = (ImageView) convertView
					.findViewById(R.id.img_dqrm_list);
			convertView.setTag(holder);
		}
		HashMap<String, String> hm = this.list.get(position);
		
		fb.configLoadfailImage(R.drawable.load_fail);
		// Copied into a final local so the click listener below captures this row's address; a
		// reused row gets a new listener on each call, so it never keeps an earlier row's address.
		final String url = hm.get("eventurl").trim();
		if(hm!=null)
		{
			fb.display(holder.img_dqrm_list, hm.get("eventimagepath").toString().trim());   
		}	
		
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
