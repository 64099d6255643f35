/*
 * Shows a paged list of apps fetched from a web service, with a load-more footer row and
 * full-screen progress and prompt states. onCreateView builds the list, attaches the footer and
 * the adapter, and starts the first fetch. Later fetches come from a footer click, the reload
 * button, or scrolling to the bottom and stopping. Each fetch runs searchDataList in the
 * background, then parses the reply into the shared dataList and total on the UI thread and picks
 * a screen state from the returned state code. The flags blLoading and blLoadMore and the page
 * counter are shared by all of these paths and decide whether a fetch replaces or appends rows.
 */
package com.renmefen.llh.activity.appstore;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class GameFragment extends Fragment {

	private static final String TAG = "TestFragment";

	private View loadmoreView;

	private TextView tv_loadmore, tv_prompt;

	private ProgressBar pb_progress;

	private ImageView img_nodata, img_load_fail;

	private Button btn_reload;

	private View view;

	private LinearLayout layout_progress, layout_prompt;

	private ListView mListView_game;

	private String defaultHello = "default value";

	private GameAdapter gameAdapter;

	/**
	 * Rows behind GameAdapter, each a map of string fields keyed appid, appname, apppicpath,
	 * app_addr, appsize, apkname and apppoint; cleared on a full load and appended to on
	 * load-more.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/**
	 * Set by onScroll when the last item is visible and consumed by onScrollStateChanged.
	 */
	private boolean isLastRow = false;// 是否是最后一行
	private boolean blLoadMore = false;// 是否加载更多数据
	/**
	 * Guards against starting a second fetch while one is running; cleared at the end of every
	 * onPostExecute.
	 */
	private boolean blLoading = false;// 是否正在加载
	/**
	 * 1-based page number sent with the next request; reset to 1 on a full load and advanced by
	 * notifyDataListView.
	 */
	private int page = 1;
	/**
	 * Item count reported by the server; it caps dataList and sets the number of pages.
	 */
	private int total = 0;

	private Dialog progressDialog = null;

	private String hello;

	/**
	 * Stores the given text in the arguments bundle under the key "hello".
	 */
	static GameFragment newInstance(String hello) {
		GameFragment newFragment = new GameFragment();
		Bundle bundle = new Bundle();
		bundle.putString("hello", hello);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "GameFragment-----onCreate");

		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "GameFragment-----onCreateView");
		// A view kept from an earlier onCreateView is detached from its old parent before a new
		// one is inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				view = null;
			}
		}
		try {
			view = inflater.inflate(R.layout.appstore_game, container, false);
		} catch (Exception e) {
			return null;
		}

		layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);

		btn_reload = (Button) view.findViewById(R.id.btn_reload);
		img_load_fail = (ImageView) view.findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
		tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);

		img_nodata = (ImageView) view.findViewById(R.id.img_nodata);

		mListView_game = (ListView) view.findViewById(R.id.lv_game);

		// The footer is inflated without a parent and added before setAdapter, which older
		// ListView versions require. It stays hidden until a page loads.
		loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
		pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
		tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);

		mListView_game.addFooterView(loadmoreView);
		loadmoreView.setVisibility(View.GONE);

		gameAdapter = new GameAdapter();
		mListView_game.setAdapter(gameAdapter);
		mListView_game.setOnScrollListener(scrollListener);

		// blLoadMore is false here, so this first fetch is a full load that shows layout_progress
		// and starts from page 1.
		searchDataListTask();

		setOnClick();

		return view;
	}

	private void setOnClick() {
		/*
		 * 加载更多数据
		 */
		loadmoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a fetch runs; otherwise the next fetch appends the
				// following page.
				if (blLoading)
					return;
				blLoadMore = true;
				blLoading = true;

				searchDataListTask();
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload is always a full load: page is reset to 1 and the old rows are cleared
				// when the reply parses.
				blLoadMore = false;
				blLoading = true;

				searchDataListTask();
			}
		});
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True once the last adapter item, counting the footer, is on screen.
			if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Auto-loading needs all three: scrolling has stopped at the bottom, the footer is
			// still attached, and the last position is visible. The footer is removed after the
			// last page, so scrolling then fetches nothing.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 滑到底部且仍有加载更多视图时自动加载下一页
				if (mListView_game.getFooterViewsCount() > 0 && view.getLastVisiblePosition() == (view.getCount() - 1)) {

					// Cleared so that later idle events do not trigger again until onScroll sees
					// the bottom anew.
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

	private void searchDataListTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {

				// Runs on the UI thread. Load-more only shows the footer spinner. A full load
				// re-adds the footer if an earlier last page removed it, hides the list behind the
				// progress layout and restarts at page 1.
				if (blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				} else {
					// 重新加入已被移除的加载更多视图
					if ((mListView_game.getFooterViewsCount()) == 0) {
						mListView_game.addFooterView(loadmoreView);
					}

					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					mListView_game.setVisibility(View.GONE);

					page = 1;
				}

			}

			@Override
			protected String doInBackground(Void... params) {
				return searchDataList();
			}

			@Override
			protected void onPostExecute(String jsondata) {

				// An empty or null reply maps to 23, the network-failure branch. A parse failure
				// leaves state null, which maps to 0 and falls to the default branch. Otherwise
				// state must be numeric text for parseInt.
				int ret;

				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					// Parsing runs here on the UI thread, so dataList and total are only changed
					// on the same thread the adapter reads them from.
					Bundle bundle = parseSearchDataList(jsondata);

					String strState = bundle.getString("state");

					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}

				switch (ret) {
				case 1:// 1成功，4没有找到您想要的信息
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("查看更多");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						mListView_game.setVisibility(View.VISIBLE);
					}

					// Refreshes the list and either advances page or drops the footer.
					notifyDataListView();

					// Only a full load jumps back to the first row; load-more keeps the scroll
					// position.
					if (!blLoadMore)
						mListView_game.setSelection(0);// 滑到第一条

					break;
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
						mListView_game.setVisibility(View.GONE);
						tv_prompt.setText("没有找到您想要的信息");
					}
					break;
				case 23:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败,请检查您的网络");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_game.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败,请检查您的网络");
					}
					break;
				default:
					if (blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载数据失败,点击重新加载");
					} else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						mListView_game.setVisibility(View.GONE);
						img_nodata.setVisibility(View.GONE);
						img_load_fail.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载数据失败,点击重新加载");
					}
				}

				// Both flags are reset in every branch, so the next click or scroll can start a
				// fetch.
				blLoading = false;
				blLoadMore = false;

			}
		}.execute();
	}

	private void notifyDataListView() {

		// Page count is total divided by 20 and rounded up, matching the count of 20 sent per
		// request. For example, total 54 gives 54/20 = 2 with a remainder, so 3 pages. While page
		// is below 3 it is incremented for the next request; at page 3 the footer is removed. A
		// total of 0 gives 0 pages, so the footer is removed at once.
		int toalPage = 1;

		if (total % 20 == 0) {
			toalPage = total / 20;
		} else {
			toalPage = total / 20 + 1;
		}

		gameAdapter.notifyDataSetChanged();
		loadmoreView.setVisibility(View.VISIBLE);
		System.out.println("-----游戏notifyDataSetChanged--------");
		if (page < toalPage) {
			page += 1;
		} else {
			mListView_game.removeFooterView(loadmoreView);

		}
	}

	/**
	 * Returns a bundle holding the server state and updates total and dataList as side effects.
	 * Any JSONException, including a missing state or a missing item key, clears the bundle, so
	 * the caller sees a null state.
	 */
	@SuppressWarnings("unchecked")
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
				String appid, appname, apppicpath, app_addr, appsize, apkname, apppoint;
				int app_point;

				// A full load replaces the rows; load-more keeps the rows already shown and
				// appends.
				if (!blLoadMore) {
					dataList.clear();
				}

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);

					appid = item.getString("appid");
					appname = item.getString("appname");
					apppicpath = item.getString("apppicpath");
					app_addr = item.getString("app_addr");
					appsize = item.getString("appsize");
					apkname = item.getString("apkname");
					// A value that cannot be read as an int throws JSONException and fails the
					// whole parse.
					app_point = item.getInt("app_point");
					apppoint = String.valueOf(app_point);

					Map<String, String> map = new HashMap<String, String>();

					// A JSON null read through getString comes back as the text "null", so it is
					// stored as an empty string.
					map.put("appid", ((appid == null || appid.equals("null")) ? "" : appid));
					map.put("appname", ((appname == null || appname.equals("null")) ? "" : appname));
					map.put("apppicpath", (apppicpath == null || apppicpath.equals("null")) ? "" : apppicpath);
					map.put("app_addr", (app_addr == null || app_addr.equals("null")) ? "" : app_addr);
					map.put("appsize", (appsize == null || appsize.equals("null")) ? "" : appsize);
					map.put("apkname", (apkname == null || apkname.equals("null")) ? "" : apkname);
					map.put("apppoint", (apppoint == null || apppoint.equals("null")) ? "" : apppoint);

					// Rows are added only while the list is smaller than total. For example, with
					// total 54 and 40 rows held, a third page of 20 adds only 14. If no total was
					// ever received, nothing is added.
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
	 * Builds the SOAP parameters in order: mobile, two app_type values, page and count. It runs on
	 * the background thread and returns the raw JSON text.
	 */
	private String searchDataList() {
		String url = Util.QueryAppsForPager_url;// 接口网址

		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

		PropertyInfo proInfo;

		// 添加手机号,DES加密
		proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		// If encryption throws, the mobile parameter is sent as an empty string.
		String str = "";
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		// 添加应用类型
		proInfo = new PropertyInfo();
		proInfo.setName("app_type");
		proInfo.setValue("1");
		proInfoList.add(proInfo);

		// 添加应用类型
		proInfo = new PropertyInfo();
		proInfo.setName("app_type");
		proInfo.setValue("1");
		proInfoList.add(proInfo);

		// 添加页码
		proInfo = new PropertyInfo();
		proInfo.setName("page");
		// page has already been reset to 1 in onPreExecute on a full load, before this runs.
		proInfo.setValue(page);
		proInfoList.add(proInfo);

		// 添加每页条数
		proInfo = new PropertyInfo();
		proInfo.setName("count");
		// Page size 20; notifyDataListView divides total by the same number.
		proInfo.setValue(20);
		proInfoList.add(proInfo);

		String jsondata;

		// In debug mode a fixed sample reply is returned instead of calling the service.
		if (Util.debug) {
			jsondata = "{'state':1,'total':54,'data':[{'appid':'31042','apptype':'游戏','appname':'搞怪大富翁','apppicpath':'','appsize':'65.3','app_addr':'','app_point':'2'},{'appid':'31044','apptype':'视频','appname':'开心消消乐','apppicpath':'','appsize':'59','app_addr':'','app_point':'5'}]}";
		} else {
			// A null or empty result from the service is shown as a network failure in
			// onPostExecute.
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Download, Util.third_level_Download, url, proInfoList);
		}

		return jsondata;
	}

	/**
	 * Reads dataList directly; the item id is simply the position.
	 */
	private class GameAdapter extends BaseAdapter {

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

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final Map<String, String> map = dataList.get(position);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.appstore_item, null);

			TextView app_id = (TextView) view.findViewById(R.id.appid);
			TextView appstore_textView_action = (TextView) view.findViewById(R.id.app_name);
			TextView app_name = (TextView) view.findViewById(R.id.app_name);
			TextView app_apkname = (TextView) view.findViewById(R.id.apkname);
			TextView app_size = (TextView) view.findViewById(R.id.app_size);
			TextView app_down = (TextView) view.findViewById(R.id.down_getjf);
			TextView app_zjf = (TextView) view.findViewById(R.id.app_zjf);
			TextView app_addr = (TextView) view.findViewById(R.id.app_loadurl);

			final ImageView app_imgicon = (ImageView) view.findViewById(R.id.app_imgicon);

			// Each text field is shown only when it is non-null, not the text "null", and not
			// empty; otherwise it is blanked.
			String strAppid = (String) map.get("appid");
			if ((strAppid != null) && (!(strAppid.equals("null"))) && (!strAppid.equals("")))
				app_id.setText(strAppid);
			else
				app_id.setText("");

			String strName = (String) map.get("appname");
			if ((strName != null) && (!(strName.equals("null"))) && (!strName.equals("")))
				app_name.setText(strName);
			else
				app_name.setText("");

			String strApkName = (String) map.get("apkname");
			if ((strApkName != null) && (!(strApkName.equals("null"))) && (!strApkName.equals("")))
				app_apkname.setText(strApkName);
			else
				app_apkname.setText("");

			String strAppsize = map.get("appsize") + "MB";
			if ((strAppsize != null) && (!(strAppsize.equals("null"))) && (!strAppsize.equals("")))
				app_size.setText(strAppsize);
			else
				app_size.setText("");

			String strApppoint = (String) map.get("apppoint");
			if ((strApppoint != null) && (!(strApppoint.equals("null"))) && (!strApppoint.equals("")))
				app_down.setText(strApppoint);
			else
				app_down.setText("");

			String strAppaddr = (String) map.get("app_addr");
			if ((strAppaddr != null) && (!(strAppaddr.equals("null"))) && (!strAppaddr.equals("")))
				app_addr.setText(strAppaddr);
			else
				app_addr.setText("");

			// 使用已经提供好的FinalBitmap加载网络图片.
			FinalBitmap fb = FinalBitmap.create(getActivity());

			try {

				String picuel = (String) map.get("apppicpath");

				// An empty picture path shows the load_fail drawable instead of fetching an image.
				if (picuel != null && !(picuel.equals(""))) {

					fb.display(app_imgicon, picuel);
				} else {
					app_imgicon.setImageResource(R.drawable.load_fail);// 没有图片地址就显示默认图片
				}
				fb.configLoadfailImage(R.drawable.load_fail);

			} catch (Exception e) {
				return null;
			}

			// 为应用下载按钮绑定事件
			app_zjf.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// 判断该应用是否已在下载中
					String f = ";" + (String) map.get("appid") + ";";
					// The id is wrapped in semicolons before matching against the
					// semicolon-separated AppStoreActivity.appid string, so that an id such as 31
					// is not matched inside 31042.
					System.out.println("AppStoreActivity.appid===>" + AppStoreActivity.appid);
					if (!AppStoreActivity.appid.contains(f)) {

						System.out.println("游戏------》按钮点击事件");

						String imgicon = (String) map.get("apppicpath");
						String appid = (String) map.get("appid");
						String appurl = (String) map.get("app_addr");
						String appName = (String) map.get("appname");
						String Apkname = ((String) map.get("apkname"));

						// Starts the download, registers it with DownLoadManager, then records the
						// name and id so a second tap shows the already-downloading toast instead.
						DownLoadApp downloadapp = new DownLoadApp(getActivity(), appName, Apkname, imgicon, appid);
						downloadapp.downFileConnection(appurl);

						DownLoadManager.addlist(appid, appName, imgicon, Apkname);

						Util.showToast(getActivity(), appName + "加入下载列表");
						AppStoreActivity.appname += (appName + ";");
						AppStoreActivity.appid += (appid + ";");
						System.out.println("不重复AppStoreActivity.appid===>" + AppStoreActivity.appid);

					} else {
						Util.showToast(getActivity(), "该应用已在下载中...");
					}

				}
			});
			return view;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "TestFragment-----onDestroy");
	}

	/**
	 * Sets the field to null after dismissing, so repeated calls do nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
