/*
 * Shows the message thread for one received flow order and lets the signed-in user post to it.
 * onCreate reads the order from the intent extras, binds the views and starts QueryMessageData.
 * QueryMessageData fetches pages of ten messages in an AsyncTask, parses them into mList and lets
 * DataAdapter draw each one as a left or right bubble. Paging state (page, total, blLoadMore,
 * blLoading) is shared by the footer click, the reload button and the scroll listener, and both
 * flags are cleared when a query finishes. Sending goes through AddMessageTask and addSend; on
 * success the screen is rebuilt and page 1 is loaded again.
 */
package com.renmefen.llh.first.receive;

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
 * 收流量--留言
 * */
public class Message extends Activity { 
	private String TAG = getClass().getSimpleName();
	private LinearLayout ll_back; // 返回 图片和文字 区域
	private ImageView ivBak, ivShare; //  返回   分享
	private ImageView img_lodfail, img_nodata; // 没数据 和 网络异常
	private TextView tvTitle;
	private Button btnSend,btn_reload;
	private EditText edt_note; //  留言内容
	private ListView lv_message; //  留言列表
	private View loadmoreView; //  显示加载更多 view
	private TextView tvphone,tvflow_value,tv_loadmore,tv_prompt; //  电话  流量值  加载更多  显示提示语
	private ProgressBar pb_progress; // 进度条(刷新按钮)
    private LinearLayout layout_progress,layout_prompt; //  进度条  提示语
	
	/**
	 * Rows of the thread, one map per message with keys content, create_time, create_man and
	 * status; filled by parseMessageJson on the UI thread and read directly by DataAdapter.
	 */
	private ArrayList<Map<String, String>> mList = new ArrayList<Map<String, String>>(); // 承载数据的 list
	private DataAdapter dataAdapter;
	
	private String user = ""; // 登录用户
	/**
	 * Set by onScroll once the last item (footer included) is visible; cleared only when
	 * onScrollStateChanged starts a load.
	 */
	private boolean isLastRow = false; // 列表数据滑动状态
	private boolean blLoadMore = false; // 列表加载更多状态 true:加载更多,false:重新载入
	private boolean blLoading = false; // 载入相关处理状态 true:载入中,false:未载入
	/**
	 * Next page to request: reset to 1 before a fresh load and advanced by notifyDataListView
	 * while pages remain.
	 */
	private int page = 1; // 列表页码
	/**
	 * Message count from the last reply that carried one; notifyDataListView divides it into pages
	 * of ten.
	 */
	private int total = 0; // 列表总数量
	
	/**
	 * Order id from the recsend_id extra, sent with both the query and the post.
	 */
	private String strSend_Id;
	private String strFlowSize;
	private String strHDNms;
	private String strCreate_Time;
	private String strTel; // 电话
	
	/**
	 * Trimmed text of the last message sent, kept so it can be put back into the edit box if the
	 * post fails.
	 */
	private String strMSGNote =""; // 留言内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_receive_message);
		// initial must run before setOnClick, because the listeners are set on the views and
		// footer that initial looks up.
		initial();
		setOnClick();
	}

	/**
	 * Posts strMSGNote in the background unless no user phone is stored. A state of 1 reloads the
	 * screen; any other outcome puts the text back into the edit box, which the send button had
	 * emptied, and shows a failure toast.
	 */
	protected void AddMessageTask(){
		if(TextUtils.isEmpty(user)){
		    Toast.makeText(Message.this,getString(R.string.login_check), Toast.LENGTH_SHORT).show();
		}else{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				return addSend();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// 26 marks "no response". An empty reply, including the debug path in addSend, is
				// reported like a failed submission.
				int ret = 26;
				if((jsondata == null) || (jsondata.equals(""))) {
					ret = 26;
				} else {
					// parseAddMessageJson leaves state out when the reply is not JSON or lacks
					// that key, so ret becomes 0 and falls to the failure branch.
					Bundle mbundle = parseAddMessageJson(jsondata);
					String strState = mbundle.getString("state");
					if(strState == null) {
						ret = 0;
					} else {
						// A non-numeric state throws NumberFormatException here; 1
						// refreshes, any other state is reported with a toast.
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 1:
					UpDateUI();
					break;
				default:
					edt_note.setText(strMSGNote);
					Toast.makeText(Message.this, "提交失败!", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}.execute();
		}
	  
	  }
     
	  /**
	   * Rebuilds the screen by running onCreate again: the layout is set anew, initial looks up
	   * the new views and queries page 1, and setOnClick binds the listeners to them. mList is
	   * emptied first so the new adapter does not start with the old rows.
	   */
	  protected void UpDateUI(){
		  mList.clear();
		  onCreate(null);
		 
	  }
	
	/**
	 * Builds the SOAP parameters for the post and calls csflowmsgadd. The phone number is
	 * DES-encrypted; if encryption throws, mobile is sent as null. status is always "2", the value
	 * DataAdapter draws on the right. When Util.debug is set, no call is made and the empty reply
	 * is returned.
	 */
	private String addSend() {

		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile"); // mobile(string,用户号码 DES加密)
		String enmobile = null;
		try {
			enmobile = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(enmobile);
		propInfoList.add(propInfo);
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("recsend_id"); // recsend_id(string,流量订单列表ID)
		propInfo1.setValue(strSend_Id);
		propInfoList.add(propInfo1);
		System.out.println("【收流量--留言内容】"+edt_note.getText().toString().trim());
		System.out.println("【收流量--留言内容】"+strMSGNote);
		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("content"); // content(string,内容明文)
		propInfo2.setValue(strMSGNote);
		propInfoList.add(propInfo2);
		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("status"); // status(string)
		propInfo3.setValue("2");
		propInfoList.add(propInfo3);
		
		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

		String jsondata = "";
		if(Util.debug) {
			jsondata =  "";
		} else {
			String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
			String METHODNAME = "csflowmsgadd";
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
					METHODNAME, propInfoList);
			AdvLog.d(TAG, "Response json data is " + jsondata);
		}
		System.out.println("【收流量】留言登记==="+jsondata+"参数-->"+propInfoList);
		return jsondata;
	}
	
	/**
	 * Returns a Bundle holding only state. Invalid JSON or a missing state key throws
	 * JSONException, which is caught and leaves the Bundle empty.
	 */
	private Bundle parseAddMessageJson(String jsondata) {

		Bundle bundle = new Bundle();
		try {

			JSONObject myobject = new JSONObject(jsondata);
			String state = myobject.getString("state");
			bundle.putString("state", state);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bundle;
	}
	
	
    //初始化
	private void initial() {
		// Without extras the order fields stay null, and the header then reads "null的流量包" and
		// "nullM".
		Bundle localBundle = getIntent().getExtras();
		if (localBundle!=null) {

		     strSend_Id = localBundle.getString("recsend_id"); //  recsend_id(string,流量订单列表ID)
		     strFlowSize = localBundle.getString("zsflowsize");
			 strHDNms = localBundle.getString("hdnums");
			 strCreate_Time = localBundle.getString("create_time");
			 strTel = localBundle.getString("tel");
		}

		// The stored phone number is the user for both requests, while QueryMessageData checks
		// Variable.SYS_MOBILE for login.
		user = new Config(this).getStringKey("phone");

		ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ivBak = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		tvTitle.setText(getString(R.string.bank_send));

		ivShare = (ImageView) findViewById(R.id.iv_share);

		btnSend = (Button) findViewById(R.id.btn_send);  // 发送留言

		edt_note = (EditText) findViewById(R.id.edt_msg_content); // 留言内容
		tvphone = (TextView) findViewById(R.id.tvphone); // 流量包名
		tvflow_value = (TextView) findViewById(R.id.tvflow_value);


		//*****************************************************
		lv_message = (ListView) findViewById(R.id.lv_receive_list); 
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress); // 进度条区域
        layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt); // 提示语区域
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail); // 网络错误显示的 图
		img_nodata = (ImageView) findViewById(R.id.img_nodata); // 没数据显示的图
		tv_prompt = (TextView) findViewById(R.id.tv_prompt); // 提示语
		btn_reload = (Button) findViewById(R.id.btn_reload); // 重新加载的按钮

		//(显示加载更多)
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar)loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView)loadmoreView.findViewById(R.id.tv_loadmore);

		// The footer stays attached until notifyDataListView removes it after the last page; a
		// fresh load in QueryMessageData adds it back.
		lv_message.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		dataAdapter = new DataAdapter();//内部类
		lv_message.setAdapter(dataAdapter);
		lv_message.setOnScrollListener(scrollListener);

		tvphone.setText(strTel+"的流量包");
		tvflow_value.setText(strFlowSize+"M");
		//*****************************************************

		// 查询留言信息表
		QueryMessageData();


	}



	// 查询留言信息表
	private void QueryMessageData() {
		// Loads one page of messages in the background. A fresh load (blLoadMore false) hides the
		// list behind the progress area, restores the footer and restarts at page 1; a load-more
		// only changes the footer text and spinner. The reply state picks the outcome: 1 shows the
		// rows, 4 means no messages, and anything else, including an empty reply (26), counts as a
		// load failure. Each branch updates the footer for a load-more and the full-screen prompt
		// otherwise.
		if (TextUtils.isEmpty(Variable.SYS_MOBILE)) {
			Toast.makeText(this, getString(R.string.buy_order_not_login),
					Toast.LENGTH_SHORT).show();
		}else{
			new AsyncTask<Void, Void, String>() {
				protected void onPreExecute() {
					if(blLoadMore) {
						pb_progress.setVisibility(View.VISIBLE);
						tv_loadmore.setText("正在加载更多数据");
					} else {
						// The footer is removed after the last page, so a fresh load puts it back
						// before paging restarts.
						if(lv_message.getFooterViewsCount() == 0){
							lv_message.addFooterView(loadmoreView);
						}
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
						layout_progress.setVisibility(View.VISIBLE);//显示进度条
						layout_prompt.setVisibility(View.GONE);
						lv_message.setVisibility(View.GONE);
						// onPreExecute runs on the UI thread before doInBackground, so
						// queryMessages sees page 1 here.
						page = 1;
					}	
				};

				@Override
				protected String doInBackground(Void... params) {
					return queryMessages();// 查询留言记录
				}

				@Override
				protected void onPostExecute(String jsondata) {
					int ret = 26;
					if((jsondata == null) || (jsondata.equals(""))) {
						ret = 26;
					} else {
						// parseMessageJson also fills mList and total here on the UI thread,
						// before the branch below is chosen.
						Bundle mbundle = parseMessageJson(jsondata);
						String strState = mbundle.getString("state");
						if(strState == null) {
							ret = 0;
						} else {
							ret = Integer.parseInt(strState);
						}
					}

					switch (ret) {
					case 1:
						if(blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多");
						} else {
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.GONE);
							lv_message.setVisibility(View.VISIBLE);
						}
						// Refreshes the adapter, then either advances page or drops the footer.
						notifyDataListView(); // 数据绑定方法
						if(!blLoadMore) {
							// After a fresh load the list returns to the first message.
							lv_message.setSelection(0);
						}
						break;
					case 4:   // 没数据
						if(blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText(getString(R.string.send_nofinddata_message));
						} else {
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.VISIBLE);
							btn_reload.setVisibility(View.GONE);
							img_lodfail.setVisibility(View.GONE);
							img_nodata.setVisibility(View.VISIBLE);
							lv_message.setVisibility(View.GONE);
							tv_prompt.setText(getString(R.string.send_nodata_message));
						}
						break;
					case 26: // 无返回数据
					default: // 网络错误
						if(blLoadMore) {
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText(getString(R.string.send_loaddata_fill));
						} else {
							layout_progress.setVisibility(View.GONE);
							layout_prompt.setVisibility(View.VISIBLE);
							lv_message.setVisibility(View.GONE);
							img_nodata.setVisibility(View.GONE);
							img_lodfail.setVisibility(View.VISIBLE);
							tv_prompt.setText(getString(R.string.send_loaddata_fill));
						}
						break;
					}
					// Clearing both flags lets the footer click and the scroll listener start the
					// next load.
					blLoading = false;
					blLoadMore = false;
				}
			}.execute();
		}
	}

	// 数据绑定
	private void notifyDataListView() {
		// Works out the page count from total at ten rows per page, rounding up: total 23 gives
		// 23/10+1 = 3 pages, and total 20 gives 2. While the page just shown is below that count,
		// page moves to the next one. On the last page, or when total is 0, the footer is removed,
		// so neither the footer click nor the scroll listener can ask for more.
		int totalPage = 0;
		if(total%10 == 0) {
			totalPage = total/10;
		} else {
			totalPage = total/10 + 1;
		}

		dataAdapter.notifyDataSetChanged();
		if(page < totalPage) {
			++page;
		} else {
			lv_message.removeFooterView(loadmoreView);
		}
	}

	// 转换用日期，时间格式化
	private String convertDate1(String time) {
		// Reformats a fourteen-digit yyyyMMddHHmmss time into yyyy-MM-dd HH:mm:ss. If parsing
		// fails, as it does for the empty string stored for a "null" time, the input is returned
		// unchanged.
		SimpleDateFormat orderformat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dtDate = null;
		try {
			dtDate = orderformat.parse((time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dtDate == null) {
			return time;
		}
		orderformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return orderformat.format(dtDate);
	}


	/**
	 * Puts state into the returned Bundle, along with flowname and zstel from datainfo when
	 * present, though QueryMessageData reads only state. total is updated only when the reply has
	 * it. Rows from datalist replace mList on a fresh load and are appended on a load-more; a
	 * reply without datalist leaves mList untouched.
	 */
	private Bundle parseMessageJson(String jsondata) {

		Bundle bundle = new Bundle();

		try {
			JSONObject myobject = new JSONObject(jsondata);

			String state = myobject.getString("state");
			bundle.putString("state", state);
			
			
			if (myobject.has("total")) {
				 total = myobject.getInt("total");
				 AdvLog.d(TAG, "Total records: " + total);
			}
			
			if(myobject.has("datainfo")){
				JSONObject myobject1 = myobject.getJSONObject("datainfo");
				if (myobject1.has("flowname")) { //  流量包名
					String flowname = myobject1.getString("flowname");
					bundle.putString("flowname", flowname);
				}

				if (myobject1.has("zstel")) { //  转送电话
					String zstel = myobject1.getString("zstel");
					bundle.putString("zstel", zstel);
				}

			}
			if (!myobject.has("datalist")) {
				return bundle;
			}

			JSONArray myArray = myobject.getJSONArray("datalist");

			if(!blLoadMore) {
				mList.clear();
			}
			// Each row needs all four keys. A missing one throws JSONException, which ends the
			// loop and keeps the rows added so far, while the state already stored still decides
			// the outcome.
			for (int i = 0; i < myArray.length(); i++) {
				JSONObject myobject2 = myArray.getJSONObject(i);
				String content = myobject2.getString("content");
				String create_time = myobject2.getString("create_time");
				String create_man = myobject2.getString("create_man");
				// status picks the row layout in DataAdapter: "2" the right-hand one, any other the left.
				String status = myobject2.getString("status");


				Map<String, String> map1 = new HashMap<String, String>();
				// The literal string "null", as well as null, is stored as empty text.
				if (create_man == null || create_man.equals("null")) {
					create_man = "";
				}
				map1.put("create_man", create_man);
				if (content == null || content.equals("null")) {
					content = "";
				}
				map1.put("content", content);
				if (create_time == null || create_time.equals("null")) {
					create_time = "";
				}
				map1.put("create_time", create_time);
				if (status == null || status.equals("null")) {
					status = "";
				}
				map1.put("status", status);
				mList.add(map1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bundle;

	}

	/**
	 * Runs on the background thread and asks csflowmsg for page `page` of the order's messages,
	 * sending the DES-encrypted phone number (null if encryption throws) and the order id.
	 */
	private String queryMessages() {
		//往服务器传数据
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propInfo = new PropertyInfo();
		propInfo.setName("mobile"); // mobile(string,用户号码 DES加密)
		String enmobile = null;
		try {
			enmobile = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		propInfo.setValue(enmobile);
		propInfoList.add(propInfo);
		
		PropertyInfo propInfo1 = new PropertyInfo();
		propInfo1.setName("recsend_id"); // recsend_id(string,流量订单列表ID)
		propInfo1.setValue(strSend_Id);
		propInfoList.add(propInfo1);
		

		PropertyInfo propInfo2 = new PropertyInfo();
		propInfo2.setName("page"); // page(int)
		propInfo2.setValue(page);
		propInfoList.add(propInfo2);

		PropertyInfo propInfo3 = new PropertyInfo();
		propInfo3.setName("count"); // count(int)
		// Page size; notifyDataListView assumes the same ten rows per page.
		propInfo3.setValue(10);
		propInfoList.add(propInfo3);

		AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

		String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
		String METHODNAME = "csflowmsg";

		String jsondata  = Webservice.getInStance().connectLLH(
				SERVICE_FILE, METHODNAME, propInfoList);

		System.out.println("赠送流量-留言-->"+jsondata+"参数--->"+propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		return jsondata;	
	}

	
	private void setOnClick(){
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { //   加载更多
				// Ignored while any load is running; onPostExecute clears blLoading.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				QueryMessageData();
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { //   重新加载
				// A reload always starts a fresh load at page 1, without checking blLoading.
				blLoadMore = false;
				blLoading = true;
				QueryMessageData();
			}
		});
		
		ivBak.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {//返回
				onBackPressed();
			}
		});
		
		ll_back.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {//返回
                onBackPressed();
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() { //发送

			@Override
			public void onClick(View v) {
				// The trimmed text is kept in strMSGNote before the box is emptied, so
				// AddMessageTask can send it and put it back on failure.
				strMSGNote = edt_note.getText().toString().trim();
				if(strMSGNote==null || strMSGNote.equals("")){
					Toast.makeText(Message.this,getString(R.string.send_input_message), Toast.LENGTH_SHORT).show();
				}else{
					edt_note.setText("");
				    AddMessageTask();
				}
			}
		});
		
		ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//截屏
				// Util.getScreen captures from the tapped view, and its result goes to ShareArea
				// as imgfile, with type "8" and this screen's title.
				String imgfile = Util.getScreen(v);
				Intent intent = new Intent(Message.this, ShareArea.class);
				Bundle bundle=new Bundle();
				bundle.putString("type", "8");
				bundle.putString("title",getString(R.string.bank_send));
				bundle.putString("titlepath", "");
				bundle.putString("imgfile", imgfile);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}
	
	// 此方法监听当前显示区域数据是否滑动到列表最底部
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The counts include the footer, so this becomes true once the last message or the
			// footer is on screen.
			if((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount > 0)) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when scrolling stops at the bottom and the footer is still
			// attached, which means pages remain.
			if(isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if(lv_message.getFooterViewsCount() > 0) {
					if(view.getLastVisiblePosition() == view.getCount()-1) {
						isLastRow = false;
						if(!blLoading) {
							blLoadMore = true;
							blLoading = true;
							QueryMessageData();
						}                    
					}
				}
			}
		}
	};
	
	// 会话的 ListView 的数据适配器
	private class DataAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context mContext;
		LinearLayout linearLayout = null;

		@Override
		public int getCount() {
			// mList is read directly, so any change to it needs notifyDataSetChanged, as
			// notifyDataListView does.
			return (mList != null) ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mList != null) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(Message.this);

			String im_type = mList.get(position).get("status"); // 取得消息类型
			// Any status other than "2" takes the left layout.
			int imtype = "2".equals(im_type) ? 2 : 1; // 1:左边布局 2:右边布局

			// A recycled row is reused only when it holds the layout for this status; the text is
			// set on every call.
				switch (imtype) {
				case 1:
					
					ViewHolderl localViewHolder;
					if (convertView != null && convertView.getTag() instanceof ViewHolderl) {
						localViewHolder = (ViewHolderl) convertView.getTag();
					} else {
						// 布局文件中的 左边布局
						convertView = inflater.inflate(R.layout.send_flow_leftmessage_item,parent, false);

						localViewHolder = new ViewHolderl();

						localViewHolder.tv_lcontent = (TextView)convertView.findViewById(R.id.tv_left_content); // 左内容
						localViewHolder.tv_lmobile = (TextView)convertView.findViewById(R.id.left_tv_phone); // 左用户
						localViewHolder.iv_lusrpic = (ImageView)convertView.findViewById(R.id.iv_left_photo); // 左头像
						localViewHolder.tv_ltime = (TextView)convertView.findViewById(R.id.tv_left_time); // 左时间

						convertView.setTag(localViewHolder);
					}
                    
						Map<String, String> lmap = mList.get(position);
						System.out.println("消息体--left-------" + lmap);
						localViewHolder.tv_lcontent.setText(lmap.get("content")); // 文本
						localViewHolder.tv_lmobile.setText(lmap.get("create_man")); // 用户
						// convertDate1 shows the compact stored time in dashed form, or unchanged
						// if it does not parse.
						localViewHolder.tv_ltime.setText(convertDate1(lmap.get("create_time"))); //时间
					break;
				case 2:

                 
					ViewHolderr slocalViewHolder;
					if (convertView != null && convertView.getTag() instanceof ViewHolderr) {
						slocalViewHolder = (ViewHolderr) convertView.getTag();
					} else {
						// 布局文件中的 右边布局
						convertView = inflater.inflate(R.layout.send_flow_rightmessage_item,parent, false);

						slocalViewHolder = new ViewHolderr();

						slocalViewHolder.tv_rcontent = (TextView) convertView.findViewById(R.id.tv_other_content); // 右内容
						slocalViewHolder.tv_rmobile = (TextView) convertView.findViewById(R.id.tv_other_user); // 右用户
						slocalViewHolder.iv_rusrpic = (ImageView) convertView.findViewById(R.id.iv_other_photo); // 右头像
						slocalViewHolder.tv_rtime = (TextView) convertView.findViewById(R.id.tv_other_time); // 右时间

						convertView.setTag(slocalViewHolder);
					}
					
						Map<String, String> rmap = mList.get(position);
						System.out.println("消息体--right-------" + rmap);
						slocalViewHolder.tv_rcontent.setText(rmap.get("content")); // 文本
						slocalViewHolder.tv_rmobile.setText(rmap.get("create_man")); // 用户
						slocalViewHolder.tv_rtime.setText(convertDate1(rmap.get("create_time"))); //时间
					
					break;

				default:
					break;
				}

			return convertView;
		}
		/**
		 * Keeps the views of a left-side row in the row's tag, so a recycled row skips
		 * findViewById.
		 */
		class ViewHolderl {

			TextView tv_lcontent; // 文本信息
			TextView tv_ltime; // 时间
			ImageView iv_lusrpic; // 用户头像 
			TextView tv_lmobile; // 用户名称

		}

		class ViewHolderr {

			TextView tv_rcontent; // 文本信息
			TextView tv_rtime; // 时间
			ImageView iv_rusrpic; // 用户头像 
			TextView tv_rmobile; // 用户名称

		}

	}
	

}
