/*
 * Shows a paged list of group records fetched from a SOAP web service, ten per page, with a footer
 * row for loading more. searchDataListTask runs searchDataList on a worker thread. Its
 * onPostExecute passes the JSON to parseSearchDataList, which fills the shared dataList and total,
 * then switches the progress, prompt and list views by the returned state code. The flags
 * blLoading and blLoadMore are shared by the scroll listener, the footer click, the reload button
 * and the task, and decide whether a fetch appends or replaces. Tapping a row opens GroupResult
 * with that row's buyflow_id and closes this screen.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class GroupList extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Reads dataList directly, so every change to dataList must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private DataAdapter dataAdapter;
	private View loadmoreView;
	private TextView tv_loadmore;
	private LinearLayout ll_back;
	private ProgressBar pb_progress;
	private ListView listView;
	private TextView titlename;
	private ImageView iv_share;

	public View view;

	/**
	 * Sent to the server as the "page" parameter. It is reset to 1 on a full reload and advanced
	 * only after a successful load that leaves more pages.
	 */
	private int page = 1;
	/**
	 * Record count reported by the server. It sets the page count and caps how many rows dataList
	 * may hold.
	 */
	private int total = 0;

	/**
	 * True while the pending fetch should append to dataList instead of replacing it; cleared
	 * after every fetch completes.
	 */
	private boolean blLoadMore = false;
	private boolean isLastRow = false;
	/**
	 * Guards against starting a second fetch while one is still running.
	 */
	private boolean blLoading = false;

	private ImageView img_load_fail, img_nodata;
	private Button btn_reload;
	private TextView tv_prompt;
	private LinearLayout layout_progress, layout_prompt;

	private String shareType = "14";
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	// 滚动到最后一行并停止滚动时加载下一页
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer row, so this becomes true once the footer itself
			// is on screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// State 0 is SCROLL_STATE_IDLE. A footer is present only while more pages remain, so
			// loading stops after the last page.
			if (isLastRow && scrollState == 0
					&& listView.getFooterViewsCount() > 0
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				// Reset so another load needs a fresh scroll to the bottom.
				isLastRow = false;
				if (!blLoading) {
					blLoadMore = true;
					blLoading = true;
					searchDataListTask();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_grouplist);
		initial();
	}

	private void initial() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		titlename = (TextView) findViewById(R.id.tv_title);

		listView = (ListView) findViewById(R.id.lv_list);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) findViewById(R.id.img_load_fail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		loadmoreView = getLayoutInflater().inflate(R.layout.pub_page_loadmore,
				null);

		listView.setOnItemClickListener(this); // 监听点击事件
		iv_share = (ImageView) findViewById(R.id.iv_share);

		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);

		dataAdapter = new DataAdapter();
		// The footer is added before setAdapter, which older Android versions require for footers.
		listView.addFooterView(loadmoreView);
		listView.setAdapter(dataAdapter);

		// 默认检索第一页数据
		searchDataListTask();

		ll_back.setOnClickListener(this);
		iv_share.setOnClickListener(this);

		titlename.setText(getString(R.string.mine_group));
		setOnClick();
	}

	/**
	 * totalPage is total divided by 10, rounded up. For example, total 35 gives 35 % 10 = 5, so
	 * totalPage = 3 + 1 = 4, and the footer is removed after page 4 loads. total 0 gives 0 pages,
	 * so the footer is removed at once.
	 */
	private void notifyDataListView() {
		int totalPage;
		if (total % 10 == 0) {
			totalPage = (total / 10);
		} else {
			totalPage = (total / 10) + 1;
		}

		dataAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		// page moves forward only here, after a success, so a failed load-more retries the same
		// page.
		if (page < totalPage) {
			page++;
		} else {
			listView.removeFooterView(loadmoreView);
		}
	}

	// 绑定监听事件
	private void setOnClick() {
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps during a running fetch are ignored rather than queued.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}

		});
		btn_reload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A reload is a full fetch; onPreExecute resets page to 1 and shows the
				// full-screen progress.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.iv_share:
			// The result of Util.getScreen is passed to PubShare as its image argument.
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(GroupList.this, shareType,
					getString(R.string.mine_group), "", imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(GroupList.this, GroupResult.class);
		bundle.putString("buyflow_id", dataList.get(position).get("buyflow_id"));
		intent.putExtras(bundle);
		startActivity(intent);
		// This list is finished, so leaving GroupResult does not come back to it.
		finish();
	}

	// 从服务器端检索记录数据
	private String searchDataList() {
		// Four SOAP parameters are sent in this order: mobile, page, querywords, count.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo(); // mobile
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, the mobile parameter is sent as an empty string.
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo(); // page
		proInfo1.setName("page");
		proInfo1.setValue(page);
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo(); // querywords
		proInfo2.setName("querywords");
		proInfo2.setValue("");
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo(); // count
		proInfo3.setName("count");
		// Must match the divisor 10 used in notifyDataListView, or the page count goes out of step
		// with the server.
		proInfo3.setValue(10);
		proInfoList.add(proInfo3);

		String jsondata;

		// 当变量debug=true时模拟服务器端返回的数据;否则调用WEBSERVCE返回实际数据
		if (Util.debug) {
			// A fixed response with state 1 and total 35, used while Util.debug is set.
			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'历史订单A','order_time':'20111115','order_status':'1','pay_result':''},"
					+ "{'order_id':'31033','flow_name':'历史订单B','order_time':'20111115','order_status':'2','pay_result':''},"
					+ "{'order_id':'31053','flow_name':'历史订单C','order_time':'20111116','order_status':'3','pay_result':''},"
					+ "{'order_id':'31051','flow_name':'历史订单D','order_time':'20111115','order_status':'4','pay_result':''},"
					+ "{'order_id':'31052','flow_name':'历史订单E','order_time':'20111116','order_status':'5','pay_result':'0'}]}";
		} else {
			// A null or empty result is mapped by onPostExecute to code 26, the connection failure
			// branch.
			jsondata = Webservice.getInStance().connectLLH("/interfacetwo/box.asmx","grouprecord", proInfoList);
		}
		System.out.println("历史订单异步任务---proInfoList==========" + proInfoList
				+ "历史订单jsondata==========" + jsondata);
		return jsondata;
	}

	// 异步任务操作数据----从服务器端检索记录数据
	private void searchDataListTask() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
		// dataList and the views are touched only on the UI thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// A load-more shows only the footer spinner. A full load re-adds the footer if an
				// earlier last page removed it, hides the list behind the progress layout and
				// restarts at page 1.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (listView.getFooterViewsCount() == 0) {// 如果没有底部视图
						listView.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");

					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					page = 1;
				}
			}

			protected String doInBackground(Void... params) {
				// Only the network call runs here; parsing waits for onPostExecute.
				return searchDataList();
			}

			protected void onPostExecute(String jsondata) {
				// 如果没有从WEBSERVICE取回数据,则给ret赋一个不存在的state标签值26
				int ret = 0;
				if (jsondata == null || jsondata.equals("")) {
					ret = 26;
				} else {
					// Parsing also updates total and dataList as side effects, before the switch
					// below picks the UI state.
					Bundle bundle = parseSearchDataList(jsondata);

					String strState = bundle.getString("state");
					// A response with no state, or one cleared by a JSON error, gives 0 and falls
					// into the default branch.
					ret = strState == null ? 0 : Integer.parseInt(strState);
				}

				switch (ret) {
				case 1:// 查询成功
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					// Called after the views are made visible, so the list refreshes and the page
					// counter moves forward only on success.
					notifyDataListView();
					if (!blLoadMore) {
						listView.setSelection(0);// 回到顶部
					}
					break;
				case 4:// 没有查找到数据
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 26:// 链接失败
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Both flags are cleared after every outcome, so the scroll listener, the footer
				// and the reload button can start a new fetch.
				blLoading = false;
				blLoadMore = false;
			}

		}.execute();
	}

	// 解析从WEBSERVICE返回的JSON数据,并且添加到dataList对象中
	private Bundle parseSearchDataList(String jsondata) {
		// Carries only "state". It is emptied on a JSON error, so the caller reads no state.
		Bundle bundle = new Bundle();

		try {
			JSONObject jsonObject = new JSONObject(jsondata);

			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			System.out.println("历史解析状态值state----->" + state);
			if (jsonObject.has("total")) {
				// If "total" is absent, the value from the previous response is kept.
				total = jsonObject.getInt("total");
			}
			System.out.println("totalzongs总条数----->" + total);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				if (!blLoadMore) { // 如果不是加载更多，清空原有数据。
					dataList.clear();
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);

					Map<String, String> map = new HashMap<String, String>();
					// Each field is copied only if present. A JSON null reads as the text "null"
					// and is stored as "", so setText never shows "null".
					if (item.has("buyflow_id")) {
						String buyflow_id = item.getString("buyflow_id");
						map.put("buyflow_id",(buyflow_id != null && !buyflow_id.equals("null")) ? buyflow_id:"");
					}
					if (item.has("buyflow_name")) {
						String buyflow_name = item.getString("buyflow_name");
						map.put("buyflow_name",(buyflow_name != null && !buyflow_name.equals("null")) ? buyflow_name:"");
					}
					if (item.has("tgtime")) {
						String tgtime = item.getString("tgtime");
						map.put("tgtime",(tgtime != null && !tgtime.equals("null")) ? tgtime:"");
					}
					if (item.has("tgres")) {
						String tgres = item.getString("tgres");
						map.put("tgres", (tgres != null && !tgres.equals("null")) ? tgres:"");
					}
					if (item.has("tgdesc")) {
						String tgdesc = item.getString("tgdesc");
						map.put("tgdesc", (tgdesc != null && !tgdesc.equals("null")) ? tgdesc:"");
					}
					// Rows beyond total are dropped. For example, with total 35 and 30 rows held,
					// a page of 10 adds only 5.
					if (dataList.size() < total) {
						dataList.add(map); // 数据添加到dataList之中
					}

					System.out.println("历史订单解析---" + dataList);
				}
			}

		} catch (JSONException e) {
			// Clearing the bundle sends the caller to the default "load failed" branch.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	// 对象(DataAdapter)适配器继承BaseAdapter
	private class DataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts only data rows; the ListView adds the footer on top of this.
			return dataList != null ? dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return dataList != null ? dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, since the records carry no numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder localViewHolder = null;
			final Map<String, String> map = dataList.get(position);
			LayoutInflater inflater = LayoutInflater.from(GroupList.this);

			// New row views are inflated only when there is no recycled view. The holder stored in
			// the tag saves repeating findViewById for each bind.
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.mine_grouplist_item,
						null);
				localViewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				localViewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				localViewHolder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
				localViewHolder.tv_mstate = (TextView) convertView.findViewById(R.id.tv_mstate);
				convertView.setTag(localViewHolder);
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}

			localViewHolder.tv_title.setText(map.get("buyflow_name"));
			// Missing or unparsable times show as an empty string, not raw digits.
			localViewHolder.tv_time.setText(convertDate(map.get("tgtime")));
			localViewHolder.tv_state.setText(map.get("tgres"));
			localViewHolder.tv_mstate.setText(map.get("tgdesc"));
			return convertView;

		}

		class ViewHolder {
			TextView tv_title, tv_time, tv_state,tv_mstate;
		}
	}

	/**
	 * Parses a yyyyMMddHHmmss string and reformats it as yyyy/MM/dd, for example "20111115093000"
	 * becomes "2011/11/15". Any exception, including a null input, leaves dtDate null and returns
	 * "".
	 */
	private String convertDate(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dtDate = null;
		try {
			dtDate = sdf.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dtDate == null) {
			return "";
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
		return sdf1.format(dtDate);
	}

}
