/*
 * Daily check-in screen. It loads the user's check-in history one page at a time from a SOAP web
 * service, shows a header with the check-in count and rank, and lets the user check in.
 * searchDataTask runs searchDataList off the UI thread; parseSearchDataList then fills dataList
 * and the header views, and notifyDataListView either advances page or removes the load-more
 * footer. blLoadMore chooses between appending the next page and a fresh reload from page 1. A
 * successful sign() starts a fresh reload, and every request needs a stored phone, so callers go
 * through Util.CheckIfLogin first when it is empty.
 */
package com.renmefen.llh.first;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.Main;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Sign extends Activity {

	private TextView tvTitle;
	private ImageView ivBak, ivShare;
	private LinearLayout ll_back;
	private TextView tv_times, tv_num, tv_placing, tv_ranking;
	private Button btn_sign, btn_describle;

	private ListView lv_sign;
	private View loadmoreView;
	private ProgressBar pb_progress;
	private TextView tv_loadmore;
	
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt, layout_header;
	private Button btn_reload;
	private ImageView img_load_fail, img_nodata;
	private TextView tv_prompt;

	/**
	 * When true, the next load appends the next page to dataList; when false, the load is a full
	 * reload that resets page to 1 and clears dataList.
	 */
	private boolean blLoadMore = false;
	/**
	 * Set before each load starts and cleared at the end of onPostExecute; the footer click and
	 * the scroll listener do not start a new load while it is set.
	 */
	private boolean blLoading = false;
	/**
	 * One-based page number sent with the next history request; notifyDataListView increments it
	 * after each page until the last one.
	 */
	private int page = 1;
	/**
	 * Total record count reported by the server; it caps the size of dataList and sets the page
	 * count in notifyDataListView.
	 */
	private int total = 0;
	
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * Set by onScroll when the last row comes into view and consumed once scrolling stops, so a
	 * page loads only after a fling ends.
	 */
	private boolean isLastRow = false;
	private View layout_page; // 结果为空时的提示页面
	private DataAdapter dataAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_sign);

		findView(); // 初始化View
		setOnClick(); // 添加Button监听事件
	}

	/**
	 * 添加Button监听事件
	 */
	private void setOnClick() {
		// 返回按钮
		ivBak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Sign.this, Main.class);
				startActivity(intent);
				finish();
			}
		});

		// 分享按钮
		ivShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String imgfile = Util.getScreen(v);
				PubShare share = new PubShare(Sign.this, "7", getString(R.string.first_sign), "", imgfile);
				share.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		// 签到
		btn_sign.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否登录 第一次需要登录一下
				Config config = new Config(Sign.this);
				// An empty stored phone means no login. The phone is read again after
				// Util.CheckIfLogin, so sign() runs only if a phone is stored by the time that
				// call returns.
				if (config.getStringKey("phone").trim().equals("")) {
					Util.CheckIfLogin(Sign.this, "Sign");
					if (!config.getStringKey("phone").trim().equals("")) {
						sign();
					}
				} else {
					sign();
				}
			}
		});

		// 加载更多
		loadmoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a request is running, so the same page number is not
				// requested twice.
				if (blLoading) {
					return;
				}
				//判断是否登录 第一次需要登录一下
				Config config = new Config(Sign.this);
				if(config.getStringKey("phone").trim().equals(""))
				{
					Util.CheckIfLogin(Sign.this, "Sign");
					if(!config.getStringKey("phone").trim().equals(""))
					{
						blLoadMore = true;
						blLoading = true;
						searchDataTask();
					}
				}else{
					blLoadMore = true;
					blLoading = true;
					searchDataTask();
				}
			}
		});

		// 重新加载
		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload always starts over from page 1 and replaces the list.
				blLoadMore = false;
				blLoading = true;
				searchDataTask();

			}
		});

		// 返回
		ll_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		// 说明
		btn_describle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Sign.this, SignDescrible.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * 获取签到记录
	 */
	private void searchDataTask() {
		//判断是否登录 第一次需要登录一下
		Config config = new Config(Sign.this);
		// Without a stored phone, even after CheckIfLogin, no request is sent and the reload
		// button is hidden.
		if (config.getStringKey("phone").trim().equals("")) {
			Util.CheckIfLogin(Sign.this, "Sign");
			if (config.getStringKey("phone").trim().equals("")) {
				btn_reload.setVisibility(View.INVISIBLE);
				return;
			}
		}
		
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Load-more only shows the footer spinner. A fresh load re-adds the footer if the
				// last page removed it, shows the full-screen progress, hides the list and resets
				// page before doInBackground reads it.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText(getString(R.string.more));
				} else {
					if (lv_sign.getFooterViewsCount() == 0) {
						lv_sign.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText(getString(R.string.more));
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_sign.setVisibility(View.GONE);
					page = 1;
				}

			}

			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// A null response from the web service is mapped to 26 and shown with the prompt
				// layout, like the default failure case.
				if (jsondata == null) {
					ret = 26;
				} else {
					// Otherwise ret is the server's "state". It stays 1 when the JSON cannot be
					// parsed, so malformed data takes the success path with unchanged data.
					ret = parseSearchDataList(jsondata);
				}

				switch (ret) {
				case 1:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						layout_header.setVisibility(View.VISIBLE);
						lv_sign.setVisibility(View.VISIBLE);
						// After a fresh load the footer is hidden; the scroll listener shows it
						// again when the user reaches the end of the list.
						loadmoreView.setVisibility(View.INVISIBLE);
					}

					// Runs for both load kinds; this is where page advances or the footer is
					// removed.
					notifyDataListView();

					if (!blLoadMore) {
						lv_sign.setSelection(0);
					}
					break;
				case 26:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_sign.setVisibility(View.GONE);
						layout_header.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
					}

					break;
				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_sign.setVisibility(View.GONE);
						layout_header.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
					}
					break;
				// State 4 hides everything, including the prompt, reload button and header, and
				// leaves a blank page.
				case 4:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						layout_header.setVisibility(View.GONE);
						lv_sign.setVisibility(View.GONE);
						tv_prompt.setVisibility(View.GONE);
					}
					break;
				}

				// Cleared on every outcome so later loads are not blocked.
				blLoading = false;

			}
		};
		task.execute();
	}

	/**
	 * 解析签到记录
	 */
	private int parseSearchDataList(String jsondata) {
		// Defaults to 1 so a response that fails to parse is treated as success; the view updates
		// below run on the UI thread because onPostExecute calls this.
		int state = 1;
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			state = jsonObject.getInt("state");
			// If "total" is absent, the value from the previous response stays in force.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			int allnum;
			int topnum;
			int signnums;
			String issign;
			if (jsonObject.has("datainfo")) {
				JSONObject datainfo = jsonObject.getJSONObject("datainfo");
				
				allnum = datainfo.getInt("allnum");
				topnum = datainfo.getInt("topnum");
				signnums = datainfo.getInt("signnums");
				issign = datainfo.getString("issign");
				
				// issign "1" means today's check-in is done, so the button is disabled and
				// restyled.
				if(issign.equals("1")){
					btn_sign.setEnabled(false);
					btn_sign.setBackgroundResource(R.drawable.pub_button_not);
					btn_sign.setText(getString(R.string.first_signed));
				}else{
					btn_sign.setEnabled(true);
					btn_sign.setBackgroundResource(R.drawable.pub_button_bg);
					btn_sign.setText(getString(R.string.first_sign));
				}
				
				tv_times.setText(String.valueOf(signnums));
				
				// Ranks 1 to 50 are shown as a place number. Beyond that, the share of users
				// ranked below is shown. For example, allnum 1000 and topnum 200 give (800 / 1000)
				// * 100 = 80, shown as "80%". The float cast keeps the integer division from
				// truncating to 0.
				if(topnum<51){
					tv_num.setText(getString(R.string.first_num));
					tv_placing.setText(String.valueOf(topnum));
					tv_ranking.setText(getString(R.string.first_ranking));
				}else{
					int num = Math.round((float) (allnum - topnum)/allnum*100);
					tv_num.setText(getString(R.string.first_exceed));
					tv_placing.setText(String.valueOf(String.valueOf(num))+"%");
					tv_ranking.setText(getString(R.string.first_user));
				}
			}
			if (jsonObject.has("datalist")) {
				JSONArray jsonArray = jsonObject.getJSONArray("datalist");
				// A fresh load replaces the list; load-more appends to it.
				if (!blLoadMore) {
					dataList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String signtime = item.getString("signtime");
					String reward_points = item.getString("reward_points");
					Map<String, String> map = new HashMap<String, String>();
					map.put("signtime", signtime);
					map.put("reward_points", reward_points);

					// Stops adding rows once dataList reaches total, so a page that overlaps the
					// server total adds no extra rows. With total 0, nothing is added.
					if (dataList.size() < total) {
						dataList.add(map);
					} else {
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * 获取签到记录
	 */
	private String searchDataList() {
		// Builds the SOAP arguments: the DES-encrypted phone, an empty query, the current page and
		// a page size.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String en_mobile = new Config(this).getStringKey("phone");
		try {
			en_mobile = DES.encryptDES(en_mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		// 查询
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("querywords");
		proInfo1.setValue("");
		proInfoList.add(proInfo1);
		// 第几页
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);
		// 每页显示记录数
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// The page size of 10 must match the divisor used in notifyDataListView.
		proInfo3.setValue(10);
		proInfoList.add(proInfo3);
		// Runs on the AsyncTask's background thread; a null return is handled as code 26 by
		// onPostExecute.
		String jsondata = Webservice.getInStance().connectLLH("/interfacetwo/scratch.asmx", "signrecord", proInfoList);
		return jsondata;
	}

	/**
	 * 跟新列表
	 */
	private void notifyDataListView() {
		// Ceiling division by the page size of 10. For example, total 25 gives 3 pages and total
		// 20 gives 2. Total 0 gives 0 pages, so the footer is removed at once.
		int totalPage;
		if ((total % 10) == 0) {
			totalPage = total / 10;
		} else {
			totalPage = (total / 10) + 1;
		}
		dataAdapter.notifyDataSetChanged();
		// After showing page 1 of 3, page becomes 2. On the last page the footer is removed, and
		// only a fresh load puts it back.
		if (page < totalPage) {
			page += 1;
		} else {
			// 已到最后一页，移除加载更多
			lv_sign.removeFooterView(loadmoreView);
		}
	}

	/**
	 * 签到
	 */
	private void sign() {

		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				return SignToday();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null response is ignored; showSign reloads the history only when the server
				// reports state "1".
				if (jsondata != null) {
					showSign(jsondata);
				}
			}
		};
		task.execute();
	}

	/**
	 * 获取签到结果
	 */
	private String SignToday() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String en_mobile = new Config(this).getStringKey("phone");
		try {
			en_mobile = DES.encryptDES(en_mobile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(en_mobile);
		proInfoList.add(proInfo);
		String jsondata = Webservice.getInStance().connectLLH("/interfacetwo/scratch.asmx", "usersignin", proInfoList);
		return jsondata;
	}

	/**
	 * 显示签到结果
	 */
	private void showSign(String jsondata) {
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			if (jsonObject.has("state")) {
				// Here state is compared as a string, unlike the getInt read in
				// parseSearchDataList.
				boolean state = jsonObject.getString("state").trim().equals("1");
				if (state) {
					searchDataTask();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 初始化View
	 */
	private void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivBak = (ImageView) findViewById(R.id.iv_back);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		tvTitle.setText(getString(R.string.first_sign));
		ll_back = (LinearLayout) findViewById(R.id.ll_back);

		layout_header = (LinearLayout) findViewById(R.id.layout_header);
		
		lv_sign = (ListView) findViewById(R.id.lv_sign);
		tv_times = (TextView) findViewById(R.id.tv_times);
		tv_num = (TextView) findViewById(R.id.tv_num);
		tv_placing = (TextView) findViewById(R.id.tv_placing);
		tv_ranking = (TextView) findViewById(R.id.tv_ranking);
		
		// The footer is inflated on its own, so pb_progress and tv_loadmore are looked up inside
		// it rather than in the activity layout.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);

		tv_prompt = (TextView) findViewById(R.id.tv_prompt);

		img_nodata = (ImageView) findViewById(R.id.img_nodata);

		btn_sign = (Button) findViewById(R.id.btn_sign);
		btn_describle = (Button) findViewById(R.id.btn_describle);
		
		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		lv_sign.addFooterView(loadmoreView);
		lv_sign.setOnScrollListener(scrollListener);//注册列表滚动监听事件
		
		layout_header.setVisibility(View.GONE);
		
		dataAdapter = new DataAdapter();
		lv_sign.setAdapter(dataAdapter);
		
		layout_page = LayoutInflater.from(this).inflate(R.layout.pub_page_result, null);
		
		//判断是否登录
		Config config = new Config(Sign.this);
		// Without a stored phone, no initial load runs and the footer stays hidden until a login.
		if (config.getStringKey("phone").trim().equals("")) {
			loadmoreView.setVisibility(View.GONE);
			layout_page.setVisibility(View.GONE);
		}else{
			searchDataTask();
		}
	}

	/**
	 * 列表滚动监听器
	 */
	OnScrollListener scrollListener = new OnScrollListener() {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Only records that the end was reached; the load itself waits for
			// onScrollStateChanged to report idle.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
				// The footer is still attached only while more pages remain, and the last visible
				// position must be the footer itself.
				if (lv_sign.getFooterViewsCount() > 0) {
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						isLastRow = false;
						loadmoreView.setVisibility(View.VISIBLE);
						if (!blLoading) {
							//判断是否登录
							Config config = new Config(Sign.this);
							// Unlike the footer click, this path does not call CheckIfLogin; with
							// no phone, it does nothing.
							if (!config.getStringKey("phone").trim().equals("")) {
								blLoadMore = true;
								blLoading = true;
								searchDataTask();
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * 列表数据适配器
	 */
	private class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts only data rows; ListView accounts for the footer separately.
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (dataList != null ? dataList.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("null")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The ViewHolder cached in the row's tag avoids repeated findViewById calls when a row
			// view is recycled.
			LayoutInflater inflater = LayoutInflater.from(Sign.this);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.first_sign_item, null);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_award = (TextView) convertView.findViewById(R.id.tv_award);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = dataList.get(position);
			// The time shows as an empty string when signtime cannot be parsed.
			holder.tv_time.setText(convertDate(map.get("signtime")).toString());
			holder.tv_award.setText(map.get("reward_points"));
			return convertView;
		}

		/**
		 * 时间格式转换
		 * @param date
		 */
		private String convertDate(String date) {
			// Converts a 14-digit yyyyMMddHHmmss stamp to yyyy-MM-dd HH:mm, dropping the seconds.
			// Null or unparsable input throws from parse, the exception is caught and "" is
			// returned.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date dtDate = null;

			try {
				dtDate = format.parse(date);
			} catch (Exception e) {

				e.printStackTrace();
			}
			if (dtDate == null) {
				return "";
			}

			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			return format1.format(dtDate);
		}

		class ViewHolder {
			TextView tv_time, tv_award;
		}

	}

}
