/*
 * Shows the user's orders in two tabs, current and history, backed by a ViewPager. On creation it
 * asks a web service, on a background thread, whether any current orders exist, and the "state" in
 * the reply decides the layout. The result goes into the shared flag Util.order_haveData, which
 * InitViewPager reads to build two pages or only the history page. The screen width fixes where
 * the tab underline sits and how far it slides as pages change. A non-cancelable loading dialog
 * covers the screen from the start of the query until its result is handled.
 */
package com.renmefen.llh.system;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.adapters.MyFragmentPagerAdapter;
import com.renmefen.llh.net.ConnectWebservice2;
import com.renmefen.llh.util.DES;
import com.renmefen.llh.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class MyOrderActivity extends FragmentActivity {

    private static final String TAG = "MyOrderActivity";
    public static String strPayfeeYE = null;
    public static String strPayJiFengYE = null;
    /**
     * Static, so the raw JSON of the latest current-orders reply is shared across instances;
     * parseSearchDataList overwrites it on every non-null reply.
     */
    public static String strNowOrderData = "";
    private Bundle prasebundle;

    private Dialog progressDialog = null;
    // true when the current-orders query returned data
    private boolean todayData = false;

    private TextView title_name;
    private LinearLayout ll_back;
    private ImageView imageview_back;

    private TextView tvTabNOw;
    private TextView tvTabHistry;
    private ImageView ivBottomLine;
    private LinearLayout ll_bottom_line;
    private LinearLayout ll_bottom_line_histry;
    private Resources resources;

    private ViewPager mPager;
    private ArrayList<Fragment> fragmentsList;
    private int bottomLineWidth;

    /**
     * Page index selected before the latest page change; onPageSelected compares against it to
     * pick the underline's slide direction.
     */
    private int currIndex = 0;

    /**
     * Left margin that centres the underline inside the first tab's half of the screen; set by
     * InitWidth.
     */
    private int offset = 0;
    private int position_one;
    private int position_two;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ordermain);

        resources = getResources();
        findView();
        // The query's result arrives later in onPostExecute on the UI thread, after onCreate has
        // returned, so the views found just above are ready by then.
        searchDataListTask();
        setOnClick();
    }

    private void findView() {
        // TextView title_name
        title_name = (TextView) findViewById(R.id.title_name);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        imageview_back = (ImageView) findViewById(R.id.imageview_back);
        title_name.setText("我的订单");

        tvTabNOw = (TextView) findViewById(R.id.tv_tab_activity);
        tvTabHistry = (TextView) findViewById(R.id.tv_tab_groups);
        ll_bottom_line = (LinearLayout) findViewById(R.id.ll_bottom_line);
        ll_bottom_line_histry = (LinearLayout) findViewById(R.id.ll_bottom_line_histry);
    }

    private void setOnClick() {
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Queries whether there are current orders, then sets up the tabs and pager.
     */
    private void searchDataListTask() {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread, so the network call stays off the UI thread while the dialog and pager are
        // touched only from the UI thread.
        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected String doInBackground(Void... unused) {

                return searchDataList();
            }

            @Override
            protected void onPostExecute(String jsondata) {
                int ret;

                // Three failure paths lead to a fallback. A null reply maps to 23. A reply that
                // fails to parse leaves the bundle empty, so getString returns null and ret
                // becomes 0, which takes the default branch.
                if (jsondata == null) {
                    ret = 23;
                } else {
                    String strState = parseSearchDataList(jsondata).getString("state");
                    if (strState == null) {
                        ret = 0;
                    } else {
                        ret = Integer.parseInt(strState);
                    }
                }

                // 1: current orders returned, 4: no current orders, 23: no response
                switch (ret) {
                case 1:
                    dismissProgressDialog();
                    todayData = true;

                    Util.order_haveData = todayData;
                    InitViewPager();

                    break;
                case 4:
                    System.out.println("MyOrderActivity\u89e3\u6790-----\u6ca1\u6570\u636e--\u5f53\u524d\u8ba2\u5355\u6ca1\u6709\u6570\u636e----"
                            + Util.order_haveData);
                    System.out.println("\u6ca1\u6570\u636e--\u5f53\u524d\u8ba2\u5355\u6ca1\u6709\u6570\u636e----" + todayData);
                    dismissProgressDialog();

                    Util.order_haveData = todayData;
                    dismissProgressDialog();
                    InitViewPager();

                    break;
                // Cases 23 and default leave Util.order_haveData as it already was and still build
                // the pager from that value.
                case 23:
                    dismissProgressDialog();
                    InitViewPager();
                    break;
                default:
                    dismissProgressDialog();
                    InitViewPager();
                    break;
                }

                todayData = false;
            }
        };

        async.execute();
    }

    /**
     * Fetches the first page of current orders.
     */
    private String searchDataList() {

        String jsondata = null;
        ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();

        PropertyInfo proInfo = new PropertyInfo();
        proInfo.setName("mobile");
        String str = "";
        try {
            // If encryption throws, the empty string is sent as the mobile value.
            str = DES.encryptDES(Util.phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        proInfo.setValue(str);
        proInfoList.add(proInfo);

        PropertyInfo proInfo1 = new PropertyInfo();
        proInfo1.setName("type");
        // Asks for page 1 with up to 20 entries of order type "1", the same type InitViewPager
        // treats as current orders.
        proInfo1.setValue("1");
        proInfoList.add(proInfo1);

        PropertyInfo proInfo2 = new PropertyInfo();
        proInfo2.setName("page");
        proInfo2.setValue(1);
        proInfoList.add(proInfo2);

        PropertyInfo proInfo3 = new PropertyInfo();
        proInfo3.setName("count");
        proInfo3.setValue(20);
        proInfoList.add(proInfo3);

        if (Util.debug) {
            // Debug mode skips the network and returns a canned reply with state 1, so the two-tab
            // layout is always chosen.
            jsondata = "{'state':1,'total':35,'data':[{'order_id':'31039','flow_name':'\u5f53\u524d\u8ba2\u5355A','order_time':'20111115','order_status':'1','pay_result':'','price':'257','points':'31'},{'order_id':'31033','flow_name':'\u5f53\u524d\u8ba2\u5355B','order_time':'20111115','order_status':'2','pay_result':'','price':'460','points':'314'},{'order_id':'31053','flow_name':'\u5f53\u524d\u8ba2\u5355C','order_time':'20111116','order_status':'3','pay_result':'','price':'120','points':'20'},{'order_id':'31051','flow_name':'\u5f53\u524d\u8ba2\u5355D','order_time':'20111115','order_status':'4','pay_result':'','price':'365','points':'135'},{'order_id':'31052','flow_name':'\u5f53\u524d\u8ba2\u5355E','order_time':'20111116','order_status':'5','pay_result':'0','price':'500','points':'320'}]}";
        } else {
            jsondata = ConnectWebservice2.getInStance().connectLLH(Util.second_level_Flow,
                    Util.third_level_Flow, Util.queryOrdersForPager_url, proInfoList);
        }
        System.out.println("\u4e3b\u8ba2\u5355\uff08\u5f53\u524d\u8ba2\u5355\u662f\u5426\u6709\u6570\u636e\uff09proInfoList==========>"
                + proInfoList + "------\u4e3b\u8ba2\u5355\uff08\u5f53\u524d\u8ba2\u5355\u662f\u5426\u6709\u6570\u636e\uff09jsondata==========>"
                + jsondata);

        return jsondata;
    }

    /**
     * Stores the raw response and returns a bundle holding its "state" value.
     */
    private Bundle parseSearchDataList(String jsondata) {

        strNowOrderData = jsondata;
        Bundle bundle = new Bundle();
        try {

            JSONObject jsonObject = new JSONObject(jsondata);
            String state = jsonObject.getString("state");
            bundle.putString("state", state);

        } catch (JSONException e) {
            // Clearing removes any partial result, so the caller sees no "state" key and falls to
            // its default branch.
            bundle.clear();
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Sets up the tabs and ViewPager; only the history page is shown when there are no current orders.
     */
    private void InitViewPager() {
        System.out.println("InitViewPager()\u6807\u9898\u663e\u793a\u7684\u6539\u53d8------" + Util.order_haveData);
        // Must run before the pager is attached, because onPageSelected animates with the offsets
        // this computes.
        InitWidth();
        if (Util.order_haveData) {
            System.out.println("InitTextView\u6807\u9898\u663e\u793a\u7684\u6539\u53d8------" + Util.order_haveData);
            ll_bottom_line_histry.setVisibility(View.GONE);
            ll_bottom_line.setVisibility(View.VISIBLE);
            tvTabNOw.setTextColor(resources.getColor(R.color.orderstate));
            tvTabHistry.setTextColor(resources.getColor(R.color.setabout));

            // Tab clicks are wired only in the two-page layout, where index 0 is current orders
            // and index 1 is history.
            tvTabNOw.setOnClickListener(new MyOnClickListener(0));
            tvTabHistry.setOnClickListener(new MyOnClickListener(1));
        } else {
            System.out.println("InitTextView\u6807\u9898\u663e\u793a\u7684\u6539\u53d8---------\u4eca\u5929\u6ca1\u6570\u636e------\u53ea\u663e\u793a\u5386\u53f2\u7684---"
                    + Util.order_haveData);
            ll_bottom_line_histry.setVisibility(View.VISIBLE);
            ll_bottom_line.setVisibility(View.GONE);
            tvTabNOw.setTextColor(resources.getColor(R.color.setabout));
            tvTabHistry.setTextColor(resources.getColor(R.color.orderstate));

        }

        mPager = (ViewPager) findViewById(R.id.vPager);
        fragmentsList = new ArrayList<Fragment>();

        LayoutInflater mInflater = getLayoutInflater();
        // The inflated view is not kept or attached.
        mInflater.inflate(R.layout.noworder, null);
        Fragment noworderFragment = NowOrderFragment.newInstance("NowOrder Friends.");
        Fragment historyfragment = HistoryFragment.newInstance("HistoryOrder Activity.");

        if (Util.order_haveData) {
            System.out.println("InitViewPager\u52a0\u5165\u4e24\u4e2a---->" + Util.order_haveData);

            fragmentsList.add(noworderFragment);
            fragmentsList.add(historyfragment);
        } else {
            System.out.println("InitViewPager\u52a0\u5165\u4e00\u4e2a---->" + Util.order_haveData);
            fragmentsList.add(historyfragment);
        }

        // The adapter order follows fragmentsList. With data, page 0 is current orders and page 1
        // is history. Without data, history is the only page, at index 0.
        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));

        if (Util.order_haveData) {
            System.out.println("InitViewPage\u5f53\u524d\u88ab\u9009\u4e2d---->" + Util.order_haveData);
            mPager.setCurrentItem(0);
            // The page listener is registered only with two pages, since it moves the underline
            // between the two tab positions.
            mPager.setOnPageChangeListener(new MyOnPageChangeListener());

        } else {
            System.out.println("InitViewPager\u5386\u53f2\u9009\u4e2d---->" + Util.order_haveData);
            mPager.setCurrentItem(1);
            
        }

    }

    /**
     * Computes the tab indicator offsets from the screen width.
     */
    private void InitWidth() {
        ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
        // Reads the width from the layout params, which hold the declared layout value rather than
        // a measured size.
        bottomLineWidth = ivBottomLine.getLayoutParams().width;
        Log.d(TAG, "cursor imageview width=" + bottomLineWidth);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;

        // Centres the underline in half the screen. Example: screenW 1080 and bottomLineWidth 200
        // give offset (540 − 200) / 2 = 170, position_one 540 and position_two 1080.
        offset = (int) ((screenW / 2.0 - bottomLineWidth) / 2);
        Log.i("CustomerActivity", "offset=" + offset);

        position_one = (int) (screenW / 2.0);
        position_two = position_one * 2;

    }

    /**
     * Each instance holds a fixed page index and selects that page in the pager when its tab is
     * clicked.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }
    };

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int arg0) {

            Animation animation = null;
            switch (arg0) {
            case 0:
                if (currIndex == 1) {
                    // Returning from history slides the underline from position_one (half the
                    // screen width) back to x = 0.
                    animation = new TranslateAnimation(position_one, 0, 0, 0);
                    tvTabHistry.setTextColor(resources.getColor(R.color.setabout));
                }
                tvTabNOw.setTextColor(resources.getColor(R.color.orderstate));

                break;
            case 1:
                if (currIndex == 0) {
                    // Leaving page 0 starts the slide at offset rather than 0. With the example
                    // widths the underline moves from 170 to 540.
                    animation = new TranslateAnimation(offset, position_one, 0, 0);
                    tvTabNOw.setTextColor(resources.getColor(R.color.setabout));
                }
                tvTabHistry.setTextColor(resources.getColor(R.color.orderstate));

                break;
            }
            // Updated before the animation runs so the next selection compares against this page.
            currIndex = arg0;

            // Fill-after keeps the underline at the end position for 300 ms onward, because a
            // TranslateAnimation alone does not move the view.
            animation.setFillAfter(true);
            animation.setDuration(300);
            ivBottomLine.startAnimation(animation);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

    }

    /**
     * Shows a non-cancelable loading dialog.
     */
    private void showProgressDialog() {

        // The null check means repeated calls show only one dialog. Because it cannot be
        // cancelled, the back key cannot close it before the query result is handled.
        if (progressDialog == null) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View loadingView = inflater.inflate(R.layout.loading, null);

            progressDialog = new Dialog(this, R.style.dialog);
            progressDialog.setContentView(loadingView);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Dismisses the loading dialog if it is showing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference lets a later showProgressDialog build a new dialog and makes
            // repeated dismiss calls harmless.
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back handling, which the title bar's back area also
        // triggers through setOnClick.
        super.onBackPressed();
    }

}
