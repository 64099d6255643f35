/*
 * Shows a paged list of question and answer entries fetched from a web service, with a footer to
 * load more and a prompt area for empty or failed results. onCreate binds the views, installs the
 * listeners and starts the first load. searchDataListTask runs searchDataList off the UI thread,
 * then on the UI thread parseSearchDataList fills the shared dataList and total, and onPostExecute
 * chooses a screen state from the returned state code. The fields blLoadMore, blLoading and page
 * are shared between the listeners, the task and notifyDataListView: a first load or reload
 * restarts at page 1 and replaces the list, while a load more appends the next page.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**常见问题*/
public class ProblemActivity extends Activity {
	private TextView help_problem, help_answer ,title_name,call_tel;   //常见问题   问题左边的Q   答案左边的A
	private LinearLayout ll_back, layout_progress, layout_prompt;
	private ImageView imageview_back ,img_load_fail, img_nodata;
	private TextView callnumber ,tv_prompt;
	private Button btn_reload;
	private ListView lv_problems;
	private ProgressBar pb_progress;
	private DataAdapter dataAdapter;
	private TextView tv_loadmore, tv_login;
	private View loadmoreView;
	/**
	 * True while the running request appends a further page rather than replacing the list;
	 * onPostExecute clears it when the request ends.
	 */
	private boolean blLoadMore = false;
	/**
	 * page is the page number the next request sends, advanced by notifyDataListView after a
	 * successful load; total is the record count last reported by the server.
	 */
	private int page = 1, total = 0;
	/**
	 * Rows shown by DataAdapter, each a map with the keys "id", "question" and "answer"; it is
	 * written only on the UI thread.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
	/**
	 * isLastRow is set by onScroll once the list bottom is reached; blLoading blocks a second
	 * request from the footer or the scroll listener while one is running.
	 */
	private boolean isLastRow = false, blLoading = false;  //是否到最后一行
	private RelativeLayout rl_telinfo;  //常见问题最底部客服电话 信息
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_problems);
		findView();
		setOnClick();
		// First load: blLoadMore is still false, so onPreExecute shows the progress layout and
		// resets page to 1.
		searchDataListTask();
	}
	private void setOnClick() {
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A reload is a fresh first-page load, so the list is replaced rather than
				// appended to.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a request is running, so the same page is not fetched and
				// appended twice.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});
		call_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTel = Util.helpphone;
				// Returns when no support number is set, whether it is null, empty or the text
				// "null".
				if (strTel == null || strTel.equals("null") || strTel.equals("")) {
					return;
				}
				Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + strTel));
				startActivity(phoneIntent);
			}
		});
	}
	/**
	 * 查找常见问题数据列表
	 */
	private void searchDataListTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				//是否加载更多
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				}else { //否则显示'查看更多'（最下面）
					// notifyDataListView removes the footer after the last page, so a fresh load
					// has to add it back before more pages can be requested.
					if (lv_problems.getFooterViewsCount() == 0) {
						lv_problems.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_problems.setVisibility(View.GONE);
					page = 1;
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}
			@Override
			protected void onPostExecute(String jsondata) {
				// ret is a state code: 26 marks a null response (no network or a failed call), a
				// JSON parse error leaves state null and gives 0, and any other code comes from
				// the server's "state" field.
				int ret = 0;
				if (jsondata == null) {
					ret = 26;
				} else {
					Bundle backDataBundle = parseSearchDataList(jsondata);
					String strState = backDataBundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:  //查询成功
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_problems.setVisibility(View.VISIBLE);
						//查询到有结果显示客服了解更多
						rl_telinfo.setVisibility(View.VISIBLE);
					}
					// Refreshes the adapter and moves page on. A first load also scrolls back to
					// the top, while load more keeps the current scroll position.
					notifyDataListView();
					if (!blLoadMore) {
						lv_problems.setSelection(0);
					}
					break;
				case 4:  //没有找到你想要的信息
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						lv_problems.setVisibility(View.GONE);
						//无结果的情况不显示客服电话
						rl_telinfo.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 26:  //	断网，网络错误
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						lv_problems.setVisibility(View.GONE);
						//断网的情况不显示客服电话
						rl_telinfo.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default: //	服务器端状态不明
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						lv_problems.setVisibility(View.GONE);
						//服务器端状态不明的情况不显示客服电话
						rl_telinfo.setVisibility(View.GONE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Both flags are cleared in every branch, so the footer and the scroll listener
				// can start the next request.
				blLoading = false;
				blLoadMore = false;
			}

		}.execute();
	}
	//刷新列表界面
	private void notifyDataListView() {
		// Rounds up to 10 rows per page, the count that searchDataList sends. With total 45, 45/10
		// gives 4 and the remainder adds 1, so there are 5 pages. With total 50 there are also 5.
		int totalPage = 0;
		if (total % 10 == 0) {
			totalPage = total / 10;
		} else {
			totalPage = total / 10 + 1;
		}
		dataAdapter.notifyDataSetChanged();
		// 是否加载更多
		loadmoreView.setVisibility(View.VISIBLE);
		// After page 1 of 5 is loaded, page becomes 2 and the next load more requests page 2. Once
		// page 5 is shown the footer is removed, which also stops the scroll listener because it
		// checks the footer count.
		if (page < totalPage) {
			page++;
		} else {
			lv_problems.removeFooterView(loadmoreView);
		}
	}
	
	/**
	 * 查找常见问题数据列表
	 */
	private String searchDataList() {
		String url = Util.second_level_SystemInterface + Util.third_level_SystemInterface;
		String methedName = Util.queryFAQ_url;
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo;
		// 用户手机号码
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, the request is still sent, with an empty mobile value.
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		// 页码
		proInfo = new PropertyInfo();
		proInfo.setName("page");
		// Sends the current page field, which is set on the UI thread before the task starts.
		proInfo.setValue(page);
		proInfoList.add(proInfo);
		// 记录数
		proInfo = new PropertyInfo();
		proInfo.setName("count");
		proInfo.setValue(10);
		proInfoList.add(proInfo);

		String jsondata;
		//测试用
		if (Util.debug){
			jsondata = "{state:1,total:50,data:[{'faqid':'1','faqquestion':'如何查看系统版本',faqanswer:'你好,可以通过设置->通用关于版本,查看系统版本'},{'faqid':'2','faqquestion':'客户端支持其他非本手机号码使用吗?','faqanswer':'支持'},{'faqid':'3','faqquestion':'可以查看版本吗？',faqanswer:'查看系统版本'},{'faqid':'4','faqquestion':'客户端支持其他非本手机号码使用吗?','faqanswer':'暂时不支持'}]}";
		}else{
			jsondata = Webservice.getInStance().connectLLH(url, methedName, proInfoList);
		}
		System.out.println("常见问题"+"jsondata----->" +jsondata + "常见问题proInfoList----->" + proInfoList);
		return jsondata;
	}
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// A missing "state" key throws JSONException, which ends in the catch with an empty
			// bundle.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// total is kept from the previous response when this one has no "total" key.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// The old rows are dropped only on a first load; on load more the new rows are
				// appended after them.
				if (!blLoadMore) {
					dataList.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ljs = jsonArray.getJSONObject(i);
					String id = ljs.getString("faqid");
					String question = ljs.getString("faqquestion");
					String answer = ljs.getString("faqanswer");
					Map<String, String> map = new HashMap<String, String>();
					// The text "null" in a field is stored as an empty string.
					map.put("id", null == id || id.equals("null") ? ""
							: id);
					map.put("question", null == question || question.equals("null") ? ""
							: question);
					map.put("answer", null == answer || answer.equals("null") ? ""
							: answer);
					dataList.add(map);
				}
			}
		} catch (JSONException e) {
			// Clearing the bundle makes the caller read a null state and show the unknown-state
			// prompt. Rows added before the error stay in dataList.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	private void findView() {
		help_problem = (TextView)findViewById(R.id.help_problem); //常见问题   问题左边的Q
		help_answer = (TextView)findViewById(R.id.help_answer);    //答案左边的A
		
		title_name = (TextView) findViewById(R.id.tv_title);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		
		rl_telinfo = (RelativeLayout)findViewById(R.id.rl_telinfo);  //底部客服了解详情电话
		lv_problems = (ListView) findViewById(R.id.lv_problems);  //主体部分（Q:问题    A:答案）
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		
		callnumber = (TextView)findViewById(R.id.callnumber);  //客服电话
		call_tel = (TextView)findViewById(R.id.call_tel);
		
		btn_reload = (Button)findViewById(R.id.btn_reload);
		img_load_fail = (ImageView)findViewById(R.id.img_lodfail);
		img_nodata = (ImageView)findViewById(R.id.img_nodata);
		
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setVisibility(View.GONE);
		// The footer is inflated with no parent, so the list can add it and remove it as pages run
		// out.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		// The footer is added before setAdapter and then hidden. It stays hidden until the first
		// successful load.
		lv_problems.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();
		lv_problems.setAdapter(dataAdapter);
		lv_problems.setOnScrollListener(scrollListener);
		title_name.setText("常见问题");
		//把util类客服帮助的客服手机号附给text文本  显示在底部客服电话处
		String strKefuTel = Util.helpphone;
		callnumber.setText(strKefuTel);
	}
	
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Marks that the last row, which can be the footer, is on screen. The flag is only
			// acted on once scrolling stops.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& lv_problems.getFooterViewsCount() > 0) {
				// getCount includes the footer, so this only holds when the bottom of the list,
				// footer included, is visible.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchDataListTask();
					}
				}
			}
		}
	};
	
	/**
	 * Renders dataList rows, using the position as the id. Views are reused through a ViewHolder
	 * stored in each row's tag.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(ProblemActivity.this);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.mine_problems_item, null);
				holder.uhelp_id = (TextView) convertView.findViewById(R.id.tv_list_id);
				holder.uhelp_question = (TextView)convertView.findViewById(R.id.help_problem);  //Q:问题部分
				holder.uhelp_answer = (TextView)convertView.findViewById(R.id.help_answer);    //A:答案部分
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = dataList.get(position);
			
			String strQ = map.get("question");
			// Empty question or answer text is shown as blank, with no "Q: " or "A: " prefix.
			if (strQ == null || strQ.equals("null") || strQ.equals("")) {
				holder.uhelp_question.setText("");
			}else{
				strQ = "Q: " + strQ;
				holder.uhelp_question.setText(strQ);
			}
			
			String strAnswer = map.get("answer");
			if (strAnswer == null || strAnswer.equals("null") || strAnswer.equals("")) {
				holder.uhelp_answer.setText("");
			}else{
				strAnswer = "A: " + strAnswer;
				holder.uhelp_answer.setText(strAnswer);
			}
			
			return convertView;
		}

		class ViewHolder {
			TextView uhelp_id, uhelp_question, uhelp_answer;
			
		}
	}
	
}
