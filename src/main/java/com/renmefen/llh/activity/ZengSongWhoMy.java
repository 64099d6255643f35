/*
 * Shows a paged list of point records of type 2 for the current user's phone number, fetched as
 * JSON from a web service, and lets the user claim unclaimed entries. onCreateView builds the list
 * and runs searchTask for the first page. When the user scrolls to the footer, the scroll listener
 * runs LoadData for the next page. Both loaders parse rows into the one list the adapter also
 * holds, then UpdateListViewData refreshes the list and advances page while more pages remain, so
 * page points at the next page to request. A successful claim from a row's button reruns
 * searchTask, which reloads from page 1.
 */
package com.renmefen.llh.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.GlobalVariable;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 赠送我的积分
 * 描述：赠送我的积分
 */
@SuppressLint("ShowToast")
public class ZengSongWhoMy extends Fragment implements View.OnClickListener
{
	/**
	 * Built in onCreateView; the claim button's listener also calls notifyDataSetChanged on it.
	 */
	private BaseZengSongWhoMy baseZengSongWhoMy;
	private View view;
	private TextView tv_prompt,tv_zengsongwhomy_sum,tv_loadmore;
	private ImageView img_nodata,img_lodfail;
	private Button btn_reload;
	private ProgressBar pb_progress;
	private View loadmoreView;
	private LinearLayout layout_progress,layout_prompt;
	private ListView lv_zengsongwhomy;// 定义listview
	/**
	 * The same instance the adapter reads; the parsers append rows here and only searchTask clears
	 * it, so load-more pages pile up behind the first page.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Raw "total" text from the latest response, shown beside the count label; it keeps its
	 * previous value when a response lacks "total".
	 */
	private String sum =null;
	/**
	 * Set by onScroll when the last row, the footer included, is on screen, and cleared when a
	 * load is started from it.
	 */
	private boolean isLastRow = false;
	/**
	 * Stops a second LoadData from starting while one is pending; LoadData's onPostExecute clears
	 * it whatever the result.
	 */
	private boolean blLoading = false;
	private boolean blLoadMore = false;
	/**
	 * Next page to request, starting at 1; UpdateListViewData raises it after each page that is
	 * not the last.
	 */
	private int page = 1;
	/**
	 * Total record count from the server, used to work out the page count at 20 rows per page.
	 */
	private int total=0;
	/**
	 * Wraps the string in the arguments bundle under the key "hello".
	 */
	static ZengSongWhoMy newInstance(String string)
	{
		ZengSongWhoMy newFragment = new ZengSongWhoMy();
		Bundle bundle = new Bundle();
		bundle.putString("hello", string);
		newFragment.setArguments(bundle);

		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// A view kept from an earlier onCreateView is detached from its old parent and the paging
		// state is reset, because a new view is inflated below and loading starts again from page
		// 1.
		if (view != null)
		{
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
			{
				parent.removeView(view);
				view = null;
			}
			page = 1;
			isLastRow = false;
			blLoading = false;
			blLoadMore = false;
		}
		try
		{
			// Any exception while building the view makes onCreateView return null, so the
			// fragment shows no view.
			view = inflater.inflate(R.layout.zengsongwhomy_list, container, false);
			
			lv_zengsongwhomy = (ListView) view.findViewById(R.id.lv_zengsongwhomy);
			tv_zengsongwhomy_sum = (TextView) view.findViewById(R.id.tv_zengsongwhomy_sum);
			layout_progress = (LinearLayout) view.findViewById(R.id.layout_progress);
			layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
			
			img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
			img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
			tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
			btn_reload = (Button) view.findViewById(R.id.btn_reload);
			btn_reload.setOnClickListener(this);
			
			// The footer is inflated without a parent and reused. It is removed from the list once
			// the last page is loaded and added back before a reload.
			loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.loadmore_item, null);
			pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
			tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
			
			baseZengSongWhoMy = new BaseZengSongWhoMy(getActivity(), list);
			
			lv_zengsongwhomy.setAdapter(baseZengSongWhoMy);
			lv_zengsongwhomy.addFooterView(loadmoreView);
			// Stays hidden until UpdateListViewData finds there is more than one page.
			loadmoreView.setVisibility(View.GONE);
			
			lv_zengsongwhomy.setAdapter(baseZengSongWhoMy);
			lv_zengsongwhomy.setOnScrollListener(scrollListener);
			
			// Starts the first-page load as soon as the view is built.
			searchTask();
		}
		catch (Exception e)
		{
			return null;
		}
		return view;
	}

	private void searchTask()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				layout_progress.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... arg0)
			{
				// Resets to the first page, so a reload after a claim fetches from the start
				// rather than from where scrolling stopped.
				page = 1;
				return PackageParameter();
			}

			@Override
			protected void onPostExecute(String jsondata)
			{
				// A null result means the service returned nothing; the failure prompt with the
				// reload button replaces the list.
				if (jsondata == null)
				{
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("数据查询失败！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
					
					lv_zengsongwhomy.setVisibility(View.GONE);
				}
				else
				{
					// Cleared before parsing because parseSearchDataList appends into the shared
					// list.
					list.clear();
					Bundle bundle = parseSearchDataList(jsondata);
					String state = bundle.getString("state");
					// State "1" means success, "4" shows the no-data prompt without a reload
					// button, and every other state shows the failure prompt.
					if ("1".equals(state))
					{
						UpdateListViewData();
						// sum is the server's total count, not the number of rows shown so far.
						tv_zengsongwhomy_sum.setText(sum + "条");
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.GONE);
					lv_zengsongwhomy.setVisibility(View.VISIBLE);
					}
					else if("4".equals(state))
					{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.GONE);
						img_nodata.setVisibility(View.VISIBLE);
							tv_prompt.setText("暂时没有信息！");
							tv_prompt.setVisibility(View.VISIBLE);
							btn_reload.setVisibility(View.GONE);
						lv_zengsongwhomy.setVisibility(View.GONE);
					}
					else
					{
						layout_progress.setVisibility(View.GONE);
						layout_prompt.setVisibility(View.VISIBLE);
						img_lodfail.setVisibility(View.VISIBLE);
						img_nodata.setVisibility(View.GONE);
							tv_prompt.setText("数据查询失败！");
							tv_prompt.setVisibility(View.VISIBLE);
							btn_reload.setVisibility(View.VISIBLE);
						lv_zengsongwhomy.setVisibility(View.GONE);
					}
				}
			}
		}.execute();
	}
	/******************************************* AsyncTask获取接口返回数据 *******************************************/
	private String PackageParameter()
	{
		// 参数列表
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		// 会员手机号
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str="";
		 try 
		{
			// If encryption throws, str stays empty and the request still goes out with an empty
			// mobile value.
			str=DES.encryptDES(Util.phone);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		// 积分记录类型2
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("type");
		// Fixed record type sent to the service for this screen.
		proInfo1.setValue("2");
		proInfoList.add(proInfo1);

		// 查询页
		PropertyInfo proInfo2 = new PropertyInfo();
		proInfo2.setName("page");
		// Reads the shared page field, so the page requested is whatever the last successful load
		// left there.
		proInfo2.setValue(page);
		proInfoList.add(proInfo2);

		// 每页条数
		PropertyInfo proInfo3 = new PropertyInfo();
		proInfo3.setName("count");
		// Page size; it must match the 20 used in UpdateListViewData, or the page count will be
		// wrong.
		proInfo3.setValue(20);
		proInfoList.add(proInfo3);
		// 获取服务中的内容
		return ConnectWebservice2.getInStance().connectLLH(Util.second_level_Share, Util.third_level_Share, Util.QueryPointRecordForPager_url,proInfoList);
	}
	
	/**
	 * Parses the response into a bundle holding "state" and "total" and appends each row to list;
	 * it also updates sum and total.
	 */
	private Bundle parseSearchDataList(String jsondata)
	{
		System.out.println("jsondata1111--->"+jsondata);
		Bundle bundle = new Bundle();
		if (jsondata == null)
		{
			layout_progress.setVisibility(View.GONE);
			layout_prompt.setVisibility(View.VISIBLE);
			img_lodfail.setVisibility(View.VISIBLE);
			img_nodata.setVisibility(View.GONE);
			tv_prompt.setText("数据查询失败！");
			tv_prompt.setVisibility(View.VISIBLE);
			btn_reload.setVisibility(View.VISIBLE);
			
		}
		else
		{
			try
			{
				JSONObject obj = new JSONObject(jsondata);
				String state = obj.getString("state");
				if (obj.has("total"))
				{
					
					sum = obj.getString("total");
					total = Integer.parseInt(obj.getString("total"));
					bundle.putString("total",total + "");
				}
				// state is stored before the rows are parsed. If a row lacks a field, the
				// exception is caught, the rows before it stay in list, and the caller still sees
				// the state.
				bundle.putString("state", state);
				if (obj.has("data"))
				{
					JSONArray jsonArr = obj.getJSONArray("data");

					for (int i = 0; i < jsonArr.length(); i++)
					{
						JSONObject subObj = jsonArr.getJSONObject(i);

						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("rid",subObj.getString("rid"));
						hm.put("send_id", subObj.getString("send_id"));
						hm.put("mobile", subObj.getString("mobile"));
						// The point value is parsed as a double and truncated, so "12.7" is stored
						// as "12".
						hm.put("point",(int)Double.parseDouble(subObj.getString("point"))+"");
						String orderdate = subObj.getString("orderdate");
						String orderdate_zhuan= GlobalVariable.zhuanRiQi(orderdate);
						hm.put("orderdate", orderdate_zhuan);	
						hm.put("send_time", subObj.getString("send_time"));
						hm.put("status", subObj.getString("status"));
						hm.put("custommobile", subObj.getString("custommobile"));
						list.add(hm);
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return bundle;
	}
	

	/*********************************************** Listview加载更多数据 **********************************************/

	private void LoadData()
	{
		// Loads the next page for scroll-triggered paging; rows are appended without clearing
		// list.
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				// The scroll listener sets blLoadMore to true before each call, so the footer
				// shows the loading text here.
				if (blLoadMore)
				{
					pb_progress.setVisibility(View.VISIBLE);
					tv_loadmore.setText("正在加载更多数据");
				}
				else
				{
					if (lv_zengsongwhomy.getFooterViewsCount() == 0)
					{
						lv_zengsongwhomy.addFooterView(loadmoreView);
					}
					pb_progress.setVisibility(View.GONE);
					tv_loadmore.setText("查看更多");
					page = 1;
				}
			}

			@Override
			protected String doInBackground(Void... arg0)
			{
				return PackageParameter();
			}
			@Override
			protected void onPostExecute(String jsondata)
			{
				blLoading = false;
				// 23 marks a null response; any state other than 1, including 23, leaves the list
				// and the footer as they are.
				int resultState = 0;
				if (jsondata == null)
				{
					resultState = 23;
				}
				else
				{
					Bundle saveSearchList = parseSearchDataList_lv(jsondata);
					String strState = saveSearchList.getString("state");// 获取接口返回成功标记
					if (strState == null)
					{
						resultState = 0;
					}
					else
					{
						resultState = Integer.parseInt(strState);
					}
				}
				switch (resultState)
				{ 
					case 1:// 查询成功
						if (blLoadMore)// 判断是否加载更多，加载更多成功更新加载更多界面，等于false表示更新标题
						{
							pb_progress.setVisibility(View.GONE);
							tv_loadmore.setText("查看更多");
						}
						UpdateListViewData();// 页面赋值

						break;
				}
			}
		}.execute();
	}

	/**
	 * Refreshes the rows, then decides whether another page exists. For total 45, 45 % 20 is 5, so
	 * totalPage is 45 / 20 + 1 = 3; after page 1, page becomes 2 and the footer shows, and after
	 * page 3 the footer is removed. For total 40, totalPage is 2; for total 0 it is 0, so the
	 * footer is removed at once.
	 */
	private void UpdateListViewData()
	{
		baseZengSongWhoMy.notifyDataSetChanged();
		int totalPage = 1;
		if (total % 20 == 0)
		{
			totalPage = total / 20;
		}
		else
		{
			totalPage = total / 20 + 1;
		}
		if (page < totalPage)
		{
			page++;
			loadmoreView.setVisibility(View.VISIBLE);
		}
		else
		{
			lv_zengsongwhomy.removeFooterView(loadmoreView);
		}
	}

	/**
	 * Same parsing as parseSearchDataList for the load-more path, without the null branch, because
	 * LoadData only calls it with a non-null response.
	 */
	private Bundle parseSearchDataList_lv(String jsondata)
	{
		Bundle bundle = new Bundle();
		try
		{
			JSONObject obj = new JSONObject(jsondata);
			String state = obj.getString("state");
			if (obj.has("total"))
			{
				sum = obj.getString("total");
				total = Integer.parseInt(obj.getString("total"));
				bundle.putString("total",total + "");
			}
			bundle.putString("state", state);
			if (obj.has("data"))
			{
				JSONArray jsonArr = obj.getJSONArray("data");
				for (int i = 0; i < jsonArr.length(); i++)
				{
					JSONObject subObj = jsonArr.getJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();

					// 加载更多数据
					hm.put("rid", subObj.getString("rid"));
					hm.put("send_id", subObj.getString("send_id"));
					hm.put("mobile", subObj.getString("mobile"));
					hm.put("point",(int)Double.parseDouble(subObj.getString("point"))+"");
					String orderdate = subObj.getString("orderdate");
					String orderdate_zhuan= GlobalVariable.zhuanRiQi(orderdate);
					hm.put("orderdate", orderdate_zhuan);	
					hm.put("send_time", subObj.getString("send_time"));
					hm.put("status", subObj.getString("status"));
					hm.put("custommobile", subObj.getString("custommobile"));
					list.add(hm);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bundle;
	}
	
	public class BaseZengSongWhoMy extends BaseAdapter
	{
		private LayoutInflater layoutInflater;
		/**
		 * Replaced in the constructor by the fragment's list, so rows the fragment parses appear
		 * after notifyDataSetChanged.
		 */
		private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		private Context context;
		private Holder holder;

		public BaseZengSongWhoMy(Context context, ArrayList<HashMap<String, String>> list)
		{
			this.context = context;
			this.list = list;
			layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows carry their Holder in the tag, so the view lookups happen only when a
			// row is first inflated.
			if (convertView != null)
			{
				holder = (Holder) convertView.getTag();
			}
			else
			{
				convertView = layoutInflater.inflate(R.layout.zengsongwhomy_list_item, null);
				holder = new Holder();
				holder.tv_whymu_num = (TextView) convertView.findViewById(R.id.tv_whymu_num);
				holder.tv_whymu_tel = (TextView) convertView.findViewById(R.id.tv_whymu_tel);
				holder.tv_whymu_shijian = (TextView) convertView.findViewById(R.id.tv_whymu_shijian);
				holder.btn_whymu_lingqu = (Button) convertView.findViewById(R.id.btn_whymu_lingqu);
				convertView.setTag(holder);
			
			}
			final HashMap<String, String> hm = list.get(position);
			if (hm != null)
			{
				holder.tv_whymu_num.setText(hm.get("point"));
				holder.tv_whymu_tel.setText(hm.get("mobile"));
				holder.tv_whymu_shijian.setText(hm.get("orderdate"));
				 // Status "0" means unclaimed and shows the claim button; any other status shows
				 // the row as claimed. The listener is set on every bind because a recycled button
				 // keeps the listener from its previous row.
				 if(hm.get("status").trim().equals("0"))
				{//未领取
					holder.btn_whymu_lingqu.setBackgroundResource(R.drawable.lingqu);
					holder.btn_whymu_lingqu.setText("点击领取");
				}
				else
				{
					holder.btn_whymu_lingqu.setBackgroundResource(R.drawable.yjlq);
					holder.btn_whymu_lingqu.setText("已领取");
				}
				final String send_id = hm.get("send_id"); 
				holder.btn_whymu_lingqu.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Status is checked again on click, so tapping a claimed row does nothing.
						if(hm.get("status").trim().equals("0"))
						{
							baseZengSongWhoMy.notifyDataSetChanged();
							searchTask_lingqujifen(send_id);
						}
					}
				});
			}
			return convertView;
		}
		
		private class Holder
		{
			TextView tv_whymu_num,tv_whymu_tel,tv_whymu_shijian;
			public Button btn_whymu_lingqu;
		}
		
		/**
		 * Sends the claim for one send_id. On state 1 the list is fetched again from page 1, and
		 * state 15 reports expired points.
		 */
		private void searchTask_lingqujifen(final String send_id)
		{
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected void onPreExecute()
				{
					
				}

				@Override
				protected String doInBackground(Void... arg0)
				{
					return PackageParameter_lingqujifen(send_id);
				}

				@Override
				protected void onPostExecute(String jsondata)
				{
					if (jsondata == null)
					{
						Toast.makeText(context, "后台接口错误", 1000).show();
					}
					else
					{
						Bundle bundle = parseSearchDataList_lingqujifen(jsondata);
						String state = bundle.getString("state");
						if ("1".equals(state))
						{
							// The footer may have been removed after the last page, so it is added
							// back before the reload works out again whether it is needed.
							if (lv_zengsongwhomy.getFooterViewsCount() == 0)
							{
								lv_zengsongwhomy.addFooterView(loadmoreView);
							}
							searchTask();
							Toast.makeText(context, "领取成功", 1000).show();
						} 
						else if ("15".equals(state))
						{
							Toast.makeText(context, "积分已经过期", 1000).show();
						}
						else
						{
							Toast.makeText(context, "领取失败", 1000).show();
						}
					}
				}
			}.execute();
		}
		/******************************************* AsyncTask获取接口返回数据 *******************************************/
		private String PackageParameter_lingqujifen(String send_id)
		{
			// 参数列表
			ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
	
			// Sends the user's phone number and the row's send_id to the claim service.
			PropertyInfo proInfo = new PropertyInfo();
			proInfo.setName("mobile");
			proInfo.setValue(Util.phone);
			proInfoList.add(proInfo);

			PropertyInfo proInfo1 = new PropertyInfo();
			proInfo1.setName("send_id");
			proInfo1.setValue(send_id);
			proInfoList.add(proInfo1);

			return ConnectWebservice2.getInStance().connectLLH(Util.second_level_Share, Util.third_level_Share, Util.HasPoint_url,
					proInfoList);
		}

		/**
		 * Returns a bundle holding only "state"; malformed JSON leaves it empty, which
		 * onPostExecute treats as a failed claim.
		 */
		private Bundle parseSearchDataList_lingqujifen(String jsondata)
		{
			Bundle bundle = new Bundle();
			if (jsondata == null)
			{
				Toast.makeText(context, "后台接口错误", 1000).show();
			}
			else
			{
				try
				{
					JSONObject inputObject = new JSONObject(jsondata);
					String state = inputObject.getString("state");
					bundle.putString("state", state);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
	
			}
			return bundle;
		}
		
		
	}

	@Override
	public void onClick(View v)
	{
		v.getId();
	}
	
	
	
/**************************************************** ListView滚动监听*************************************************************/	
	
	
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{

			// totalItemCount includes the footer, so this is true when the footer itself is on
			// screen.
			if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount > 0))
			{
				isLastRow = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Loads only when scrolling stops at the bottom, the footer is still attached (so more
			// pages remain) and no load is pending.
			if (isLastRow && SCROLL_STATE_IDLE == scrollState)
			{
				if (lv_zengsongwhomy.getFooterViewsCount() > 0)
				{
					if (view.getLastVisiblePosition() == (view.getCount() - 1))
					{
						isLastRow = false;
						if (!blLoading)
						{
							blLoadMore = true;
							blLoading = true;
							LoadData();
						}
					}
				}
			}
		}

	};
}
