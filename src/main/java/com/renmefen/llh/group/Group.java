/*
 * Shows a group-buy's details, its members and a live countdown to its end, and lets the user go
 * on to pay. onCreate reads buyflow_id from the intent and binds the views, then an AsyncTask
 * fetches the detail JSON from a web service behind a loading dialog. On a state of 1 the reply
 * fills the fields, the member list and endtime. getTime turns endtime into a millisecond gap held
 * in diff; a background MyThread then ticks the handler every second, which subtracts 1000 from
 * diff and redraws through getShowTime. The member grid and list both render the shared dataList,
 * and the pay button forwards the parsed fields to Paytype.
 */
package com.renmefen.llh.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Group extends Activity implements View.OnClickListener {
	private TextView titlename, tv_group_product, tv_group_state,
			tv_peoplenumber, tv_starttime, tv_endtime, tv_count_time,
			tv_price, tv_scaleprice, tv_flowname;
	private ListView lv_list;
	private ImageView iv_share;
	private LinearLayout ll_back;
	private GridView gvimage;
	/**
	 * Filled from the server reply by parseProductJson and forwarded to Paytype; until the reply
	 * arrives they are null, except buyflow_id, which starts as the intent extra.
	 */
	private String buyflow_id, endtime,qprice,qbuyflow_name, qbuy_zk,scaleprice;
	private FinalBitmap fb;
	private int total;
	/**
	 * Members parsed from "datalist", capped at total entries; both adapters read this one list.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> listdataList = new ArrayList<Map<String, String>>();
	private Dialog dialog = null;
	private DataAdapter adapter;
	private ListDataAdapter listadapter;
	private String type = "13";
	/**
	 * diff is the remaining time in ms, set by getTime from the end time and lowered by 1000 on
	 * each tick; the other four are its breakdown for display.
	 */
	private long diff, days, hours, minutes, seconds;
	private Button btn_order_pay;// 参团支付
	private double dbuyflow_id;
	/**
	 * Integer form of the intent's buyflow_id, sent as the service parameter.
	 */
	private int ibuyflow_id;
	/**
	 * volatile so the countdown thread sees the false written in onDestroy and leaves its loop.
	 */
	private volatile boolean running = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_groupresult);
		initView();
		setListener();
		queryProductTask();

		// The fetch and the ticking thread start together; diff stays 0 until the reply arrives,
		// so early ticks show the ended text and hide the pay button until getTime recomputes diff
		// and shows the button again.
		new Thread(new MyThread()).start();// 倒计时
	}

	@Override
	protected void onDestroy() {
		// Stops the loop after its current sleep and drops ticks already queued, so the handler
		// stops writing to this activity's views.
		running = false;
		handler.removeMessages(1);
		super.onDestroy();
	}

	private void initView() {
		// The intent must carry a numeric buyflow_id string, or this throws; it is parsed as a
		// double and truncated, so "12.0" and "12.9" both give 12.
		buyflow_id = getIntent().getExtras().getString("buyflow_id");
		dbuyflow_id = Double.parseDouble(buyflow_id);
		ibuyflow_id = (int) dbuyflow_id;
		btn_order_pay = (Button) findViewById(R.id.btn_order_pay);
		titlename = (TextView) findViewById(R.id.tv_title);
		tv_group_product = (TextView) findViewById(R.id.tv_group_product);
		tv_peoplenumber = (TextView) findViewById(R.id.tv_peoplenumber);
		tv_starttime = (TextView) findViewById(R.id.tv_starttime);
		tv_endtime = (TextView) findViewById(R.id.tv_endtime);
		tv_group_state = (TextView) findViewById(R.id.tv_group_state);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		gvimage = (GridView) findViewById(R.id.gv_user_image);
		titlename.setText(getString(R.string.group));
		tv_count_time = (TextView) findViewById(R.id.tv_count_time);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_scaleprice = (TextView) findViewById(R.id.tv_scaleprice);
		tv_flowname = (TextView) findViewById(R.id.tv_flowname);
		lv_list = (ListView) findViewById(R.id.lv_list);
		iv_share = (ImageView) findViewById(R.id.iv_share);

		adapter = new DataAdapter();
		gvimage.setAdapter(adapter);
		listadapter = new ListDataAdapter();
		fb = FinalBitmap.create(this);
		lv_list.setAdapter(listadapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_order_pay:// 进入支付选择
			Intent intent = new Intent();
			Bundle pbundle = new Bundle();
			// These values come from the last parsed reply, so pressing pay before it arrives
			// sends nulls for all but buyflow_id.
			pbundle.putString("buyflow_id", buyflow_id);
			pbundle.putString("buyflow_name", qbuyflow_name);
			pbundle.putString("price", qprice);
			pbundle.putString("buy_zk", qbuy_zk);
			pbundle.putString("scale_price", scaleprice);
			intent.putExtras(pbundle);
			intent.setClass(this, Paytype.class);
			startActivity(intent);

			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.iv_share:// 分享
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(Group.this, type,
					Group.this.getString(R.string.group), "", imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		default:
			break;
		}
	}

	private void setListener() {

		ll_back.setOnClickListener(this);
		btn_order_pay.setOnClickListener(this);
		iv_share.setOnClickListener(this);
	}

	/**
	 * The current time is formatted and reparsed so both sides have whole-second precision.
	 * Example: diff = 90061000 gives days 1 (86400000), leaving 3661000 for hours 1, then 61000
	 * for minutes 1, then seconds 1.
	 */
	private void getTime() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String date = sDateFormat.format(new java.util.Date());
		System.out.println("现在时间：" + date + endtime);
		try {
			java.util.Date d1 = df.parse(convertDate1(endtime));
			java.util.Date d2 = df.parse(date);
			diff = d1.getTime() - d2.getTime();
			days = diff / (1000 * 60 * 60 * 24);

			hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
			minutes = (diff - days * (1000 * 60 * 60 * 24) - hours
					* (1000 * 60 * 60))
					/ (1000 * 60);
			seconds = (diff - days * (1000 * 60 * 60 * 24) - hours
					* (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;
			// A past end time shows the ended text and hides the pay button; otherwise the button
			// is shown, which also undoes any hiding by earlier ticks.
			if (diff < 0) {// 结束
				tv_count_time.setText("剩余时间0" + 0 + ":0" + 0 + ":0" + 0 + "结束");
				btn_order_pay.setVisibility(View.GONE);
			} else {
				tv_count_time.setText(days + "天" + hours + "小时" + minutes + "分"
						+ seconds + "秒");
				btn_order_pay.setVisibility(View.VISIBLE);

			}

			System.out.println("现在时间：diff " + diff);
			System.out.println("剩余时间" + days + "天" + hours + "小时" + minutes
					+ "分" + seconds + "秒");

		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/********************************* 以下用于倒计时 ***************************************/
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each tick counts down one second locally instead of rereading the clock.
				diff = diff - 1000;
				// At exactly 0 the ended text written here is replaced by getShowTime with an
				// all-zero countdown, because getShowTime keeps the ended text only for negative
				// diff.
				if (diff <= 0) {
					tv_count_time.setText("剩余时间0" + 0 + ":0" + 0 + ":0" + 0
							+ "结束");
					btn_order_pay.setVisibility(View.GONE);
				}
				getShowTime();

				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posts message 1 to the main-thread handler once a second until the activity is destroyed.
	 * The UI is only touched inside the handler.
	 */
	public class MyThread implements Runnable {
		public void run() {
			while (running) {
				try {
					Thread.sleep(1000); // sleep 1000ms
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same split as getTime but from the current diff, with a prefix on the text; it only ever
	 * hides the pay button, never shows it.
	 */
	private void getShowTime() {
		days = diff / (1000 * 60 * 60 * 24);
		hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		minutes = (diff - days * (1000 * 60 * 60 * 24) - hours
				* (1000 * 60 * 60))
				/ (1000 * 60);
		seconds = (diff - days * (1000 * 60 * 60 * 24) - hours
				* (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;
		if (diff < 0) {// 结束
			tv_count_time.setText("剩余时间0" + 0 + ":0" + 0 + ":0" + 0 + "结束");
			btn_order_pay.setVisibility(View.GONE);
		} else {
			tv_count_time.setText("剩余时间" + days + "天" + hours + "小时" + minutes
					+ "分" + seconds + "秒");

		}
	}

	/********************************* 倒计时结束*** ***************************************/

	private String queryProduct() {
		// Runs on the AsyncTask worker thread. Builds two ksoap2 parameters, the DES-encrypted
		// Variable.SYS_MOBILE and the integer buyflow id; if encryption throws, mobile is sent as
		// null. Returns the raw reply of the buyflowdetail call.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");
		String encrypted = null;
		try {
			encrypted = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("buyflow_id");
		propInfo1.setValue(ibuyflow_id);
		propInfoList.add(propInfo1);

		String jsondata = Webservice.getInStance().connectLLH(
				"/interfacetwo/box.asmx", "buyflowdetail", propInfoList);
		System.out.println("团购详情jsondata----->" + jsondata + "团购详情proInfoList----->"
				+ propInfoList);
		return jsondata;
	}

	private void queryProductTask() {
		// onPreExecute and onPostExecute run on the main thread, so the dialog and views are
		// touched there; only the network call runs in doInBackground.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return queryProduct();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				setProductData(jsondata);
			}
		};
		task.execute();
	}

	/**
	 * Any reply closes the loading dialog; only state 1 fills the data.
	 */
	private void setProductData(String jsondata) {
		hideDialog();
		int state = Util.getJsonState(jsondata);
		if (state == 1) {
			parseProductJson(jsondata);
			// Both adapters are refreshed because both read dataList.
			adapter.notifyDataSetChanged();
			listadapter.notifyDataSetChanged();

		}
	}

	/**
	 * total is read first because the member loop caps dataList at it. getTime runs after the
	 * datainfo block whether or not that key existed. A JSONException stops parsing at that point,
	 * keeping whatever was already set.
	 */
	private void parseProductJson(String jsondata) {
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			if (jsonObject.has("datainfo")) {
				JSONObject dataObject = jsonObject.getJSONObject("datainfo");
				String effective_end = dataObject.getString("effective_end");
				String effective_start = dataObject.getString("effective_start");
				String buyflow_name = dataObject.getString("buyflow_name");
				String renum = dataObject.getString("renum");
				String usernum = dataObject.getString("usernum");
				scaleprice = dataObject.getString("scale_price");
				// Overwritten with the server's value, which is what Paytype then receives.
				buyflow_id = dataObject.getString("buyflow_id");
				qprice = dataObject.getString("price");
				qbuyflow_name = buyflow_name;
				qbuy_zk = dataObject.getString("buy_zk");

				endtime = effective_end;

				tv_price.setText(Util.priceConvert(qprice) + "元");

				tv_scaleprice.setText(Util.priceConvert(scaleprice) + "元");
				tv_flowname.setText(dataObject.getString("flow_name") + "流量");
				tv_group_product.setText(buyflow_name);
				tv_peoplenumber.setText("限满" + usernum + "人即可开团");
				// Only the first eight characters, the yyyyMMdd part, are shown, reformatted as
				// yyyy-MM-dd.
				tv_starttime.setText(convertDate(effective_start.substring(0, 8)));
				tv_endtime.setText(convertDate(effective_end.substring(0, 8)));
				if (renum.equals("0")) {
					tv_group_state.setText("组团成功");
				}
				// Zero or below shows how many joined (total); above zero shows how many are still
				// missing.
				if (Integer.parseInt(renum) <= 0) {

					tv_group_state.setText("已有" + total + "人参加");

				} else {

					tv_group_state.setText("还差" + renum + "人");
				}
			}
			 getTime();//倒计时
			if (jsonObject.has("datalist")) {
				JSONArray jsonArray = jsonObject.getJSONArray("datalist");
				// Cleared before refilling so a repeated parse does not append duplicates.
				dataList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String tel = item.getString("tel");
					String create_time = item.getString("create_time");
					String user_pic = item.getString("user_pic");
					Map<String, String> map = new HashMap<String, String>();
					// A value that reads as the text "null" is stored as an empty string, which
					// the list adapter tests for.
					if (tel == null || tel.equals("null")) {
						tel = "";
					}
					map.put("tel", tel);
					if (create_time == null || create_time.equals("null")) {
						create_time = "";
					}
					map.put("create_time", create_time);
					if (user_pic == null || user_pic.equals("null")) {
						user_pic = "";
					}
					map.put("user_pic", user_pic);
					// Entries beyond total are read but dropped: with total 3 and five items only
					// the first three are kept, and with no "total" key nothing is kept.
					if (dataList.size() < total) {
						dataList.add(map);
						Log.v("解析后", dataList.toString());
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String convertDate(String date) {
		// Expects yyyyMMdd input and returns yyyy-MM-dd.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date dtDate = null;
		try {
			dtDate = format.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		return format1.format(dtDate);
	}

	// 倒计时
	private String convertDate1(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dtDate = null;
		try {
			dtDate = format.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dtDate == null ? date : format1.format(dtDate);
	}

	private void showDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Nulling the field makes further calls do nothing.
	 */
	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// 头像
	class DataAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			return dataList != null ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = dataList.get(position);
			System.out.println(map.toString());
			ViewHolder viewHolder = null;

			LayoutInflater inflater = LayoutInflater.from(Group.this);
			// A recycled cell reuses its stored holder instead of looking the view up again.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.groupgriview_item,
						parent, false);
				viewHolder.iv_userpic = (ImageView) convertView
						.findViewById(R.id.iv_userpic);

				convertView.setTag(viewHolder);

			}

			else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			System.out.println(map);
			fb.display(viewHolder.iv_userpic, map.get("user_pic").toString());
		
			return convertView;
		}

		class ViewHolder {
			private ImageView iv_userpic;

		}
	}
	/**
	 * List of members with phone, join time and picture, backed by the same dataList as the grid.
	 */
	private class ListDataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			
			return dataList != null ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(Group.this);
			ViewHolder localViewHolder = null;
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.groupresult_list_item,
						null);

				localViewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);// 手机号
				localViewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);// 参团时间
				localViewHolder.user_pic = (ImageView)convertView.findViewById(R.id.user_pic);

				convertView.setTag(localViewHolder);

			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = dataList.get(position);
			
			// create_time passes through convertDate1, so a value not in yyyyMMddHHmmss form is
			// shown as stored.
			localViewHolder.tv_time.setText(convertDate1(map.get("create_time")) + "参团");
			localViewHolder.tv_title.setText(map.get("tel"));
			// An empty picture gets the default member drawable; setting it also clears an image
			// left in a recycled row.
			if(!map.get("user_pic").equals("")){
			fb.display(localViewHolder.user_pic, map.get("user_pic"));
			}else{
				localViewHolder.user_pic.setImageDrawable(getResources().getDrawable(R.drawable.mine_group_buser));
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv_title, tv_time;
			ImageView user_pic;

		}
	}
}
