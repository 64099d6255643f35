/*
 * Shows a paged list of question-and-answer entries fetched from a web service, with a footer row
 * that loads the next page and a support number that can be called. searchDataListTask drives
 * every load. onPreExecute prepares either a full reload or an append, doInBackground builds the
 * request in searchDataList, and onPostExecute parses the JSON in parseSearchDataList and picks
 * the screen state from its "state" value. The flags blLoadMore and blLoading and the page and
 * total counters are shared by the click handlers, the scroll listener and the task. They are
 * changed on the main thread, while page is also read on the background thread.
 */
package com.renmefen.llh.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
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

//常见问题、使用帮助
public class UserHelpActivity extends Activity{
	/**
	 * True when the next load appends a page instead of replacing the list; it is cleared once
	 * each load finishes.
	 */
	private boolean blLoadMore=false;
	
	private TextView help_problem;
	private TextView help_answer;
	private TextView title_name;
	private LinearLayout ll_back;
	private ImageView imageview_back;
	
	private RelativeLayout rl_telinfo;
	private ListView lv_problems;
	private DataAdapter dataAdapter;
	private View loadmoreView;
	private ProgressBar pb_progress;
	private TextView tv_loadmore;
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private TextView callnumber;
	private TextView call_tel;
	private Button btn_reload;
	private ImageView img_load_fail;
	private ImageView img_nodata;
	
	
	/**
	 * Page number sent with the next request; each page holds 20 entries, matching the count sent
	 * in searchDataList.
	 */
	private int page = 1;
	/**
	 * Entry count reported by the server, used by notifyDataListView to work out the number of
	 * pages.
	 */
	private int total = 0;
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	
	private boolean isLastRow=false;
	/**
	 * Set while a request is in flight so the footer tap and the scroll trigger do not start a
	 * second one.
	 */
	private boolean blLoading=false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userhelp);
		
		findView();
		setOnClick();
		
		searchDataListTask();
	}
	
	private void setOnClick() {
		ll_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btn_reload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A full reload from the prompt screen; onPreExecute resets page to 1.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
		
		loadmoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a request is already running.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});
		
		call_tel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				String strTel = Util.helpphone;
				// Nothing is dialled when no number is known, including when it holds the literal
				// text "null".
				if(strTel==null||strTel.equals("null")||strTel.equals("")){
					return;
				}
				// ACTION_CALL places the call directly instead of opening the dialler.
				Intent phoneIntent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + strTel));
				startActivity(phoneIntent);
			}
		});
		
		
	}
	
	private void searchDataListTask() {
		AsyncTask<Void, Void, String> dataListTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// An append changes only the footer. A full reload re-adds the footer if an
				// earlier last page removed it, shows the progress layout and restarts at page 1.
				if(blLoadMore){
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else{
					if(lv_problems.getFooterViewsCount()==0){
						lv_problems.addFooterView(loadmoreView);
					}
					
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_problems.setVisibility(View.GONE);
					page=1;
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// A null response is treated as a network failure and mapped to code 23. A missing
				// state, which includes a JSON parse failure because that clears the bundle,
				// becomes code 0 and falls to the default branch.
				if (jsondata == null) {
					ret = 23;
				} else {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}

				// 1 is success, 4 is no data and 23 is a network failure; any other code shows the
				// generic load failure. Each case updates only the footer when appending, or the
				// whole screen on a full load.
				switch (ret) {
				case 1:
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_problems.setVisibility(View.VISIBLE);
						rl_telinfo.setVisibility(View.VISIBLE);
					}
					notifyDataListView();
					
					if(!blLoadMore){
						// A full reload scrolls back to the first entry.
						lv_problems.setSelection(0);
					}
					break;
				case 4:
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						lv_problems.setVisibility(View.GONE);
						rl_telinfo.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					
					break;
				case 23:
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						lv_problems.setVisibility(View.GONE);
						rl_telinfo.setVisibility(View.GONE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					if(blLoadMore){
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					}else{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						lv_problems.setVisibility(View.GONE);
						rl_telinfo.setVisibility(View.GONE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
					break;
				}
				// Cleared after every outcome so the next scroll or tap can start a new load.
				blLoading = false;
				blLoadMore = false;
			}
		};
		dataListTask.execute();
	}
	
	private void notifyDataListView(){
		int totalPage = 0;
		// Rounds up. For a total of 50, 50 % 20 is 10, so there are 3 pages: page moves from 1 to
		// 2 to 3, and at page 3 the footer is removed so no further load is offered. A total of 0
		// gives 0 pages and removes the footer at once.
		if (total % 20 == 0) {
			totalPage = total / 20;
		} else {
			totalPage = total / 20 + 1;
		}
		dataAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		
		if (page < totalPage) {
			page++;
		} else {
			lv_problems.removeFooterView(loadmoreView);
		}
	}
	
	//常见问题
	private String searchDataList() {
		String jsondata = null;
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// The mobile number is sent DES-encrypted; if encryption throws, an empty string is
			// sent instead.
			str = DES.encryptDES(Util.phone);
		}catch (Exception e) {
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
		proInfo2.setValue(20);
		proInfoList.add(proInfo2);
		
		// In debug mode a fixed sample reply replaces the service call.
		if(Util.debug){
			String text = "{state:1,total:50,"+
		                   "data:["+
		                   "{'faqid':'1','faqquestion':'如何查看系统版本',faqanswer:'你好,可以通过设置->通用关于版本,查看系统版本'},"+
		                   "{'faqid':'2','faqquestion':'客户端支持其他非本手机号码使用吗?','faqanswer':'支持'},"+
		                   "{'faqid':'3','faqquestion':'可以查看版本吗？',faqanswer:'查看系统版本'},"+
		                   "{'faqid':'4','faqquestion':'客户端支持其他非本手机号码使用吗?','faqanswer':'暂时不支持'}"+
		                   "]"+
		                   "}";
			jsondata = text;
		}else{
			// The raw reply is returned as is; onPostExecute treats a null reply as a network
			// failure.
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_SystemInterface,Util.third_level_SystemInterface, Util.queryFAQ_url, proInfoList);	
		}
		System.out.println("常见问题jsondata----->" + jsondata+"常见问题proInfoList----->" + proInfoList);
		return jsondata;
	}
	
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			// total keeps its previous value when the reply omits it.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				
				// A full load replaces the list, while an append adds the new page after the
				// entries already held.
				if (!blLoadMore) {
					dataList.clear();
				}
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject bean = jsonArray.getJSONObject(i);
					String id = bean.getString("faqid");
					String question = bean.getString("faqquestion");
					String answer = bean.getString("faqanswer");
					
					Map<String, String> map = new HashMap<String, String>();
					// The text "null" from the server is stored as an empty string, and the same
					// applies to question and answer below.
					if(id==null||id.equals("null")){
						id="";
					}
					map.put("id", id);
					if(question==null||question.equals("null")){
						question="";
					}
					map.put("question", question);
					if(answer==null||answer.equals("null")){
						answer="";
					}
					map.put("answer", answer);
					
					dataList.add(map);
				}
				return bundle;
			}
		} catch (JSONException e) {
			// Clearing drops the state already stored, so onPostExecute finds no state and shows
			// the generic failure. Entries added before the error stay in dataList.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}
	
	private void findView() {
		help_problem=(TextView)findViewById(R.id.help_problem);
		help_answer=(TextView)findViewById(R.id.help_answer);
		title_name=(TextView)findViewById(R.id.title_name);
		ll_back=(LinearLayout)findViewById(R.id.ll_back);
		imageview_back=(ImageView)findViewById(R.id.imageview_back);
		rl_telinfo=(RelativeLayout)findViewById(R.id.rl_telinfo);
		lv_problems=(ListView)findViewById(R.id.lv_problems);
		layout_progress=(LinearLayout)findViewById(R.id.layout_progress);
		layout_prompt=(LinearLayout)findViewById(R.id.layout_prompt);
		tv_prompt=(TextView)findViewById(R.id.tv_prompt);
		callnumber=(TextView)findViewById(R.id.callnumber);
		call_tel=(TextView)findViewById(R.id.call_tel);
		btn_reload=(Button)findViewById(R.id.btn_reload);
		img_load_fail=(ImageView)findViewById(R.id.img_lodfail);
		img_nodata=(ImageView)findViewById(R.id.img_nodata);
		
		// The footer is added before setAdapter and stays hidden until notifyDataListView shows it
		// after a successful load.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.loadmore_item, null);
		pb_progress = (ProgressBar)loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView)loadmoreView.findViewById(R.id.tv_loadmore);
		lv_problems.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		
		dataAdapter = new DataAdapter();
		lv_problems.setAdapter(dataAdapter);
		lv_problems.setOnScrollListener(scrollListener);
		
		title_name.setText("常见问题");
		
		//电话
		String strKefuTel = Util.helpphone;
		callnumber.setText(strKefuTel);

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
			ViewHolder holderView = null;
			
			LayoutInflater inflater = LayoutInflater.from(UserHelpActivity.this);
			// A row is inflated only when no recycled view is offered; a recycled row carries its
			// holder in its tag, which saves the view lookups.
			if (convertView == null) {
				holderView = new ViewHolder();
				convertView = inflater.inflate(R.layout.userhelp_item, null);
				
				holderView.uhelp_id = (TextView)convertView.findViewById(R.id.tv_list_id);
				holderView.uhelp_question = (TextView)convertView.findViewById(R.id.help_problem);
				holderView.uhelp_answer = (TextView)convertView.findViewById(R.id.help_answer);
				
				convertView.setTag(holderView);
			}else{
				holderView = (ViewHolder) convertView.getTag();
			}
            
			Map<String, String> map = dataList.get(position);
			
			String strQ =map.get("question");
			// Empty or "null" text leaves the line blank instead of showing a bare "Q: " prefix.
			if(strQ==null||strQ.equals("null")||strQ.equals("")){
				holderView.uhelp_question.setText("");
			}else{
				String strA="Q: "+strQ;
				holderView.uhelp_question.setText(strA);
			}
			
			String strAnswer =map.get("answer");
			if(strAnswer==null||strAnswer.equals("null")||strAnswer.equals("")){
				holderView.uhelp_answer.setText("");
			}else{
				String strA="A: "+strAnswer;
				holderView.uhelp_answer.setText(strA);
			}
			
			return convertView;
		}

		
		
		class ViewHolder{
			TextView uhelp_id;
			TextView uhelp_question;
			TextView uhelp_answer;
		}
	}
	
	
	OnScrollListener scrollListener=new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Records that the last row, which may be the footer, has come into view; the load
			// itself waits until scrolling stops.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}
		
		@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The next page loads only when scrolling has stopped at the very end, the footer is
            // still attached (it is removed after the last page) and no request is running.
            if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            	if(lv_problems.getFooterViewsCount()>0){
            		if(view.getLastVisiblePosition() == view.getCount() - 1) {
            			isLastRow = false;
            			if(!blLoading){
            				blLoadMore = true;
            				blLoading = true;
            				searchDataListTask();
            			}
            		}
            	}
            }
        }
	};
	
}
