/*
 * Shows the user's level records from the "levelrecord" web service method in a ListView with a
 * load-more footer. initial binds the views, attaches the footer, sets the adapter, starts
 * queryOrderTask and registers this activity as the click listener for back and reload.
 * queryOrderTask calls queryOrder on a worker thread; on the UI thread it parses the reply with
 * parseSearchDataList, which fills the shared dataList and total, then lays out the screen for
 * state 1, 4, 26 or any other value and calls notifyDataListView on success. blLoadMore chooses
 * between updating only the footer and resetting the whole screen, and both loading flags are
 * cleared at the end of every result.
 */
package com.renmefen.llh.mine;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.pub.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 我的-等级说明页面
 *
 */
public class Level extends Activity implements View.OnClickListener {
    public View view;
    private TextView titlename;
    private LinearLayout ll_back;
    private ListView listView;

    private TextView tv_loadmore;
    private ProgressBar pb_progress;
    private View loadmoreView;//列表尾页
    private TextView tv_login;
    private LinearLayout layout_progress;// 主页面进度条显示框
    private LinearLayout layout_prompt;// 提示框
    private TextView tv_prompt;// 提示语句
    private Button btn_reload;//重新加载按钮
    private ImageView img_load_fail;//加载失败图片
    private ImageView img_nodata;//没有数据图片
    private Dialog dialog = null;

    /**
     * Reset to 1 on a full load and advanced by notifyDataListView while more pages remain.
     */
    private int page = 1;// 加载分页
    /**
     * Set from the reply's "total" field; it caps the size of dataList and drives the page count.
     */
    private int total = 0;//总条数
    /**
     * True means a footer-only update that appends to dataList; false means a full load that
     * clears dataList first.
     */
    private boolean blLoadMore = false;// 列表加载更多false表示没有更多数据
    private boolean isLastRow = false;// 是否是最后一条
    private boolean blLoading = false;// 是否正在加载true表示正在加载

    private DataAdapter dataAdapter;
    /**
     * Written by parseSearchDataList, which runs inside onPostExecute on the UI thread, and read
     * by DataAdapter on the same thread.
     */
    private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_level);
        initial();
    }

    private void initial() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        titlename = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.lv_list);//等级列表
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        btn_reload = (Button) findViewById(R.id.btn_reload);
        img_load_fail = (ImageView) findViewById(R.id.img_load_fail);
        img_nodata = (ImageView) findViewById(R.id.img_nodata);
        loadmoreView = getLayoutInflater().inflate(R.layout.pub_page_loadmore,null);
        pb_progress = (ProgressBar)loadmoreView.findViewById(R.id.pb_progress);
        tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);

        tv_login = (TextView)findViewById(R.id.tv_login);
        tv_login.setVisibility(View.GONE);


        dataAdapter = new DataAdapter();
        // The footer is added before setAdapter, since on older Android versions a ListView only
        // accepts footers added before the adapter is set.
        listView.addFooterView(loadmoreView);
        listView.setAdapter(dataAdapter);
        queryOrderTask();

        ll_back.setOnClickListener(this);
        btn_reload.setOnClickListener(this);
        titlename.setText(R.string.mine_level_describle);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.btn_reload:
                queryOrderTask();
                break;

            default:
                break;
        }

    }

    // 刷新等级列表
    private void notifyDataListView(){
        // Rounds total up to whole pages of 10: total 25 gives 25 % 10 = 5, so 2 + 1 = 3 pages;
        // total 20 gives exactly 2.
        int totalPage = 0;
        if(total % 10 == 0){
            totalPage = total / 10;
        }else{
            totalPage = total / 10 + 1;
        }
        dataAdapter.notifyDataSetChanged();
        loadmoreView.setVisibility(View.VISIBLE);
        // With page 1 of 3, page becomes 2 and the footer stays; once page reaches totalPage, or
        // total is 0 so totalPage is 0, the footer is removed.
        if(page < totalPage){
            page ++;
        }else{
            // A removed footer is added back by the full-load branch of queryOrderTask, which
            // checks getFooterViewsCount() for 0.
            listView.removeFooterView(loadmoreView);
        }
    }

    // 获取等级列表
    private String queryOrder() {
        ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
        String jsondata = null;
        String encrypted = null;

        PropertyInfo propInfo1 = new PropertyInfo();
        propInfo1.setName("mobile");
        // If encryption throws, encrypted stays null and the request is sent with a null mobile
        // value.
        try {
            encrypted = DES.encryptDES(Variable.SYS_MOBILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        propInfo1.setValue(encrypted);
        propInfoList.add(propInfo1);
        // Unlike the points page, this call uses a fixed service path and method name.
        jsondata = Webservice.getInStance().connectLLH("/interfacetwo/scratch.asmx",
                "levelrecord", propInfoList);

        AdvLog.d("jsondata", "Response json data is " + jsondata);

        return jsondata;
    }

    private void queryOrderTask() {
        new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {
                if (blLoadMore) {
                    pb_progress.setVisibility(View.VISIBLE);
                    tv_loadmore.setText("正在加载更多数据");
                } else {
                    // A full load re-adds the footer if a previous result removed it, resets its
                    // text, shows the page progress, hides the list and restarts at page 1.
                    if(listView.getFooterViewsCount() == 0){
                        listView.addFooterView(loadmoreView);
                    }
                    pb_progress.setVisibility(View.GONE);
                    tv_loadmore.setText("查看更多");
                    layout_progress.setVisibility(View.VISIBLE);
                    layout_prompt.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    page = 1;
                }
            }


            @Override
            protected String doInBackground(Void... params) {
                return queryOrder();
            }


            @Override
            protected void onPostExecute(String jsondata){
                int ret = 0;

                // An empty reply is treated like null and shown as a network failure (26).
                if(jsondata == null || jsondata.equals("")){
                    ret = 26;
                }else{
                    // Parsing here also replaces or extends dataList and total as a side effect,
                    // before the switch reads the state.
                    Bundle bundle = parseSearchDataList(jsondata);
                    String strState = bundle.getString("state");
                    // A parse error clears the bundle, so state is null, ret becomes 0 and the
                    // default failure layout is shown.
                    if(strState == null){
                        ret = 0;
                    }else{
                        ret = Integer.parseInt(strState);
                    }
                }

                switch (ret) {
                    case 1:
                        if (blLoadMore) {
                            pb_progress.setVisibility(View.GONE);
                            tv_loadmore.setText("查看更多");
                        } else {
                            layout_progress.setVisibility(View.GONE);
                            layout_prompt.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        //网络请求回来的数据
                        notifyDataListView();
                        // Only a full load scrolls back to the first row; a load-more keeps the
                        // current position.
                        if (!blLoadMore) {
                            listView.setSelection(0);
                        }
                        break;
                    case 4:
                        if (blLoadMore) {
                            pb_progress.setVisibility(View.GONE);
                            tv_loadmore.setText("没有找到您想要的信息");
                        } else {
                            layout_progress.setVisibility(View.GONE);
                            layout_prompt.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            // The no-data layout hides the reload button, so cases 26 and default
                            // make it visible again after an earlier 4.
                            btn_reload.setVisibility(View.GONE);
                            img_load_fail.setVisibility(View.GONE);
                            img_nodata.setVisibility(View.VISIBLE);
                            tv_prompt.setText("没有找到您想要的信息");
                        }
                        break;
                    case 26:
                        if (blLoadMore) {
                            pb_progress.setVisibility(View.GONE);
                            tv_loadmore.setText("网络连接失败,请检查您的网络");
                        } else {
                            layout_progress.setVisibility(View.GONE);
                            layout_prompt.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            img_nodata.setVisibility(View.GONE);
                            img_load_fail.setVisibility(View.VISIBLE);
                            btn_reload.setVisibility(View.VISIBLE);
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
                            listView.setVisibility(View.GONE);
                            img_nodata.setVisibility(View.GONE);
                            img_load_fail.setVisibility(View.VISIBLE);
                            btn_reload.setVisibility(View.VISIBLE);
                            tv_prompt.setText("加载数据失败,点击重新加载");
                        }
                        break;
                }


                // Both flags are cleared after every outcome, so the next call is treated as a
                // full load unless blLoadMore is set again.
                blLoading = false;
                blLoadMore = false;
            }

        }.execute();
    }

    // 解析等级列表的json数据
    private Bundle parseSearchDataList(String jsondata) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        JSONObject item;
        Bundle bundle = new Bundle();

        try {
            jsonObject = new JSONObject(jsondata);
            // org.json's getString also returns numeric values as text, so a state of 1 becomes
            // "1" for the later parseInt.
            String state = jsonObject.getString("state");
            bundle.putString("state", state);
            System.out.println("历史解析状态值state----->"+state);
            if(jsonObject.has("total")){
                // If the reply has no "total", the previous value is kept.
                total = jsonObject.getInt("total");
            }
            System.out.println("totalzongs总条数----->"+total);
            if(jsonObject.has("data")){
                jsonArray = jsonObject.getJSONArray("data");
                // Clearing only on a full load lets a load-more reply append to the rows already
                // shown.
                if(!blLoadMore){
                    dataList.clear();
                }
                for(int i = 0; i < jsonArray.length(); i++){
                    item = jsonArray.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    if(item.has("grade_name")){
                        String grade_name = item.getString("grade_name");
                        // A JSON null read with getString comes back as the text "null", which is
                        // stored as an empty string; the same rule applies to grade_day and
                        // remark.
                        map.put("grade_name", (grade_name == null || grade_name.equals("null") ? "" : grade_name));
                    }
                    if(item.has("grade_day")){
                        String grade_day = item.getString("grade_day");
                        map.put("grade_day", (grade_day == null || grade_day.equals("null") ? "" : grade_day));
                    }
                    if(item.has("remark")){
                        String remark = item.getString("remark");
                        map.put("remark", (remark == null || remark.equals("null") ? "" : remark));
                    }
                    // Rows beyond total are dropped: with total 12 and 15 items only 12 are kept,
                    // and with total 0 none are added.
                    if (dataList.size() < total) {
                        dataList.add(map);
                    }
                    System.out.println("历史订单解析---"+dataList);
                }
            }
        } catch (JSONException e) {
            // Any parse error removes "state"; rows added before the error stay in dataList.
            bundle.clear();
            e.printStackTrace();
        }
        return bundle;
    }

    // 等级信息适配器
    private class DataAdapter extends BaseAdapter{

        public int getCount() {
            // 给适配器加了个容错处理，当集合为空时，作返回size为0处理，以免出现空指针异常。
            return (dataList != null ? dataList.size() : 0);
        }

        public Object getItem(int position) {
            // 可以直接返回列表当前位置的元素
            return (dataList != null ? dataList.get(position) : null);
        }

        public long getItemId(int position) {
            // 系统方法，获取ListView当前的位置
            return position;
        }

        /**
         * Reuses convertView when the list passes one in, reading its cached ViewHolder from the
         * tag instead of inflating a new row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // 系统方法，是用于加载布局的
            Map<String, String> map = dataList.get(position);
            LayoutInflater inflate = LayoutInflater.from(Level.this);
            ViewHolder hHolder = null;
            if( convertView == null ){
                hHolder = new ViewHolder();
                // 将布局文件实例化为相应的View
                convertView = inflate.inflate(R.layout.mine_level_item, null);
                // 获取布局中的控件实例
                hHolder.tv_gradename = (TextView)convertView.findViewById(R.id.tv_gradename);
                hHolder.tv_gradeday = (TextView)convertView.findViewById(R.id.tv_gradeday);
                hHolder.tv_remark = (TextView)convertView.findViewById(R.id.tv_remark);
                convertView.setTag(hHolder);
            }else{
                hHolder = (ViewHolder)convertView.getTag();//实例化好的布局中的控件从缓存中读取
            }
            hHolder.tv_gradename.setText(map.get("grade_name"));// 等级名称
            // The day count is shown with the unit 天 appended, e.g. "30" becomes "30天".
            hHolder.tv_gradeday.setText(map.get("grade_day")+"天");// 等级天数
            hHolder.tv_remark.setText(map.get("remark"));// 备注
            // 返回从布局文件中读取并实例化后的布局对象
            return convertView;
        }

        /**
         * Caches the three row TextViews so a recycled row skips findViewById.
         */
        class ViewHolder {
            // ListView中每一项中得控件
            TextView tv_gradename;
            TextView tv_gradeday;
            TextView tv_remark;
        }

    }

}
