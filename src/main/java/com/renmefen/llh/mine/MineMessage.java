/*
 * Shows a paged list of messages for the user's mobile number, fetched from a SOAP web service,
 * and lets the user open a message or delete it with a long press. searchDataListTask runs
 * searchDataList off the UI thread. Its onPostExecute passes the JSON to parseSearchDataList,
 * which fills dataList and total, and then to notifyDataListView, which either advances page or
 * drops the "more" footer. The flags blLoadMore and blLoading are shared by the footer click, the
 * scroll listener and the reload button, and every search outcome resets both. A delete first
 * saves the chosen send_id and position in fields, then runs deleteDataListTask once the confirm
 * dialog is accepted.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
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

public class MineMessage extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public View view;
	private ImageView iv_back;
	private TextView titlename;
	private Button btn_reload;
	private ListView listView;
	private TextView tv_loadmore, tv_login;
	private View loadmoreView;
	private ProgressBar pb_progress;
	private android.widget.LinearLayout layout_progress, layout_prompt;
	private TextView tv_prompt;
	private ImageView img_load_fail, img_nodata;
	private String sys_Id;
	/**
	 * 1-based page number sent as "page". A full reload resets it to 1, and each successful
	 * response advances it until the last page.
	 */
	private int page = 1;
	/**
	 * Count of all messages as reported by the server, overwritten by every parsed response that
	 * has "total". It sets the page count and caps the size of dataList.
	 */
	private int total = 0;
	/**
	 * True means the next request appends a page to dataList. False means a full reload that
	 * clears dataList and restarts at page 1.
	 */
	private boolean blLoadMore = false;
	private boolean isLastRow = false;
	/**
	 * Set before a search starts and cleared in its onPostExecute, so the footer click and the
	 * scroll listener never start a second search while one is running.
	 */
	private boolean blLoading = false;
	/**
	 * Position picked by the last long press, removed from dataList when the delete succeeds.
	 */
	private int item;
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private DataAdapter dataAdapter;
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Marks when the last adapter row, footer included, is on screen, e.g. first 5 +
			// visible 6 == total 11.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// State 0 is the idle scroll state. Loading more also needs the footer still attached,
			// because it is removed once the last page is shown.
			if (isLastRow && scrollState == 0
					&& listView.getFooterViewsCount() > 0
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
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
		this.setContentView(R.layout.mine_message);
		initial();
	}

	private void initial() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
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
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		pb_progress = (ProgressBar) loadmoreView
				.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		tv_login = (TextView) this.findViewById(R.id.tv_login);
		tv_login.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();
		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		listView.addFooterView(loadmoreView);
		listView.setAdapter(dataAdapter);
		// First load runs with blLoadMore false, so it takes the full-reload path.
		searchDataListTask();
		iv_back.setOnClickListener(this);
		titlename.setText("系统消息");
		setOnClick();
	}

	private void notifyDataListView() {
		// Ceiling division by the page size of 10: total 35 gives 4 pages, total 30 gives 3, and
		// total 0 gives 0, which removes the footer at once.
		int totalPage = total % 10 == 0 ? total / 10 : total / 10 + 1;
		dataAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		// page still holds the page just loaded, so with 4 pages, loading page 4 removes the
		// footer and pages 1–3 move page on to the next one.
		if (page < totalPage) {
			page = page + 1;
		} else {
			listView.removeFooterView(loadmoreView);
		}
	}

	private void setOnClick() {
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores taps while a search is running, so a page is never requested twice.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});
		btn_reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reload starts a full reload without checking blLoading.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * position is used directly as an index into dataList, and the message's send_id is handed to
	 * MessageDetail.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, MessageDetail.class);
		intent.putExtra("send_id", dataList.get(position).get("send_id"));
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The dialog callback runs later, so the id and position are kept in fields for
		// deleteDataListTask. Returning true consumes the long press, so the item click does not
		// fire as well.
		sys_Id = dataList.get(position).get("send_id");
		item = position;
		Log.v("删除条目", String.valueOf(item));
		new AlertDialog.Builder(this)
				.setTitle("删除提示框")
				.setMessage("确认删除该数据？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteDataListTask();
							}
						}).setNegativeButton("取消", null).show();
		return true;
	}

	private String searchDataList() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			Log.v("phone", Variable.SYS_MOBILE);
			// The mobile number is sent DES-encrypted. If encryption throws, an empty string is
			// sent instead.
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("page");
		proInfo1.setValue(page);
		proInfoList.add(proInfo1);
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("count");
		// Page size 10 must stay equal to the divisor in notifyDataListView, or the page count
		// will not match the server's pages.
		proInfo2.setValue(10);
		proInfoList.add(proInfo2);
		String jsondata = "";
		// In debug mode a fixed response with state 1 and total 35 is used and no request is made.
		if (Util.debug == true) {
			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'历史订单A','order_time':'20111115','order_status':'1','pay_result':''},"
					+ "{'order_id':'31033','flow_name':'历史订单B','order_time':'20111115','order_status':'2','pay_result':''},"
					+ "{'order_id':'31053','flow_name':'历史订单C','order_time':'20111116','order_status':'3','pay_result':''},"
					+ "{'order_id':'31051','flow_name':'历史订单D','order_time':'20111115','order_status':'4','pay_result':''},"
					+ "{'order_id':'31052','flow_name':'历史订单E','order_time':'20111116','order_status':'5','pay_result':'0'}]}";
		} else {
			// The raw reply is returned unchanged. The caller treats null or empty as a network
			// failure, code 26.
			jsondata = Webservice.getInStance().connectLLH(
					"/interfacetwo/msg.asmx", "msgquery", proInfoList);
		}
		System.out.println("历史订单异步任务---proInfoList==========" + proInfoList
				+ "历史订单jsondata==========" + jsondata);
		return jsondata;
	}

	private String deleteDataList(String sysId) {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			Log.v("phone", Variable.SYS_MOBILE);
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		PropertyInfo proInfo1 = new PropertyInfo();
		// The delete request identifies the message by the send_id saved in onItemLongClick.
		proInfo1.setName("send_id");
		proInfo1.setValue(sysId);
		proInfoList.add(proInfo1);
		String jsondata = "";
		if (Util.debug == true) {
			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'历史订单A','order_time':'20111115','order_status':'1','pay_result':''},"
					+ "{'order_id':'31033','flow_name':'历史订单B','order_time':'20111115','order_status':'2','pay_result':''},"
					+ "{'order_id':'31053','flow_name':'历史订单C','order_time':'20111116','order_status':'3','pay_result':''},"
					+ "{'order_id':'31051','flow_name':'历史订单D','order_time':'20111115','order_status':'4','pay_result':''},"
					+ "{'order_id':'31052','flow_name':'历史订单E','order_time':'20111116','order_status':'5','pay_result':'0'}]}";
		} else {
			jsondata = Webservice.getInStance().connectLLH(
					"/interfacetwo/msg.asmx", "msgdel", proInfoList);
		}
		System.out.println("删除---proInfoList==========" + proInfoList
				+ "删除jsondata==========" + jsondata);
		return jsondata;
	}

	private void deleteDataListTask() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			protected void onPreExecute() {
				// Deletion reuses the footer's spinner and text to show progress.
				pb_progress.setVisibility(View.VISIBLE);
				tv_loadmore.setText("正在删除……请稍后");
			}

			protected String doInBackground(Void... params) {
				return deleteDataList(sys_Id);
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// Codes: empty reply gives 26. Otherwise the reply's "state" is used, and a reply
				// whose parse failed has no "state" and gives 0. A state that is not a number
				// makes Integer.parseInt throw.
				if (jsondata == null || jsondata.equals("")) {
					ret = 26;
				} else {
					String strState = parseSearchDataList(jsondata).getString(
							"state");
					ret = strState == null ? 0 : Integer.parseInt(strState);
				}
				switch (ret) {
				case 1:
					Toast.makeText(MineMessage.this, "删除成功",
							Toast.LENGTH_LONG).show();
					// Removes the row at the position saved by the long press, then redraws the
					// list.
					dataList.remove(item);
					dataAdapter.notifyDataSetChanged();
					break;
				case 0:
					Toast.makeText(MineMessage.this, "删除失败",
							Toast.LENGTH_LONG).show();
					break;
				case 26:
					// Network failure hides the whole list and shows the error prompt with the
					// reload button.
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					img_nodata.setVisibility(View.GONE);
					img_load_fail.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
					tv_prompt.setText("网络连接失败,请检查您的网络");
					break;
				default:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					img_nodata.setVisibility(View.GONE);
					img_load_fail.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
					tv_prompt.setText("删除错误");
					break;
				}
			}
		};
		task.execute();
	}

	private void searchDataListTask() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				// Load-more only shows the footer spinner. A full reload puts back a footer
				// removed on the last page, shows the central progress view and resets page to 1.
				// That reset happens before doInBackground builds the request.
				if (blLoadMore == true) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (listView.getFooterViewsCount() == 0) {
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
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// Same state mapping as in deletion: empty reply 26, missing "state" 0, otherwise
				// the server's number.
				if (jsondata == null || jsondata.equals("")) {
					ret = 26;
				} else {
					String strState = parseSearchDataList(jsondata).getString(
							"state");
					ret = strState == null ? 0 : Integer.parseInt(strState);
				}
				switch (ret) {
				case 1:
					if (blLoadMore == true) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					notifyDataListView();
					if (blLoadMore == false) {
						// Only a full reload scrolls back to the first row. Appended pages keep
						// the current scroll position.
						listView.setSelection(0);
					}
					break;
				// State 4 means no matching messages. On a full reload it shows the no-data image
				// and hides the reload button.
				case 4:
					if (blLoadMore == true) {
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
				case 26:
					if (blLoadMore == true) {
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
					if (blLoadMore == true) {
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
				// Both flags are cleared after every outcome, so a later footer click or scroll
				// can start the next search.
				blLoading = false;
				blLoadMore = false;
			}
		};
		task.execute();
	}

	/**
	 * Returns a Bundle holding only "state". total and dataList are updated as a side effect.
	 * Delete replies go through this too, so any "total" or "data" they carry is applied in the
	 * same way. On JSONException the Bundle is cleared, so the caller sees no state, while rows
	 * already added stay in dataList.
	 */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			System.out.println("历史解析状态值state----->" + state);
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			System.out.println("totalzongs总条数----->" + total);
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// Only a full reload clears the list. Load-more appends to it.
				if (blLoadMore == false) {
					dataList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					if (item.has("eventid")) {
						String eventid = item.getString("eventid");
						// getString turns a JSON null into the text "null", which is stored as an
						// empty string. The same applies to the fields below.
						map.put("eventid",
								eventid == null || eventid.equals("null") ? ""
										: eventid);
					}
					if (item.has("send_id")) {
						String send_id = item.getString("send_id");
						map.put("send_id",
								send_id == null || send_id.equals("null") ? ""
										: send_id);
					}
					if (item.has("eventtitle")) {
						String eventtitle = item.getString("eventtitle");
						map.put("eventtitle",
								eventtitle == null || eventtitle.equals("null") ? ""
										: eventtitle);
					}
					if (item.has("send_time")) {
						String send_time = item.getString("send_time");
						map.put("send_time",
								send_time == null || send_time.equals("null") ? ""
										: send_time);
					}
					if (item.has("contents")) {
						String contents = item.getString("contents");
						map.put("contents",
								contents == null || contents.equals("null") ? ""
										: contents);
					}
					if (item.has("type")) {
						String type = item.getString("type");
						// Type codes 1–4 become display labels. Any other value is kept as sent.
						if (type.equals("1")) {
							type = "系统消息";
						}
						if (type.equals("2")) {
							type = "自己流量不足提醒 ";
						}
						if (type.equals("3")) {
							type = "他人流量不足提醒";
						}
						if (type.equals("4")) {
							type = "其他消息";
						}
						map.put("type", type == null || type.equals("null") ? ""
								: type);
					}
					// Rows beyond total are dropped. With total 35 and 34 rows already held, only
					// the first row of a 10-row page is kept.
					if (dataList.size() < total) {
						dataList.add(map);
					}
					System.out.println("历史订单解析---" + dataList);
				}
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	// 重新设置时间格式
	private String convertDate(String date) {

		// Expects a yyyyMMddHHmmss stamp and returns yyyy/MM/dd, e.g. 20111115093000 becomes
		// 2011/11/15. A null or unparsable value is caught and gives "".
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dtDate = null;
		try {
			dtDate = format.parse(date);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (dtDate == null) {
			return "";
		}
		SimpleDateFormat simple = new SimpleDateFormat("yyyy/MM/dd");
		return simple.format(dtDate);
	}

	/**
	 * Reads dataList directly, so every change to dataList must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private class DataAdapter extends BaseAdapter {
		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		public Object getItem(int position) {
			return dataList != null ? dataList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a
		 * row is first inflated. Each row shows the type label as title, eventtitle as content and
		 * the reformatted send_time.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			Map<String, String> map = dataList.get(position);
			LayoutInflater inflater = LayoutInflater.from(MineMessage.this);
			ViewHolder localViewHolder;
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.mine_message_item, null);
				localViewHolder.tv_message_title = (TextView) convertView
						.findViewById(R.id.tv_message_title);
				localViewHolder.tv_message_content = (TextView) convertView
						.findViewById(R.id.tv_message_content);
				localViewHolder.tv_message_time = (TextView) convertView
						.findViewById(R.id.textView1);
				convertView.setTag(localViewHolder);
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}
			localViewHolder.tv_message_title.setText(map.get("type"));
			localViewHolder.tv_message_content.setText(map.get("eventtitle"));
			localViewHolder.tv_message_time.setText(convertDate(map
					.get("send_time")));
			return convertView;
		}

		/**
		 * Caches the three text views of one row layout.
		 */
		class ViewHolder {
			TextView tv_message_title, tv_message_content, tv_message_time;
		}
	}
}
