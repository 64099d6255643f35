/*
 * Shows a paged, searchable table of the user's records fetched from the "luckrecord" web service,
 * 10 rows per page, with a "load more" footer under the list. Each load runs through
 * queryDataTask: onPreExecute sets up the view for either a fresh load or an appended page,
 * doInBackground calls queryHistory, and onPostExecute parses the reply with parseProductJson and
 * switches the screen on the returned state code. The flags blLoadMore and blLoading are shared by
 * the footer click, the scroll listener, the reload button and the search icon. They decide
 * whether a task appends or restarts, and they block overlapping load-more requests. The page
 * counter advances in notifyDataListView after each successful page, and a fresh load resets it to
 * 1.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.first.deposit.TableAdapter;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/***********************************************************************
 * Module:	手气记录Activity
 ***********************************************************************/
public class Luck extends Activity implements OnClickListener {
	private String TAG = getClass().getSimpleName();

	private ListView mListView; // 数据列表视图

	private TableAdapter adapter = null; // 表格适配器

	private View loadmoreView; // 加载更多视图

	private TextView tv_loadmore; // 加载更多

	private ProgressBar pb_progress; // 加载进度指示条

	/**
	 * Record count reported by the server; it sets the page count in notifyDataListView and caps
	 * how many rows parseProductJson keeps.
	 */
	private int total = 0; // 记录总数

	/**
	 * When true, the running task appends the next page instead of restarting at page 1;
	 * onPostExecute clears it after every outcome.
	 */
	private boolean blLoadMore = false; // 是否加载更多

	/**
	 * Set by onScroll once the last item, the footer included, is on screen; onScrollStateChanged
	 * reads it and resets it.
	 */
	private boolean isLastRow = false; // 标记当前是否最后一屏

	/**
	 * Guards against starting a second load-more request while one is still running.
	 */
	private boolean blLoading = false; // 标记当前是否加载数据

	
	private String user = ""; // 用户手机号
	private ImageView iv_share;
	private ImageView img_load_fail;
	private ImageView img_nodata;
	private TextView tv_prompt;
	private LinearLayout layout_progress;
	private LinearLayout ll_back;
	private ImageView imageview_back;
	private TextView title_name;
	private LinearLayout layout_prompt;
	LinearLayout titleLayout;
	private ImageView iv_clear;
	private EditText et_serach;
	private Dialog dialog = null; // 提示框
	
    String strNowflow = "";
    private Button btn_reload;
    private String shareType = "1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_luck);

		initial();

		// No query is started without a mobile number, because the encrypted mobile is the key
		// sent to the service.
		if (!TextUtils.isEmpty(Variable.SYS_MOBILE)) {
			queryDataTask();
		}
		
		setOnclick();
	}

	/**
	 * 初始化
	 */
	private void initial() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		imageview_back = (ImageView) findViewById(R.id.iv_back);
		title_name = (TextView) findViewById(R.id.tv_title);
		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);

		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);

		img_load_fail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);

		title_name.setText(R.string.mine_luck);
		et_serach = (EditText) findViewById(R.id.et_serach);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		// Inflated without a parent so it can be attached to and removed from the list as a
		// footer.
		loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);

		titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		mListView = (ListView) findViewById(R.id.lvhistory);

		// The footer is added before setAdapter, which older Android versions require.
		mListView.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE); // 隐藏加载更多视图
		mListView.setOnScrollListener(scrollListener); // 设置滚动条监听器

		ll_back.setOnClickListener(this);
		imageview_back.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		iv_share.setOnClickListener(this);

		// The adapter holds dataList itself, so parseProductJson's changes to that list show after
		// notifyDataSetChanged; the three keys map in order to the time, way and result columns.
		adapter = new TableAdapter(this, dataList, R.layout.mine_luck_item,
				new String[] { "send_time", "gjtype", "prize" }, new int[] {
						R.id.time, R.id.way, R.id.result }, new String[] {
						"时间", "方式", "结果" });
		titleLayout.addView(adapter.getTitleView());
		mListView.setAdapter(adapter);
		
		Config config = new Config(this);
		user = config.getStringKey("phone");
		user = Variable.SYS_MOBILE;
	}
	private void setOnclick() {
		// 点击查看更多数据
		loadmoreView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Ignores the click while a request is running, so a page is never requested
				// twice.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				queryDataTask();
			}
		});

		// 重新加载数据
		btn_reload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reload restarts from page 1 as a fresh query.
				blLoadMore = false;
				blLoading = true;
				queryDataTask();
				
			}
			
		});
	}

	/**
	 * 查询数据异步任务
	 */
	private void queryDataTask() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				// Load-more keeps the list visible and only shows the spinner in the footer.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// A fresh query re-adds the footer if an earlier last page removed it, hides
					// the list behind the progress layout and restarts at page 1.
					if (mListView.getFooterViewsCount() == 0) {
						mListView.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
					page = 1;
				}
			}

			protected String doInBackground(Void... args) {
				String jsondata = queryHistory(); // 调用webservice获取数据
				return jsondata;
			}

			protected void onPostExecute(String jsondata) {
				hideDialog();
				int ret;
				// A null or empty reply is treated as state 26, network failure. A reply without a
				// state, including one whose parsing failed and cleared the bundle, becomes 0 and
				// takes the default branch.
				if (jsondata == null || jsondata.equals("")) {
					ret = 26;
				} else {
					Bundle bundle = parseProductJson(jsondata);
					String strState = bundle.getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}

				// State 1 shows the rows, 4 and any unlisted state show the no-data prompt, and 26
				// shows the failure prompt with a reload button.
				switch (ret) {
				case 1:
					// The shared Util.order_haveData flag is set true here and false for state 4
					// and the default branch; state 26 leaves it unchanged.
					Util.order_haveData=true;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					notifyDataListView(); // 显示数据列表
					if (!blLoadMore) {
						// A fresh load scrolls back to the first row; appended pages keep the
						// current position.
						mListView.setSelection(0);
					}
					break;
				case 4:
					Util.order_haveData=false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {//显示无信息提示页面
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 26:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {//显示无法加载数据提示页面
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_load_fail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					Util.order_haveData=false;
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {//显示无信息提示页面
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				}
				// Both flags are cleared whatever the outcome, so the next scroll or click can
				// start a load.
				blLoading = false;
				blLoadMore = false;
			}
		};

		// 开始执行任务
		task.execute();
	}

	/**
	 * 加载内容列表中的数据
	 */
	private void notifyDataListView() {
		// Rounds the page count up for 10 rows per page: total 25 gives 3 pages, total 30 gives 3.
		int totalPage;
		if (total % 10 == 0) {
			totalPage = total / 10;
		} else {
			totalPage = total / 10 + 1;
		}

		adapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE); // 显示加载更多视图

		// Moves page on to the next request only if more pages remain. With total 25, once page 3
		// has loaded the footer is removed, and the scroll listener stops loading because it needs
		// a footer.
		if (page < totalPage) {
			page++;
		} else {
			mListView.removeFooterView(loadmoreView); // 无更多数据，移除加载更多视图
		}
	}

	/**
	 * 查询历史记录
	 * 
	 * @return 接口返回的JSON数据
	 */
	private String queryHistory() {
		// Runs on the background thread and sends mobile, querywords, page and count; the count of
		// 10 must match the page size used in notifyDataListView.
		ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

		// 填充参数列表
		PropertyInfo phoneProp = new PropertyInfo();
		phoneProp.setName("mobile");
		String encrypted = null;
		try {
			// If encryption throws, the mobile parameter is sent as null.
			encrypted = DES.encryptDES(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		phoneProp.setValue(encrypted);
		propInfoList.add(phoneProp);

		PropertyInfo key = new PropertyInfo();
		key.setName("querywords");
		key.setValue(et_serach.getText());
		propInfoList.add(key);
		PropertyInfo pageProp = new PropertyInfo();
		pageProp.setName("page");
		pageProp.setValue(page);
		propInfoList.add(pageProp);

		PropertyInfo countProp = new PropertyInfo();
		countProp.setName("count");
		countProp.setValue(10);
		propInfoList.add(countProp);

		final String SERVICE_FILE = "/interfacetwo/scratch.asmx";
		final String METHODNAME = "luckrecord";
		// The reply is returned unchanged; onPostExecute treats a null or empty string as a
		// network failure.
		String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
				METHODNAME, propInfoList);
		AdvLog.d(TAG, "Response json data is " + jsondata);
		System.out.println("手气记录" + jsondata);
		return jsondata;
	}

	/**
	 * Page number sent with the next request; it starts at 1 and is reset to 1 by every fresh
	 * load.
	 */
	private int page = 1; // 当前记录页

	/**
	 * Rows shown by the adapter; it is changed only in parseProductJson, which onPostExecute calls
	 * on the UI thread.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private Float noqznumsf =10.0f;
	private Float qznumsf =20.0f;
	private Float nogznumsf =90.0f;
	private Float gznumsf =32.0f;

	/**
	 * 解析手气记录JSON数据
	 * 
	 * @param jsondata
	 * @return 含state的Bundle
	 */
	private Bundle parseProductJson(String jsondata) {
		// The bundle carries only "state"; on any JSONException it is cleared, so the caller sees
		// no state and falls to its default branch.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);

			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			// 获取记录总数
			if (jsonObject.has("total")) {
				// Overwritten by each reply that includes a total.
				total = jsonObject.getInt("total"); // 获取记录总数
				AdvLog.d(TAG, "Total records: " + total);
			}
			
			//获取 下面 的显示数据
			if(jsonObject.has("datainfo")){
				JSONObject dataInfo =jsonObject.getJSONObject("datainfo");
				

				String num99qzSf =dataInfo.getString("qllnums");
				String num49qzsf =dataInfo.getString("noqznums");
				String num1qzsf =dataInfo.getString("qznums");
				String pp5qzsf =dataInfo.getString("ggknums");
				String pp2zsf =dataInfo.getString("nogznums");
				String pp3qzsf =dataInfo.getString("gznums");
				// These fields are replaced only when the reply carries "datainfo".
				noqznumsf = Float.parseFloat(num49qzsf);
				qznumsf = Float.parseFloat(num1qzsf);
				nogznumsf = Float.parseFloat(pp2zsf);
				gznumsf = Float.parseFloat(pp3qzsf);
			}

			if (jsonObject.has("datalist")) {
				JSONArray jsonArray = jsonObject.getJSONArray("datalist");

				// A fresh load replaces the rows, while a load-more appends to them.
				if (blLoadMore == false) {
					dataList.clear(); // 查询更多时无需清除数据
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String send_time = item.getString("send_time");
					String gjtype = item.getString("gjtype");
					String type = item.getString("type");
					String prize = item.getString("prize");
					// send_time in yyyyMMddHHmmss form is reformatted, a shorter value is kept as it
					// is. For example 20150301123045 becomes 2015-03-01 12:30:45.
					if (send_time.length() >= 14) {
					StringBuilder sBuilder = new StringBuilder()
							.append(send_time.substring(0, 4)).append("-")
							.append(send_time.substring(4, 6)).append("-")
							.append(send_time.substring(6, 8)).append(" ")
							.append(send_time.substring(8, 10)).append(":")
							.append(send_time.substring(10, 12)).append(":")
							.append(send_time.substring(12, 14));
					send_time = sBuilder.toString();
					}
					// A literal "null" prize is shown as 0.
					if (prize.equals("null")) {
						prize = "0";
					}
					// Types ending in "1" get the suffix "M" and all others get "分"; for example
					// prize "null" with type "11" is shown as "0M".
					if (type.endsWith("1")) {
						prize += "M";
					} else {
						prize += "分";
					}
					Map<String, String> map = new HashMap<String, String>();
					
					String  mySendtime ,  myGjtype ,  myType ,myPrize ;
					mySendtime = send_time;
					myGjtype   = gjtype;
					myType     = type;
					myPrize    = prize ;
					// Fields that arrive as the text "null" are shown as empty cells.
					if (mySendtime == null||mySendtime.equals("null")) mySendtime = "";
					map.put("send_time", mySendtime);
					
					if (myGjtype == null||myGjtype.equals("null")) myGjtype = "";
					map.put("gjtype", myGjtype);
					
					if (myType == null||myType.equals("null")) myType = "";
					map.put("type", myType);
					
					if (myPrize == null||myPrize.equals("null")) myPrize = "";
					map.put("prize", myPrize);
					//置list数据
					
					if(dataList.size()<total)
						{
						dataList.add(map);
						Log.v("解析后", dataList.toString());
						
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
	 * 匿名内部类。监听ListView滚动条
	 */
	OnScrollListener scrollListener = new OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Marks that the user has reached the end of the list, footer included, as long as the
			// list is not empty.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				isLastRow = true;
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page when scrolling stops at the very last position. A footer must
			// still be attached, which means more pages remain, and no request may be running.
			if (isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// 到达界面最底部时，加载更多
				if (mListView.getFooterViewsCount() > 0) {
					if (view.getLastVisiblePosition() == (view.getCount()) - 1) {
						isLastRow = false;
						if (blLoading == false) {
							blLoadMore = true;
							blLoading = true;
							queryDataTask();
						}
					}
				}
			}
		}
	};

	/**
	 * 显示数据加载提示框
	 */
	private void showDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.pub_page_loading, null);
		dialog = new Dialog(Luck.this, R.style.transparent_loading);
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * 隐藏数据加载提示框
	 */
	private void hideDialog() {
		// Does nothing when no dialog is shown, and clearing the field makes repeated calls
		// harmless.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onClick(View v) {					
		// The search icon starts a fresh page-1 query with the typed text, or shows a toast if the
		// box is empty. The back controls close the screen.
		switch (v.getId()) {
		case R.id.iv_clear:
			if (!et_serach.getText().toString().equals("")) {
				queryDataTask();
			} else {
				Util.showToast(this, "请输入搜索内容");
			}
			return;
		case R.id.ll_back:
		case R.id.iv_back:
			finish();
			return;
		// Share falls through to the capture below.
		case R.id.iv_share:
			break;
		default:
			return;
		}
		// 截屏并弹出分享窗口
		String imgfile = Util.getScreen(v);
		PubShare ps = new PubShare(this, shareType, getString(R.string.mine_luck), "", imgfile);
		ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				0, 0);
	}
}
