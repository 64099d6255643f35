/*
 * Shows a list of records fetched from a web service for the number in Util.phone, or from a fixed
 * JSON string when Util.debug is set, and lets the user withdraw points from a row.
 * searchdetailTask runs the fetch on a background thread, then on the UI thread parses the reply
 * into the shared list and picks one of three screens from its "state": the list, an empty-data
 * prompt, or a failure prompt with a reload button. Tapping a row's image when its frozen_flag is
 * "1" runs getPointTask for that row's finance_id. On state 1 that task shows a toast and reloads
 * the whole list.
 */
package com.renmefen.llh.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class LcxqActivity extends Activity implements OnClickListener {

	private Context context = this;
	private Button btn_reload;
	private ImageView img_lcxq, img_lodfail, img_nodata;
	private ListView lv_lcxq;
	private BaseLcxq baseLcxq;
	/**
	 * The adapter keeps this same list object, so praseDetail clears and refills it in place and
	 * never replaces it; the adapter sees the new rows only after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private LinearLayout layout_progress, layout_prompt;
	private TextView tv_prompt;

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lcxq);

		img_lcxq = (ImageView) findViewById(R.id.img_lcxq);
		img_lcxq.setOnClickListener(this);
		lv_lcxq = (ListView) findViewById(R.id.lv_lcxq);
		baseLcxq = new BaseLcxq(context, list);
		lv_lcxq.setAdapter(baseLcxq);

		layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
		layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
		img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
		img_nodata = (ImageView) findViewById(R.id.img_nodata);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		btn_reload.setOnClickListener(this);

		// Starts the first load as soon as the views are bound. Each later load comes from the
		// reload button or a successful withdrawal.
		searchdetailTask();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reload:
			searchdetailTask();
			break;
		case R.id.img_lcxq:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call builds and runs a new AsyncTask, so repeated taps on reload can leave several
	 * loads in flight, and the last one to finish sets the screen.
	 */
	private void searchdetailTask() {
		new AsyncTask<Void, Void, String>() {// 第一个参数：执行时传入的参数； 第二个参数：在执行过程中的方法参数
			// 进度；第三个参数：执行后的返回结果
			protected void onPreExecute() {// 该方法在UI线程中执行
											// 一般是里初始化的一些操作，在doInBackground()之前执行的一些操作，通常用来在执行后台任务前对UI做一些标记。

				layout_progress.setVisibility(View.VISIBLE);
				// Hides the list while loading so stale rows are not shown during a reload.
				lv_lcxq.setVisibility(View.GONE);
			}

			protected String doInBackground(Void... arg0) {// 在线程池中执行
															// 该方法执行后台耗时操作，在执行过程中可以调用publishProgress(Progress
															// progress)更新任务的执行进度
				String jsondata = searchDetail();
				return jsondata;
			}

			protected void onPostExecute(String jsondata) {// 在获取后台任务的返回结果之后，onPostExecute()方法将会在原线程被调用。

				int ret = 0;
				// A null or empty reply is mapped to 23, which no case matches, so it takes the
				// failure branch.
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle bundle = praseDetail(jsondata);
					String strState = bundle.getString("state");
					// A missing state means parsing failed before putString ran, and 0 also falls
					// into the failure branch.
					if (strState == null) {
						ret = 0;
					} else {
						// A state that is not an integer string, such as "ok", makes parseInt
						// throw here, outside any catch.
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.GONE);
					lv_lcxq.setVisibility(View.VISIBLE);
					// praseDetail has already refilled the list on this UI thread; this call makes
					// the ListView redraw it.
					baseLcxq.notifyDataSetChanged();
					break;
				// State 4 shows the no-data image without a reload button.
				case 4:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.GONE);
					img_nodata.setVisibility(View.VISIBLE);
					tv_prompt.setText("暂无理财数据！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.GONE);
					break;
				// Any other state, including 23 and 0 from above, shows the failure image and the
				// reload button.
				default:
					layout_progress.setVisibility(View.GONE);
					layout_prompt.setVisibility(View.VISIBLE);
					img_lodfail.setVisibility(View.VISIBLE);
					img_nodata.setVisibility(View.GONE);
					tv_prompt.setText("数据查询失败！");
					tv_prompt.setVisibility(View.VISIBLE);
					btn_reload.setVisibility(View.VISIBLE);
					break;
				}
			};
		}.execute();
	}

	/**
	 * 获取理财详情
	 */
	private String searchDetail() {
		// The query sends a single "mobile" property holding the encrypted phone number.
		ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo proInfo = new PropertyInfo();
		proInfo.setName("mobile");
		String str = "";
		try {
			// If encryption throws, the request still goes out with an empty mobile value.
			str = DES.encryptDES(Util.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proInfo.setValue(str);
		proInfoList.add(proInfo);

		String jsondata = "";
		// The debug string uses single quotes, which the org.json parser accepts, so it takes the
		// same parsing path as a live reply.
		if( Util.debug){
			jsondata = "{'state':1,'data':[{'flow_id':'1','flow_name':'10元流量包','price':'10','points':'100','givepoints':'1','product_type':'3'},{'flow_id':'2','flow_name':'5元流量包','price':'5','points':'50','givepoints':'0','product_type':'3'},{'flow_id':'3','flow_name':'20元流量包','price':'20','points':'200','givepoints':'5','product_type':'2'},{'flow_id':'4','flow_name':'10元流量包','price':'10','points':'100','givepoints':'2','product_type':'1'},{'flow_id':'5','flow_name':'20元流量包','price':'20','points':'200','givepoints':'5','product_type':'1'},{'flow_id':'6','flow_name':'30元流量包','price':'20','points':'300','givepoints':'10','product_type':'1'}]}";
		}else{
			// connectLLH takes two Util constants plus the query URL and returns the reply text,
			// which is then checked for null or empty.
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Financial, Util.third_Financial, Util.queryPointForPager_url, proInfoList);
		}
		System.out.println("proInfoList=========" + proInfoList + "理财详情参数jsondata----->" + jsondata);

		return jsondata;
	}

	/*
	 * 返回参数解析
	 */
	private Bundle praseDetail(String jsondata) {
		Bundle bundle = new Bundle();
		// Clearing first makes a reload replace the rows rather than append to them. If parsing
		// fails, the list stays empty or partly filled.
		list.clear();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			// getString turns a numeric state into text; for example 'state':1 becomes "1". A
			// missing state throws, leaving the bundle empty.
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
			if (jsonObject.has("data")) {
				JSONArray jsonarray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonarray.length(); i++) { // 循环遍历数组
					// item.get throws when a key is absent. The catch below then ends the whole
					// loop, and rows added before that item remain in the list.
					JSONObject item = (JSONObject) jsonarray.get(i); // 获取 " array "项的数据
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("finance_id", item.get("finance_id"));
					map.put("deposit_points", item.get("deposit_points"));
					map.put("deposit_time", item.get("deposit_time"));
					map.put("daynum", item.get("daynum"));
					map.put("hournum", item.get("hournum"));
					map.put("out_time", item.get("out_time"));
					map.put("imcome_points", item.get("imcome_points"));
					map.put("frozen_flag", item.get("frozen_flag"));
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Unlike searchdetailTask, this shows the progress layout but leaves the list visible and the
	 * prompt layout untouched.
	 */
	private void getPointTask(final String finance_id) {
		new AsyncTask<Void, Void, String>() {// 第一个参数：执行时传入的参数； 第二个参数：在执行过程中的方法参数
			// 进度；第三个参数：执行后的返回结果
			protected void onPreExecute() {// 该方法在UI线程中执行
											// 一般是里初始化的一些操作，在doInBackground()之前执行的一些操作，通常用来在执行后台任务前对UI做一些标记。

				layout_progress.setVisibility(View.VISIBLE);
			}

			protected String doInBackground(Void... arg0) {// 在线程池中执行
															// 该方法执行后台耗时操作，在执行过程中可以调用publishProgress(Progress
															// progress)更新任务的执行进度
				String jsondata = getPoint(finance_id);
				return jsondata;
			}

			protected void onPostExecute(String jsondata) {// 在获取后台任务的返回结果之后，onPostExecute()方法将会在原线程被调用。
				int ret = 0;
				if (jsondata == null || jsondata.equals("")) {
					ret = 23;
				} else {
					Bundle bundle = prasePoint(jsondata);
					String strState = bundle.getString("state");
					if (strState == null) {
						ret = 0;
					} else {
						ret = Integer.parseInt(strState);
					}
				}
				switch (ret) {
				case 1:
					layout_progress.setVisibility(View.GONE);
					Util.showToast(LcxqActivity.this, "积分支取成功！");
					// Reloads the list so the withdrawn row picks up its new flag and out_time
					// from the server.
					searchdetailTask();
					break;
				// Any other result, including a null or empty reply (23) or a missing state (0),
				// only shows the failure toast.
				default:
					layout_progress.setVisibility(View.GONE);
					Util.showToast(LcxqActivity.this, "积分支取失败！");
					break;
				}
			};
		}.execute();
	}

	/**
	 * 支取积分
	 */
	private String getPoint(String finance_id) {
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

		// The withdrawal request adds finance_id as a second property after "mobile".
		PropertyInfo proInfo1 = new PropertyInfo();
		proInfo1.setName("finance_id");
		proInfo1.setValue(finance_id);
		proInfoList.add(proInfo1);

		String jsondata = "";
		if( Util.debug){
			// In debug mode every withdrawal reports success.
			jsondata = "{'state':1}";
		}else{
			jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Financial, Util.third_Financial, Util.getPoint_url, proInfoList);
		}
		System.out.println("proInfoList=========" + proInfoList + "支取积分参数jsondata----->" + jsondata);

		return jsondata;
	}

	/*
	 * 返回参数解析
	 */
	private Bundle prasePoint(String jsondata) {
		// Reads only "state" and does not touch the shared list.
		Bundle bundle = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(jsondata);
			String state = jsonObject.getString("state");
			bundle.putString("state", state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Binds rows from the list it was given, which is the activity's shared list, so reads here
	 * reflect the last praseDetail.
	 */
	class BaseLcxq extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private ArrayList<HashMap<String, Object>> list;
		private Context context;
		private Holder holder;

		public BaseLcxq(Context context, ArrayList<HashMap<String, Object>> list) {
			this.context = context;
			this.list = list;
			layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row carries its Holder in its tag, so the child views are looked up only
			// when a row is inflated. The holder field is reassigned on every call and used only
			// within that call.
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				convertView = layoutInflater.inflate(R.layout.base_lcxq_info, null);
				holder = new Holder();

				holder.tv_lcxq_info_jf = (TextView) convertView.findViewById(R.id.tv_lcxq_info_jf);
				holder.tv_lcxq_info_hl = (TextView) convertView.findViewById(R.id.tv_lcxq_info_hl);
				holder.tv_lcxq_info_lcts = (TextView) convertView.findViewById(R.id.tv_lcxq_info_lcts);
				holder.tv_lcxq_info_ycsj = (TextView) convertView.findViewById(R.id.tv_lcxq_info_ycsj);
				holder.tv_lcxq_info_zq = (TextView) convertView.findViewById(R.id.tv_lcxq_info_zq);
				holder.img_lcxq_info = (ImageView) convertView.findViewById(R.id.img_lcxq_info);
				holder.tv_lcxq_info_crsj = (TextView) convertView.findViewById(R.id.tv_lcxq_info_crsj);
				holder.lcxq_info_zqsj = (TextView) convertView.findViewById(R.id.lcxq_info_zqsj);
				holder.tv_lcxq_info_zqsj = (TextView) convertView.findViewById(R.id.tv_lcxq_info_zqsj);

				convertView.setTag(holder);
			}
			int index = position;
			HashMap<String, Object> hashMap = list.get(index);
			if (hashMap != null) {
				holder.tv_lcxq_info_jf.setText(hashMap.get("deposit_points").toString() + "积分");
				String hl = hashMap.get("imcome_points").toString();
				// An empty income value is shown as 0.
				if( hl.equals("")){
					hl = "0";
				}
				holder.tv_lcxq_info_hl.setText(hl + "积分");
				holder.tv_lcxq_info_lcts.setText(hashMap.get("daynum").toString() + "天");
				holder.tv_lcxq_info_ycsj.setText(hashMap.get("hournum").toString() + "小时");

				String crsj = hashMap.get("deposit_time").toString();
				// A value of at least 14 characters drops its first two and is split into pairs.
				// For example, "00112233445566" becomes "11-22-33 44:55:66". Shorter values are
				// shown unchanged.
				if (crsj.length() >= 14)
				crsj = crsj.substring(2, 4) + "-" + crsj.substring(4, 6) + "-" + crsj.substring(6, 8) + " " + crsj.substring(8, 10) + ":" + crsj.substring(10, 12) + ":"
						+ crsj.substring(12, 14);
				holder.tv_lcxq_info_crsj.setText(crsj);

				final String finance_id = hashMap.get("finance_id").toString();
				final String frozen_flag = hashMap.get("frozen_flag").toString();
				// Flag "1" shows the withdraw label and hides the withdrawal time. Any other value
				// counts as withdrawn and shows out_time.
				if (frozen_flag.equals("1")) {
					holder.tv_lcxq_info_zq.setText("支取");
					holder.tv_lcxq_info_zq.setTextColor(getResources().getColor(R.color.zhiqucolor));
					holder.img_lcxq_info.setImageResource(R.drawable.zhiqu);
					// Both time views are set on each bind, because a recycled row may still show
					// them from a withdrawn row.
					holder.lcxq_info_zqsj.setVisibility(View.GONE);
					holder.tv_lcxq_info_zqsj.setVisibility(View.GONE);
				} else {
					holder.tv_lcxq_info_zq.setText("已支取");
					holder.tv_lcxq_info_zq.setTextColor(getResources().getColor(R.color.yizhiqucolor));
					holder.img_lcxq_info.setImageResource(R.drawable.weizhiqu);

					String out_time = hashMap.get("out_time").toString();
					// Uses the same 14-character pair split as the deposit time above.
					if (out_time.length() >= 14)
					out_time = out_time.substring(2, 4) + "-" + out_time.substring(4, 6) + "-" + out_time.substring(6, 8) + " " + out_time.substring(8, 10) + ":"
							+ out_time.substring(10, 12) + ":" + out_time.substring(12, 14);
					holder.tv_lcxq_info_zqsj.setText(out_time);
					holder.lcxq_info_zqsj.setVisibility(View.VISIBLE);
					holder.tv_lcxq_info_zqsj.setVisibility(View.VISIBLE);
				}

				// Listeners are set again on every bind because rows are recycled. The closure
				// captures this row's finance_id and flag, so a tap on a recycled view acts on the
				// row it now shows.
				holder.img_lcxq_info.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a withdrawn row does nothing.
						if (frozen_flag.equals("1")) {
							getPointTask(finance_id);
						}
					}
				});

				// This listener only writes to standard output.
				holder.tv_lcxq_info_zq.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("\\\\\\\\\\");
					}

				});
			}
			return convertView;
		}

		/**
		 * Caches a row's child views; it is stored in the row's tag when the row is inflated.
		 */
		private class Holder {
			TextView tv_lcxq_info_jf, tv_lcxq_info_hl, tv_lcxq_info_lcts, tv_lcxq_info_ycsj, tv_lcxq_info_zq, tv_lcxq_info_crsj, tv_lcxq_info_zqsj, lcxq_info_zqsj;
			ImageView img_lcxq_info;
		}

	}

}
