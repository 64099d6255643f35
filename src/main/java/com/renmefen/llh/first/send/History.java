/*
 * Shows the current user's history of flow-sending records as a paged list, with a summary line
 * for balance and totals, using data fetched from a SOAP web service. Each load goes through
 * queryDepositHistoryTask. Its onPreExecute prepares the views, doInBackground calls queryHistory,
 * and onPostExecute parses the JSON into dataList and a Bundle of summary values, then picks a
 * layout from the state code. The flags blLoading and blLoadMore are shared by the scroll
 * listener, the footer, the reload button and the task; they decide whether rows are appended or
 * replaced and hold off a second load while one runs. Tapping a row opens Message with that row's
 * fields.
 */
package com.renmefen.llh.first.send;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/*
 * 发流量信息记录
 */

public class History extends Activity implements View.OnClickListener {

    private LinearLayout ll_back;
    private TextView title_name, tv_nowflow, tv_prompt,tv_loadmore;
    private ImageView imageview_back, iv_share, img_lodfail,img_nodata;
    private String TAG = getClass().getSimpleName();
    private TableAdapter adapter = null;
    private String user = "";
    private Dialog dialog = null;
    /**
     * Summary values taken from the response's datainfo object; strNowflow is the text assembled
     * from them for tv_nowflow.
     */
    private String strNowflow = "", strOperatenums = "0",strTotalflowsize="0", strCur_balance = "0";
    private RelativeLayout rl_data;
    
    private View loadmoreView;
    private Button btn_reload;
    private ProgressBar pb_progress;
    
    /**
     * Backing rows for DataAdapter: a fresh load clears it in parseProductJson, while a load-more
     * appends the next page to it.
     */
    private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    private ListView mListView;
    private LinearLayout  layout_progress , layout_prompt;
    private DataAdapter dataAdapter;
    /**
     * Set by onScroll when the bottom is reached and consumed by onScrollStateChanged, so a load
     * starts only once scrolling has stopped.
     */
    private boolean isLastRow = false;
    /**
     * True when the running load should append rows and update only the footer, not the
     * full-screen progress and prompt views; it is cleared after every result.
     */
    private boolean blLoadMore = false;
    /**
     * Guards against overlapping loads; set before queryDepositHistoryTask and cleared at the end
     * of onPostExecute.
     */
    private boolean blLoading = false;
    /**
     * Page number sent with the next request; onPreExecute resets it to 1 for a fresh load and
     * notifyDataListView advances it after each successful page.
     */
    private int page = 1;
    /**
     * Record count reported by the server, used by notifyDataListView to work out how many pages
     * of 10 exist.
     */
    private int total = 0;
	private Bundle selected = null;
    
    /**
     * Two-step load-more trigger: onScroll notes that the last row is in view, and
     * onScrollStateChanged starts the load once the list comes to rest.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer, so with 10 rows plus the footer, 8 visible
            // starting at item 3 gives 3 + 8 = 11, which marks the last row.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
                isLastRow = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Waiting for SCROLL_STATE_IDLE means one fling past the bottom starts one load rather
            // than one per scroll callback.
            if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
                // The footer is only present while more pages remain; notifyDataListView removes
                // it after the last page, which stops further automatic loads.
                if (mListView.getFooterViewsCount() > 0) {
                    // Re-checks the position at rest, because isLastRow may have been set earlier
                    // in a scroll that then moved back up.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        isLastRow = false;
                        if(!blLoading){
                            blLoadMore = true;
                            blLoading = true;
                            queryDepositHistoryTask();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_send_history);
        // initial must run before setClick, because setClick attaches listeners to views that
        // initial looks up and inflates.
        initial();
        setClick();

    }

    private void setClick() {

        // Tapping the footer requests the next page by hand, with the same blLoading guard as the
        // scroll trigger.
        loadmoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (blLoading)
                    return;
                blLoadMore = true;
                blLoading = true;
                queryDepositHistoryTask();

            }
        });
        // Reload starts a fresh load: with blLoadMore false, onPreExecute resets page to 1 and
        // parseProductJson replaces the list.
        btn_reload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                blLoadMore = false;
                blLoading = true;
                queryDepositHistoryTask();
            }
        });
        // Opens Message for the tapped row, passing the row's map values as Bundle extras under
        // the same keys the list uses.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
             
                    ListView listViewv = (ListView) parent;
                    Map<String, String> map = (Map<String, String>) listViewv.getItemAtPosition(position);

                    selected = new Bundle();
                    selected.putString("recsend_id", map.get("recsend_id"));
                    selected.putString("zsflowsize", map.get("zsflowsize"));
                    selected.putString("hdnums", map.get("hdnums"));
                    selected.putString("create_time", map.get("create_time"));
                    selected.putString("tel", map.get("tel"));
                    if (selected == null) {
                        Toast.makeText(History.this, getString(R.string.sendflow_msgitem_selected), Toast.LENGTH_SHORT).show();
                    } else {
                        // 跳转
                        Intent intent = new Intent(History.this, Message.class);
                        intent.putExtras(selected);
                        startActivity(intent);
                    }
            }
        });
    }

    /**
     * Looks up the views, attaches the footer, adapter and listeners, and starts the first load
     * when a mobile number is known.
     */
    private void initial() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        title_name = (TextView) findViewById(R.id.tv_title);
        title_name.setText(getString(R.string.bank_histry));
        imageview_back = (ImageView) findViewById(R.id.iv_back);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        tv_nowflow = (TextView) findViewById(R.id.tv_nowflow);
        rl_data= (RelativeLayout) findViewById(R.id.rl_data_send);
        mListView = (ListView) findViewById(R.id.lvhistory);
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        layout_prompt = (LinearLayout) findViewById(R.id.layout_prompt);
        img_lodfail = (ImageView) findViewById(R.id.img_lodfail);
        img_nodata = (ImageView) findViewById(R.id.img_nodata);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        btn_reload = (Button) findViewById(R.id.btn_reload);
        // The footer is inflated with no parent because ListView.addFooterView supplies its own
        // layout parameters.
        loadmoreView = LayoutInflater.from(this).inflate(R.layout.pub_page_loadmore, null);
        pb_progress = (ProgressBar) loadmoreView.findViewById(R.id.pb_progress);
        tv_loadmore = (TextView) loadmoreView.findViewById(R.id.tv_loadmore);
        // The footer is added before setAdapter; older Android versions only accept footers added
        // before the adapter is set.
        mListView.addFooterView(loadmoreView);
        // Stays hidden until notifyDataListView shows it after the first successful page.
        loadmoreView.setVisibility(View.GONE);
        dataAdapter = new DataAdapter();
        mListView.setAdapter(dataAdapter);
        mListView.setOnScrollListener(scrollListener);
        iv_share.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        imageview_back.setOnClickListener(this);
        Config config = new Config(this);
        // The value read from Config is overwritten on the next line, so user ends up as
        // Variable.SYS_MOBILE.
        user = config.getStringKey("phone");
        user = Variable.SYS_MOBILE;
        // With no number known, nothing loads automatically; the reload button can still start a
        // load, and it ends in the login toast.
        if (!TextUtils.isEmpty(Variable.SYS_MOBILE)) {
            queryDepositHistoryTask();
        }
    }

    /**
     * Starts one asynchronous load of the current page, or shows the login prompt when no user
     * number is set.
     */
    private void queryDepositHistoryTask() {
        if (TextUtils.isEmpty(user)) {
            Toast.makeText(this, getString(R.string.login_check), Toast.LENGTH_SHORT)
                    .show();
        } else {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPreExecute() {
                    // A load-more only shows the spinner in the footer and leaves the existing
                    // rows on screen.
                    if (blLoadMore) {
                        pb_progress.setVisibility(View.VISIBLE);
                        tv_loadmore.setText("正在加载更多数据");
                    } else {
                        // Puts the footer back if an earlier final page removed it, so a fresh
                        // load can page again.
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

                @Override
                protected String doInBackground(Void... params) {
                    // Runs the blocking web-service call off the UI thread.
                    return queryHistory();
                }

                @Override
                protected void onPostExecute(String jsondata) {
                    // Dismisses any loading dialog that showDialog may have opened; this does
                    // nothing when none is showing.
                    hideDialog();
                    // 26 is the code for no response: a null or empty result takes the
                    // network-failure branch below.
                    int ret = 26;
                    Bundle bundle;
                    if (jsondata != null && !jsondata.equals("")) {
                        bundle = parseProductJson(jsondata);
                        String strState = bundle.getString("state");
                        strOperatenums = bundle.getString("operatenums");
                        strTotalflowsize = bundle.getString("totalflowsize");
                        strCur_balance = bundle.getString("cur_balance");
                        // A bundle without "state", for example after a JSON parse failure, gives
                        // 0 and takes the request-failed path.
                        ret = strState == null ? 0 : Integer
                                .parseInt(strState);
                    } else {
                        ret = 26;
                    }

                    // State 1 shows the data, 4 means no records, 26 means no response, and 0 or
                    // any other code shows the load-failed views.
                    switch (ret) {
                        case 1:
                            rl_data.setVisibility(View.VISIBLE);
                            // Builds the summary from string resources with the balance, the
                            // number of sends and the total size in between, ending with the unit
                            // resource.
                            strNowflow = getString(R.string.nowflow) + strCur_balance + getString(R.string.total_sendflow)
                                    + strOperatenums + getString(R.string.total_number) + strTotalflowsize+getString(R.string.dw);
                            tv_nowflow.setText(strNowflow);
                            if (blLoadMore) {
                                pb_progress.setVisibility(View.GONE);
                                tv_loadmore.setText("查看更多");
                            } else {
                                layout_progress.setVisibility(View.GONE);
                                layout_prompt.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                            }
                            // Refreshes the adapter and decides whether the footer stays, after
                            // the list has been made visible.
                            notifyDataListView();
                            if (!blLoadMore) {
                                // Only a fresh load jumps back to the first row; a load-more keeps
                                // the user's scroll position.
                                mListView.setSelection(0);
                            }
                            break;
                        case 4:
                            // For a load-more, the no-data message goes in the footer and the rows
                            // already loaded remain visible.
                            if (blLoadMore) {
                                pb_progress.setVisibility(View.GONE);
                                tv_loadmore.setText("没有找到您想要的信息");
                            } else {
                                layout_progress.setVisibility(View.GONE);
                                layout_prompt.setVisibility(View.VISIBLE);
                                btn_reload.setVisibility(View.GONE);
                                img_lodfail.setVisibility(View.GONE);
                                img_nodata.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                                rl_data.setVisibility(View.GONE);
                                tv_prompt.setText("没有找到您想要的信息");
                            }
                            break;
                        case 26:
                            // For a load-more, the network-failure text replaces the footer label,
                            // and the footer's own click can retry.
                            if (blLoadMore) {
                                pb_progress.setVisibility(View.GONE);
                                tv_loadmore.setText("网络连接失败,请检查您的网络");
                            } else {
                                layout_progress.setVisibility(View.GONE);
                                layout_prompt.setVisibility(View.VISIBLE);
                                img_lodfail.setVisibility(View.VISIBLE);
                                img_nodata.setVisibility(View.GONE);
                                mListView.setVisibility(View.GONE);
                                btn_reload.setVisibility(View.VISIBLE);
                                tv_prompt.setText("网络连接失败,请检查您的网络");
                            }
                            break;
                        // There is no break, so state 0 shows the toast and then also runs the
                        // default failure layout.
                        case 0:
                            Toast.makeText(History.this, "请求失败!",
                                    Toast.LENGTH_SHORT).show();
                        default:
                            if (blLoadMore) {
                                pb_progress.setVisibility(View.GONE);
                                tv_loadmore.setText("加载数据失败,点击重新加载");
                            } else {
                                layout_progress.setVisibility(View.GONE);
                                layout_prompt.setVisibility(View.VISIBLE);
                                img_lodfail.setVisibility(View.VISIBLE);
                                img_nodata.setVisibility(View.GONE);
                                mListView.setVisibility(View.GONE);
                                img_nodata.setVisibility(View.GONE);
                                btn_reload.setVisibility(View.VISIBLE);
                                tv_prompt.setText("加载数据失败,点击重新加载");
                            }
                            break;
                    }
                    // Both flags are cleared for every outcome, so the next scroll, footer tap or
                    // reload can start a load.
                    blLoading = false;
                    blLoadMore = false;
                }

            }.execute();
        }
    }

    /**
     * Works out the page count by rounding up: total 23 gives 23 % 10 = 3, so 23 / 10 + 1 = 3
     * pages, while total 20 gives exactly 2.
     */
    private void notifyDataListView() {
        int totalPage = total % 10 == 0 ? total / 10 : total / 10 + 1;
        dataAdapter.notifyDataSetChanged();
        // The footer is shown first and then removed at the last page; for example, after page 3
        // of 3, page < totalPage is false and the footer goes away.
        loadmoreView.setVisibility(View.VISIBLE);
        // Only moves page forward when more pages remain; a total of 0 gives 0 pages, so the
        // footer is removed straight away.
        if (page < totalPage) {
            page++;
        } else {
            mListView.removeFooterView(loadmoreView);
        }
    }

    /**
     * Sends the SOAP request and returns the raw JSON text, which may be empty; it runs on the
     * background thread from doInBackground.
     */
    private String queryHistory() {
        String result = "";
        String SERVICE_FILE = "/interfacetwo/flowbank.asmx";
        String METHODNAME = "csflowquery";
        ArrayList<PropertyInfo> propInfoList = new ArrayList<PropertyInfo>();
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName("mobile");
        try {
            // If DES encryption throws, the stack trace is printed and the mobile parameter is
            // sent with no value set.
            propInfo.setValue(DES.encryptDES(user));
        } catch (Exception e) {
            e.printStackTrace();
        }
        propInfoList.add(propInfo);

        propInfo = new PropertyInfo();
        propInfo.setName("type");
        propInfo.setValue("2");
        propInfoList.add(propInfo);
        
        propInfo = new PropertyInfo();
        propInfo.setName("page");
        propInfo.setValue(page);
        propInfoList.add(propInfo);

        propInfo = new PropertyInfo();
        propInfo.setName("count");
        // The page size of 10 must match the divisor 10 in notifyDataListView, or the page count
        // and the footer removal will be off.
        propInfo.setValue(10);
        propInfoList.add(propInfo);
        AdvLog.d(TAG, "Transfered params :" + propInfoList.toString());

        // With Util.debug set, a fixed sample response is returned instead of calling the service.
        if (Util.debug) {
            result = "{'state':1,'datainfo':{'operatenums':3,'totalflowsize':30,'cur_balance':100},'total':3,'datalist':[" +
                    "{'tel':'13800000001','create_time':'20151207134106','hdnums':'0','recsend_id':'29'}," +
                    "{'tel':'13800000001','create_time':'20151207133039','hdnums':'0','recsend_id':'28'}," +
                    "{'tel':'13800000002','create_time':'20151207133014','hdnums':'0','recsend_id':'27'}" +
                    "]}";
        } else {
            // onPostExecute treats a null or empty result from connectLLH as state 26.
            result = Webservice.getInStance().connectLLH(SERVICE_FILE, METHODNAME, propInfoList);
            AdvLog.d(TAG, "Response json data is " + result);
        }

        System.out.println("送历史===" + result + "参数-->" + propInfoList);
        return result;
    }

    /**
     * Called on the UI thread from onPostExecute; it fills dataList and total as side effects and
     * returns state and summary fields in a Bundle.
     */
    private Bundle parseProductJson(String jsondata) {

        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(jsondata);
            // getString throws when "state" is absent, which skips the rest of the parse and
            // returns an empty Bundle, read later as state 0.
            String state = jsonObject.getString("state");
            bundle.putString("state", state);
            if (jsonObject.has("datainfo")) {
                JSONObject dataObject = jsonObject.getJSONObject("datainfo");
                if (dataObject.has("operatenums")) {
                    String operatenums = dataObject.getString("operatenums");
                    bundle.putString("operatenums", operatenums);
                }
                if (dataObject.has("totalflowsize")) {
                    String totalflowsize = dataObject.getString("totalflowsize");
                    bundle.putString("totalflowsize", totalflowsize);
                }
                if (dataObject.has("cur_balance")) {
                    String cur_balance = dataObject.getString("cur_balance");
                    bundle.putString("cur_balance", cur_balance);
                }
            }
            // total is only replaced when the key is present; otherwise the value from the
            // previous response is kept.
            if (jsonObject.has("total")) {
                total = jsonObject.getInt("total");
                AdvLog.d(TAG, "Total records: " + total);
            }

            if (jsonObject.has("datalist")) {
                JSONArray jsonArray = jsonObject.getJSONArray("datalist");
                // A fresh load replaces the rows and a load-more keeps them, so pages build up in
                // server order.
                if (!blLoadMore) {
                    dataList.clear();
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp = jsonArray.getJSONObject(i);

                    // Each key is required: a row missing any of them throws, ends the loop, and
                    // keeps only the rows added before it.
                    String tel = temp.getString("tel");
                    String create_time = temp.getString("create_time");
                    String hdnums = temp.getString("hdnums");
                    String recsend_id = temp.getString("recsend_id");
                    String zsflowsize = temp.getString("zsflowsize");
                    // Reformats a 14-digit yyyyMMddHHmmss value as yyyy-MM-dd HH:mm:ss; shorter
                    // values are kept unchanged.
                    if (create_time.length() >= 14)
                    create_time =
                    		create_time.substring(0, 4) + "-" + create_time.substring(4, 6) + "-" + create_time.substring(6, 8) + " " +
                            create_time.substring(8, 10) + ":" + create_time.substring(10, 12) + ":" + create_time.substring(12, 14);
                    Map<String, String> map = new HashMap<String, String>();

                    // org.json returns a JSON null read through getString as the text "null", so
                    // it is stored as an empty string instead.
                    if (tel == null || tel.equals("null")) {
                        tel = "";
                    }
                    map.put("tel", tel);

                    if (create_time == null || create_time.equals("null")) {
                        create_time = "";
                    }
                    map.put("create_time", create_time);

                    if (hdnums == null || hdnums.equals("null")) {
                        hdnums = "";
                    }
                    map.put("hdnums", hdnums);
                    
                    if (recsend_id == null || recsend_id.equals("null")) {
                        recsend_id = "";
                    }
                    map.put("recsend_id", recsend_id);
                    
                    if (zsflowsize == null || zsflowsize.equals("null")) {
                        zsflowsize = "";
                    }
                    map.put("zsflowsize", zsflowsize);

                    dataList.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
            case R.id.iv_back:
                // ll_back and iv_back both fall through to the same back action.
                onBackPressed();
                break;
            case R.id.iv_share:
                // The string Util.getScreen returns for the clicked view is passed to PubShare
                // together with the page's share title.
                String imgfile = Util.getScreen(v);
                PubShare ps = new PubShare(History.this,
                        "10",
                        getString(R.string.bank_send), "", imgfile);
                ps.showAtLocation((View) findViewById(R.id.iv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
        }
    }

    /**
     * Opens a transparent loading dialog and keeps it in dialog so that hideDialog can dismiss it.
     */
    private void showDialog() {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pub_page_loading, null);
        dialog = new Dialog(this, R.style.transparent_loading);
        dialog.setContentView(view);
        dialog.show();
    }

    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second hideDialog call do nothing.
            dialog = null;
        }
    }


    /**
     * Adapter reading dataList directly, so the list only redraws after notifyDataSetChanged in
     * notifyDataListView; the row position doubles as the item id.
     */
    private class DataAdapter extends BaseAdapter {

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(History.this);
            // Inflates and caches views only for new rows; recycled rows reuse the ViewHolder
            // stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.send_list_item, null);
                holder.sendtime = (TextView) convertView.findViewById(R.id.tv_send_time);
                holder.tv_status = (TextView) convertView.findViewById(R.id.tv_send_status);
                holder.tel = (TextView) convertView.findViewById(R.id.tv_send_phone);
                holder.hdnums = (TextView) convertView.findViewById(R.id.tv_send_infonumber);
                holder.flowsize = (TextView) convertView.findViewById(R.id.tv_send_flow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> item = dataList.get(position);

            String s = item.get("recsend_id");
            String strTime = item.get("create_time");
            if (strTime != null && !strTime.equals("") && !strTime.equals("null")) {
                holder.sendtime.setText(strTime);
            } else {
                holder.sendtime.setText(strTime);
            }

            String strStatus = item.get("status");
            if (strStatus != null && !strStatus.equals("") && !strStatus.equals("null")) {
                holder.tv_status.setText(strStatus);
            } else {
                holder.tv_status.setText(strStatus);
            }

            String strNums = item.get("hdnums");
            if (strNums != null && !strNums.equals("") && !strNums.equals("null")) {
                // A non-empty hdnums is shown inside the message-count label; an empty value is
                // shown as it is.
                holder.hdnums.setText("消息(" + strNums + ")");
            } else {
                holder.hdnums.setText(strNums);
            }
            
            String strFlowSize = item.get("zsflowsize");
            if (strFlowSize != null && !strFlowSize.equals("") && !strFlowSize.equals("null")) {
                // The flow size is shown with an "M" suffix only when it has a value.
                holder.flowsize.setText(strFlowSize + "M");
            } else {
                holder.flowsize.setText(strFlowSize);
            }

            String strTel = item.get("tel");
            if (strTel != null && !strTel.equals("") && !strTel.equals("null")) {
                holder.tel.setText(strTel);
            } else {
                holder.tel.setText(strTel);
            }

            return convertView;
        }

        /**
         * Holds the five text views of a row so findViewById runs once per inflated row, not on
         * every getView call.
         */
        class ViewHolder {
            TextView sendtime;
            TextView tv_status;
            TextView hdnums;
            TextView tel;
            TextView flowsize;
            
        }
    }
}
