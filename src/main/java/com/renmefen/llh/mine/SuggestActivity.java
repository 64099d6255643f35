/*
 * Shows the signed-in user's online feedback in a paged list and lets them submit new feedback.
 * onCreate binds the views, wires the listeners and calls searchDataTask, which runs
 * searchDataList on a worker thread to fetch one page of 10 records from the QueryBackForPager
 * service. parseSearchDataList then fills dataList and total, and onPostExecute picks which panels
 * to show from the returned state code. Paging relies on the shared fields page, total, blLoadMore
 * and blLoading, which the footer tap and scroll handlers set before a load and onPostExecute
 * clears after it. Submitting runs saveTask, saveFeedBack and praseAddComment, and on success
 * reloads the list from page 1.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 *我的在线反馈  
 */
public class SuggestActivity extends Activity{

	private TextView title_name;
	private LinearLayout ll_back;
	private ImageView img_nodata,imageview_back;
	private EditText input_fbcontent;
	private Button btn_sendfb;
	private ListView lv_feedback;
	private TextView tv_tishiyu;
	private LinearLayout ll_send_feedinfo;
	private View viewline;
	
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;
	private Button btn_reload;
	private TextView tv_login;
	
	/**
	 * 1-based number of the next page to request; reset to 1 on a fresh load and advanced by
	 * notifyDataListView after each successful load.
	 */
	private int page = 1; 
	/**
	 * Record count reported by the server; used to work out the page count and to cap the size of
	 * dataList.
	 */
	private int total = 0; 
	/**
	 * True when the current request appends a page instead of replacing the list; onPreExecute,
	 * parseSearchDataList and onPostExecute all branch on it.
	 */
	private boolean blLoadMore = false; 
	/**
	 * Stops overlapping load-more requests; set by the footer, scroll and reload handlers and
	 * cleared when a load finishes.
	 */
	private boolean blLoading = false; 
	/**
	 * Rows behind the adapter, one map per feedback item, with JSON nulls stored as empty strings.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String,String>>(); 
	/**
	 * Footer row inflated in findView; it is removed once the last page is loaded and re-added on
	 * a fresh load.
	 */
	private View loadmoreView; 
	private DataAdapter dataAdapter; 
	private ProgressBar pb_progress; 
	private TextView tv_loadmore; 
	  
	
	/**
	 * Non-null only while the submit dialog is on screen.
	 */
	private Dialog progressDialog;
	/**
	 * Set by onScroll when the last row is visible and consumed by onScrollStateChanged.
	 */
	private boolean isLastRow = false;
	private String id ="";//标识新增反馈加载后的id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_suggest);
		
		// findView must run first, because setOnclick attaches listeners to views it finds,
		// including loadmoreView.
		findView();
		setOnclick();
		searchDataTask();//加载list数据
	}
	
	
	/**
	 * Loads one page in the background; with blLoadMore false it resets to page 1 and replaces the
	 * list, otherwise it appends the next page.
	 */
	private void searchDataTask(){
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				// Load-more keeps the list on screen and only shows the spinner in the footer row.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// The footer may have been removed after an earlier last page, so a fresh load
					// puts it back so that paging can resume.
					if (lv_feedback.getFooterViewsCount() == 0) {
						lv_feedback.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多活动详情");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_feedback.setVisibility(View.GONE);
					page = 1;
				}
			};
			
			protected String doInBackground(Void... arg0) {
				return searchDataList();
			};
			
			protected void onPostExecute(String jsondata) {
				// A null response maps to 26, the network-failure case. A missing state, which
				// happens when parsing failed and the bundle was cleared, maps to 0 and falls to
				// default. For example, a response with state 4 leads to the no-results branch.
				int ret;
				if (jsondata == null) {
					ret = 26;
				} else {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				// A fresh load swaps the loading panel for the list and the input area; load-more
				// only resets the footer.
				case 1:// 解析成功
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
					// Also advances page or removes the footer, so it must run after dataList has
					// been filled.
					notifyDataListView();
					
					if (!blLoadMore) {
						// A fresh load scrolls back to the top of the list.
						lv_feedback.setSelection(0);
					}
				       
					break;
				// No results: the list is hidden but the hint and the input area stay visible, so
				// the user can still submit feedback.
				case 4:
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
				// Network failure on a fresh load hides the input area and shows the prompt panel,
				// which holds the reload button.
				case 26:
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
				// Every other state lands here, including 0 from a failed parse.
				default:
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
				// Both flags are cleared in every branch, so a later scroll or tap can start
				// another load.
				blLoading = false;
				blLoadMore = false;
				
			};
		}.execute();
		
	}
	
	/**
	 * Refreshes the list and moves paging forward. totalPage is the ceiling of total/10, matching
	 * the count of 10 sent in searchDataList. For example, with total 54 there are 6 pages: after
	 * page 5 loads, page becomes 6; after page 6 loads, 6 < 6 is false and the footer is removed.
	 * With total 0, totalPage is 0 and the footer is removed at once.
	 */
	private void notifyDataListView() {
		
		int totalPage = total % 10 == 0 ? total / 10 : (total / 10 + 1);
		
		dataAdapter.notifyDataSetChanged();
		 
		if (page < totalPage) {
			page++;
        } else {
        	lv_feedback.removeFooterView(loadmoreView); 
        }
	}
	
    /**
     * Returns a bundle holding only the state string; as side effects it updates total and fills
     * dataList. If state is missing, getString throws, the bundle is cleared and the caller reads
     * state as null. Rows added before a failing item stay in dataList.
     */
    private Bundle parseSearchDataList(String jsondata) {
    	
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			
			String state = jsonObject.getString("state"); 
			bundle.putString("state", state);
			
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}

			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				// A fresh load replaces the rows; load-more appends to them.
				if (!blLoadMore) {
					dataList.clear(); 
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject JsonObjectItem = jsonArray.getJSONObject(i);
					
					// getString throws if any of these keys is absent from an item, which ends
					// parsing for the rest of the array.
					String rid = JsonObjectItem.getString("rid"); //在线反馈id
					String mobile =JsonObjectItem.getString("mobile");//手机号码
					String order_id =JsonObjectItem.getString("order_id");//工单id
					String title =JsonObjectItem.getString("title");//在线反馈标题
					String make_date =JsonObjectItem.getString("make_date");//在线反馈提交时间
					String status =JsonObjectItem.getString("status");//在线反馈状态 0处理中 1已经处理
					String replycontent =JsonObjectItem.getString("replycontent");//在线反馈回复内容
					
					Map<String, String> map = new HashMap<String, String>();
					// getString returns a JSON null as the text "null", so that text and null are
					// both stored as "".
					map.put("rid", (rid == null || rid.equals("null")) ? "" : rid); 
					map.put("mobile", (mobile == null || mobile.equals("null")) ? "" : mobile);
					map.put("order_id",(order_id == null || order_id.equals("null")) ? "" : order_id);
					map.put("title", (title == null || title.equals("null")) ? "" : title);
					map.put("make_date",(make_date == null || make_date.equals("null")) ? "" : make_date);
					map.put("status",(status == null || status.equals("null")) ? "" : status);
		 		    map.put("replycontent",(replycontent == null || replycontent.equals("null")) ? "" : replycontent); 
				
					
					// Keeps dataList from growing beyond total, even if the server sends extra
					// rows.
					if (dataList.size() < total) { 
						dataList.add(map);
					}
				}
				
			}
		} catch (JSONException e) {
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}
    
    /**
     * Builds the SOAP parameters: the DES-encrypted mobile, the current page and a page size of
     * 10. Returns the raw JSON text, which may be null.
     */
    private String searchDataList(){
    	ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, an empty mobile string is sent.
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
		proInfo2.setName("count"); // 每页多少条记录
		proInfo2.setValue(10);
		proInfoList.add(proInfo2);
		
		String jsondata;
		// In debug mode a fixed response with state 1 and total 54 is returned instead of calling
		// the service.
		if (Util.debug) {
			jsondata = "{'state':1,'total':54,'data':"+
					"[{'order_id':'31039','mobile':'13800000001','title':'我分享成功为什么没用活动积分','make_date':'20140829','tsatus':'1','replycontent':'我们会尽快处理'},"+
		      "{'order_id':'31040','mobile':'13800000002','title':'积分抽奖奖品多一点就好了','make_date':'20140307','tsatus':'1','replycontent':'感谢您提出的宝贵建议我们会尽快优化'},"+
			  "{'order_id':'31050','mobile':'13800000003','title':'积分奖励能不能多送点啊','make_date':'20140910','tsatus':'0','replycontent':''}"+
		           "]}";
			
		} else {
			
			String secondLevel = "/SystemInterface/SystemInterface.asmx";
			String thirdLevel = "QueryBackForPager";
			jsondata = Webservice.getInStance().connectLLH(secondLevel, thirdLevel,proInfoList);
		}
		
		System.out.println("**在线反馈异步任务查询列表---："+ jsondata+"在线反馈："+proInfoList);
		return jsondata;
    }
    
	
	/**
	 * Wires back, send, load-more footer and reload.
	 */
	private void setOnclick() {
		ll_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btn_sendfb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String strFeedback = input_fbcontent.getText().toString()
						.trim();
				// Checks the trimmed text, so input made only of whitespace counts as empty and
				// gets a toast instead of a request.
				if (strFeedback.equals("") || strFeedback == null) {
					Util.showToast(SuggestActivity.this, "请输入反馈意见后在发送!");
				} else {
					saveTask();// 新增反馈任务async
				}
			}
		});
		
		loadmoreView.setOnClickListener(new OnClickListener() { 
            public void onClick(View arg0) { 
                // Ignores footer taps while a load is running.
                if (blLoading)
                    return;
                blLoadMore = true; 
                blLoading = true; 
                 
                searchDataTask(); 
            } 
        }); 
		
		btn_reload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reload is a fresh load: with blLoadMore false, onPreExecute resets page to 1 and
				// restores the loading panel.
				blLoadMore = false; 
				blLoading = true; 
				searchDataTask();
			}
		});
		
	}
	
	/**
	 * Submits the typed feedback behind a modal dialog and reacts to the returned state code.
	 */
	private void saveTask() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				showProgressDialog();
			};

			protected String doInBackground(Void... arg0) {
				return saveFeedBack();
			};

			protected void onPostExecute(String jsondata) {
				int ret;
				if (jsondata == null) {
					ret = 26;
				} else {
					Bundle bundle = praseAddComment(jsondata);
					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
  				// 1 is success, 26 a null response, 3 rejected content, and anything else a
  				// generic failure; the dialog is dismissed in every branch.
  				switch (ret) {
				case 1:
					dismissProgressDialog();
					input_fbcontent.setText("");
					// Empties the list on screen at once, before searchDataTask reloads from page
					// 1.
					dataList.clear();
					dataAdapter.notifyDataSetChanged();
					Util.showToast(SuggestActivity.this, "反馈意见提交成功");
					searchDataTask();//加载列表
					break;
				case 26:
					dismissProgressDialog();
					Util.showToast(SuggestActivity.this, "网络连接失败");
					break;
				case 3:
					dismissProgressDialog();
					Util.showToast(SuggestActivity.this, "您输入的内容不合法请重新输入");
					break;
				default:
					dismissProgressDialog();
					Util.showToast(SuggestActivity.this, "提交失败");
					break;
				}

			};
		}.execute();

	}
	
	/**
	 * Stores state in the bundle and copies data.id into the id field. Unlike parseSearchDataList,
	 * the bundle is not cleared on a later JSON error, so a state already read still counts.
	 */
	private Bundle praseAddComment(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
  
			
			String state = jsonObject.getString("state"); // 在线反馈提交状态码1成功
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONObject dataObjectItem = jsonObject
						.getJSONObject("data");
				id = dataObjectItem.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * Sends the encrypted mobile and the trimmed feedback text; in debug mode it returns a fixed
	 * success state without calling the service.
	 */
	private String saveFeedBack() {
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// A failed encryption leaves the mobile parameter as an empty string.
			str = DES.encryptDES(Variable.SYS_MOBILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
        proInfo.setValue(str);// 电话号码
		proInfoList.add(proInfo);
			
		PropertyInfo proInfo1 = new PropertyInfo();//问题内容
		proInfo1.setName("feedbackcontent");
		proInfo1.setValue(input_fbcontent.getText().toString().trim());
		proInfoList.add(proInfo1);
			
		String jsondata;
		if (Util.debug) {
			jsondata = "{'state':1}";
		} else {

			jsondata = Webservice.getInStance().connectLLH(
					Util.second_level_SystemInterface+ Util.third_level_SystemInterface, Util.feedbackAdd_url,proInfoList);
		}
		System.out.println("新增反馈内容---proInfoList---->" + proInfoList
				+ "jsondata--->" + jsondata);
		return jsondata;
	}
	
		
	private void findView() {
		title_name =(TextView) findViewById(R.id.tv_title);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		input_fbcontent = (EditText) findViewById(R.id.input_fbcontent);
		btn_sendfb = (Button) findViewById(R.id.btn_sendfb);
		lv_feedback =(ListView) findViewById(R.id.lv_feedback);
		tv_tishiyu =(TextView) findViewById(R.id.tv_tishiyu);
		ll_send_feedinfo =(LinearLayout) findViewById(R.id.ll_send_feedinfo);
		viewline =(View) findViewById(R.id.view_line);
		
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		tv_login = (TextView) findViewById(R.id.tv_login);
		// The login prompt inside the shared prompt layout is never shown on this screen.
		tv_login.setVisibility(View.GONE);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		
		title_name.setText("在线反馈"); // 设置标题名
		
		// The footer is added before setAdapter, which older Android versions require for footers
		// to appear.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null); 
    	pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress); 
    	tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
    	lv_feedback.addFooterView(loadmoreView); 
    	
    	dataAdapter = new DataAdapter(); 
        lv_feedback.setAdapter(dataAdapter); 
        
        lv_feedback.setOnScrollListener(scrollListener); 
	}
	
	

	/**
	 * Triggers load-more in two steps: onScroll marks that the last row has been reached, and
	 * onScrollStateChanged starts the load once scrolling stops.
	 */
	OnScrollListener scrollListener = new OnScrollListener() {

	    @Override
	    public void onScroll(final AbsListView view, int firstVisibleItem,
	            int visibleItemCount, int totalItemCount) {
	        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 ) {
	            isLastRow = true;
	        }
	    }

	    @Override
	    public void onScrollStateChanged(final AbsListView view, int scrollState) {
	        // A footer count above 0 means more pages remain, because notifyDataListView removes
	        // the footer after the last page.
	        if(isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE && lv_feedback.getFooterViewsCount() > 0){
	            // getCount includes the footer, so this checks that the footer row itself is
	            // visible.
	            if(view.getLastVisiblePosition() == view.getCount() - 1){
	                isLastRow = false;
	                if (!blLoading) {
	                	blLoadMore = true;
	                	blLoading = true;
	                	
	                	searchDataTask();
					}
	            }
	        }
	    }
	};

	
	/**
	 * Adapter backed directly by dataList; positions index straight into it, and the ListView adds
	 * the footer outside this count.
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
        	ViewHolder localViewHolder; 
            LayoutInflater inflater = LayoutInflater.from(SuggestActivity.this); 
            
            // Inflates a row only when there is none to reuse, and keeps its child views in a
            // ViewHolder tag so that recycled rows skip findViewById.
            if (convertView == null) { 
                 localViewHolder = new ViewHolder();
                 convertView = inflater.inflate(R.layout.mine_suggest_item, null);
                 
                 localViewHolder.feed_id = (TextView) convertView.findViewById(R.id.feed_id); 
                 localViewHolder.feed_question =(TextView) convertView.findViewById(R.id.feed_question);
                 localViewHolder.feed_answer =(TextView) convertView.findViewById(R.id.feed_answer);
                 localViewHolder.feed_status =(TextView) convertView.findViewById(R.id.feed_status);
                 localViewHolder.ll_ifhave_huda =(LinearLayout) convertView.findViewById(R.id.ll_ifhave_huda);
                
                 convertView.setTag(localViewHolder);
            }else{
            	localViewHolder=(ViewHolder)convertView.getTag(); 
            }
            
            

            Map<String, String> map = dataList.get(position);

            localViewHolder.feed_id.setText(map.get("order_id")); 
            
            String strQuestion = map.get("title");
            if (strQuestion == null || strQuestion.equals("null") || strQuestion.equals("")) {
            	localViewHolder.feed_question.setText("");
			}else{
				localViewHolder.feed_question.setText(strQuestion);
			}
            
            String strstatus = map.get("status");//status为0处理中 1已处理
            // status is never null here, because parseSearchDataList stores "" in place of null. A
            // status of 0 hides the reply block and 1 shows it.
            if (strstatus.equals("0")) {	
                 localViewHolder.ll_ifhave_huda.setVisibility(View.GONE);
			  }else if (strstatus.equals("1")){
		         localViewHolder.ll_ifhave_huda.setVisibility(View.VISIBLE);
				 if (strstatus.equals("")|| strstatus == null ||strstatus.equals("null")) {
					localViewHolder.feed_answer.setText("");
				 }else{
					localViewHolder.feed_answer.setText(strstatus);
				 }	 
			   }
            
            // The reply text is set here after the status branch, so this value is what the row
            // shows.
            String strAnswer = map.get("replycontent");
            if (strAnswer == null || strAnswer.equals("null") || strAnswer.equals("")) {
            	localViewHolder.feed_answer.setText("");
			}else{
				localViewHolder.feed_answer.setText(strAnswer);
			}
            
            
            return convertView; 
        } 
        
        
        class ViewHolder { 
            
            TextView feed_id;
            TextView feed_question;
            TextView feed_answer;
            TextView feed_status;
            LinearLayout ll_ifhave_huda;
        } 
    } 
       
	 /**
	  * Builds and shows a new non-cancelable dialog only when none is showing, so repeated calls
	  * do not stack dialogs.
	  */
	 private void showProgressDialog() {
			if (progressDialog == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.pub_page_loading, null);
				progressDialog = new Dialog(this,R.style.transparent_loading);
				progressDialog.setContentView(view);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		
	 /**
	  * Clearing the field lets the next showProgressDialog call build a fresh dialog.
	  */
	 private void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	 
	
	
}
