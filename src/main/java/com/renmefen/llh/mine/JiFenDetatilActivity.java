/*
 * Shows a paged list of the user's point records for the current month, fetched from a SOAP web
 * service. onCreate binds the views, starts the first load and wires the listeners. Each load runs
 * searchDataList on a background thread, then parseSearchDataList fills the shared dataList and
 * total, and the returned state code picks which views are shown. blLoadMore and blLoading are set
 * by the footer tap, the reload button and the scroll listener before each searchDataTask call.
 * They decide whether a load appends a page or starts over at page 1, and stop a second load while
 * one is running.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 我的积分——>积分明细
 *
 */
public class JiFenDetatilActivity extends Activity {

	private LinearLayout ll_jfmx_title;// 积分明细列表部分的<线性布局>
	private TextView hasno_hgetjf;// 有积分无积分如何获得?
	private ListView jidetail_list;
	private TextView title_name;
	private View hasnojfView;// 获得积分说明
	private LinearLayout ll_back;
	private ImageView imageview_back;// 返回箭头
	private DataAdapter dataAdapter;
	private TextView tv_loadmore;// 查看更多活动详情
	private TextView tv_login;// 右上角登录按钮
	private ProgressBar pb_progress;
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private ImageView img_load_fail;// 加载失败的imagview
	private ImageView img_nodata;// 暂时还没有数据的imagview
	private TextView tv_prompt;
	private Button btn_reload;

	private View loadmoreView;

	/**
	 * True means the next load appends a page under the footer; false means a fresh load that
	 * resets page to 1 and shows the full-screen progress layout.
	 */
	private boolean blLoadMore = false;
	/**
	 * Set before a triggered load and cleared at the end of onPostExecute in every branch; the
	 * footer tap and the scroll trigger check it so loads never overlap.
	 */
	private boolean blLoading = false;

	/**
	 * One-based page number sent to the service. It is reset in onPreExecute for a fresh load and
	 * advanced only in notifyDataListView after a successful load.
	 */
	private int page = 1;
	/**
	 * Record count reported by the last response that carried it; it caps dataList and sets the
	 * page count.
	 */
	private int total = 0;
	private String strState;
	private String strname;
	/**
	 * Shared by the parser and the adapter, and only changed in onPostExecute on the UI thread.
	 * Each map holds jfabstract, process_time and income, with "" in place of the text "null".
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_jifendetatil);

		findView();
		// blLoadMore is still false here, so the first load is a fresh one that resets page to 1.
		searchDataTask();
		setOnClick();
	}

	private void setOnClick() {
		hasno_hgetjf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(JiFenDetatilActivity.this,
						JiFenInstructions.class);
				startActivity(intent);
			}
		});

		loadmoreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the footer loads the next page unless a load is already running.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataTask();
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing blLoadMore makes onPreExecute reset page to 1 and re-add the footer if
				// the last page had removed it.
				blLoadMore = false;
				blLoading = true;
				searchDataTask();
			}
		});
		// 返回上一界面
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
	}

	/**
	 * Loads a page of point records in the background and updates the views
	 */
	private void searchDataTask() {

		// onPreExecute and onPostExecute run on the UI thread, so all view changes happen there;
		// only the web service call runs in doInBackground.
		new AsyncTask<Void, Void, String>() {

			protected void onPreExecute() {

				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// notifyDataListView removes the footer once the last page is shown, so a
					// fresh load puts it back.
					if (jidetail_list.getFooterViewsCount() == 0) {
						jidetail_list.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多活动详情");

					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					jidetail_list.setVisibility(View.GONE);

					// Reset here because onPreExecute finishes before doInBackground reads page.
					page = 1;
				}
			}

			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			protected void onPostExecute(String jsondata) {
				int ret;

				// A null response is mapped to 26, the network-error branch.
				if (jsondata == null) {
					ret = 26;
				} else {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					// A parse failure clears the bundle, so the state is null and ret 0 falls
					// through to the default load-failure branch.
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}

				// For example, state "1" shows the list, "4" shows the how-to-get-points view, a
				// null response shows the network message, and any other code shows the
				// load-failure prompt.
				switch (ret) {

				case 1: // SearchDataList this id is successfully get

					System.out.println("解析成功");

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多活动详情");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						System.out.println("=====显示listview");
						hasnojfView.setVisibility(View.GONE);
						ll_jfmx_title.setVisibility(View.VISIBLE);
						jidetail_list.setVisibility(View.VISIBLE);

					}

					// Only a successful load advances page, so a failed load-more retries the same
					// page on the next tap or scroll.
					notifyDataListView();

					// Only a fresh load jumps to the top; appended pages keep the current scroll
					// position.
					if (!blLoadMore)
						jidetail_list.setSelection(0);
					break;

				case 4: // We can not find the label from the server

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						// 网络错误、没有数据等
						layout_prompt.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);

						img_load_fail.setVisibility(View.GONE);// 加载失败的图标
						img_nodata.setVisibility(View.GONE);// 没有数据的图标

						hasnojfView.setVisibility(View.GONE);
						ll_jfmx_title.setVisibility(View.GONE);
						jidetail_list.setVisibility(View.GONE);

						tv_prompt.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
						// For a fresh load that finds nothing, only the how-to-get-points view
						// ends up visible.
						hasnojfView.setVisibility(View.VISIBLE);
					}
					break;

				case 26: // Network connection error

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						// 加载失败
						layout_prompt.setVisibility(View.VISIBLE);
						jidetail_list.setVisibility(View.GONE);
						ll_jfmx_title.setVisibility(View.GONE);

						img_nodata.setVisibility(View.GONE);// 没有数据的图标
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;

				default: // Load data failure

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						// 加载失败
						layout_prompt.setVisibility(View.VISIBLE);
						jidetail_list.setVisibility(View.GONE);
						ll_jfmx_title.setVisibility(View.GONE);

						img_nodata.setVisibility(View.GONE);// 没有数据的图标
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}

				// Cleared in every branch so the footer and the scroll listener can trigger the
				// next load.
				blLoading = false;
			}

		}.execute();
	}

	/**
	 * Parses the point record list
	 * 
	 * @param jsondata
	 * @return bundle holding the "state" value
	 */
	private Bundle parseSearchDataList(String jsondata) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// getString throws if "state" is absent, and the catch below then empties the bundle.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// If total is absent, the value from the previous response stays.
			if (jsonObject.has("total"))
				total = jsonObject.getInt("total");

			if (jsonObject.has("data")) {

				JSONArray jsonArray = jsonObject.getJSONArray("data");

				// The list is cleared only for a fresh load that returns a data array; load-more
				// appends to it.
				if (!blLoadMore)
					dataList.clear();

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject item = jsonArray.getJSONObject(i);

					String jfabstract = item.getString("jfabstract");// 积分摘要
					String process_time = item.getString("process_time");// 发生时间
					// (精确到秒)：（格式：20140123231529）
					String income = item.getString("income");// 积分值

					Map<String, String> map = new HashMap<String, String>();
					map.put("jfabstract", jfabstract != null
							&& !jfabstract.equals("null") ? jfabstract : "");

					map.put("process_time", process_time != null
							&& !process_time.equals("null") ? process_time : "");

					map.put("income",
							income != null && !income.equals("null") ? income
									: "");

					// Caps the list at total. With total 65, at most 65 rows are kept even if
					// later pages repeat records.
					if (dataList.size() < total)
						dataList.add(map);
				}
			}

		} catch (JSONException e) {
			// Clearing removes the state already stored, so the caller sees a null state. Rows
			// added before the exception stay in dataList.
			bundle.clear();
			e.printStackTrace();
		}

		return bundle;
	}

	/**
	 * Query the data list of the module
	 * 
	 * @return
	 */
	private String searchDataList() {

		String jsondata;
		String method = Util.UserPointForPager_url;
		String url = new StringBuilder(String.valueOf(
				Util.second_level_point)).append(Util.third_level_point)
				.toString();

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, an empty string is sent as the mobile value.
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		Calendar c = Calendar.getInstance();
		// The month is zero-padded to two digits, so month 3 becomes "03".
		String year = new StringBuilder(String.valueOf(
				c.get(Calendar.YEAR))).toString();
		String month = new StringBuilder(String.valueOf(c.get(Calendar.MONTH) + 1)).toString();
		if (month.length() == 1) {
			month = "0" + month;
		}
		String day = new StringBuilder(String.valueOf(c.get(Calendar.DATE))).toString();
		if (day.length() == 1)
			day = "0" + day;
		// Only year and month form ymonth in yyyyMM form, so only the current month's records are
		// requested.
		String StrTime = new StringBuilder(String.valueOf(year)).append(month)
				.toString();

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("ymonth");
		proInfo1.setValue(StrTime);
		proInfoList.add(proInfo1);

		// 第几页，默认1
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);

		// 每页多少条，默认10
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// A page size of 10 matches the divisor used in notifyDataListView.
		proInfo3.setValue(10);
		proInfoList.add(proInfo3);

		// In debug mode a fixed sample response is returned instead of calling the service.
		if (Util.debug) {
			jsondata = "{state:1, total:65, data:[{jfabstract:'1', process_time:'830', income:'', use:'60', date:'2014-07-18'},"
					+ "{jfabstract:'2', process_time:'1230', income:'', use:'40', date:'2014-07-21'},"
					+ "{jfabstract:'3', process_time:'1810', income:'', use:'160', date:'2014-08-08'},"
					+ "{jfabstract:'7', process_time:'16:40', income:'', use:'50', date:'2014-09-15'}]}";

		} else {
			Webservice ws = Webservice.getInStance();
			// onPostExecute treats a null return from this call as a network error.
			jsondata = ws.connectLLH(url, method, proInfoList);
		}
		System.out.println("我的积分明细记录jsondata----->" + jsondata + "我的积分明细记录proInfoList----->"
				+ proInfoList);
		return jsondata;

	}

	/**
	 * Notify the list view
	 */
	private void notifyDataListView() {

		// Ceiling division: total 65 gives 7 pages, and total 60 gives 6.
		int totalPage = total % 10 == 0 ? total / 10 : total / 10 + 1;
		dataAdapter.notifyDataSetChanged();
		// Once the last page is loaded, page stays put and the footer is removed. The scroll
		// listener checks the footer count, so no further load-more starts.
		if (page < totalPage)
			page++;
		else
			jidetail_list.removeFooterView(loadmoreView);
	}

	private void findView() {

		title_name = (TextView) findViewById(R.id.tv_title);// 标题
		ll_back = (LinearLayout) findViewById(R.id.ll_back);// 左上角返回
		imageview_back = (ImageView) findViewById(R.id.iv_back);// 返回箭头

		ll_jfmx_title = (LinearLayout) findViewById(R.id.ll_jfmx_title);
		jidetail_list = (ListView) findViewById(R.id.jidetail_list);
		hasnojfView = findViewById(R.id.hasnojf_layout);
		hasno_hgetjf = (TextView) findViewById(R.id.hasno_hgetjf);// 积分如何获得

		// The footer is inflated once, with no parent, and holds the progress bar and the
		// load-more text used by every load.
		loadmoreView = LayoutInflater.from(this).inflate(
				R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore); // 查看更多活动详情

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) findViewById(R.id.img_lodfail);// 加载失败的图标
		img_nodata = (ImageView) findViewById(R.id.img_nodata);// 没有数据的图标
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);

		img_nodata = (ImageView) findViewById(R.id.img_nodata);// 没有数据的图标

		tv_login = (TextView) findViewById(R.id.tv_login);// 右上角登录
		jidetail_list.addFooterView(loadmoreView);
		jidetail_list.setOnScrollListener(scrollListener);

		title_name.setText("积分记录");
		tv_login.setVisibility(View.GONE);

		ll_jfmx_title.setVisibility(View.GONE);

		// The adapter reads dataList directly, so it must be notified after each parse, which
		// notifyDataListView does.
		dataAdapter = new DataAdapter();
		jidetail_list.setAdapter(dataAdapter);
		jidetail_list.setOnScrollListener(scrollListener);

	}

	private class DataAdapter extends BaseAdapter {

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

			ViewHolder localViewHolder;
			LayoutInflater inflater = LayoutInflater
					.from(JiFenDetatilActivity.this);

			// New rows store their TextViews in a ViewHolder on the tag, and recycled rows reuse
			// them instead of searching again.
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.mine_jifendetail_item,
						null);

				localViewHolder.tv_zhaiyao = (TextView) convertView
						.findViewById(R.id.tv_zhaiyao);
				localViewHolder.tv_datatime = (TextView) convertView
						.findViewById(R.id.tv_datatime);
				localViewHolder.tv_jifengzhi = (TextView) convertView
						.findViewById(R.id.tv_jifengzhi);
				convertView.setTag(localViewHolder);
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> map = dataList.get(position);
			String strjfabstract = map.get("jfabstract");
			if (strjfabstract != null && !strjfabstract.equals("null")
					&& !strjfabstract.equals("")) {
				localViewHolder.tv_zhaiyao.setText(strjfabstract);
			} else {
				localViewHolder.tv_zhaiyao.setText("");
			}

			String strincome = map.get("income");
			// 积分值
			if (!strincome.equals("") && strincome != null
					&& !strincome.equals("null")) {
				localViewHolder.tv_jifengzhi.setText(strincome);
			} else {
				localViewHolder.tv_jifengzhi.setText("");
			}

			String time = map.get("process_time");
			// process_time is expected in the yyyyMMddHHmmss form. The first 12 characters become
			// "yyyy-MM-dd   HH:mm" with the seconds dropped. A non-empty value shorter than 12
			// characters makes substring throw.
			if (!(time == null || time.equals("null") || time.equals(""))) {
				String year = time.substring(0, 4);
				String month = time.substring(4, 6);
				String day = time.substring(6, 8);
				String hour = time.substring(8, 10);
				String min = time.substring(10, 12);
				time = new StringBuilder(String.valueOf(year)).append("-")
						.append(month).append("-").append(day).append("   ")
						.append(hour).append(":").append(min).toString();
			}

			// 日期
			if (time != null && !time.equals("null") && !time.equals("")) {
				localViewHolder.tv_datatime.setText(time);
			} else {
				localViewHolder.tv_datatime.setText("");
			}

			return convertView;
		}

		/**
		 * Attached to each row view as its tag, so getView can reach the row's TextViews directly.
		 */
		class ViewHolder {
			TextView tv_id;
			TextView tv_zhaiyao;
			TextView tv_datatime;
			TextView tv_jifengzhi;
		}
	}

	/**
	 * Set by onScroll when the bottom is reached and cleared once onScrollStateChanged acts on it,
	 * so each time the list settles at the bottom it triggers at most one load.
	 */
	private boolean isLastRow = false;
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// The footer is present only while pages remain. Because getCount includes the
				// footer, the last visible position equals count - 1 only when the footer row is
				// on screen.
				if (jidetail_list.getFooterViewsCount() > 0
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					isLastRow = false;

					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchDataTask();
					}
				}
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// totalItemCount counts the footer too, so this holds when the last row or the footer
			// is visible. The check against zero ignores an empty list.
			if ((firstVisibleItem + visibleItemCount) == totalItemCount
					&& totalItemCount > 0)
				isLastRow = true;
		}
	};

}
