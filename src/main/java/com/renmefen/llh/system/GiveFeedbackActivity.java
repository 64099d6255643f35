/*
 * Shows the user's earlier feedback in a paged ListView and lets them send new feedback, using
 * SOAP parameters sent through ConnectWebservice2, or canned JSON when Util.debug is set.
 * searchDataTask runs searchDataList off the main thread, and parseSearchDataList fills the shared
 * dataList and total. onPostExecute then uses the numeric state to choose between the list, the
 * empty prompt and the error layouts. The paging fields page, total, blLoadMore and blLoading are
 * set by the footer click, the reload button, the scroll listener and saveTask before they call
 * searchDataTask. blLoadMore must be set first, because both the pre-execute step and the parser
 * read it.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 在线反馈
 */
public class GiveFeedbackActivity extends Activity {
	private TextView title_name;
	private ImageView imageview_back;
	private Button btn_sendfb;
	private EditText input_fbcontent;
	private LinearLayout ll_back;
	private ListView lv_feedback;
	private DataAdapter dataAdapter;

	/**
	 * Footer row under the list; it is removed once the last page is shown and added again when a
	 * fresh load starts.
	 */
	private View loadmoreView; // 加载更多视图
	private TextView tv_tishiyu, tv_loadmore; // 提示语
	private ProgressBar pb_progress; // 加载更多进度
	/**
	 * Holds the next page number to request: it starts at 1, is reset to 1 on a fresh load, and
	 * grows only after a successful page.
	 */
	private int page = 1; // 查询页数
	/**
	 * Total row count reported by the server; used to work out the page count and to cap dataList.
	 */
	private int total = 0; // 数据总数
	/**
	 * True when the next search appends a page, false when it replaces the list from page one.
	 */
	private boolean blLoadMore = false; // 是否加载更多数据
	/**
	 * Set by the click and scroll handlers before a search and cleared in onPostExecute, so only
	 * one load-more runs at a time.
	 */
	private boolean blLoading = false; // 是否正在加载数据
	/**
	 * Shared by the parser, which fills it off the main thread, and by DataAdapter, which reads it
	 * on the main thread.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>(); // 数据列表

	private LinearLayout layout_progress; // 提示视图
	private LinearLayout layout_prompt; // 提示视图
	private TextView tv_prompt; // 提示语
	private Button btn_reload; // 重新加载按钮
	private ImageView img_nodata;
	private LinearLayout ll_send_feedinfo;
	private View viewline;

	/**
	 * Set by onScroll when the last row is on screen, and read and cleared in
	 * onScrollStateChanged.
	 */
	private boolean isLastRow = false; // listview是否滑动到最后一行。
	private String id = ""; // 新增反馈返回的id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		findView();
		setOnclick();
		// The first load runs with blLoadMore false, so it shows the full-screen progress layout
		// rather than the footer spinner.
		searchDataTask();
	}

	/**
	 * 查询反馈列表
	 */
	private void searchDataTask() {
		// Each call builds a new one-shot AsyncTask, because an AsyncTask instance can be executed
		// only once.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				if (blLoadMore) { // 加载更多
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else { // 加载数据，并初始化变量
					// The footer is added again here because notifyDataListView removes it after
					// the last page, and a reload must be able to page again.
					if (lv_feedback.getFooterViewsCount() == 0)
						lv_feedback.addFooterView(loadmoreView);
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多活动详情");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_feedback.setVisibility(View.GONE);
					// A fresh load always starts from page one, whatever page the previous load
					// reached.
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Result codes used below: 1 means success, 4 means no results, 23 is a local code
				// for a null response (network failure), and any other value counts as a server
				// error.
				int ret;
				if (jsondata == null) {
					ret = 23;
				} else {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					// A parse failure clears the bundle, so the state is null and this becomes 0,
					// which falls through to the server-error branch.
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 1: // 解析成功
					System.out.println("解析成功");

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多活动详情");
					} else {
						tv_tishiyu.setVisibility(View.GONE);
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						System.out.println("=====显示listview");
						lv_feedback.setVisibility(View.VISIBLE);
						ll_send_feedinfo.setVisibility(View.VISIBLE);
						viewline.setVisibility(View.VISIBLE);
					}
					notifyDataListView();
					// Only a fresh load scrolls back to the top; after a load-more the user stays
					// where they were reading.
					if (!blLoadMore) {
						lv_feedback.setSelection(0);
					}
					break;
				case 4: // 没用查询结果
					System.out.println("没用查询结果");

					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						lv_feedback.setVisibility(View.GONE);
						tv_tishiyu.setVisibility(View.VISIBLE);
						ll_send_feedinfo.setVisibility(View.VISIBLE);
						viewline.setVisibility(View.VISIBLE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 23: // 网络错误
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_feedback.setVisibility(View.GONE);
						tv_tishiyu.setVisibility(View.GONE);
						ll_send_feedinfo.setVisibility(View.GONE);
						viewline.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				// On a full load this hides the send box and shows the reload prompt; on a
				// load-more it only changes the footer text.
				default: // 服务端错误
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_feedback.setVisibility(View.GONE);
						tv_tishiyu.setVisibility(View.GONE);
						ll_send_feedinfo.setVisibility(View.GONE);
						viewline.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Cleared on every outcome, so a failed load does not block the next footer click
				// or scroll.
				blLoading = false;
			}

		}.execute();
	}

	/**
	 * 通知listview刷新
	 */
	private void notifyDataListView() {
		// Rounds the page count up at 20 rows per page. For example, total 54 gives 54 % 20 = 14,
		// so there are 2 + 1 = 3 pages.
		int totalPage;
		if ((total % 20) == 0) {
			totalPage = (total / 20);
		} else {
			totalPage = (total / 20) + 1;
		}
		dataAdapter.notifyDataSetChanged();
		// With 3 pages, page goes 1→2→3 after each successful load. When page 3 has loaded, page
		// is no longer below 3, so the footer is removed and no further pages are offered.
		if (page < totalPage) {
			page++;
		} else {
			lv_feedback.removeFooterView(loadmoreView);
		}
	}

	/**
	 * 解析在线反馈列表
	 * 
	 * @param jsondata
	 * @return
	 */
	private Bundle parseSearchDataList(String jsondata) {
		// The returned bundle carries only "state"; total and dataList are updated directly as
		// side effects.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);

			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			/** 解析记录总数 */
			if (jsonObject.has("total")) {
				// total is read before the rows, so the size cap in the loop below uses this
				// response's count.
				total = jsonObject.getInt("total");
			}

			/** 解析反馈列表 */
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// A fresh load replaces the list and a load-more appends to it. A response without
				// "data" leaves the existing rows untouched.
				if (!blLoadMore)
					dataList.clear(); // 不是加载更多，则清空反馈列表
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String rid = item.getString("rid");
					String mobile = item.getString("mobile");
					String order_id = item.getString("order_id");
					String title = item.getString("title");
					String make_date = item.getString("make_date");
					String status = item.getString("status");
					String replycontent = item.getString("replycontent");

					// Any field whose text is the literal string "null" is stored as an empty
					// string, so every row map holds all seven keys.
					Map<String, String> map = new HashMap<String, String>();
					if (order_id != null && !rid.equals("null")) {
						map.put("rid", rid);
					} else {
						rid = "";
						map.put("rid", rid);
					}
					if (mobile != null && !mobile.equals("null")) {
						map.put("mobile", mobile);
					} else {
						mobile = "";
						map.put("mobile", mobile);
					}
					if (order_id != null && !order_id.equals("null")) {
						map.put("order_id", order_id);
					} else {
						order_id = "";
						map.put("order_id", order_id);
					}
					if (title != null && !title.equals("null")) {
						map.put("title", title);
					} else {
						title = "";
						map.put("title", title);
					}
					if (make_date != null && !make_date.equals("null")) {
						map.put("make_date", make_date);
					} else {
						make_date = "";
						map.put("make_date", make_date);
					}
					if (status != null && !status.equals("null")) {
						map.put("status", status);
					} else {
						status = "";
						map.put("status", status);
					}
					if (replycontent != null && !replycontent.equals("null")) {
						map.put("replycontent", replycontent);
					} else {
						replycontent = "";
						map.put("replycontent", replycontent);
					}
					// Caps the list at total. With total 54, three pages of 20, 20 and 14 rows
					// fill it to 54, and any further rows are dropped.
					if (dataList.size() < total) {
						dataList.add(map);
					}

				}
			}
		} catch (JSONException e) {
			// If the JSON or any row fails to parse, "state" is removed so the caller reports an
			// error. Rows parsed before the failure stay in dataList.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 查询在线反馈ListView web服务
	 * 
	 * @return
	 */
	private String searchDataList() {
		// Builds the request parameters mobile, page and count, and returns the raw JSON, or
		// whatever connectLLH returns (onPostExecute treats null as a network error).
		String jsondata;
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");

		String str = "";
		try {
			// The phone number is sent after passing through DES.encryptDES. If that throws, the
			// parameter value stays as the empty string.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("page");
		// Sends the current value of page, which notifyDataListView has already moved to the next
		// page to fetch.
		proInfo1.setValue(page);
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("count");
		// The page size of 20 must match the 20 used in notifyDataListView, or the page count and
		// the footer removal would drift.
		proInfo2.setValue(20);
		proInfoList.add(proInfo2);

		// In debug mode the task returns a fixed three-row reply with total 54 instead of calling
		// the service.
		if (Util.debug) {
			jsondata = "{" + "'state':1," + "'total':54," + "'data':["
					+ "{" + "'order_id':'31039'," + "'mobile':'13800000001',"
					+ "'title':'我分享成功为什么没用活动积分',"
					+ "'make_date':'20140829'," + "'tsatus':'1',"
					+ "'replycontent':'我们会尽快处理'" + "},"
					+ "{" + "'order_id':'31040',"
					+ "'mobile':'13800000002',"
					+ "'title':'积分抽奖奖品多一点就好了','make_date':'20140307',"
					+ "'tsatus':'1',"
					+ "'replycontent':'感谢您提出的宝贵建议我们会尽快优化'" + "}," + "{"
					+ "'order_id':'31050'," + "'mobile':'13800000003',"
					+ "'title':'积分奖励能不能多送点啊','make_date':'20140910'," + "'tsatus':'0','replycontent':''"
					+ "}" + "]" + "}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_SystemInterface,
					Util.third_level_SystemInterface, Util.queryBackForPager_url,
					proInfoList);
		}
		System.out.println("**在线反馈异步任务查询列表---：" + jsondata + "在线反馈：" + proInfoList);
		return jsondata;
	}

	private void setOnclick() {
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btn_sendfb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String strFeedback = input_fbcontent.getText().toString()
						.trim();
				if (strFeedback.equals("") || strFeedback == null) {
					Util.showToast(GiveFeedbackActivity.this, "请输入反馈意见后在发送!");
				} else {
					saveTask();
				}

			}
		});
		// A footer tap is ignored while a load is running. Otherwise it switches to append mode
		// and fetches the current value of page.
		loadmoreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataTask();
			}
		});
		// Reload always starts over from page one with a full-screen load.
		btn_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				blLoadMore = false;
				blLoading = true;
				searchDataTask();
			}
		});
	}

	/**
	 * Submits the typed feedback on a background thread while a non-cancelable progress dialog is
	 * shown. It is called only after the click handler finds the trimmed text non-empty.
	 */
	private void saveTask() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return saveFeedBack();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Uses the same codes as the list search: 23 means null response, 1 means success
				// and 3 means the server rejected the content. A missing state becomes 0, which is
				// handled by the default branch.
				int ret;
				if (jsondata == null) {
					ret = 23;
				} else {
					String strState = praseAddComment(jsondata).getString(
							"state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 1:
					dismissProgressDialog();
					input_fbcontent.setText("");
					// On success the list is emptied and redrawn before the reload, so old rows
					// are not shown while page one is fetched again.
					dataList.clear();
					dataAdapter.notifyDataSetChanged();
					blLoadMore = false;
					Util.showToast(GiveFeedbackActivity.this, "反馈意见提交成功");
					// Runs with blLoadMore false, so onPreExecute resets page to 1 and adds the
					// footer back if it was removed.
					searchDataTask();
					break;
				case 23:
					dismissProgressDialog();
					Util.showToast(GiveFeedbackActivity.this, "网络连接失败");
					break;
				case 3:
					dismissProgressDialog();
					Util.showToast(GiveFeedbackActivity.this, "您输入的内容不合法请重新输入");
					break;
				default:
					dismissProgressDialog();
					Util.showToast(GiveFeedbackActivity.this, "提交失败");
					break;
				}
			}
		}.execute();
	}

	/**
	 * 解析新增反馈返回数据
	 * 
	 * @param jsondata
	 * @return
	 */
	private Bundle praseAddComment(String jsondata) {
		// Returns a bundle holding "state", and stores the new feedback's id in the id field when
		// the reply has a "data" object.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			if (jsonObject.has("data")) {
				JSONObject jsonObject1 = jsonObject.getJSONObject("data");
				// If "state" was already read and only this part fails, the bundle still carries
				// the state.
				id = jsonObject1.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * 新增反馈意见Web服务
	 * 
	 * @return
	 */
	private String saveFeedBack() {
		String jsondata;
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");

		String str = "";
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("feedbackcontent");
		// Reads the EditText again on the background thread; the text has already been checked as
		// non-empty in the click handler.
		proInfo1.setValue(input_fbcontent.getText().toString().trim());
		proInfoList.add(proInfo1);

		// In debug mode every submit succeeds without a network call.
		if (Util.debug) {
			jsondata = "{'state':1}";
		} else {
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_SystemInterface,
					Util.third_level_SystemInterface, Util.feedbackAdd_url,
					proInfoList);
		}
		System.out.println("新增反馈内容---proInfoList---->" + proInfoList+"jsondata--->"+jsondata);
		return jsondata;
	}

	private void findView() {
		title_name = (TextView) findViewById(R.id.title_name);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.imageview_back);
		input_fbcontent = (EditText) findViewById(R.id.input_fbcontent);
		btn_sendfb = (Button) findViewById(R.id.btn_sendfb);
		lv_feedback = (ListView) findViewById(R.id.lv_feedback);
		tv_tishiyu = (TextView) findViewById(R.id.tv_tishiyu);
		ll_send_feedinfo = (LinearLayout) findViewById(R.id.ll_send_feedinfo);
		viewline = findViewById(R.id.view_line);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);

		title_name.setText("在线反馈");

		loadmoreView = LayoutInflater.from(this).inflate(
				R.layout.loadmore_item, null);
		pb_progress = (ProgressBar) loadmoreView
				.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		// The footer must be added before setAdapter, because older ListView versions accept
		// footers only before an adapter is set.
		lv_feedback.addFooterView(loadmoreView);

		dataAdapter = new DataAdapter();
		lv_feedback.setAdapter(dataAdapter);
		lv_feedback.setOnScrollListener(scrollListener);
	}

	/**
	 * Builds rows straight from dataList; each getView call reads the row map at the given
	 * position.
	 */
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
			LayoutInflater inflater = LayoutInflater
					.from(GiveFeedbackActivity.this);
			ViewHolder localViewHolder;
			// Row views are inflated once and then reused through the ViewHolder stored as the
			// view's tag.
			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.feedback_item, null);
				localViewHolder.feed_id = (TextView) convertView
						.findViewById(R.id.feed_id);
				localViewHolder.feed_question = (TextView) convertView
						.findViewById(R.id.feed_question);
				localViewHolder.feed_answer = (TextView) convertView
						.findViewById(R.id.feed_answer);
				localViewHolder.feed_status = (TextView) convertView
						.findViewById(R.id.feed_status);
				localViewHolder.ll_ifhave_huda = (LinearLayout) convertView
						.findViewById(R.id.ll_ifhave_huda);
				convertView.setTag(localViewHolder);
			} else {
				localViewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = dataList.get(position);
			localViewHolder.feed_id.setText(map.get("order_id"));
			String strQuestion = map.get("title");
			if (strQuestion == null || strQuestion.equals("null")
					|| strQuestion.equals("")) {
				localViewHolder.feed_question.setText("");
			} else {
				localViewHolder.feed_question.setText(strQuestion);
			}
			String strstatus = map.get("status");
			// Status "0" hides the reply block and "1" shows it.
			if (strstatus.equals("0")) {
				localViewHolder.ll_ifhave_huda.setVisibility(View.GONE);
			} else if (strstatus.equals("1")) {
				localViewHolder.ll_ifhave_huda.setVisibility(View.VISIBLE);

				if (strstatus.equals("") || strstatus == null
						|| strstatus.equals("null")) {
					localViewHolder.feed_answer.setText("");
				} else {
					localViewHolder.feed_answer.setText(strstatus);
				}
			}
			// The reply text is set on every row, so a reused row never keeps an earlier row's
			// reply.
			String strAnswer = map.get("replycontent");
			if (strAnswer == null || strAnswer.equals("null")
					|| strAnswer.equals("")) {
				localViewHolder.feed_answer.setText("");
			} else {
				localViewHolder.feed_answer.setText(strAnswer);
			}

			return convertView;
		}

		class ViewHolder {
			TextView feed_id, feed_question, feed_answer,
					feed_status;
			LinearLayout ll_ifhave_huda;
		}
	}

	/**
	 * Non-null only while the dialog is showing; showProgressDialog and dismissProgressDialog use
	 * this to avoid stacking dialogs.
	 */
	private Dialog progressDialog;

	/**
	 * 显示Dialog
	 */
	private void showProgressDialog() {
		// A second call while a dialog is already showing does nothing.
		if (progressDialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.loading, null);
			progressDialog = new Dialog(GiveFeedbackActivity.this, R.style.dialog);
			progressDialog.setContentView(view);
			// Not cancelable, so the user cannot dismiss it while a submit is in flight; only
			// dismissProgressDialog closes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * 关闭Dialog
	 */
	private void dismissProgressDialog() {
		// Setting the field back to null lets the next showProgressDialog call build and show a
		// new dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Starts a load-more when the user scrolls to the bottom and stops there, as long as more
	 * pages remain.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// totalItemCount includes the footer row, so this becomes true when the footer or the
			// last row reaches the bottom of the screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// A footer exists only while more pages remain, and the last visible position
				// equal to getCount() - 1 means the footer itself is on screen.
				if (lv_feedback.getFooterViewsCount() > 0
						&& view.getLastVisiblePosition() == view
								.getCount() - 1) {
					isLastRow = false;

					// The flag is checked here as well, so a scroll during an in-flight load does
					// not start a second search.
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchDataTask();

					}
				}

			}

		}
	};

}
