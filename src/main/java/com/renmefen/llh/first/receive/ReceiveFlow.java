/*
 * Shows a paged list of received flow records for the stored phone number and lets the user open
 * one. Each query runs in an AsyncTask: the background step calls the flowsrec web method with the
 * encrypted number, the current page and a count of 10. The UI thread then parses the JSON into
 * mList and switches between the list, a progress panel and a prompt panel. The flags blLoadMore
 * and blLoading, and the page counter, are shared by the footer click, the reload button, the
 * scroll listener and the task callbacks. Tapping a row first sends a collectflow request and then
 * opens Info. When that request finishes, the list is queried again.
 */
package com.renmefen.llh.first.receive;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Util;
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
 * Fragment whose list rows, footer and reload button drive all queries; its own onClick does
 * nothing.
 */
public class ReceiveFlow extends Fragment implements OnClickListener {
    private static final String TAG = "ReceiveFlow";

    private String defaultHello = "default value";
    private String hello;

    View view;

    /**
     * Read from Config under "phone" in initial(); an empty value blocks every list query.
     */
    private String user = "";// Logged-in phone number

    private Dialog dialog = null;// Loading dialog

    /**
     * Holds the same value as total each time the JSON carries a "total" field.
     */
    private int totalRecord = 0;// Record Total
    private ListView lvProduct;// ListView

    private DataAdapter adapter;// DataAdapter
    private View loadmoreView; // Listviewfooter
    private TextView tv_loadmore;// "Scroll for more"
    private ProgressBar pb_progress;// loadingMore ProgressBar
    /**
     * Rows shown by DataAdapter. A fresh load clears it and a load-more appends to it, so it grows
     * by at most 10 rows per page.
     */
    private ArrayList<Map<String, String>> mList = new ArrayList<Map<String, String>>();// DataSource
    /**
     * Set by onScroll once the last row is visible, and consumed by onScrollStateChanged.
     */
    private boolean isLastRow = false;// IsLastRow
    /**
     * True means the running query appends the next page behind the footer. False means it reloads
     * page 1 with the full-screen progress panel.
     */
    private boolean blLoadMore = false;// Click Load more or auto loadmore
    /**
     * Set by each caller before queryProductTask and cleared at the end of onPostExecute, so a
     * click or scroll during a query is ignored.
     */
    private boolean blLoading = false;// Is Loading?
    /**
     * Next page to request. It is reset to 1 on a fresh load and advanced by notifyDataListView
     * after each successful page.
     */
    private int page = 1;// Page
    /**
     * Total record count from the server, used to work out how many pages exist.
     */
    private int total = 0;

    private LinearLayout layout_progress;
    private LinearLayout layout_prompt;
    private ImageView img_lodfail;
    private ImageView img_nodata;
    private TextView tv_prompt;
    private Button btn_reload;// ReLoad

    private Bundle selected = null;

    /**
     * Builds the fragment with its text stored in the arguments bundle, so the text survives the
     * fragment being re-created.
     */
    public static ReceiveFlow newInstance(String hello) {
        ReceiveFlow fragment = new ReceiveFlow();
        Bundle args = new Bundle();
        args.putString("hello", hello);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, TAG + "-----onCreate");
        Bundle bundle = getArguments();
        // Falls back to defaultHello only when no arguments were set at all.
        hello = bundle != null ? bundle.getString("hello") : defaultHello;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, TAG + "-----onCreateView");
        view = inflater.inflate(R.layout.first_receive_flow, container, false);
        TextView viewhello = (TextView) view.findViewById(R.id.receive_info);
        // The text is set on the view but kept invisible.
        viewhello.setVisibility(View.INVISIBLE);
        viewhello.setText(hello);
        initial();
        setClick();
        return view;
    }

    /**
     * EVENT_LISTENER
     */
    private void setClick() {
        // Click More
        loadmoreView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ignores taps while a query is still running.
                if (blLoading)
                    return;
                blLoadMore = true;
                blLoading = true;

                queryProductTask();

            }
        });

        // Click Reload
        btn_reload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A reload always starts from page 1, because onPreExecute resets page when
                // blLoadMore is false.
                blLoadMore = false;
                blLoading = true;

                queryProductTask();
            }
        });
    }

    /**
     * INITIALIZE THE INTERFACE
     */
    private void initial() {

        /**
         * Initialize Listview
         */
        lvProduct = (ListView) view.findViewById(R.id.receive_list);

        // Initialize Listview FooterView
        loadmoreView = LayoutInflater.from(getActivity()).inflate(
                R.layout.pub_page_loadmore, null);
        pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
        tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
        // The footer must be added before setAdapter. onPreExecute adds it back on a fresh load if
        // notifyDataListView removed it on the last page.
        lvProduct.addFooterView(loadmoreView);

        // Bind Listview with Adapter
        adapter = new DataAdapter();
        lvProduct.setAdapter(adapter);

        // set Listview Scroll Listener
        lvProduct.setVisibility(View.GONE);
        lvProduct.setOnScrollListener(scrollListener);

        /**
         * 初始化进度显示界面
         */

        layout_progress = (LinearLayout) view
                .findViewById(R.id.layout_progress);
        layout_prompt = (LinearLayout) view.findViewById(R.id.layout_prompt);
        img_lodfail = (ImageView) view.findViewById(R.id.img_lodfail);
        img_nodata = (ImageView) view.findViewById(R.id.img_nodata);
        tv_prompt = (TextView) view.findViewById(R.id.tv_prompt);
        btn_reload = (Button) view.findViewById(R.id.btn_reload);

        // Get the stored phone number
        user = (new Config(getActivity())).getStringKey("phone");

        adapter = new DataAdapter();
        lvProduct.setAdapter(adapter);
        // The first query is started only when a phone number is stored. That call leaves
        // blLoading false, so the scroll and footer guards do not see it as running.
        if (!TextUtils.isEmpty(user)) {
            queryProductTask();
        }
    }

    /**
     * QUERY DATA
     */
    private void queryProductTask() {
        // Shows the not-logged-in toast and starts no task when the number is empty.
        if (TextUtils.isEmpty(user)) {
            Toast.makeText(getActivity(),
                    getString(R.string.buy_order_not_login), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

                // A load-more only changes the footer. The list stays visible with its rows.
                if (blLoadMore) {
                    pb_progress.setVisibility(View.VISIBLE);
                    tv_loadmore.setText("正在加载更多数据");
                } else {
                    // The footer may have been removed after the last page, so a fresh load puts
                    // it back to allow paging again.
                    if (lvProduct.getFooterViewsCount() == 0) {
                        lvProduct.addFooterView(loadmoreView);
                    }

                    layout_progress.setVisibility(View.VISIBLE);
                    layout_prompt.setVisibility(View.GONE);
                    lvProduct.setVisibility(View.GONE);
                    // Set here on the UI thread before doInBackground reads it, so the request
                    // asks for page 1.
                    page = 1;
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                return queryProduct();
            }

            @Override
            protected void onPostExecute(String jsondata) {
                int ret;
                // A null or empty response is mapped to code 26 and shown as a network failure.
                if ((jsondata == null) || jsondata.equals(""))
                    ret = 26;
                else {
                    Bundle bundle = parseProductJson(jsondata);
                    String strState = bundle.getString("state");
                    // A missing state is mapped to code 0, which falls to the default branch. For
                    // example, JSON without "state" makes getString throw, the exception is
                    // caught, and the bundle stays empty.
                    if (strState == null)
                        ret = 0;
                    else
                        ret = Integer.parseInt(strState);
                }

                // Codes come from the server's state field: 1 means rows were received, 4 means no
                // data, and any other value is shown as a load failure.
                switch (ret) {
                    case 1: // Success

                        if (blLoadMore) {
                            pb_progress.setVisibility(View.GONE);
                            tv_loadmore.setText("查看更多");
                        } else {
                            layout_progress.setVisibility(View.GONE);
                            layout_prompt.setVisibility(View.GONE);

                            lvProduct.setVisibility(View.VISIBLE);

                        }
                        // Refreshes the adapter and decides whether a next page exists before the
                        // list is scrolled.
                        notifyDataListView();

                        if (!blLoadMore) {
                            // On a fresh load the list jumps back to the first row; a load-more
                            // keeps the current scroll position.
                            lvProduct.setSelection(0);
                        }

                        break;
                    case 4: // No data

                        if (blLoadMore) {
                            pb_progress.setVisibility(View.GONE);
                            tv_loadmore.setText("没有找到您想要的信息");
                        } else {
                            layout_progress.setVisibility(View.GONE);
                            layout_prompt.setVisibility(View.VISIBLE);
                            btn_reload.setVisibility(View.GONE);
                            img_lodfail.setVisibility(View.GONE);
                            img_nodata.setVisibility(View.VISIBLE);

                            lvProduct.setVisibility(View.GONE);

                            tv_prompt.setText("没有找到您想要的信息");
                        }
                        break;
                    // In every failure branch a load-more only rewrites the footer text, so rows
                    // already loaded stay on screen.
                    case 26:// Connection failed (empty response)
                        if (blLoadMore) {
                            pb_progress.setVisibility(View.GONE);
                            tv_loadmore.setText("网络连接失败,请检查您的网络");
                        } else {
                            layout_progress.setVisibility(View.GONE);
                            layout_prompt.setVisibility(View.VISIBLE);
                            lvProduct.setVisibility(View.GONE);

                            img_nodata.setVisibility(View.GONE);
                            img_lodfail.setVisibility(View.VISIBLE);

                            tv_prompt.setText("网络连接失败,请检查您的网络");
                        }

                        break;
                    default: // Other
                        if (blLoadMore) {
                            pb_progress.setVisibility(View.GONE);
                            tv_loadmore.setText("加载数据失败,点击重新加载");
                        } else {
                            layout_progress.setVisibility(View.GONE);
                            layout_prompt.setVisibility(View.VISIBLE);
                            lvProduct.setVisibility(View.GONE);

                            img_nodata.setVisibility(View.GONE);
                            img_lodfail.setVisibility(View.VISIBLE);

                            tv_prompt.setText("加载数据失败,点击重新加载");
                        }
                        break;
                }

                // Both flags are cleared last, whatever the result, so the next click or scroll
                // can start a query.
                blLoading = false;
                blLoadMore = false;
            }
        }.execute();
    }

    /**
     * UPDATE UI
     */
    private void notifyDataListView() {
        // Page count rounds up over pages of 10. For example, total 25 gives 25 / 10 + 1 = 3
        // pages, total 20 gives 2, and total 0 gives 0.
        int totalPage;

        if (total % 10 == 0)
            totalPage = total / 10;
        else
            totalPage = total / 10 + 1;

        adapter.notifyDataSetChanged();

        // With 3 pages, after page 1 loads page becomes 2. After page 3 loads, 3 is not less than
        // 3, so the footer is removed and paging stops.
        if (page < totalPage) {
            page += 1;
        } else {
            lvProduct.removeFooterView(loadmoreView);
        }
    }

    /**
     * GET DATA
     */
    private String queryProduct() {

        ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName("mobile");

        String encrypted = null;
        try {
            // If encryption throws, the stack trace is printed and the mobile value stays null,
            // but it is still sent.
            encrypted = DES.encryptDES(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        propInfo.setValue(encrypted);

        propInfoList.add(propInfo);

        PropertyInfo propInfo1 = new PropertyInfo();
        propInfo1.setName("page");
        // Sends the current page, which onPreExecute or the previous successful page has already
        // set.
        propInfo1.setValue(page);
        propInfoList.add(propInfo1);

        PropertyInfo propInfo2 = new PropertyInfo();
        propInfo2.setName("count");
        // Must match the 10 used for the page count in notifyDataListView.
        propInfo2.setValue(10);
        propInfoList.add(propInfo2);

        AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

        String SERVICE_FILE = "/interfacetwo/flowbank.asmx"; // 调用的WebService文件
        String METHODNAME = "flowsrec"; // 调用的WebService方法
        // Runs on the background thread; an empty or null result is handled as code 26 in
        // onPostExecute.
        String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
                METHODNAME, propInfoList);

        AdvLog.d(TAG, "Response json data is " + jsondata);
        System.out.println("收流量列表------" + jsondata);
        return jsondata;
    }

    /**
     * SERIALIZATION
     */
    private void setProductData(String jsondata) {
        if (Util.getJsonState(jsondata) == 1) {
            parseProductJson(jsondata);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * PARSE JSON DATA
     */
    private Bundle parseProductJson(String jsondata) {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(jsondata);
            // getString throws when "state" is missing. The catch below then returns a bundle
            // without a state.
            String state = jsonObject.getString("state"); // state
            bundle.putString("state", state);

            if (jsonObject.has("total")) {
                // Both counters are updated only when the response includes "total". Otherwise the
                // previous total keeps driving the paging.
                totalRecord = total = jsonObject.getInt("total");
                AdvLog.d(TAG, "Total records: " + totalRecord);
            }
            if (jsonObject.has("data")) {

                JSONArray jsonArray = jsonObject.getJSONArray("data");

                // A load-more appends rows. A fresh load replaces them, but only when the response
                // has a "data" array.
                if (!blLoadMore)
                    mList.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String rec_status;
                    String recsend_id;
                    String tel;
                    String flowsize;
                    String product_name;
                    // Each of the five keys is required. A missing one throws and ends the loop,
                    // keeping the rows already added from this page.
                    recsend_id = item.getString("recsend_id");
                    tel = item.getString("tel");
                    rec_status = item.getString("rec_status");
                    flowsize = item.getString("flowsize");
                    product_name = item.getString("product_name");

                    Map<String, String> map = new HashMap<String, String>();
                    // A JSON null reads back as the text "null", so it and a real null are both
                    // stored as an empty string.
                    map.put("recsend_id", ((recsend_id == null || recsend_id
                            .equals("null")) ? "" : recsend_id));
                    map.put("tel", ((tel == null || tel.equals("null")) ? ""
                            : tel));
                    map.put("rec_status", ((rec_status == null || rec_status
                            .equals("null")) ? "" : rec_status));
                    map.put("flowsize", ((flowsize == null || flowsize
                            .equals("null")) ? "" : flowsize));
                    map.put("product_name", ((product_name == null || product_name
                            .equals("null")) ? "" : product_name));

                    mList.add(map);
                }

                return bundle;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * 自定义Adapter
     */
    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes straight from mList; the footer is counted by the ListView, not
            // by this adapter.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since rows carry no numeric key.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewHolder localViewHolder;
            // Inflates a row and caches its text views in a holder only when no recycled view is
            // given.
            if (convertView == null) {
                localViewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.receive_flow_list_item,
                        null);
                localViewHolder.state = (TextView) convertView
                        .findViewById(R.id.tv_state);
                localViewHolder.title = (TextView) convertView
                        .findViewById(R.id.tv_rtitle);
                localViewHolder.check = (TextView) convertView.findViewById(R.id.tv_check);
                localViewHolder.state = (TextView) convertView.findViewById(R.id.tv_state);

                convertView.setTag(localViewHolder);
            } else {
                localViewHolder = (ViewHolder) convertView.getTag();
            }

            // The map is captured as final so the click listener below reads the row it was bound
            // with.
            final Map<String, String> map = mList.get(position);

            /**
             * 收流量标题
             */
            String strName = map.get("product_name");
            // The title is hidden when the product name is empty or the text "null".
            if (strName != null && !strName.equals("") && !strName.equals("null")) {
                localViewHolder.title.setVisibility(View.VISIBLE);

                localViewHolder.title.setText(strName);
            } else {
                localViewHolder.title.setVisibility(View.GONE);
            }
            /**
             * 收流量状态
             */
            String s = map.get("rec_status");


            // The listener is replaced on every bind, so a recycled view always opens the row it
            // now shows.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The collect request runs in the background while Info starts at once with
                    // the record id, flow size and phone number.
                    QueryCollectFlow(map.get("recsend_id"));
                    Intent intent = new Intent();
                    selected = new Bundle();
                    selected.putString("Recsend_Id", map.get("recsend_id"));
                    selected.putString("FlowSize", map.get("flowsize"));
                    selected.putString("Tel", map.get("tel"));
                    intent.setClass(getActivity(), Info.class);
                    intent.putExtras(selected);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView state;
            TextView title;
            TextView check;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ListView scroll listener for "Scroll for more"
    OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Loads more only when scrolling has stopped at the bottom and the footer is still
            // attached, meaning another page exists.
            if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
                if (lvProduct.getFooterViewsCount() > 0
                        && view.getLastVisiblePosition() == view.getCount() - 1) {

                    // Cleared first, so one stop at the bottom triggers at most one request.
                    isLastRow = false;

                    if (!blLoading) {
                        blLoadMore = true;
                        blLoading = true;

                        queryProductTask();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer, so the flag is set when the footer comes into
            // view.
            if ((firstVisibleItem + visibleItemCount == totalItemCount)
                    && totalItemCount > 0) {
                isLastRow = true;
            }

        }
    };

    @Override
    public void onClick(View v) {
    }


    private void QueryCollectFlow(final String id) {
        // Shows the not-logged-in toast and sends nothing when the shared mobile value is empty.
        if (TextUtils.isEmpty(Variable.SYS_MOBILE)) {
            Toast.makeText(getActivity(),
                    getString(R.string.buy_order_not_login),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                return queryCollectFlow(id);
            }

            @Override
            protected void onPostExecute(String jsondata) {

                int ret;
                if ((jsondata == null) || jsondata.equals(""))
                    ret = 26;
                else {

                    Bundle bundle = parseDataJson(jsondata);

                    String strState = bundle.getString("state");
                    if (strState == null)
                        ret = 0;
                    else
                        ret = Integer.parseInt(strState);

                }

                // Every result, including parse failure (0) and connection failure (26), reloads
                // the list so the row states are refreshed.
                switch (ret) {

                    case 1: // 成功
                        queryProductTask();

                        break;
                    case 26: // 连接失败
                        queryProductTask();
                        break;
                    case 0: // 解析失败
                        queryProductTask();
                        break;
                    default: // 其他
                        queryProductTask();
                        break;
                }
            }
        }.execute();
    }

    private String queryCollectFlow(String recsendId) {

        ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();

        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName("mobile");
        String encrypted = null;
        try {
            // Sends the same encrypted stored phone number as the list query, with null if
            // encryption throws.
            encrypted = DES.encryptDES(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        propInfo.setValue(encrypted);
        propInfoList.add(propInfo);

        PropertyInfo propInfo1 = new PropertyInfo();
        propInfo1.setName("recsend_id");
        propInfo1.setValue(recsendId);
        propInfoList.add(propInfo1);
        AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());
        // 调用WebService
        String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
        // Uses the same service file as the list query with a different method name.
        String METHODNAME = "collectflow";
        String jsondata = Webservice.getInStance().connectLLH(SERVICE_FILE,
                METHODNAME, propInfoList);
        AdvLog.d(TAG, "Response json data is " + jsondata);
        System.out.println("收流量领取礼包---" + jsondata + "参数----" + propInfoList);
        return jsondata;
    }

    protected Bundle parseDataJson(String jsondata) {
        // Only the state is read. Invalid JSON or a missing state gives an empty bundle, which the
        // caller maps to code 0.
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(jsondata);
            String state = jsonObject.getString("state"); // state

            bundle.putString("state", state);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    private void showDialog() {
        // Creates and shows the loading dialog only when none exists, so repeated calls show it
        // once.
        if (dialog == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.pub_page_loading, null);
            dialog = new Dialog(getActivity(), R.style.transparent_loading);
            dialog.setContentView(view);
            dialog.show();
        }
    }

    private void hideDialog() {
        // Dismisses the dialog and clears the field so the next showDialog builds a new one.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
