/*
 * Shows the message thread attached to one gifted traffic package and lets the logged-in user post
 * a reply to it. Setup reads the package id and details from the launching Intent, builds the list
 * with a "load more" footer, and starts a paged query; each page of JSON fills the shared mList,
 * which DataAdapter renders as left or right rows depending on each row's status. Paging state
 * lives in page, total, blLoadMore and blLoading: the scroll listener and click handlers set the
 * flags before QueryMessageData runs, and its onPostExecute resets them. A reply is sent by
 * addSend on a background thread, and a state of 1 clears the list and re-runs onCreate to reload
 * from page one.
 */
package com.renmefen.llh.first.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.ShareArea;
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

/**
 * 送流量留言列表及回复
 */
public class Message extends Activity{
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Rows of the thread, each a map with create_man, content, create_time and status strings. It
	 * is filled by parseMessageJson and read by DataAdapter, and both run on the UI thread.
	 */
	private ArrayList<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	/**
	 * Phone number read from Config key "phone" in initial. It is sent in encrypted form as the
	 * "mobile" parameter of both requests, and an empty value blocks posting.
	 */
	private String user = "";
	private LinearLayout ll_back;//返回
	private ImageView ivBak;//返回
	private TextView tvTitle;
	private ImageView ivShare;
	private TextView tvphone;//手机号码
	private TextView tvflow_value;//流量
	private EditText edt_snote;//输入框
	private Button btnSend;//发送按钮
	/**
	 * Trimmed reply text, set by the send button before AddMessageTask runs. addSend reads it in
	 * the background, and it is written back into the input box if posting fails.
	 */
	private String strNoteSMessage = "";
	private String strHDNms;
	private String strCreate_Time;
	private String strTel;//电话号码
	private String strFlowSize;//流量大小
	/**
	 * Package id from the Intent extra "recsend_id", sent with both the list query and the reply.
	 * It stays null when the Intent carries no extras.
	 */
	private String strSend_Id;//彼此通信唯一id号
	
	//--------流量留言列表控件-------
	private ImageView img_lodfail;//加载失败
	private ImageView img_nodata;//无数据
	private TextView tv_prompt;//提示信息
	private Button btn_reload;//重新加载
	private LinearLayout layout_progress;//进度条布局
	private LinearLayout layout_prompt;//提示布局
	private ListView lv_message;//留言列表
	private View loadmoreView;//加载更多视图
	private ProgressBar pb_progress;//进度条
	private TextView tv_loadmore;//加载更多
	private DataAdapter dataAdapter;//加载数据
	/**
	 * Set by onScroll when the last row is on screen and consumed by onScrollStateChanged, so a
	 * load-more starts only once scrolling stops.
	 */
	private boolean isLastRow = false;//判断lisetView是否移动到底部
	/**
	 * True means the next query appends a page to mList instead of replacing it. It is cleared
	 * after every query, whatever the outcome.
	 */
	private boolean blLoadMore = false;//是否加载更多
	/**
	 * Blocks a second query while one is in flight, whether it was started by scrolling or by the
	 * footer click.
	 */
	private boolean blLoading = false;//是否在加载中
	/**
	 * Page number sent to the server, starting at 1. A fresh load resets it to 1, and after each
	 * successful page it holds the next page to request.
	 */
	private int page = 1;
	/**
	 * Record count from the latest response's "total" field, turned into a page count at 10 rows
	 * per page.
	 */
	private int total = 0;//总数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_send_message);
		// initial must run first because setOnClick attaches listeners to the views that initial
		// looks up.
		initial();//初始化
		setOnClick();
	}
	
	/**
	 * 添加回复信息
	 */
	protected void AddMessageTask(){
		// Only a non-empty stored phone may post; otherwise a toast is shown and no request is
		// made.
		if (TextUtils.isEmpty(user)) {
			Toast.makeText(this, this.getString(R.string.login_check), Toast.LENGTH_SHORT).show();
		}else {
			new AsyncTask<Void, Void, String>(){
				
				@Override
				protected void onPreExecute() {
				}
				
				@Override
				protected String doInBackground(Void... params) {
					 return addSend();
				}
				
				@Override
				protected void onPostExecute(String jsondata) {	
					int ret;
					// A non-empty response has its "state" parsed to an int. If the Bundle lacks
					// "state" because parsing failed, the code is 0, and a null or empty response
					// becomes 26. Only 1 counts as success.
					if (jsondata != null && !jsondata.equals("")) {
						String strState = parseAddMessageJson(jsondata).getString("state");
						if (strState == null) {
							ret = 0;
						}else {
							ret = Integer.parseInt(strState);
						}
					}else {
						ret = 26;
					}
					
					switch (ret) {
					case 1://回复成功刷新列表
						UpDateUI();
						break;
					default:
						// The click handler cleared the input box before sending, so the typed
						// text is put back for another try.
						edt_snote.setText(strNoteSMessage);
						Toast.makeText(Message.this, "提交失败!", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}.execute(new Void[0]);
		}
	}
	
	/**回复成功刷新列表*/
	protected void UpDateUI() {
		// onCreate(null) sets the content view again, re-reads the Intent extras and Config,
		// rebuilds the views, adapter and listeners, and issues a fresh page-1 query. Clearing
		// first keeps old rows from showing in the new adapter.
		mList.clear();//清空数据
		onCreate(null);	
	}

	/**
	 * 添加回复留言
	 * @return 
	 */
	private String addSend() {
		// Builds four SOAP properties: the encrypted mobile, recsend_id, the reply content, and
		// status fixed at "1". If encryption throws, the trace is printed and mobile is sent as
		// null.
		String METHODNAME = "";//添加回复
		String SERVICE_FILE = "";
		String jsondata = "";
		
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");// webservice传递用户参数
		String encrypted = null;
		try {
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);
		//添加流量的唯一标识
		PropertyInfo recsendIdInfo=new PropertyInfo();
		recsendIdInfo.setName("recsend_id");
		recsendIdInfo.setValue(strSend_Id);
		propInfoList.add(recsendIdInfo);
		//添加输入框内容
		PropertyInfo contentInfo =new PropertyInfo(); 
		contentInfo.setName("content");	
		contentInfo.setValue(strNoteSMessage);
		propInfoList.add(contentInfo);
		
		PropertyInfo statusInfo=new PropertyInfo();
		statusInfo.setName("status");
		statusInfo.setValue("1");
		propInfoList.add(statusInfo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		
		
		// With Util.debug set, the names are assigned but no call is made. jsondata stays empty,
		// so onPostExecute takes code 26 and reports failure.
		if (Util.debug) {
			SERVICE_FILE = "/interfacetwo/flowbank.asmx";
			METHODNAME  = "csflowmsgadd";
			
		}else {
			SERVICE_FILE = "/interfacetwo/flowbank.asmx";
			METHODNAME  = "csflowmsgadd";
			// The shared Webservice instance calls the given method on the service path with these
			// properties and returns the response text.
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
			AdvLog.d(TAG, "Response json data is " + jsondata);
		}
		System.out.println("【送流量--留言登记】===" + jsondata+"参数-->"+propInfoList);
		return jsondata;
	}
	
	/**
	 * 解析添加信息
	 * @param jsondata
	 * @return
	 */
	private Bundle parseAddMessageJson(String jsondata) {
		// The Bundle carries only "state". On malformed JSON or a missing key the exception is
		// printed and an empty Bundle is returned, which the caller reads as state 0.
		Bundle bundle = new Bundle();
		try {
			JSONObject j1 = new JSONObject(jsondata);
			String state = j1.getString("state");// 状态码
			bundle.putString("state", state);
		} catch (JSONException e) {
			e.printStackTrace();
	}
		return bundle;
}
	/**
	 * 初始化,获取intent里的id,通过ID来请求该流量包
	 */
	private void initial() {
		// Without extras, the five package fields keep their previous values, which are null on
		// first creation.
		Bundle bundle = getIntent().getExtras();// 获取Bundle对象
		if (bundle != null) {
			strSend_Id = bundle.getString("recsend_id");
			strFlowSize = bundle.getString("zsflowsize");
			strHDNms = bundle.getString("hdnums");
			strCreate_Time = bundle.getString("create_time");
			strTel = bundle.getString("tel");
		}
		// Re-read on every run of initial, so a re-run after posting picks up the current stored
		// phone.
		user = new Config(this).getStringKey("phone");
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ivBak = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.bank_send));
		ivShare = (ImageView) findViewById(R.id.iv_share);
		btnSend = (Button)findViewById(R.id.btn_send);
		edt_snote = (EditText)findViewById(R.id.edt_msg_content);
		
		tvphone = (TextView)findViewById(R.id.tvphone);
		tvflow_value = (TextView)findViewById(R.id.tvflow_value);
		
		//初始化流量留言列表控件
		lv_message = (ListView) findViewById(R.id.lv_commentlist);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);		
		//加载更多控件
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		lv_message.addFooterView(loadmoreView);//添加底部视图  必须在setAdapter前
		// Hidden right after being attached; QueryMessageData re-adds it for a fresh load if
		// notifyDataListView removed it.
		loadmoreView.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();
		lv_message.setAdapter(dataAdapter);
		lv_message.setOnScrollListener(scrollListener);
		tvphone.setText(strTel+"的流量包");//用户手机
		tvflow_value.setText(strFlowSize+"M");//包的大小	
		// Runs last so the adapter, footer views and scroll listener exist before any result
		// arrives.
		QueryMessageData();//查询列表
	}

	/**
	 * 获取留言列表
	 */
	private void QueryMessageData() {
		// The gate checks Variable.SYS_MOBILE, while the request itself sends the user field read
		// from Config.
		if(TextUtils.isEmpty(Variable.SYS_MOBILE)){
			Toast.makeText(this, this.getString(R.string.buy_order_not_login), Toast.LENGTH_SHORT).show();
		}else {
			new AsyncTask<Void, Void, String>(){
				@Override
				protected void onPreExecute() {
					// A load-more only changes the footer. A fresh load re-attaches the footer if
					// needed, shows the full-screen progress, hides the list and resets page to 1
					// before doInBackground reads it.
					if (blLoadMore) {
						pb_progress.setVisibility(View.VISIBLE);//显示进度条
						tv_loadmore.setText("正在加载更多数据");
					}else {
						if (lv_message.getFooterViewsCount()==0) {
							lv_message.addFooterView(loadmoreView);//页脚
						}
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
						layout_progress.setVisibility(View.VISIBLE);
						layout_prompt.setVisibility(View.GONE);
						lv_message.setVisibility(View.GONE);
						page = 1;
					}
				}
				
				@Override
				protected String doInBackground(Void... params) {
					return queryMessages();
				}
				
				@Override
				protected void onPostExecute(String jsondata) {
					int ret;
					// Same decoding as the reply path: 1 means rows arrived, 4 means no data, and
					// 26 or any other code means failure.
					if (jsondata != null && !jsondata.equals("")) {
						String strState = parseMessageJson(jsondata).getString("state");
						if (strState == null) {
							ret = 0;
						}else {
							ret = Integer.parseInt(strState);
						}
					}else {
						ret = 26;
					}
					
					switch (ret) {
					// parseMessageJson has already filled mList and total by this point, so only
					// the views and paging state change here.
					case 1:
						if (blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多");
						}else {
							layout_progress.setVisibility(View.GONE); 
							layout_prompt.setVisibility(View.GONE);
							lv_message.setVisibility(View.VISIBLE);
						}
						
						notifyDataListView();
						
						if (!blLoadMore) {
							// A fresh load scrolls back to the first row; a load-more keeps the
							// current scroll position.
							lv_message.setSelection(0);
						}
						break;
					// During load-more the footer text reports that nothing more was found. On a
					// fresh load the empty-state image replaces the list and the reload button is
					// hidden.
					case 4:
						if (blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText(getString(R.string.send_nofinddata_message));
						}else {
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.VISIBLE);
							btn_reload.setVisibility(View.GONE);
							img_lodfail.setVisibility(View.GONE);
							img_nodata.setVisibility(View.VISIBLE);
							lv_message.setVisibility(View.GONE);
							tv_prompt.setText(getString(R.string.send_nodata_message));
						}
						
						break;
					case 26:
					default:
						// Failure shows a message in the footer for load-more, or the failure
						// image and prompt in place of the list for a fresh load.
						if (blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText(getString(R.string.send_loaddata_fill));
						}else {
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.VISIBLE);
							lv_message.setVisibility(View.GONE);
							img_nodata.setVisibility(View.GONE);
							img_lodfail.setVisibility(View.VISIBLE);
							tv_prompt.setText(getString(R.string.send_loaddata_fill));
						}
						
						break;
					}
					
					// Cleared for every outcome so that the next scroll or click can start a new
					// query.
					blLoading = false;
					blLoadMore = false;
				}
			}.execute(new Void[0]);
		}
	}
	
	private void notifyDataListView(){
		// Rounds total up to whole pages of 10, matching the count sent by queryMessages. With
		// total 25 there are 3 pages (25 / 10 = 2, remainder 5, plus one); with total 20 there are
		// 2, and with 0 there are none.
		int totalPage = 0;
		if (total % 10 == 0) {
			totalPage = total / 10;
		}else {
			totalPage = (total / 10) + 1;
		}
		
		dataAdapter.notifyDataSetChanged();
		// After page 1 of 3 loads, page becomes 2. Once the last page is shown the footer is
		// removed, and the scroll listener's footer check then stops further load-more requests.
		if(page < totalPage){
			page++;
		}else {
			lv_message.removeFooterView(loadmoreView);
		}
	}
	
	/**
	 * 解析留言列表json
	 * @param jsondata
	 * @return
	 */
	private Bundle parseMessageJson(String jsondata) {
		// Returns only a Bundle, but also writes total and mList as side effects. The flowname and
		// zstel entries are put in the Bundle, though the caller here reads only "state".
		Bundle bundle = new Bundle();

		try {
			JSONObject j1 = new JSONObject(jsondata);
			String state = j1.getString("state");// 状态码
			bundle.putString("state", state);
			
			// If the key is absent, total keeps its value from the previous response.
			if (j1.has("total")) {
				 total = (int)j1.getInt("total");		
				 AdvLog.d(TAG,"Total records: " + total); 
			}
			
			if(j1.has("datainfo")) {
				JSONObject jDataInfo = j1.getJSONObject("datainfo");
				if (jDataInfo.has("flowname")) {
					String flowname = jDataInfo.getString("flowname");
					bundle.putString("flowname", flowname);
				}
				if (jDataInfo.has("zstel")) {
					String zstel = jDataInfo.getString("zstel");
					bundle.putString("zstel", zstel);
				}
			}
			
			if(j1.has("datalist")){
				JSONArray j2 = j1.getJSONArray("datalist");
				// A fresh load replaces the rows and a load-more appends them. Without "datalist",
				// mList is left unchanged.
				if (!blLoadMore) {
					mList.clear();
				}
				for (int i = 0; i < j2.length(); i++) {
					JSONObject o = j2.getJSONObject(i);
					// getString throws if a key is missing. That stops the loop, but the rows
					// already added stay in mList and the Bundle still holds "state".
					String content = o.getString("content");
					String create_time = o.getString("create_time");
					String create_man = o.getString("create_man");
					String status = o.getString("status");
					Map<String, String> map = new HashMap<String, String>();
					
					// org.json returns a JSON null as the text "null", so that value and a real
					// null both become an empty string before display.
					if(create_man == null || create_man.equals("null")){
						create_man = "";
					}
					map.put("create_man", create_man);
					
					if(content == null || content.equals("null")){
						content = "";
					}
					map.put("content", content);
					
					if(create_time == null || create_time.equals("null")){
						create_time = "";
					}
					map.put("create_time", create_time);
					
					if(status == null || status.equals("null")){
						status = "";
					}
					map.put("status", status);
					
					
					mList.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}
	
	/**
	 * 获取流量留言列表
	 * @return 
	 */
	private String queryMessages() {
		// Sends the encrypted mobile, recsend_id, the current page, and a fixed count of 10. The
		// count must match the 10 used in notifyDataListView.
		String METHODNAME = "";//流量留言列表
		String SERVICE_FILE = "";
		String jsondata = "";

		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile");// webservice传递用户参数
		String encrypted = null;
		try {
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(encrypted);
		propInfoList.add(propInfo);
		PropertyInfo recsendIdInfo=new PropertyInfo();
		recsendIdInfo.setName("recsend_id");
		recsendIdInfo.setValue(strSend_Id);
		propInfoList.add(recsendIdInfo);
		PropertyInfo pageInfo =new PropertyInfo(); 
		pageInfo.setName("page");
		pageInfo.setValue(page);
		propInfoList.add(pageInfo);
		PropertyInfo countInfo =new PropertyInfo(); 
		countInfo.setName("count");
		countInfo.setValue(10);
		propInfoList.add(countInfo);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
		
		SERVICE_FILE = "/interfacetwo/flowbank.asmx";
		METHODNAME  = "csflowmsg";
		// Unlike addSend, this query has no debug branch and always calls the service.
		jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
		
		System.out.println("送流量-留言查询-->"+jsondata+"参数--->"+propInfoList);
		AdvLog.d(TAG, "JSON ---->" + jsondata);
		return jsondata;
	}
	
	/**
	 * 时间转换
	 * @param date
	 * @return
	 */
	private String convertDate1(String date){
		// Parses the compact yyyyMMddHHmmss form and reformats it with separators using the
		// 24-hour clock. Any input that fails to parse, including the empty string produced for a
		// missing value, is returned unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date df = null;
		try {
			df = sdf.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (df == null) {
			return date;
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//HH:24时;hh:12时
		return sdf1.format(df);
	}
	
	/**
	 * ListView的OnScrollerListener
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A load-more starts only when the list was at its last row, scrolling has stopped,
			// the footer is still attached (more pages remain), and the footer is the last visible
			// item. Clearing isLastRow makes one stop trigger only one request.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (lv_message.getFooterViewsCount() > 0 && view.getLastVisiblePosition() == view.getCount() -1) {
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						QueryMessageData();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// True when the final item, counting the footer, is on screen and the list is not
			// empty.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}
	};
	
	/**
	 * 添加对应按钮事件
	 */
	private void setOnClick() {
		// A footer click does the same work as the scroll trigger and is ignored while a query is
		// running.
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				QueryMessageData();
			}
		});
		
		btn_reload.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Reload starts a full page-1 load without checking blLoading.
				blLoadMore = false;
				blLoading = true;
				QueryMessageData();
			}
		});
		
		ivBak.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ll_back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Whitespace-only input is trimmed to empty and rejected. Valid text clears the
				// box before posting, and it is restored on failure.
				strNoteSMessage = edt_snote.getText().toString().trim();//获取输入内容
				if (strNoteSMessage == null || strNoteSMessage.equals("")) {
					Toast.makeText(Message.this, getString(R.string.send_input_message), Toast.LENGTH_SHORT).show();
				}else {
					edt_snote.setText("");
					AddMessageTask();
				}
			}
		});
		
		ivShare.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The string returned by Util.getScreen is passed to ShareArea as imgfile, along
				// with type "8" and the page title.
				String imgfile = Util.getScreen(v);
				Intent intent = new Intent(Message.this, ShareArea.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "8");
				bundle.putString("title", getString(R.string.bank_send));
				bundle.putString("titlepath", "");
				bundle.putString("imgfile", imgfile);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
	}
	
	
	/**
	 * 留言列表数据加载器
	 */
	private class DataAdapter extends BaseAdapter {
		Context mContext;//上下文
		
		LinearLayout linearLayout = null;
		/**
		 * ViewHolderr caches the views of rows inflated from send_flow_leftmessage_item, and
		 * ViewHolderleft those from send_flow_rightmessage_item.
		 */
		class ViewHolderr {
			TextView tv_rcontent;
			TextView tv_rmobile;
			ImageView iv_rusrpic;
			TextView tv_rtime;
		}
		class ViewHolderleft {
			TextView tv_lcontent;
			TextView tv_lmobile;
			ImageView iv_lusrpic;
			TextView tv_ltime;
		}

		public int getCount() {
			return mList != null?mList.size():0;
		}
		
		public Object getItem(int position) {
			return mList != null?mList.get(position):null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}


		/**
		 * Status "2" selects the right-hand layout and any other status, empty included, selects
		 * the left one. The adapter reports a single view type, so a recycled row is reused only
		 * when its tag holds the matching holder class; otherwise a new row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			 LayoutInflater inflater = LayoutInflater.from(Message.this);  
			 String status =  mList.get(position).get("status");
			 System.out.println("列表------->"+mList.size());
			 int type = "2".equals(status) ? 2 : 1;
		            switch (type) {  
		            case 1:  //左边布局
		                 ViewHolderr rightViewHolder;
		                 if (convertView == null || !(convertView.getTag() instanceof ViewHolderr)) {
		                 convertView = inflater.inflate(R.layout.send_flow_leftmessage_item,parent, false);  
		                 rightViewHolder = new ViewHolderr();   
		                 rightViewHolder.tv_rcontent= (TextView) convertView.findViewById(R.id.tv_left_content); 
		                 rightViewHolder.tv_rmobile= (TextView) convertView.findViewById(R.id.left_tv_phone);
		                 rightViewHolder.iv_rusrpic = (ImageView)convertView.findViewById(R.id.iv_left_photo);
		                 rightViewHolder.tv_rtime = (TextView)convertView.findViewById(R.id.tv_left_time);
		                 convertView.setTag(rightViewHolder);         
		                 } else {
		                 rightViewHolder = (ViewHolderr) convertView.getTag();
		                 }
			                		Map<String, String> lmap = mList.get(position);
				                	System.out.println(lmap.get("content"));
				                    rightViewHolder.tv_rcontent.setText(lmap.get("content"));
									rightViewHolder.tv_rmobile.setText(lmap.get("create_man"));
									// Times are shown through convertDate1, so unparseable values
									// appear as received.
									rightViewHolder.tv_rtime.setText(convertDate1(lmap.get("create_time")));
							break; 
					case 2 :  //右边布局
		                ViewHolderleft localViewHolder;
		                if (convertView == null || !(convertView.getTag() instanceof ViewHolderleft)) {
		                convertView = inflater.inflate(R.layout.send_flow_rightmessage_item, parent, false);  
		                localViewHolder = new ViewHolderleft();   
		                localViewHolder.tv_lcontent= (TextView) convertView.findViewById(R.id.tv_other_content);   
		                localViewHolder.tv_lmobile = (TextView)convertView.findViewById(R.id.tv_other_user);
		                localViewHolder.iv_lusrpic = (ImageView)convertView.findViewById(R.id.iv_other_photo);
		                localViewHolder.tv_ltime = (TextView)convertView.findViewById(R.id.tv_other_time);
		                	convertView.setTag(localViewHolder);  
		                } else {
		                localViewHolder = (ViewHolderleft) convertView.getTag();
		                }
			                	Map<String, String> rmap = mList.get(position);
			                	localViewHolder.tv_lcontent.setText(rmap.get("content"));
			                	localViewHolder.tv_lmobile.setText(rmap.get("create_man"));
			                	localViewHolder.tv_ltime.setText(convertDate1(rmap.get("create_time")));
							break;
					default:
							break;
					}
			return convertView;
		}
		
	}
	
}
