/*
 * Shows a gift pack's details together with its message thread, and lets the user post a new
 * message to that thread. On creation it reads log_id from the launching Intent, and
 * searchDataListTask runs searchDataList off the UI thread. The JSON reply is then parsed on the
 * UI thread by parseSearchDataList, which fills the header TextViews and the shared dataList that
 * DataAdapter draws. The paging fields page and total and the flags blLoadMore and blLoading are
 * shared by the scroll listener, the footer and reload clicks, and the task callbacks. Sending
 * goes through saveTask, which posts the text with addDataList and, on success, clears the list
 * and runs onCreate again.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.renmefen.llh.pub.Config;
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

public class PresentDetail extends Activity implements View.OnClickListener {

	private LinearLayout ll_back, layout_progress, layout_prompt;

	private TextView tv_title, tv_loadmore, tv_prompt, tv_fatemobile, tv_type, tv_number;
	private Button btn_reload, btn_sendfb;
	private EditText input_fbcontent;
	private ImageView img_load_fail, img_nodata, iv_share;
	private ListView lv_message;
	private DataAdapter dataAdapter;
	private View loadmoreView;
	private ProgressBar pb_progress;
	private Dialog progressDialog;
	/**
	 * page is the next page to request and is reset to 1 on a fresh load; total is the item count
	 * last reported by the server.
	 */
	private int page = 1, total = 0;
	/**
	 * isLastRow records that the list end is visible; blLoadMore picks append mode over a full
	 * refresh; blLoading blocks a second load-more while one is running.
	 */
	private boolean isLastRow = false, blLoadMore = false, blLoading = false;
	/**
	 * Shared by parseSearchDataList, which fills it, and DataAdapter, which reads it; each map
	 * holds the content, create_time, create_man, status and user_pic strings.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private String user,log_id;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_presentdetail);
		initView();
		searchDataListTask();
		setOnclick();
	}

	private void initView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		lv_message = (ListView) findViewById(R.id.lv_message);
		input_fbcontent = (EditText) findViewById(R.id.input_fbcontent);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		btn_sendfb = (Button) findViewById(R.id.btn_sendfb);
		tv_title.setText("礼包详情");
		loadmoreView = LayoutInflater.from(PresentDetail.this).inflate(R.layout.pub_page_loadmore, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		// The footer is added before setAdapter, which older Android versions require for footers.
		lv_message.addFooterView(loadmoreView);

		dataAdapter = new DataAdapter(this);
		lv_message.setAdapter(dataAdapter);

		lv_message.setOnScrollListener(scrollListener);

		// The footer stays hidden until notifyDataListView shows it after the first successful
		// page.
		loadmoreView.setVisibility(View.GONE);
		ll_back.setOnClickListener(this);
		iv_share.setOnClickListener(this);
		btn_sendfb.setOnClickListener(this);
		
		tv_fatemobile=(TextView)findViewById(R.id.tv_fatemobile);
		tv_type=(TextView)findViewById(R.id.tv_type);
		tv_number=(TextView)findViewById(R.id.tv_number);
		
		Config config=new Config(this);
		user=config.getStringKey("phone");
		user=Variable.SYS_MOBILE;
		
		// log_id picks which record the thread belongs to and is sent with both the search and add
		// requests.
		Intent rcvIntent = getIntent();
		log_id = rcvIntent.getStringExtra("log_id");
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A load-more starts only when scrolling stops while the end flag is set and the
			// footer is still attached; the footer is removed once the last page has loaded.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lv_message.getFooterViewsCount() > 0) {
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// The flag is cleared so the same idle event cannot start the load twice.
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchDataListTask();
					}
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Sets isLastRow when the last item, which counts the footer, is on screen; the flag
			// is only cleared in onScrollStateChanged.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sendfb:
			String strFeedback = input_fbcontent.getText().toString().trim();
			// Because the text is trimmed first, input made only of spaces counts as empty and is
			// not sent.
			if (strFeedback == null || strFeedback.equals("")) {
				Util.showToast(this, "请输入反馈意见后在发送!");
			} else {
				saveTask();
			}
			break;
			
		case R.id.ll_back: // 返回按钮的处理
			this.onBackPressed();
			break;
		case R.id.iv_share:
			// The screenshot path from Util.getScreen is passed to the share popup, which is
			// anchored to the bottom centre of the screen.
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(this, "1", getString(R.string.mine_present), "", imgfile);
			ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Footer clicks append the next page, while reload clicks start over from page 1, because
	 * onPreExecute resets page when blLoadMore is false.
	 */
	private void setOnclick() {
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A footer click made while a load is already running is ignored.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});
		btn_reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
	}

	/**
	 * 网络请求返回数据,搜索字符串处理
	 * 
	 * @return String 服务返回的json字符串
	 */
	private String searchDataList() {
		// Builds the SOAP parameters mobile, log_id, page and count in that order; the server
		// receives page as the current value of the page field.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptedMobile = "";
		try {
			// If encryption throws, the request still goes out with the initial blank mobile
			// value.
			encryptedMobile = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedMobile);// 给参数赋值
		proInfoList.add(proInfo);
		
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("log_id");
		proInfo1.setValue(log_id);// 给参数赋值
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		proInfo2.setValue(page);// 给参数赋值
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// The page size of 10 must match the divisor in notifyDataListView, or the page count will
		// be wrong.
		proInfo3.setValue(10);// 给参数赋值
		proInfoList.add(proInfo3);
		System.out.print("留言参数"+proInfoList);
		String jsondata = "";
		// When Util.debug is set, a fixed JSON literal is returned and no network call is made.
		if (Util.debug) {
			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'当前订单A','order_time':'20111115','order_status':'1','pay_result':'','price':'257','points':'31'},{'order_id':'31033','flow_name':'当前订单B','order_time':'20111115','order_status':'2','pay_result':'','price':'460','points':'314'},{'order_id':'31053','flow_name':'当前订单C','order_time':'20111116','order_status':'3','pay_result':'','price':'120','points':'20'},{'order_id':'31051','flow_name':'当前订单D','order_time':'20111115','order_status':'4','pay_result':'','price':'365','points':'135'},{'order_id':'31052','flow_name':'当前订单E','order_time':'20111116','order_status':'5','pay_result':'0','price':'500','points':'320'}]}";
		} else {
			String SERVICE_FILE = "/interfacetwo/giftpacks.asmx";
			String METHODNAME = "boxmsgrecords";
			// Called from doInBackground, so the blocking web service call runs off the UI thread.
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,METHODNAME, proInfoList);
		}
		System.out.print("留言"+jsondata+proInfoList);
		return jsondata;
	}
	
	/*
	 * 网络请求返回数据,添加字符串处理
	 */
	private String addDataList() {
		// Sends the same mobile and log_id as searchDataList, plus the EditText content, to the
		// boxmsgadd method.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String encryptedMobile = "";
		try {
			encryptedMobile = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(encryptedMobile);// 给参数赋值
		proInfoList.add(proInfo);

		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("log_id");
		proInfo1.setValue(log_id);// 给参数赋值
		proInfoList.add(proInfo1);
		
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("content");
		proInfo2.setValue(input_fbcontent.getText());// 给参数赋值
		proInfoList.add(proInfo2);
		System.out.print("留言参数"+proInfoList);
		String jsondata = "";
		if (Util.debug) {
			jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'当前订单A','order_time':'20111115','order_status':'1','pay_result':'','price':'257','points':'31'},{'order_id':'31033','flow_name':'当前订单B','order_time':'20111115','order_status':'2','pay_result':'','price':'460','points':'314'},{'order_id':'31053','flow_name':'当前订单C','order_time':'20111116','order_status':'3','pay_result':'','price':'120','points':'20'},{'order_id':'31051','flow_name':'当前订单D','order_time':'20111115','order_status':'4','pay_result':'','price':'365','points':'135'},{'order_id':'31052','flow_name':'当前订单E','order_time':'20111116','order_status':'5','pay_result':'0','price':'500','points':'320'}]}";
		} else {
			String SERVICE_FILE = "/interfacetwo/giftpacks.asmx";
			String METHODNAME = "boxmsgadd";
			jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,METHODNAME, proInfoList);
		}
		System.out.print("留言添加"+jsondata+proInfoList);
		return jsondata;
	}
	
	
	/**
	 * 提交留言的网络请求
	 */
	private void saveTask() {
		// Shows a non-cancelable dialog, posts the message in the background, then maps the reply
		// state to a toast; every branch dismisses the dialog.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected String doInBackground(Void... params) {
				return addDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null reply is mapped to the local code 26 for network failure; a reply without
				// a parseable state gives 0 and falls to the default branch.
				int ret = 0;
				if (jsondata == null) {
					ret = 26;
				} else {
					Bundle data = praseAddComment(jsondata);
					String strState = data.getString("state");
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
					dataList.clear();
					Util.showToast(PresentDetail.this, "留言成功");
					
					// On success the list is cleared and onCreate runs again, which reloads the
					// thread from page 1.
					onCreate(null);
					break;
				case 3:
					dismissProgressDialog();
					Util.showToast(PresentDetail.this, "您输入的内容不合法请重新输入");
					break;
				case 26:
					dismissProgressDialog();
					Util.showToast(PresentDetail.this, "网络连接失败");
					break;
				default:
					dismissProgressDialog();
					Util.showToast(PresentDetail.this, "提交失败");
					break;
				}
			}
		}.execute();
	}

	
	/**
	 * Each call starts a new AsyncTask; blLoadMore decides whether the result is appended below
	 * the footer spinner or replaces the whole list.
	 */
	private void searchDataListTask() {
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// A fresh load re-attaches the footer if the previous load had removed it
					// after the last page.
					if (lv_message.getFooterViewsCount() == 0) {
						lv_message.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_message.setVisibility(View.GONE);

					page = 1;// 刷新数据
				}
			}

			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			protected void onPostExecute(String jsondata) {
				int ret;
				// An empty reply is treated like a null one and gets the network failure code 26.
				if (jsondata == null || jsondata.equals("")) {
					ret = 26;
				} else {
					// parseSearchDataList runs here on the UI thread because it also writes the
					// header TextViews.
					Bundle data = parseSearchDataList(jsondata);
					String strState = data.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 1:
					Util.order_haveData = true;
					// In append mode only the footer spinner is reset; a full load swaps the
					// progress layout for the list.
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");

					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_message.setVisibility(View.VISIBLE);
					}
					notifyDataListView();
					// Only a full refresh scrolls back to the top; appending keeps the current
					// position.
					if (!blLoadMore) {
						lv_message.setSelection(0);
					}
					break;
				// For code 26, a failed append only rewrites the footer text, while a failed full
				// load shows the reload button and the failure image.
				case 26:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						lv_message.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				// State 4 and any other state are handled the same way: the no-data prompt shows
				// without a reload button, and Util.order_haveData is cleared.
				case 4:
					Util.order_haveData = false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_message.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						lv_message.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				default:
					Util.order_haveData = false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						lv_message.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						lv_message.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				}
				// Both flags are reset on every outcome, so the next scroll or tap can start a new
				// load.
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}

	/*
	 * 通知ListView数据的变化
	 */
	private void notifyDataListView() {
		// Rounds total up to whole pages of 10; for example, total 35 gives 35 / 10 + 1 = 4 pages.
		int totalPage = 0;
		if (total % 10 == 0) {
			totalPage = total / 10;
		} else {
			totalPage = (total / 10) + 1;
		}

		dataAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		// With 4 pages, page goes 1→2→3→4 over three successful loads, and the load that returns
		// page 4 removes the footer, which ends further load-mores.
		if (page < totalPage) {
			page += 1;
		} else {
			lv_message.removeFooterView(loadmoreView);
		}
	}

	// 提交留言的解析
	private Bundle praseAddComment(String jsondata) {
		// Only state is copied into the bundle; a JSONException leaves it out, which the caller
		// maps to code 0.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				jsonObject.getJSONObject("data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bundle;
	}
	/**
	 * 解析JSONStr数据
	 * @param 网络请求接口返回的JSON数据
	 * @return Bundle序列后的对象
	 * */
	private Bundle parseSearchDataList(String jsondata) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// total keeps its old value when the reply has no total field.
			if (jsonObject.has("total")) {
				total = jsonObject.getInt("total");
			}
			System.out.println("totalzongs总条数----->"+total);
//			zstel 赠送的手机号；box_content 内容；boxsize 字节 单位m；boxname 名称
			if(jsonObject.has("datainfo")){
				JSONObject jo= jsonObject.getJSONObject("datainfo");
				String zstel=jo.getString("zstel");
				String box_content=jo.getString("box_content");
				String box_size=jo.getString("boxsize");
				jo.getString("boxname");
				tv_fatemobile.setText(zstel);
				tv_type.setText(box_content);
				tv_number.setText(box_size+"M");
			}
			if(jsonObject.has("datalist")){
				JSONArray dataArray = jsonObject.getJSONArray("datalist");
				// A fresh load clears the list before adding rows, while a load-more appends to
				// it.
				if (!blLoadMore) {
				dataList.clear();
				}
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject obj = dataArray.getJSONObject(i);
					// 组装数据
						String  content = obj.getString("content");// 留言内容
						String create_time = obj.getString("create_time");// 留言时间
						String create_man = obj.getString("create_man");// 留言人
						String  status = obj.getString("status");// 留言状态
						String  user_pic=obj.getString("user_pic");//用户头像
						Map<String, String> map = new HashMap<String, String>();
						// A JSON null read with getString comes back as the text "null", so it is
						// replaced with an empty string.
						if (content == null || content.equals("null")) content = "";
						map.put("content", content);
						if (create_time == null || create_time.equals("null")) create_time = "";
						map.put("create_time", create_time);
						if (create_man == null || create_man.equals("null")) create_man = "";
						map.put("create_man",create_man);
						if (status == null || status.equals("null")) status = "";
						map.put("status",status);
						if (user_pic == null || user_pic.equals("null")) user_pic = "";
						map.put("user_pic",user_pic);
						
						dataList.add(map);
					}
				Log.v("全部解析后", dataList.toString());

			}
			

		} catch (JSONException e) {
			// Clearing the bundle drops state, so any parse error is handled as code 0 instead of
			// a partial success.
			bundle.clear();
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Turns yyyyMMddHHmmss into yyyy-MM-dd HH:mm:ss; for example, 20111115103000 becomes
	 * 2011-11-15 10:30:00.
	 */
	private String convertDate1(String date) {
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dtDate = null;
		try {
			dtDate = formater.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When parsing fails, the input is returned unchanged.
		if (dtDate == null) {
			return date;
		}
		SimpleDateFormat formater1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formater1.format(dtDate);
	}


	/**
	 * A dialog is created only when none exists, so repeated calls show a single dialog.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.pub_page_loading, null);

			progressDialog = new Dialog(this, R.style.transparent_loading);
			progressDialog.setContentView(layout);
			// The dialog cannot be cancelled, so it stays until the request finishes and
			// dismissProgressDialog runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// The field is nulled so that the next showProgressDialog builds a new dialog.
			progressDialog = null;
		}
	}

	/**
	 * Draws dataList rows in one of two message layouts chosen by the status field; the rows are
	 * read from the shared field at draw time.
	 */
	class DataAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater inflater;
		LinearLayout linearLayout = null;
		public DataAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		public Object getItem(int position) {
			return dataList != null ? dataList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		// 左右两种留言布局分开复用,避免 convertView 的 ViewHolder 类型不符
		public int getViewTypeCount() {
			// There are three view types to match the values 0, 1 and 2 that getItemViewType
			// returns; ListView recycles a convertView only within the same type, which keeps the
			// tag casts below valid.
			return 3;
		}

		public int getItemViewType(int position) {
			// A status of 1 picks the left layout and 2 the right one; any other value, including
			// an empty one, maps to 0.
			String status = dataList.get(position).get("status");
			if ("1".equals(status)) return 1;
			if ("2".equals(status)) return 2;
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// 得到状态
			ViewHolderr hplist1 = null;
			ViewHolderl hplist2 = null;
			String status = dataList.get(position).get("status");
			// The type follows getItemViewType; any status other than "1" or "2" gives 0.
			int type = getItemViewType(position);
			// A new row inflates the layout for its type and stores a holder as its tag; type 0
			// gets a blank View with no tag.
			if (convertView == null) {
				switch (type) {
				case 1:
					convertView = inflater.inflate(R.layout.mine_presentdetail_litem, parent, false);
					hplist2 = new ViewHolderl();
					hplist2.tv_lcontent = (TextView) convertView.findViewById(R.id.tv_lcontent);
					hplist2.tv_lmobile = (TextView) convertView.findViewById(R.id.tv_lmobile);
					hplist2.iv_lusrpic = (ImageView) convertView.findViewById(R.id.iv_lusrpic);
					hplist2.tv_ltime = (TextView) convertView.findViewById(R.id.tv_ltime);

					convertView.setTag(hplist2);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.mine_presentdetail_ritem, parent, false);
					hplist1 = new ViewHolderr();
					hplist1.tv_rcontent = (TextView) convertView.findViewById(R.id.tv_rcontent);
					hplist1.tv_rmobile = (TextView) convertView.findViewById(R.id.tv_rmobile);
					hplist1.iv_rusrpic = (ImageView) convertView.findViewById(R.id.iv_rusrpic);
					hplist1.tv_rtime = (TextView) convertView.findViewById(R.id.tv_rtime);

					convertView.setTag(hplist1);
					break;
				default:
					convertView = new View(mContext);
					break;
				}
			} else {
				// A recycled view is guaranteed to be of this type, so its tag can be cast to the
				// matching holder.
				switch (type) {
				case 1:
					hplist2 = (ViewHolderl) convertView.getTag();
					break;
				case 2:
					hplist1 = (ViewHolderr) convertView.getTag();
					break;
				default:
					break;
				}
			}
			

			// 填充留言的显示内容
			switch (type) {
			case 1:// 左侧留言的数据填充
				// This repeats the type check, so the holder set above is never null here.
				if (dataList.get(position).get("status").equals("1")) {
					Map<String, String> lmap = dataList.get(position);
					System.out.println(lmap.get("content"));
					hplist2.tv_lcontent.setText(lmap.get("content"));
					hplist2.tv_lmobile.setText(lmap.get("create_man"));
					hplist2.tv_ltime.setText(convertDate1(lmap.get("create_time")));
					
				}
				break;
			case 2:// 右侧留言的数据填充
				if (dataList.get(position).get("status").equals("2")) {
					Map<String, String> rmap = dataList.get(position);
					hplist1.tv_rcontent.setText(rmap.get("content"));
					hplist1.tv_rmobile.setText(rmap.get("create_man"));
					hplist1.tv_rtime.setText(convertDate1(rmap.get("create_time")));
					
				}
				break;

			}
			return convertView;
		}
	}


	/**
	 * The right-side holder is used for status 2 rows and the left-side holder for status 1 rows.
	 */
	class ViewHolderr {
		TextView tv_rcontent,tv_rmobile,tv_rtime;
		ImageView iv_rusrpic;
	}
	class ViewHolderl {
		TextView tv_lcontent,tv_lmobile,tv_ltime;
		ImageView iv_lusrpic;
	}
}
