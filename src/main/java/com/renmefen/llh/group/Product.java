/*
 * Shows a paged list of group-buy items fetched from a web service, each with a countdown that
 * ticks once a second. onCreateView builds the views and starts searchDataListTask, whose
 * AsyncTask calls searchDataList off the main thread. Back on the main thread, parseSearchDataList
 * fills the shared groupList and total, and onPostExecute picks the screen state while
 * notifyDataListView advances page. The adapter, mHandler and parseSearchDataList all work on the
 * same groupList object. The blLoading and blLoadMore flags decide whether a load refreshes from
 * page 1 or appends, and ShopThread posts message 1 each second so mHandler can recompute every
 * remaining time from currentDateTime.
 */
package com.renmefen.llh.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.renmefen.llh.sys.Main;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class Product extends Fragment  implements  OnClickListener{
    private View view;

	private Button btn_reload;
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private TextView tv_prompt;         //提示
	private TextView tv_login;
	private ImageView img_load_fail;
	private ImageView img_nodata ;
	
	private ListView lv_grouplist;
	private LinearLayout ll_back;
	private ImageView  iv_share;
	
	private GroupAdapter dataAdapter;
	private TextView tv_loadmore;        // 更多按钮,是否正在加载更多等
	private ProgressBar pb_progress;
	private View loadmoreView;
	private TextView tv_titlename ;

	/**
	 * True while the running request appends the next page rather than refreshing from page 1;
	 * onPreExecute, parseSearchDataList and onPostExecute all branch on it, and onPostExecute
	 * resets it to false.
	 */
	private boolean blLoadMore = false;
	/**
	 * The next page to request; notifyDataListView increments it only while pages remain.
	 */
	private int page = 1;                // page从1开始
	private int total = 0;               // 服务器返回的总信息数量
	private boolean isLastRow = false;   // 标识，用于判断是否到了最底部
	/**
	 * Set before a load starts and cleared at the end of onPostExecute; the load-more click and
	 * the scroll listener start nothing while it is true.
	 */
	private boolean blLoading = false;
	private List<GroupBase> groupList = new ArrayList<GroupBase>();
	/**
	 * The local time, as "yyyy-MM-dd HH:mm:ss", taken when a page was parsed; mHandler treats it
	 * as "now" and advances it one second per tick.
	 */
	private String currentDateTime;
	/**
	 * Set by mHandler once every item has ended, which ends the ShopThread loop;
	 * parseSearchDataList clears it again when new data arrives.
	 */
	private boolean isExit = false;
	/**
	 * Volatile so that ShopThread sees the null set in onDestroyView or its replacement in
	 * parseSearchDataList, either of which ends its loop because it compares itself with this
	 * field.
	 */
	private volatile ShopThread shopThread;
	/**
	 * fragment初始化
	 */
	public static Product newInstance(String param) {
		// The argument is stored under the key "hello" in the fragment's arguments.
		Product newFragment = new Product();
		Bundle bundle = new Bundle();
		bundle.putString("hello", param);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.group_product, container, false);
		initView();
		setListeners();
		setOnClick();
		
		// The load starts before the adapter exists, but onPostExecute runs on the main thread
		// only after onCreateView returns, so dataAdapter is set by then.
		searchDataListTask();	
     
		dataAdapter = new GroupAdapter();
		// The adapter holds this very list object, so whatever parseSearchDataList adds shows up
		// after notifyDataSetChanged.
		dataAdapter.setShopData(groupList);
		lv_grouplist.setAdapter(dataAdapter);
		// This thread posts a tick every second until isExit becomes true or the view is destroyed.
		// isExit becomes true only when every item's remaining time is "0".
		shopThread = new ShopThread();
		shopThread.start();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Nulling the field makes the running ShopThread fail its loop test, and removing queued
		// what=1 messages stops pending ticks from touching the views after they are destroyed.
		shopThread = null;
		mHandler.removeMessages(1);
		super.onDestroyView();
	}
	
	private void initView() {
		layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		tv_login = (TextView)view.findViewById(R.id.tv_login);
		tv_titlename = (TextView) view.findViewById(R.id.tv_title); 
		
		lv_grouplist = (ListView) view.findViewById(R.id.lv_grouplist);
		// The footer is inflated without a parent, added to the list before setAdapter runs in
		// onCreateView, and kept hidden until notifyDataListView first shows it.
		loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.pub_page_loadmore, null);
	   iv_share  =  (ImageView)view.findViewById(R.id.iv_share);
	   ll_back = (LinearLayout) view.findViewById(R.id.ll_back);
	   pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
		lv_grouplist.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);
		tv_titlename.setText("团购");
		
	}

	private void setListeners() {
		lv_grouplist.setOnScrollListener(scrollListener);
		ll_back.setOnClickListener(this);
		iv_share.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// When hosted by ProductActivity the activity is closed; otherwise Main is asked to
			// switch to item 0.
			if (getActivity() instanceof ProductActivity) getActivity().finish(); else
			Main.getInstance().setChioceItem(0,null);
			break;
		case R.id.iv_share: 
			// A capture of the clicked view is handed to the share popup as its image.
			String imgfile = Util.getScreen(v);
			PubShare ps = new PubShare(getActivity(),"13",getString(R.string.group),"",imgfile);
			ps.showAtLocation((View) getActivity().findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			
			break;	
		default:
			break;
		}
		
	}
	private void setOnClick() {
		// 重新加载未加载成功的请求项目
		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload always refreshes from page 1, and unlike load-more it does not check
				// blLoading first.
				blLoadMore = false;
				blLoading = true;
				searchDataListTask();
			}
		});
        
         // 点击加载更多
		loadmoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;
				searchDataListTask();
			}
		});
	}

	// 加载数据
	private void searchDataListTask() {
		// 多线程处理
		new AsyncTask<Void, Void, String>() {

			// 请求之前动态改变ui
			@Override
			protected void onPreExecute() {
				// Load-more only shows the footer spinner; a refresh re-adds the footer if
				// notifyDataListView removed it on the last page, hides the list behind the
				// progress layout and resets page to 1.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (lv_grouplist.getFooterViewsCount() == 0)
					{
						lv_grouplist.addFooterView(loadmoreView);
					}
						
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_grouplist.setVisibility(View.GONE);
					// 加载数据默认为第一页,从第一页开始加载数据
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				// Only the fetch runs in the background; parsing happens in onPostExecute, so
				// groupList is changed and read by mHandler only on the main thread.
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// A null response maps to 26; if parsing throws a JSONException the bundle is
				// cleared, so "state" reads null and maps to 0, which falls into the default
				// branch. For example, a reply of {state:1,...} gives 1.
				int ret;
				if (jsondata == null) {
					ret = 26;
				} else {
					String strState = parseSearchDataList(jsondata).getString(
							"state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
                
				// 1 is success, 4 is no data and 26 is network failure; any other value gets the
				// same screen as 4.
				switch (ret) {
				// 加载成功
				case 1:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_grouplist.setVisibility(View.VISIBLE);
					}
					// Runs after the layouts switch so the footer and page count match the rows
					// just added.
					notifyDataListView();
					// 刷新，不是加载更多则移动到顶部
					if (!blLoadMore) {
						lv_grouplist.setSelection(0);
					}
					break;
				// 查询无值
				case 4:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						lv_grouplist.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				// 网络异常
				 case 26:
					 if (blLoadMore) {
						 pb_progress.setVisibility(View.GONE);
						 tv_loadmore.setText("网络连接失败,请检查您的网络");
					 } else {
						 layout_progress.setVisibility(View.GONE);
						 layout_prompt.setVisibility(View.VISIBLE);
						 img_load_fail.setVisibility(View.VISIBLE);
						 img_nodata.setVisibility(View.GONE);
						 lv_grouplist.setVisibility(View.GONE);
						 tv_prompt.setText("网络连接失败,请检查您的网络");
					 }
				  break;
				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("没有找到您想要的信息");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
						lv_grouplist.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				}

				// Both flags are cleared whatever the outcome, so the next scroll or click can
				// start a load.
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}

	// 通知数据更新
	private void notifyDataListView() {
        // Ceiling of total over the page size of 10 sent in searchDataList. With total 25, 25 % 10
        // is 5, so totalPage is 2 + 1 = 3; after page 3 loads, page is no longer below 3 and the
        // footer is removed. A total of 0 gives 0 pages and removes the footer at once.
        int totalPage = (total % 10 == 0) ? (total/10) : ((total/10) + 1);
        dataAdapter.notifyDataSetChanged();
        loadmoreView.setVisibility(View.VISIBLE);
        if (page < totalPage) {
            page++;
        } else {  // 这里是为了防止查询出来为0，也不需要跳到最下面，所以加上查询信息为0直接删除更多按钮
            lv_grouplist.removeFooterView(loadmoreView);
        }
    }
	// 获得数据
		private String searchDataList() {

			// 访问webservice
			ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

			PropertyInfo proInfo = new PropertyInfo();
			proInfo.setName("mobile");
			String str = "";
			try {
				// If encryption throws, an empty string is sent as the mobile value.
				str = DES.encryptDES(Variable.SYS_MOBILE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			proInfo.setValue(str);
			proInfoList.add(proInfo);

			PropertyInfo proInfo1 = new PropertyInfo();
			proInfo1.setName("page");
			// The page value is read when the background work runs, after onPreExecute may have
			// reset it to 1.
			proInfo1.setValue(page);
			proInfoList.add(proInfo1);

			PropertyInfo proInfo2 = new PropertyInfo();
			proInfo2.setName("count");
			// Page size; it must match the divisor of 10 in notifyDataListView.
			proInfo2.setValue(10);
			proInfoList.add(proInfo2);
           
			
			String jsondata;
			// With Util.debug set, a fixed JSON string replaces the web service call.
			if (Util.debug) {
				jsondata = "{state:1,total:50,data:[{'faqid':'1'"
						+ ",'faqquestion':'"+"如何查看系统版本"+"',faqanswer:'"+ "你好,可以通过设置->通用关于版本,查看系统版本'},"
						+ "{'faqid':'2','faqquestion':'客户端支持其他非本手机号码使用吗?','faqanswer':'支持'},"
						+ "{'faqid':'3','faqquestion':'可以查看版本吗？',"
						+ "faqanswer:'查看系统版本'},{'faqid':'4','faqquestion':'客户端支持其他非本手机号码使用吗?',"
						+ "'faqanswer':'暂时不支持'}]}";
			} else {
				// May return null, which onPostExecute treats as a network failure (26).
				jsondata = Webservice.getInStance().connectLLH("/interfacetwo/box.asmx", "buyflowlst",proInfoList);
			}
			System.out.println("团购jsondata----->"+jsondata+"团购proInfoList----->"+proInfoList);
			return jsondata;

		}

		/**
		 * Copies "state" into the returned bundle, updates total, then refreshes or extends
		 * groupList. A JSONException at any point clears the bundle, while items already added
		 * before it stay in the list.
		 */
		private Bundle parseSearchDataList(String jsondata) 
		{
			new GroupBase();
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
                   
					// A refresh replaces the list, while load-more appends to it.
					if (!blLoadMore) {
						groupList.clear();
					}

					for (int i = 0; i < jsonArray.length(); i++) 
					{
						JSONObject item = jsonArray.getJSONObject(i);
						String buyflow_id = item.getString("buyflow_id");
						String buyflow_name = item.getString("buyflow_name");
						String usernum = item.getString("usernum");
						String cynum= item.getString("cynum");
						String price= item.getString("price");
						String buy_zk = item.getString("buy_zk");
						String scale_price = item.getString("scale_price");
						GroupBase groupbase = new GroupBase();
						// End and start times arrive as "yyyyMMddHHmmss" and are stored as
						// "yyyy-MM-dd HH:mm:ss", the form mHandler and convertDate1 read.
						groupbase.setEndTime(convertDate(item.getString("effective_end")));
						groupbase.setStartTime(convertDate(item.getString("effective_start")));
						groupbase.setBuyflowId(buyflow_id);
						groupbase.setBuyflowName(buyflow_name);
						groupbase.setUsernum(usernum);
						groupbase.setCynum(cynum);
						groupbase.setPrice(price);
						groupbase.setBuyzl(buy_zk);
						groupbase.setScaleprice(scale_price);
						groupList.add(groupbase);
					}
					// If the ticker had stopped because every earlier item had ended, a new one is
					// started for the new rows; a null shopThread means the view is gone, so none
					// is started.
					boolean tickerEnded = isExit;
					isExit = false;
					if (tickerEnded && shopThread != null) {
						shopThread = new ShopThread();
						shopThread.start();
					}
					// Each parse that has data resets the countdown base to the device clock.
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String date = sDateFormat.format(new java.util.Date());
					currentDateTime = date;

				}
			} catch (JSONException e) {
				bundle.clear();
				e.printStackTrace();
			}
			return bundle;
		}
		// 滚动事件的实现
		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			/**
			 * firstVisibleItem：当前能看见的第一个子项的索引 
			 * visibleItemCount：当前能看见的子项总数 
			 * totalItemCount：视图中子项的总数（所有项数总数）
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer, so this is true once the footer row comes
				// into view.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					isLastRow = true;
				}
			}
            
			/**
			 * SCROLL_STATE_IDLE：空闲 
			 * SCROLL_STATE_TOUCH_SCROLL：触摸
			 * SCROLL_STATE_FLING:惯性
			 */
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// scrollState 0 is SCROLL_STATE_IDLE. The next page loads only when the footer is
				// still attached, meaning pages remain, and the last visible position is the last
				// row.
				if (isLastRow && scrollState == 0) {
					if (lv_grouplist.getFooterViewsCount() > 0
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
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

		
		
		/**在适配器中声明一个集合来进行数据处理*/
		public class GroupAdapter extends BaseAdapter {
			/**
			 * Set by setShopData to the fragment's groupList; getCount reads it, so it must be set
			 * before the adapter is attached.
			 */
			private List<GroupBase> groupList = null;
			/**
			 * 适配器中的数据集合
			 */
			public void setShopData(List<GroupBase> groupList) {
				this.groupList = groupList;
			}

			@Override
			public int getCount() {
				return groupList.size();
			}

			@Override
			public Object getItem(int position) {
				return groupList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * 具体刷新listview数据的地方
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
				ViewHolder localViewHolder;

				// The item layout is inflated only for a new row; its child views are cached in
				// the tag and reused when the list recycles the row.
				if (convertView == null) {
					localViewHolder = new ViewHolder();
					convertView = layoutInflater.inflate(R.layout.group_prdouct_item, null);
                    localViewHolder.tv_buyflowname = (TextView) convertView.findViewById(R.id.tv_buyflowname);  //名称
                    localViewHolder.tv_usernum=(TextView)convertView.findViewById(R.id.tv_usernum);            //数量
                    localViewHolder.effective_start=(TextView)convertView.findViewById(R.id.effective_start);  //开始时间
                    localViewHolder.effective_end=(TextView)convertView.findViewById(R.id.effective_end);     //结束时间
                    localViewHolder.datatime=(TextView)convertView.findViewById(R.id.datatime);              //倒计时
                    localViewHolder.btn_order_pay=(Button)convertView.findViewById(R.id.btn_order_pay);         //立即购买
                    localViewHolder.cynum=(TextView)convertView.findViewById(R.id.cynum);                       //已有多少人
					convertView.setTag(localViewHolder);

				} else {
					localViewHolder = (ViewHolder) convertView.getTag();
				}
				
				localViewHolder.tv_buyflowname.setText(groupList.get(position).getBuyflowName());
				localViewHolder.tv_usernum.setText(groupList.get(position).getUsernum());
				localViewHolder.cynum.setText(groupList.get(position).getCynum());
				localViewHolder.effective_start.setText(convertDate1(groupList.get(position).getStartTime()));
			    localViewHolder.effective_end.setText(convertDate1(groupList.get(position).getEndTime()));
			    // The remaining-time text is whatever mHandler last wrote for this item.
			    localViewHolder.datatime.setText(groupList.get(position).getRaminTime());
			    
			    // The listeners are attached again on every bind and capture the current position,
			    // so a recycled row acts on its new item.
			    localViewHolder.btn_order_pay.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String endtime=groupList.get(position).getRaminTime().toString();
						// This matches the text mHandler writes once the remaining time reaches
						// "0"; ended items show a toast instead of opening Paytype.
						if(endtime.equals("活动已结束")){
							Util.showToast(getActivity(), "活动已结束");
						}else{
						 Intent intent=new Intent();
						 Bundle bundle = new Bundle();
						 bundle.putString("buyflow_id", groupList.get(position).getBuyflowId());
						 bundle.putString("buyflow_name", groupList.get(position).getBuyflowName());
						 bundle.putString("price", groupList.get(position).getPrice());
						 bundle.putString("buy_zk", groupList.get(position).getBuyzl());
						 bundle.putString("scale_price", groupList.get(position).getScaleprice());
						
						 intent.setClass(getActivity(),Paytype.class);
						 intent.putExtras(bundle);
						 startActivity(intent);
					}
					}
				});
				/**
				 * item点击事件
				 */
				convertView.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {			
						Bundle bundle = new Bundle();
						Intent intent = new Intent();
						// A tap on the row itself opens Group with only the id, while the button
						// passes the price fields to Paytype.
						intent.setClass(getActivity(), Group.class);
						bundle.putString("buyflow_id", groupList.get(position).getBuyflowId());
						intent.putExtras(bundle);	
						startActivity(intent);
					}		
				});
				return convertView;
			}

			private class ViewHolder {
				TextView tv_buyflowname;  //名称
				TextView  tv_usernum;     //数量
				TextView   effective_start;    //开始时间
				TextView   effective_end;    //结束时间
				TextView   datatime;      //倒计时
				Button   btn_order_pay;   
				TextView  cynum;         //已经有多少人了
			}
		}
		private Handler mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// Each tick recomputes every item's remaining time from currentDateTime to its end
				// time, and "0" is replaced by the ended text. The clock then moves on by exactly
				// one second rather than being read again.
				if (msg.what == 1) {
					int shopEndCount = 0;
					for (int i = 0; i < groupList.size(); i++) {
						String remainDateTime = DateTimeUtil.getRemainTime(
								currentDateTime, groupList.get(i).getEndTime());
						
						if (remainDateTime.equals("0")) {
							shopEndCount++;
							remainDateTime="活动已结束";
						}
						groupList.get(i).setRaminTime(remainDateTime);
					}
					// An empty list never sets isExit, so the ticker keeps running until the view
					// is destroyed.
					if (groupList.size() > 0 && shopEndCount == groupList.size()) {
						isExit = true;
					}
					currentDateTime = DateTimeUtil.getDateAddOneSecond(currentDateTime);
					dataAdapter.notifyDataSetChanged();
				}
			}
		};
		
		private class ShopThread extends Thread {
			public void run() {
				// Posts one tick, then sleeps 1000 ms, stopping once isExit is true or this thread
				// is no longer the current shopThread.
				while (isExit == false && shopThread == this) {
					Message msg = Message.obtain();
					msg.what = 1;
					mHandler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.out.println("结束");
			};
		};
private String convertDate(String date)
{
	// Uses the default locale. If the string fails to parse, dtDate stays null and the format call
	// below throws.
	SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");   
	 Date dtDate = null;   
	try {
		dtDate = format.parse(date);
	} catch (Exception e) {
		e.printStackTrace();
	}
	 SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
	 return format1.format(dtDate);
}
/**
 * Shortens a stored "yyyy-MM-dd HH:mm:ss" value to "yyyy-MM-dd" for display; an unparseable value
 * leaves dtDate null.
 */
private String convertDate1(String date)
{
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
	 Date dtDate = null;   
	try {
		dtDate = format.parse(date);
	} catch (Exception e) {
		e.printStackTrace();
	}
	 SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");   
	 return format1.format(dtDate);
}
}
