/*
 * A Fragment that shows a paged list of event entries fetched from a web service. searchTask runs
 * an AsyncTask whose background step, PackageParameter, sends the request for the current page.
 * Its result goes to parseSearchDataList, which fills the list shared with the BaseLsjd adapter,
 * and then to UpdateListViewData, which advances the page or drops the footer. The flags
 * blLoadMore and blLoading tell a first-page reload apart from appending the next page. The scroll
 * listener and the footer click set them, and onPostExecute clears them.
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

import com.renmefen.llh.Base.BaseLsjd;
import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**********************************************************
 * 活动列表
 *********************************************************/
public class LsjdActivity extends Fragment implements View.OnClickListener{
	private ListView lv_lsjd;
	private LinearLayout layout_progress;
	private LinearLayout layout_prompt;
	private ImageView img_lodfail;
	private ImageView img_nodata;
	private TextView tv_prompt;
	private Button btn_reload;
	
	/**
	 * Backing data for the adapter: a first-page load clears it, while load-more appends to it;
	 * each map holds one entry's image path and URL.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private BaseLsjd baseLsjd;
	
	private View loadmoreView;  //listview底部view
	private ProgressBar pb_progress; //加载更多进度条
	private TextView tv_loadmore;    //加载更多
	private FinalBitmap fb;
	
	private View view;
	/**
	 * Stays true until onCreateView has started the first load, so setUserVisibleHint does not run
	 * searchTask while the view fields are still null.
	 */
	private boolean isfirst = true;
	/**
	 * One-based page number sent to the service; reset to 1 on a full reload and incremented only
	 * after a successful load when more pages remain.
	 */
	private int page = 1;
	/**
	 * Item count reported by the last response; UpdateListViewData derives the page count from it.
	 */
	private int total = 0;

	/**
	 * Set by onScroll when the bottom is reached, then consumed by onScrollStateChanged.
	 */
	private boolean isLastRow = false;
	/**
	 * Guards against starting a second load-more while one is still running.
	 */
	private boolean blLoading = false;
	private boolean blLoadMore = false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser && !isfirst) {
			searchTask();
		}
	}
	static LsjdActivity newInstance(String s) {
		LsjdActivity newFragment = new LsjdActivity();
		Bundle bundle = new Bundle();
		bundle.putString("hello", s);
        newFragment.setArguments(bundle);
        return newFragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view left over from an earlier creation is detached from its old parent and the paging
		// flags are reset before a fresh layout is inflated.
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
	        view = inflater.inflate(R.layout.lsjd, container, false);
	        lv_lsjd = (ListView) view.findViewById(R.id.lv_lsjd);
			layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
			img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
			img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);
			
	        fb = FinalBitmap.create(getActivity());
	    
			loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
			pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
			tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
			tv_loadmore.setOnClickListener(this);
			
			baseLsjd = new BaseLsjd(getActivity(), list, fb);
			// The footer is added before setAdapter, as older ListView versions require.
			lv_lsjd.addFooterView(loadmoreView);
			lv_lsjd.setAdapter(baseLsjd);
			lv_lsjd.setVisibility(View.GONE);
	
			lv_lsjd.setOnScrollListener(scrollListener);
			
			// Only the first creation loads here; later reloads come from setUserVisibleHint or
			// the reload button.
			if(isfirst) {
				searchTask();
				isfirst = false;
			}
		}catch(Exception e) {
			// Any failure while building the views yields no view at all.
			return null;
		}
        return view;
    }
	
	private void searchTask() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// A load-more only changes the footer; a full reload shows the progress layout,
				// re-adds a footer removed after the last page, and restarts at page 1.
				if(blLoadMore) {
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载...");
				}else {
					tv_loadmore.setText("加载更多");
					if(lv_lsjd.getFooterViewsCount() == 0)
						lv_lsjd.addFooterView(loadmoreView);
					layout_progress.setVisibility(View.VISIBLE);
					layout_prompt.setVisibility(View.GONE);
					lv_lsjd.setVisibility(View.GONE);
					page = 1;
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				return PackageParameter()	;
			}
			@Override
			protected void onPostExecute(String jsondata) {
				int ret;
				// A null reply is handled the same way as a network failure, code 23.
				if (jsondata == null) {
					// 无返回数据按网络连接失败处理
					ret = 23;
				} else {
					Bundle bundle = parseSearchDataList(jsondata);
					String strState = bundle.getString("state");
					// If no state was parsed, for example because the JSON was invalid, the code
					// falls through to 0, the failure case.
					if(strState == null) ret = 0;
					else ret =  Integer.parseInt(strState);
				}
				
				// Codes: 1 success, 0 or unknown load failure, 23 network failure, 4 no entries;
				// each branch updates only the footer during load-more.
				switch (ret) {
				case 1: {
					if(blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载更多");
					}else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
						lv_lsjd.setVisibility(View.VISIBLE);
					}
					UpdateListViewData();
					break;
				}
				case 0: {
					if(blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载失败");
					}else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载活动失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 23: {
					if(blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("网络连接失败");
					}else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("网络连接失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
					break;
				}
				// During load-more, code 4 just hides the spinner and leaves the footer text as it
				// was.
				case 4: {
					if(blLoadMore) {
						pb_progress.setVisibility(View.GONE);
					}else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.GONE);
						tv_prompt.setText("当前没有活动");
						btn_reload.setVisibility(View.GONE);
					}
					break;
				}
				default: {
					if(blLoadMore) {
						pb_progress.setVisibility(View.GONE);
						tv_loadmore.setText("加载失败");
					}else {
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
						img_lodfail.setVisibility(View.VISIBLE);
						tv_prompt.setText("加载活动失败");
						btn_reload.setVisibility(View.VISIBLE);
					}
				}
				}
				// Cleared on every outcome so the next scroll or click can start another load.
				blLoading = false;
				blLoadMore = false;
			}
		}.execute();
	}

	/**
	 *	组装参数并请求活动分页数据
	 */
	private String PackageParameter() {
		// The service receives the encrypted phone number, type "2", the current page and a page
		// size of 20, which UpdateListViewData also assumes.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		// If encryption throws, an empty string is sent as mobile.
		try {
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		proInfo.setValue(str);
		proInfoList.add(proInfo);
		
		proInfo = new PropertyInfo();
		proInfo.setName("type");
		proInfo.setValue("2");
		proInfoList.add(proInfo);

		proInfo = new PropertyInfo();
		proInfo.setName("page");
		proInfo.setValue(page);
		proInfoList.add(proInfo);
		
		proInfo = new PropertyInfo();
		proInfo.setName("count");
		proInfo.setValue(20);
		proInfoList.add(proInfo);

		
		return ConnectWebservice2.getInStance().connectLLH(Util.second_level_Event, Util.third_level_Event,
				Util.QueryEventForPager_url, proInfoList);
	}
	/**
	 *	解析数据
	 */
	private Bundle parseSearchDataList(String jsondata) {
		// The state is read before the list is touched, so an unreadable reply leaves the list
		// unchanged and the bundle without a state.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if(jsonObject.has("total")) {
				total = Integer.parseInt(jsonObject.getString("total"));
				bundle.putString("total", total + "");
			}
			// Clearing happens only for a first-page load, just before the new items are appended.
			if(!blLoadMore)
				list.clear();
			if (jsonObject.has("data")) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// An entry missing either field throws and ends the loop, keeping the entries
				// already added.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("eventimagepath", jsonObject2.getString("eventimagepath"));
					hm.put("eventurl", jsonObject2.getString("eventurl"));
					list.add(hm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}
	/**
	 *	更新Listview
	 */
	private void UpdateListViewData() {
		// The adapter shares the list, so notifying it is enough to show the parsed items.
		baseLsjd.notifyDataSetChanged();
		int totalPage;
		// Ceiling of total over 20: total 45 gives 2 + 1 = 3 pages, total 40 gives 2, total 0
		// gives 0.
		if (total % 20 == 0) {
			totalPage = total / 20;
		} else {
			totalPage = (total / 20) + 1;
		}
		// With 3 pages, page 1 becomes 2; once page reaches the last page, or total is 0, the
		// footer is removed and load-more stops.
		if (page < totalPage)
			page++;
		else
			lv_lsjd.removeFooterView(loadmoreView);
	}
	/**
	 *	Listview的滑动监听器
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The bottom is reached when the visible range ends at the last item; the footer
			// counts as an item.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
				isLastRow = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Load only if the footer is still present, meaning more pages exist, and the last
				// visible position is the final row.
				if(lv_lsjd.getFooterViewsCount()>0&&view.getLastVisiblePosition() == view.getCount() - 1){
					isLastRow = false;
					if(!blLoading) {
						blLoadMore = true;
						blLoading = true;
						searchTask();
					}
				}
			}
		}
	};
	@Override
	public void onClick(View v) {
		// The reload button does a full reload from page 1, since blLoadMore stays false.
		switch(v.getId()){
		case R.id.btn_reload:
			searchTask();
			break;
		case R.id.tv_loadmore:
				// The footer click follows the same guarded load-more path as scrolling to the
				// bottom.
				if(!blLoading) {
					blLoadMore = true;
					blLoading = true;
					searchTask();
				}
			break;
		}
	}
}
