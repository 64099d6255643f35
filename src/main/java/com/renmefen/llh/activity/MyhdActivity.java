/*
 * Shows the user's own activities in a paged list inside a fragment, fetched from a SOAP web
 * service as JSON. searchTask starts a fresh load from page 1 with a full-screen progress or
 * prompt view, while LoadData appends the next page when the footer is tapped or the list is
 * scrolled to its end. Both tasks call PackageParameter off the UI thread, then
 * parseSearchDataList fills the shared list behind the adapter, and UpdateListViewData advances
 * page or drops the footer. The flags blLoading and blLoadMore pick each task's mode and keep two
 * load-more requests from overlapping.
 */
package com.renmefen.llh.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.Base.BaseMyhd;
import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.GlobalVariable;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * @描述 我的活动类，解析获取json数据
 */

public class MyhdActivity extends Fragment implements View.OnClickListener {
	private ListView lv_myhd;// 当前活动显示列表
	private LinearLayout layout_progress;// 进度条布局组件
	private LinearLayout layout_prompt;// 提示信息布局组件
	private ImageView img_lodfail;// 加载失败显示图片
	private ImageView img_nodata;// 暂无数据显示图片
	private TextView tv_prompt;// 提示信息显示文本
	private Button btn_reload;// 重新加载按钮

	private View loadmoreView;// 加载功能布局
	private ProgressBar pb_progress;// 进度条
	private TextView tv_loadmore;// 加载更多活动文本

	private BaseMyhd baseMyhd;// 自定义适配器

	/**
	 * Rows behind the adapter, each map one activity keyed as in parseSearchDataList; cleared on a
	 * fresh load, appended to on load-more.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();// 数据集合

	private View view;// 缓存的视图
	/**
	 * Set false after the first searchTask in onCreateView, so later visibility changes reload
	 * instead of repeating the first load.
	 */
	private boolean isfirst = true;// 是否第一次加载
	private boolean isLastRow = false;// 是否加载到最后一行
	/**
	 * Set before LoadData starts and cleared in each task's onPostExecute; while true, further
	 * load-more triggers are ignored.
	 */
	private boolean blLoading = false;// 是否加在正在进行
	/**
	 * Read by both tasks and parseSearchDataList to choose append versus replace; reset to false
	 * when a task finishes.
	 */
	private boolean blLoadMore = false;// 默认为最初加载
	/**
	 * Next page number to request; starts at 1 and only UpdateListViewData increments it.
	 */
	private int page = 1;// 当前页数
	private int total = 0;// 总活动数

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes from page 1 whenever the tab becomes visible again; the first load is left to
		// onCreateView.
		if (isVisibleToUser == true && isfirst != true)// 当前页面可见且不是第一次
		{
			searchTask();
		}
	}

	static MyhdActivity newInstance(String content) {
		MyhdActivity newFragment = new MyhdActivity();
		Bundle bundle = new Bundle();
		bundle.putString("hello", content);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// A view from an earlier onCreateView is detached from its old parent and the paging flags
		// are reset so the new view starts at page 1; the view is inflated afresh either way.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
			page = 1;
			isLastRow = false;
			blLoading = false;
			blLoadMore = false;
		}

		try {
			view = inflater.inflate(R.layout.myhd, container, false);

			lv_myhd = (ListView) view.findViewById(R.id.lv_myhd);
			layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
			img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
			img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);

			loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
			pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
			tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
			tv_loadmore.setOnClickListener(this);

			// 初始化自定义适配器
			baseMyhd = new BaseMyhd(getActivity(), list);
			// The footer is added before setAdapter; the list stays hidden until a fresh load
			// succeeds.
			lv_myhd.addFooterView(loadmoreView);
			lv_myhd.setAdapter(baseMyhd);
			lv_myhd.setVisibility(View.GONE);

			lv_myhd.setOnScrollListener(scrollListener);
			if (isfirst) {
				searchTask();
				isfirst = false;
			}
		} catch (Exception e) {
			return v;
		}
		v = view;
		return v;
	}

	/**
	 * @描述 列表滑动监听
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True once the last item, the footer included, is on screen; the actual load waits
			// for scrolling to stop.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 如果滑到最底下且listview设置了footerview
			if (isLastRow && scrollState == SCROLL_STATE_IDLE && lv_myhd.getFooterViewsCount() > 0) {
				// 判断是否是最后一个可见项
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					isLastRow = false;
					if (blLoading == false) {
						blLoadMore = true;
						blLoading = true;
						LoadData();
					}
				}
			}
		}
	};

	/**
	 * @描述 数据加载异步任务
	 */
	private void searchTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// In load-more mode only the footer changes; otherwise the footer is re-added if a
				// last page removed it, the full-screen progress is shown and page resets to 1.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载...");
				} else {// 查看更多
					tv_loadmore.setText("加载更多");
					if (lv_myhd.getFooterViewsCount() == 0)
						lv_myhd.addFooterView(loadmoreView);
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_myhd.setVisibility(View.GONE);
					page = 1;
					;
				}
			};

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				// Result codes: a null response maps to 23 (network failure), a missing state to 0
				// (parse error), otherwise the server's state, where 1 is success and 4 means no
				// data.
				int ret;
				if (jsondata == null)
					ret = 23;
				else {
					// Parsing runs here on the UI thread, so list changes on the same thread the
					// adapter reads it from.
					String strState = parseSearchDataList(jsondata).getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				switch (ret) {
				case 0:// 数据解析有错
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载失败");
					} else {// 查看更多出错处理
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载活动失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载更多");
						;// 加载更多
					} else {// 查看更多
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_myhd.setVisibility(View.VISIBLE);
					}
					// Called for success only, after the views are set, so page advances or the
					// footer goes for the rows just added.
					UpdateListViewData();
					break;
				case 23:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败");
					} else {// 查看更多出错处理
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
					break;
				case 4:// 暂无数据
					if (blLoadMore) {// 加载更多出错处理
						pb_progress.setVisibility(View.GONE);
					} else {// 查看更多出错处理
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.GONE);
						tv_prompt.setText("当前没有活动");
						btn_reload.setVisibility(View.GONE);
					}
					break;
				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载失败");
					} else {// 查看更多出错处理
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载活动失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
					break;
				}
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}

	// 封装请求参数
	private String PackageParameter() {
		// 参数集合
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		// 第一个参数
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, the mobile parameter is sent as an empty string.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		// 第二个参数
		proInfo = new PropertyInfo();
		proInfo.setName("type");
		proInfo.setValue("1");
		proInfoList.add(proInfo);

		// 第三个参数
		proInfo = new PropertyInfo();
		proInfo.setName("page");
		proInfo.setValue(page);
		proInfoList.add(proInfo);

		// 第四个参数
		proInfo = new PropertyInfo();
		proInfo.setName("count");
		// Page size 20 must match the divisor in UpdateListViewData, or the page count is wrong.
		proInfo.setValue(20);
		proInfoList.add(proInfo);

		// Blocking network call, made only from doInBackground; callers treat a null result as a
		// network failure.
		String result = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Event,// 活动的二级目录
				Util.third_level_Event,// 活动的三级目录里的"活动"
				Util.queryUserEventForPager_url,// 我的活动
				proInfoList);

		return result;
	}

	private Bundle parseSearchDataList(String jsondata) {
		System.out.println("我的活动--->" + jsondata);
		Bundle bundle = new Bundle();

		try {
			// If the JSON or its state field cannot be read, the exception is caught and the
			// bundle returns without a state, which callers map to code 0.
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);

			if (jsonObject.has("total")) {
				// Kept in the field for paging; a response without total leaves the previous
				// value.
				total = Integer.parseInt(jsonObject.getString("total"));
				bundle.putString("total", total + "");
			}

			// 刷新数据首先清空当前数据LIST值
			if (blLoadMore == false)
				list.clear();

			// Rows are read only for state 1 with a data array; a fresh load with any other state
			// leaves list empty, as it was cleared above.
			if (state.equals("1") && jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				// A row missing any field throws and ends the loop; rows parsed before it stay in
				// list.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("rid", jsonObject2.getString("rid"));
					hm.put("eventurl", jsonObject2.getString("eventurl"));
					hm.put("eventid", jsonObject2.getString("eventid"));
					hm.put("eventtitle", jsonObject2.getString("eventtitle"));
					hm.put("eventimagepath", jsonObject2.getString("eventimagepath"));
					hm.put("eventcontent", jsonObject2.getString("eventcontent"));
					// 开始时间和结束时间被转化后只取日期部分
					String date[] = GlobalVariable.zhuanRiQi(jsonObject2.getString("starttime").trim()).split(" ");
					// Both times pass through GlobalVariable.zhuanRiQi and only the text before
					// the first space is kept, so a converted value "D T" stores "D".
					String enddate[] = GlobalVariable.zhuanRiQi(jsonObject2.getString("enddate").trim()).split(" ");

					hm.put("starttime", date[0]);
					hm.put("enddate", enddate[0]);
					list.add(hm);
				}
			} else
				return bundle;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:// 加载失败重新加载
			searchTask();
			break;
		case R.id.tv_loadmore:// 加载查看更多
			// Same guard as the scroll listener: a tap while a load is running is ignored.
			if (blLoading == false) {
				blLoadMore = true;
				blLoading = true;
				LoadData();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @描述 数据加载异步任务
	 */
	private void LoadData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Both shown callers set blLoadMore true just before calling, so the footer-only
				// branch is the one that runs.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (lv_myhd.getFooterViewsCount() == 0)
						lv_myhd.addFooterView(loadmoreView);
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多评论");
					page = 1;
				}
			};

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				if (jsondata == null)
					ret = 23;
				else {
					String strState = parseSearchDataList(jsondata).getString("state");
					if (strState == null)
						ret = 0;
					else
						ret = Integer.parseInt(strState);
				}
				// Only success is handled; any other result leaves the footer as onPreExecute set
				// it.
				switch (ret) {
				case 1:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多活动与服务");
					}
					UpdateListViewData();
					break;
				default:
					break;
				}
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}

	/**
	 * @描述 更新显示列表数据
	 */
	private void UpdateListViewData() {
		// 进行数据分页操作
		baseMyhd.notifyDataSetChanged();
		int totalPage;
		// Page count is total over 20 rounded up: total 45 gives 2 remainder 5, so 3 pages; total
		// 40 gives 2; total 0 gives 0.
		if (total % 20 == 0)
			totalPage = total / 20;
		else
			totalPage = total / 20 + 1;

		// With 3 pages, loads of pages 1 and 2 move page to 2 then 3; after page 3 the footer is
		// removed, which also stops the scroll listener from loading.
		if (page < totalPage)
			page++;
		else
			lv_myhd.removeFooterView(loadmoreView);
	}
}
