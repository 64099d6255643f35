/*
 * Shows the current user's share records as a paginated ListView grouped by date, fetched from a
 * SOAP web service 20 records at a time. onCreateView builds the views and starts searchTask,
 * which loads page 1, clears the shared list and refills it through parseSearchDataList; the
 * scroll listener triggers LoadData for later pages, which appends through parseSearchDataList_lv.
 * Both loaders call PackageParameter on a background thread and parse the JSON on the UI thread.
 * UpdateListViewData then refreshes the adapter and decides, from total and page, whether the
 * load-more footer stays. The fields page, total, blLoading and blLoadMore are shared by these
 * calls and the scroll listener.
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

import com.renmefen.llh.Base.BaseMyShare;
import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 我分享给谁
 */
public class MyShareActivity extends Fragment implements View.OnClickListener {
	private View view;
	private ListView lv_myshare;
	private TextView tv_sharenum;
	private LinearLayout layout_progress, layout_prompt;
	private TextView tv_prompt, tv_loadmore;
	private ImageView img_lodfail, img_nodata;
	private Button btn_reload;
	private View loadmoreView;
	private ProgressBar pb_progress;

	private BaseMyShare baseMyShare;
	/**
	 * Backing data for BaseMyShare, which receives this same reference. Each entry is one date
	 * group: key "date" maps to a one-element list holding the display label, and key "data" maps
	 * to that day's records, each with "custommobile" and "fenZhong". The parsers append to it and
	 * only searchTask clears it, so it must be changed on the UI thread before
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> list = new ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>>();

	/**
	 * Set by onScroll when the last row is visible and consumed by onScrollStateChanged, so a load
	 * starts only once scrolling stops at the bottom.
	 */
	private boolean isLastRow = false;
	/**
	 * True while a LoadData request is in flight; blocks a second page request until its
	 * onPostExecute clears it.
	 */
	private boolean blLoading = false;
	private boolean blLoadMore = false;
	/**
	 * Next page to request. searchTask resets it to 1, and UpdateListViewData increments it after
	 * each successful load while pages remain.
	 */
	private int page = 1;
	/**
	 * Record count reported by the server, used to compute the page count at 20 per page.
	 */
	private int total = 0;

	/**
	 * 创建Fragment对象，并传入一个String参数，以Bundle封装， 通过setArguments(args)传递给Fragment对象
	 * 
	 * @param strArg
	 *            参数
	 * @return Fragment对象
	 */
	static MyShareActivity newInstance(String strArg) {
		// Wraps strArg in the fragment's argument bundle under the key "hello".
		MyShareActivity newFragment = new MyShareActivity();
		Bundle bundle = new Bundle();
		bundle.putString("hello", strArg);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier onCreateView is detached from its old parent, and the paging
		// flags are reset so the fresh inflation below starts again from page 1.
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
		// Any exception while inflating or wiring views makes the method return null, so the
		// fragment then has no view.
		try {
			view = inflater
					.inflate(R.layout.myshare_list, container, false);

			lv_myshare = (ListView) view.findViewById(R.id.lv_myshare);
			tv_sharenum = (TextView) view.findViewById(R.id.tv_sharenum);
			layout_progress = (LinearLayout) view
					.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view
					.findViewById(R.id.layout_prompt);
			img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
			img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);

			// Footer inflated without a parent; it shows a spinner and text while the next page
			// loads.
			loadmoreView = LayoutInflater.from(getActivity()).inflate(
					R.layout.loadmore_item, null);
			pb_progress = (ProgressBar) loadmoreView
					.findViewById(R.id.pb_progress);
			tv_loadmore = (TextView) loadmoreView
					.findViewById(R.id.tv_loadmore);

			baseMyShare = new BaseMyShare(getActivity(), list);
			lv_myshare.setAdapter(baseMyShare);
			// Before KitKat, ListView accepted footers only before setAdapter, so the adapter is
			// set again after addFooterView. The footer stays hidden until UpdateListViewData
			// finds further pages.
			lv_myshare.addFooterView(loadmoreView);
			loadmoreView.setVisibility(View.GONE);
			lv_myshare.setAdapter(baseMyShare);
			lv_myshare.setOnScrollListener(scrollListener);
			searchTask();
		} catch (Exception e) {
			return null;
		}
		return view;
	}

	/* 获取页面数据 */
	private void searchTask() {
		// Loads page 1 and rebuilds the list from scratch; used on first display and by the reload
		// button. State "1" shows the list. State "4" shows the no-data prompt without a reload
		// button. A null response or any other state shows the failure prompt with reload.
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				layout_progress.setVisibility(View.VISIBLE);
			}

			protected String doInBackground(Void... params) {
				// Reset on the background thread just before the request, so the parameters always
				// ask for page 1.
				page = 1;
				return PackageParameter();
			}

			protected void onPostExecute(String jsondata) {
				if (jsondata == null) {
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("数据查询失败！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
					lv_myshare.setVisibility(View.GONE);
				} else {
					// Cleared before parsing because the parser appends; a failed parse leaves
					// only the groups read before the exception. If "state" is missing, the bundle
					// has no state, "1".equals(null) is false, and the failure prompt appears.
					list.clear();
					String state = parseSearchDataList(jsondata).getString(
							"state");
					System.out.println("state-----------------" + state);
					if ("1".equals(state)) {
						// 得到数据
						UpdateListViewData();
						layout_progress.setVisibility(View.GONE);// 设置进度条不可见
						layout_prompt.setVisibility(View.GONE);// 设置提示信息不可见
						lv_myshare.setVisibility(View.VISIBLE);// 设置ListView可见
					} else if ("4".equals(state)) {
						layout_progress.setVisibility(View.GONE);// 设置进度条不可见
						layout_prompt.setVisibility(View.VISIBLE);// 设置提示信息可见
						img_lodfail.setVisibility(View.GONE);//设置数据查询失败的图标不可见
						img_nodata.setVisibility(View.VISIBLE);//设置暂时没有信息的图标可见
						tv_prompt.setText("暂时没有信息！");
						tv_prompt.setVisibility(View.VISIBLE);// 设置提示信息可见
						btn_reload.setVisibility(View.GONE);
						lv_myshare.setVisibility(View.GONE);// 设置ListView不可见
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						tv_prompt.setText("数据查询失败！");
						tv_prompt.setVisibility(View.VISIBLE);
						btn_reload.setVisibility(View.VISIBLE);
						lv_myshare.setVisibility(View.GONE);
					}
				}
			}
		}.execute();
	}

	/* 封装数据打包 */
	private String PackageParameter() {
		// Builds the four request properties and calls the service synchronously, so it must run
		// off the UI thread. The mobile value is Util.phone encrypted with DES; if encryption
		// throws, an empty string is sent. The count is fixed at 20, matching the page size in
		// UpdateListViewData. Returns the raw response, which callers treat as failure when null.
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
		proInfo1.setName("type");
		proInfo1.setValue("1");
		proInfoList.add(proInfo1);

		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		// Reads the shared field at call time, so the page that UpdateListViewData last set is the
		// one requested.
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);

		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		String jsondata = ConnectWebservice2.getInStance().connectLLH(
				Util.second_level_Share, Util.third_level_Share, Util.ShareList_url, proInfoList);
		System.out.println("proInfoList=========" + proInfoList + "我分享给谁========"
				+ jsondata);
		return jsondata;
	}

	/* 解析json数据 */
	private Bundle parseSearchDataList(String jsondata) {
		// Parses the first-page response, puts "state" and "total" into the returned bundle, and
		// appends one group to list per element of "data". It updates tv_sharenum, so it must run
		// on the UI thread. Here "total" and "data" are optional; a missing "state" throws inside
		// the try, leaving the bundle empty.
		Bundle bundle = new Bundle();
		if (null == jsondata) {
			layout_progress.setVisibility(View.GONE);
			layout_prompt.setVisibility(View.VISIBLE);
			img_lodfail.setVisibility(View.VISIBLE);
			img_nodata.setVisibility(View.GONE);
			tv_prompt.setText("数据查询失败！");
			tv_prompt.setVisibility(View.VISIBLE);
			btn_reload.setVisibility(View.VISIBLE);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				String state = jsonObject.getString("state");
				bundle.putString("state", state);
				if (jsonObject.has("total")) {
					total = Integer.parseInt(jsonObject.getString("total"));
					tv_sharenum.setText(total + "条");
					bundle.putString("total", new StringBuilder(String
							.valueOf(total)).toString());
				}
				if (jsonObject.has("data")) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, ArrayList<HashMap<String, String>>> hm = new HashMap<String, ArrayList<HashMap<String, String>>>();
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						ArrayList<HashMap<String, String>> arrayList_date = new ArrayList<HashMap<String, String>>();
						ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
						String date = jsonObject2.getString("date");
						String jieQu_date = date.substring(0, 8);
						Calendar calendar = Calendar.getInstance();
						String nian = new StringBuilder(String
								.valueOf(calendar.get(Calendar.YEAR)))
								.toString().trim();
						if (nian.length() == 1) {
							nian = "0" + nian;
						}
						String yue = new StringBuilder(String
								.valueOf(calendar.get(Calendar.MONTH) + 1))
								.toString().trim();
						if (yue.length() == 1) {
							yue = "0" + yue;
						}
						String ri = new StringBuilder(String
								.valueOf(calendar.get(Calendar.DAY_OF_MONTH)))
								.toString().trim();
						if (ri.length() == 1) {
							ri = "0" + ri;
						}
						// The first eight characters of the group date are compared with today as
						// a yyyyMMdd integer. For example, 20240315 minus 20240313 gives 2, which
						// is labelled 前天.
						int text = Integer.parseInt(new StringBuilder(String
								.valueOf(nian)).append(yue).append(ri)
								.toString())
								- Integer.parseInt(jieQu_date);
						HashMap<String, String> hm_date_ = new HashMap<String, String>();
						if (text == 0) {
							hm_date_.put("date", "今天");
						} else if (text == 1) {
							hm_date_.put("date", "昨天");
						} else if (text == 2) {
							hm_date_.put("date", "前天");
						} else {
							// Older dates are reformatted with dashes. For an eight-character
							// value such as 20240310, the slices are 2024, 03 and 10, giving
							// 2024-03-10.
							String a = jsonObject2.getString("date");
							String b = new StringBuilder(a.substring(0,
									a.length() - 4)).append("-")
									.append(a.substring(4, a.length() - 2))
									.append("-").append(a.substring(6))
									.toString();
							hm_date_.put("date", b);
						}
						arrayList_date.add(hm_date_);
						JSONArray jsonArray2 = jsonObject2.getJSONArray("data");
						for (int j = 0; j < jsonArray2.length(); j++) {
							JSONObject jsonObject3 = jsonArray2
									.getJSONObject(j);
							HashMap<String, String> hm_sum = new HashMap<String, String>();
							hm_sum.put("custommobile",
									jsonObject3.getString("custommobile"));
							// Hour and minute are cut from orderdate relative to its end. For a
							// 14-character value such as 20240310153045, the slices are 15 and 30,
							// stored as 15：30.
							String a = jsonObject3.getString("orderdate");
							String b = a.substring(8, a.length() - 4);
							String c = a.substring(10, a.length() - 2);
							hm_sum.put("fenZhong",
									new StringBuilder(String.valueOf(b))
											.append("：").append(c).toString());
							arrayList.add(hm_sum);
						}
						hm.put("date", arrayList_date);
						hm.put("data", arrayList);
						list.add(hm);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bundle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:
			searchTask();
			break;

		default:
			break;
		}
	}

	/* 监听列表是否滑动到底部 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer while it is attached, so this flags the moment
			// the footer or last row comes into view.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& (totalItemCount > 0)) {
				isLastRow = true;
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow == true) {
				// Requires idle scrolling, an attached footer and the final position visible.
				// UpdateListViewData removes the footer once all pages are loaded, which stops
				// further requests.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						&& (lv_myshare.getFooterViewsCount() > 0)
						&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
					isLastRow = false;
					if (!blLoading) {
						blLoadMore = true;
						blLoading = true;
						LoadData();
					}
				}
			}
		}
	};

	/* 加载更多数据 */
	private void LoadData() {
		// Requests the current page and appends its groups. With blLoadMore set, the footer shows
		// a spinner; otherwise the footer is re-added and page is reset to 1.
		new AsyncTask<Void, Void, String>() {
			protected void onPreExecute() {
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					if (lv_myshare.getFooterViewsCount() == 0) {
						lv_myshare.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多评论");
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter();
			}

			protected void onPostExecute(String jsondata) {
				// Cleared first so a later scroll to the bottom can start another request whatever
				// this result is.
				blLoading = false;
				// Any result other than 1 leaves the adapter un-notified and page unchanged, so
				// the next bottom scroll asks for the same page again. This includes a null
				// response, mapped to 23, and a missing state, mapped to 0.
				int ret = 0;
				if (jsondata == null) {
					ret = 23;
				} else {
					String strState = parseSearchDataList_lv(jsondata)
							.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:// 得到数据
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多活动与服务");
					}
					UpdateListViewData();
					break;

				default:
					break;
				}
			}
		}.execute();
	}

	/**
	 * 更新ListView数据
	 */
	private void UpdateListViewData() {
		// Notifies the adapter, then rounds total/20 up to get the page count: total 45 gives 45 %
		// 20 = 5, so 2 + 1 = 3 pages. While page is below that, the footer is shown and page is
		// advanced for the next LoadData; on the last page the footer is removed. With total 0 the
		// count is 0, and the footer is removed at once.
		baseMyShare.notifyDataSetChanged();
		int totalPage = 0;
		if (total % 20 == 0) {
			totalPage = total / 20;
		} else {
			totalPage = total / 20 + 1;
		}
		if (page < totalPage) {
			loadmoreView.setVisibility(View.VISIBLE);
			page++;
		} else {
			lv_myshare.removeFooterView(loadmoreView);
		}
	}

	/* 解析json数据 */
	private Bundle parseSearchDataList_lv(String jsondata) {
		// Same grouping as parseSearchDataList for later pages, but "total" and "data" are
		// required and tv_sharenum is not touched. "state" is put into the bundle only after
		// "total" parses, so a missing or non-numeric total leaves the bundle without a state.
		System.out.println("ListView滑动--->" + jsondata);
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			total = Integer.parseInt(jsonObject.getString("total"));
			bundle.putString("state", state);
			bundle.putString("total", new StringBuilder(String.valueOf(total))
					.toString());
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, ArrayList<HashMap<String, String>>> hm = new HashMap<String, ArrayList<HashMap<String, String>>>();
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				ArrayList<HashMap<String, String>> arrayList_date = new ArrayList<HashMap<String, String>>();
				ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
				String date = jsonObject2.getString("date");
				String jieQu_date = date.substring(0, 8);
				Calendar calendar = Calendar.getInstance();
				String nian = new StringBuilder(String.valueOf(calendar
						.get(Calendar.YEAR))).toString().trim();
				if (nian.length() == 1) {
					nian = "0" + nian;
				}
				String yue = new StringBuilder(String.valueOf(calendar
						.get(Calendar.MONTH) + 1)).toString().trim();
				if (yue.length() == 1) {
					yue = "0" + yue;
				}
				String ri = new StringBuilder(String.valueOf(calendar
						.get(Calendar.DAY_OF_MONTH))).toString().trim();
				if (ri.length() == 1) {
					ri = "0" + ri;
				}
				int text = Integer.parseInt(new StringBuilder(String
						.valueOf(nian)).append(yue).append(ri).toString())
						- Integer.parseInt(jieQu_date);
				HashMap<String, String> hm_date_ = new HashMap<String, String>();
				if (text == 0) {
					hm_date_.put("date", "今天");
				} else if (text == 1) {
					hm_date_.put("date", "昨天");
				} else if (text == 2) {
					hm_date_.put("date", "前天");
				} else {
					String a = jsonObject2.getString("date");
					String b = new StringBuilder(a.substring(0, a.length() - 4))
							.append("-").append(a.substring(4, a.length() - 2))
							.append("-").append(a.substring(6)).toString();
					hm_date_.put("date", b);
				}
				arrayList_date.add(hm_date_);
				JSONArray jsonArray2 = jsonObject2.getJSONArray("data");
				for (int j = 0; j < jsonArray2.length(); j++) {
					JSONObject jsonObject3 = jsonArray2.getJSONObject(j);
					HashMap<String, String> hm_sum = new HashMap<String, String>();
					hm_sum.put("custommobile",
							jsonObject3.getString("custommobile"));
					String a = jsonObject3.getString("orderdate");
					String b = a.substring(8, a.length() - 4);
					String c = a.substring(10, a.length() - 2);
					hm_sum.put("fenZhong", new StringBuilder(String
							.valueOf(b)).append("：").append(c).toString());
					arrayList.add(hm_sum);
				}
				hm.put("date", arrayList_date);
				hm.put("data", arrayList);
				// Appends to the existing list so the new page follows the rows already shown.
				list.add(hm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
}
