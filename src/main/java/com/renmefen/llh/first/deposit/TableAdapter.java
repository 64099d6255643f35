/*
 * SimpleAdapter for table rows that can also build a header row. getTitleView inflates the same
 * row layout and writes the titles into its to-views, so the header columns line up with the data
 * columns.
 */
package com.renmefen.llh.first.deposit;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 * 表格适配器：每行按from/to填数据，getTitleView()用同一行布局显示表头
 */
public class TableAdapter extends SimpleAdapter {

	private Context context;
	private int resource;
	private int[] to;
	private String[] titles;

	public TableAdapter(Context context, List<Map<String, String>> data,
			int resource, String[] from, int[] to, String[] titles) {
		super(context, data, resource, from, to);
		this.context = context;
		this.resource = resource;
		this.to = to;
		this.titles = titles;
	}

	/** 表头 */
	public View getTitleView() {
		// Inflated without a parent, so its layout params are set by hand next.
		View view = LayoutInflater.from(context).inflate(resource, null);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Stops at the shorter of to and titles, so extra entries in either are ignored. Each id
		// in to must be a TextView in the layout, or the cast fails.
		for (int i = 0; i < to.length && i < titles.length; i++) {
			((TextView) view.findViewById(to[i])).setText(titles[i]);
		}
		return view;
	}
}
