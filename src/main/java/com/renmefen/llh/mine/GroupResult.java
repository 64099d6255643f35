/*
 * Shows the details of one group-buy, identified by the buyflow_id in the launching Intent.
 * onCreate binds the views, then an AsyncTask calls the buyflowdetail web service off the main
 * thread while a loading dialog is shown. Back on the main thread, it parses the JSON into header
 * text, a countdown and the shared dataList of participants. The avatar grid and the participant
 * list both read that one dataList, so both adapters are notified after each parse. The countdown
 * lives in diff: getTime sets it once from the end time, then a background thread ticks a Handler
 * each second until onDestroy stops it.
 */
package com.renmefen.llh.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class GroupResult extends Activity implements View.OnClickListener {

	private LinearLayout ll_back;
	private Button btn_order_pay;
	private TextView titlename,tv_group_product,
	tv_peoplenumber,tv_starttime,tv_endtime,tv_group_state,tv_count_time,tv_flowname,
	tv_scaleprice,tv_price;
	private GridView gvimage;
	private ImageView iv_share;
	private ListView lv_list;
	private DataAdapter adapter;
	private ListDataAdapter listadapter;
	/**
	 * endtime holds the raw effective_end string from the response, expected as yyyyMMddHHmmss; it
	 * stays null until parseProductJson assigns it.
	 */
	private String buyflow_id,endtime;
	private double dbuyflow_id;
	/**
	 * total comes from the response's total field and caps how many participants parseProductJson
	 * keeps; it stays 0 until a response supplies it.
	 */
	private int ibuyflow_id,total=0;
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private FinalBitmap fb;
	/**
	 * diff is the remaining time to the group end in milliseconds, shared by getTime, the Handler
	 * and getShowTime; days to seconds are its breakdown for display.
	 */
	private long diff ;
    private long days;
    private long hours ;
    private long minutes;
    private long seconds ;
	private Dialog dialog = null;
	/**
	 * volatile because MyThread reads it on its own thread while onDestroy clears it on the main
	 * thread; once cleared, the tick loop ends after its current sleep.
	 */
	private volatile boolean running = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_groupresult);
		initView();
        setListener();
        // Runs last because setProductData writes into the views and adapters that initView
        // creates.
        queryProductTask();
		
	}
	
	private void initView() {
		Intent intent = getIntent();
		// The launching Intent must carry buyflow_id as a numeric string; it is parsed as a double
		// and truncated, so "12.0" and "12.9" both send 12. A missing extra or non-numeric text
		// throws here.
		buyflow_id = intent.getExtras().getString("buyflow_id");
		dbuyflow_id = Double.parseDouble(buyflow_id);
		ibuyflow_id = (int)dbuyflow_id;
		iv_share = (ImageView) findViewById(R.id.iv_share);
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
		lv_list = (ListView) findViewById(R.id.lv_list);
		tv_flowname = (TextView) findViewById(R.id.tv_flowname);
		tv_scaleprice = (TextView) findViewById(R.id.tv_scaleprice);
		tv_price = (TextView) findViewById(R.id.tv_price);
		
		btn_order_pay.setVisibility(View.GONE);
		
		adapter = new DataAdapter();
		gvimage.setAdapter(adapter);
		
		listadapter = new ListDataAdapter();
		lv_list.setAdapter(listadapter);
		
		// FinalBitmap loads the avatar URLs into the ImageViews of both adapters.
		fb = FinalBitmap.create(this);
		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.iv_share:
			// The string Util.getScreen returns for the clicked view is handed to PubShare as its
			// last argument, and the popup is anchored at the bottom centre.
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(GroupResult.this,"14",getString(R.string.mine_group),"",imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			break;

		default:
			break;
		}
	}

	private void setListener() {
		ll_back.setOnClickListener(this);
		iv_share.setOnClickListener(this);

	}
	
			@SuppressLint("HandlerLeak")
		    final Handler handler = new Handler(){
		        public void handleMessage(Message msg) {
		            switch (msg.what) {
		                case 1:
		                    diff -= 1000;
		                    // Once diff reaches zero or below, the group-success text is shown;
		                    // getShowTime shows the same text for any negative diff.
		                    if (diff <= 0) {
		                        tv_count_time.setText("组团成功");
		                    }
		                    getShowTime();
		                    break;
		            }
		            super.handleMessage(msg);
		        }
		    };
		
			@Override
			protected void onDestroy() {
				running = false;
				// Drops ticks already queued, so none reaches the views after destroy.
				handler.removeMessages(1);
				super.onDestroy();
			}
		
			public class MyThread implements Runnable {
		        /**
		         * Sleeps before sending, so the first tick arrives one second after start; ticks
		         * are not clock-aligned and drift slightly.
		         */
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
	 * Sets diff from endtime and the current time, then writes the first countdown text; later
	 * ticks use getShowTime instead.
	 */
	private void getTime(){
		DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());//设置日期格式
	      SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());    
          String   date   =   sDateFormat.format(new   java.util.Date());  
	      System.out.println("现在时间："+date+endtime);
	      Date d1;
			try {
				// convertDate1 returns an empty string for an unparsable or null end time, which
				// makes df.parse throw; the catch then leaves diff and the countdown text
				// unchanged.
				d1 = df.parse(convertDate1(endtime));
			
	      // Formatting now and parsing it back with the same pattern drops milliseconds, so diff
	      // is a whole number of seconds.
	      Date d2 = df.parse(date);
	       diff = d1.getTime() -d2.getTime();//这样得到的差值是毫秒级别
	       // Splits diff into whole units by integer division, e.g. 90061000 ms gives 1 day,
	       // remainder 3661000 gives 1 hour, remainder 61000 gives 1 minute, and 1 second.
	       days = diff / (1000 * 60 * 60 * 24);
	       hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000* 60 * 60);
           minutes= (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60 ))/(1000* 60);
	       seconds = (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60)-minutes*(1000* 60 ))/1000;
	      
	      if(diff < 0){
	        	 tv_count_time.setText("组团成功");
	         }
	      else
	       tv_count_time.setText(days+"天"+hours+"小时"+minutes+"分"+seconds+"秒");
	       System.out.println("现在时间：diff "+diff);
	       System.out.println(days+"天"+hours+"小时"+minutes+"分"+seconds+"秒");
			} catch (ParseException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Same breakdown as getTime but from the current diff, without reparsing dates; called by the
	 * Handler after each one-second decrement.
	 */
	private void getShowTime(){
	     days = diff / (1000 * 60 * 60 * 24);
	     hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000* 60 * 60);
         minutes= (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60 ))/(1000* 60);
	     seconds = (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60)-minutes*(1000* 60 ))/1000;
	      
	      if(diff < 0){
	        	 tv_count_time.setText("组团成功");
	         }
	      else  tv_count_time.setText(days+"天"+hours+"小时"+minutes+"分"+seconds+"秒");
	}
	

	private String queryProduct() {
		final ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String mobile = null;
		try {
			// If encryption throws, mobile stays null and is sent as the property value.
			mobile = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(mobile);
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("buyflow_id");
		proInfo1.setValue(ibuyflow_id);
		proInfoList.add(proInfo1);
		
		// Blocking network call; it runs only from doInBackground, never on the main thread.
		String jsondata = Webservice.getInStance().connectLLH("/interfacetwo/box.asmx", "buyflowdetail",
				proInfoList);
		System.out.println("团购详情jsondata----->"+jsondata+"团购详情proInfoList----->"+proInfoList);
		return jsondata;
	}
	
	private void queryProductTask() {
		new AsyncTask<Void, Void, String>() {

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
		}.execute();
	}

	/**
	 * The dialog is hidden for any result, but the views and adapters change only when
	 * Util.getJsonState reports 1.
	 */
	private void setProductData(String jsondata) {
		hideDialog();
		int state = Util.getJsonState(jsondata);
		if (state == 1) {
			parseProductJson(jsondata);
			adapter.notifyDataSetChanged();
			listadapter.notifyDataSetChanged();
		}
	}
	
	private void parseProductJson(String jsondata){
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// Without a total field, the previous value stays, initially 0, and then no
			// participant rows are kept below.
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
			dataObject.getString("buyflow_id");
			String flow_name = dataObject.getString("flow_name");
			String str_scaleprice = dataObject.getString("scale_price");
			String str_price = dataObject.getString("price");
			tv_flowname.setText(flow_name+"流量");
			tv_scaleprice.setText(Util.priceConvert(str_scaleprice)+"元");
			tv_price.setText(Util.priceConvert(str_price)+"元");
			endtime = effective_end;
			tv_group_product.setText(buyflow_name);
			tv_peoplenumber.setText("限满"+usernum+"人即可开团");
			// Only the first 8 characters, the yyyyMMdd part, are shown as yyyy-MM-dd, so both
			// effective fields need at least 8 characters.
			tv_starttime.setText(convertDate(effective_start.substring(0, 8)));
			tv_endtime.setText(convertDate(effective_end.substring(0, 8)));
			// renum is how many more members are needed; the next if sets the final text: renum 0
			// or less shows the total participant count, and renum "3" shows a shortfall of 3.
			if(renum.equals("0")){
				tv_group_state.setText("组团成功");
			}
			if(Integer.parseInt(renum)<=0){
				tv_group_state.setText("已有"+total+"人参加");
			}
			else
				tv_group_state.setText("还差"+renum+"人");
			
				}

			
			// Runs even when datainfo is absent; endtime is then null and getTime leaves diff
			// unchanged. A new ticking thread starts on every parse.
			getTime();
			new Thread(new MyThread()).start();
				if(jsonObject.has("datalist")){
					JSONArray jsonArray = jsonObject.getJSONArray("datalist");
					// Cleared before refilling, so rows from an earlier response never mix with
					// the new ones.
					dataList.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
	                    String tel = item.getString("tel");
	                    String time = item.getString("create_time");
	                    String user_pic = item.getString("user_pic");
	                  
	                    Map<String, String> map = new HashMap<String, String>();
	                    // The literal text "null" is stored as an empty string, so the adapters
	                    // can test user_pic against "" and never get a null from the map.
	                    if(tel == null||tel.equals("null"))
	                    	tel="";
	                    map.put("tel", tel);
	                    if(time == null||time.equals("null"))
	                    	time="";
	                    map.put("create_time", time);
	                    if(user_pic == null||user_pic.equals("null"))
	                    	user_pic="";
	                    map.put("user_pic", user_pic);
	                  
	                    // Rows beyond total are dropped, e.g. total 2 with 5 datalist items keeps
	                    // the first 2.
	                    if (dataList.size()<total) {
	                     dataList.add(map);
	                     Log.v("解析后", dataList.toString());

						}
					}
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
	}
	

	
	/**
	 * Reformats a yyyyMMdd string as yyyy-MM-dd.
	 */
	private String convertDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date dtDate = null;
		try {
			dtDate = format.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(dtDate);
	}
	
	/**
	 * Reformats yyyyMMddHHmmss as yyyy-MM-dd HH:mm:ss and returns an empty string when parsing
	 * fails; getTime and the list rows rely on that empty result.
	 */
	private String convertDate1(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dtDate = null;
		try {
			dtDate = format.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dtDate == null ? "" : format.format(dtDate);
	}
	
	/**
	 * Builds a new loading dialog each time and keeps it in dialog so hideDialog can dismiss it.
	 */
	private void showDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(this, R.style.transparent_loading);
		dialog.setContentView(view);
		dialog.show();
	}

	private void hideDialog() {
		// Setting the field to null after dismissing turns a second call into a no-op.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Grid adapter showing one avatar per participant from the shared dataList.
	 */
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
		public View getView(int position, View view, ViewGroup parent) {
			Map<String, String> map = dataList.get(position);

			LayoutInflater inflater = LayoutInflater
					.from(GroupResult.this);
			ViewHolder holder;
			// Inflates and caches the ImageView only for a new cell; recycled cells reuse the
			// holder from their tag.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.groupgriview_item,
						parent, false);
				holder.iv_userpic = (ImageView) view
						.findViewById(R.id.iv_userpic);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// An empty user_pic shows the default avatar drawable; otherwise FinalBitmap loads the
			// stored path.
			if (!map.get("user_pic").equals("")) {
				String pic_path = map.get("user_pic");
				fb.display(holder.iv_userpic, pic_path);
			}
			else{
				holder.iv_userpic
				.setImageDrawable(getResources().getDrawable(R.drawable.mine_group_buser));
			      
			}
			return view;

		}

		class ViewHolder {
			private ImageView iv_userpic;
		}
	}
	
	/**
	 * List adapter over the same dataList as the grid, showing each participant's tel, join time
	 * and avatar.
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
	        	LayoutInflater inflater = LayoutInflater
						.from(GroupResult.this);
	            ViewHolder localViewHolder;
	            if (convertView == null) {
	                localViewHolder = new ViewHolder();
	                convertView = inflater.inflate(R.layout.groupresult_list_item, null);
	                localViewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
	                localViewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
	                localViewHolder.user_pic = (ImageView) convertView.findViewById(R.id.user_pic);
	                convertView.setTag(localViewHolder);
	            } else {
	            	localViewHolder = (ViewHolder)convertView.getTag();
	            }
	            Map<String, String> map = dataList.get(position);
	            // create_time goes through convertDate1, so an unparsable value leaves only the
	            // suffix text.
	            localViewHolder.tv_time.setText(convertDate1(map.get("create_time"))+"参团");
	            localViewHolder.tv_title.setText(map.get("tel"));
	            // Same avatar rule as the grid: the default drawable for an empty path, otherwise
	            // FinalBitmap loads it.
	            if (!map.get("user_pic").equals("")) {
					String pic_path = map.get("user_pic");
					fb.display(localViewHolder.user_pic, pic_path);
				}
				else{
					localViewHolder.user_pic
					.setImageDrawable(getResources().getDrawable(R.drawable.mine_group_buser));
				      
				}
	            return convertView;
	        }
	        
	        class ViewHolder {
                TextView tv_title;
                TextView tv_time;
                ImageView user_pic;
	       }

	    }
	
	
}
