/*
 * Loads the latest promotional event page. On creation it sets up a JavaScript-enabled WebView and
 * starts an AsyncTask that calls the "newact" web service method, passing the stored phone number,
 * DES-encrypted, as "mobile". The reply's data.eventurl is loaded into the WebView, with the
 * stored uid appended when there is one, and the address is kept in url for sharing. A loading
 * dialog covers the service call, and the share icon is shown only at full page progress. The back
 * icon restarts Main and finishes; the share icon requires a stored phone, takes a screenshot and
 * opens a PubShare popup.
 */
package com.renmefen.llh.first;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Webservice;
import com.renmefen.llh.sys.Main;

import java.util.ArrayList;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class ActivityList extends Activity
{

    private ImageView ivBak;
    private TextView tvTitle;
    private ImageView ivShare;
    private WebView wv_first_activity;
    private String url;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_activity);

        init();

        setListeners();
    }

    /**
     * The views and both WebView clients are set up before the task starts at the end, so loadURL
     * finds the WebView ready when the reply arrives.
     */
    private void init()
    {
        // 返回图标
        this.ivBak = (ImageView) this.findViewById(R.id.iv_back);

        // title
        this.tvTitle = (TextView) this.findViewById(R.id.tv_title);
        this.tvTitle.setText(this.getString(R.string.new_activity));

        // 分享
        this.ivShare = (ImageView) this.findViewById(R.id.iv_share);

        this.wv_first_activity = (WebView) this.findViewById(R.id.wv_first_activity);

        WebSettings webSettings = this.wv_first_activity.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 使用webview打开页面，而不使用系统浏览器打开页面
        this.wv_first_activity.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        this.wv_first_activity.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ActivityList.this.setTitle("页面加载中，请稍候..." + newProgress + "%");
                // Activity.setProgress works on a 0 to 10000 scale, so the percentage is
                // multiplied by 100; 45% becomes 4500.
                ActivityList.this.setProgress(newProgress * 100);
                // Any new navigation drops progress below 100 and hides the share icon again until
                // that page completes.
                if (newProgress == 100) {
                    ActivityList.this.setTitle(R.string.app_name);
                    ActivityList.this.ivShare.setVisibility(View.VISIBLE);
                } else {
                    ActivityList.this.ivShare.setVisibility(View.INVISIBLE);
                }
            }
        });
        // 使用webview打开页面，而不使用系统浏览器打开页面 完毕！

        final AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the network call, so the dialog field is set
                // before onPostExecute reads it.
                showDialog();
            }

            @Override
            protected String doInBackground(String... params) {
                // The blocking web service call runs on the background thread.
                return getURL();
            }

            @Override
            protected void onPostExecute(String jsondata) {
                // Clearing the field after dismissing means a later check sees no dialog to close.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // A null reply leaves the WebView blank and url unset.
                if (jsondata != null)
                    loadURL(jsondata);
            }

        };
        task.execute();
    }

    /**
     * Each missing key, or an eventurl that is blank after trimming, leaves the WebView untouched,
     * and parse errors are only printed. The uid is joined with "&", so eventurl is expected to
     * contain a query part already; for example, eventurl "X?id=1" with uid "7" loads
     * "X?id=1&uid=7".
     */
    private void loadURL(String jsondata)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsondata);
            if (jsonObject.has("data"))
            {
                JSONObject item = jsonObject.getJSONObject("data");
                if (item.has("eventurl"))
                {
                    this.url = item.getString("eventurl").trim();
                    if (this.url.length() > 0)
                    {
                        String uid = new Config(this).getStringKey("uid").trim();
                        if (!uid.equals(""))
                        {
                            this.wv_first_activity.loadUrl(this.url + "&uid=" + uid);
                        }else
                        {
                            this.wv_first_activity.loadUrl(this.url);
                        }
                    }
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setListeners()
    {
        // 返回
        ivBak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityList.this, Main.class);
                ActivityList.this.startActivity(intent);
                ActivityList.this.finish();
            }
        });

        // 分享
        this.ivShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Config config = new Config(ActivityList.this);
                // With no stored phone, Util.CheckIfLogin is given the chance to log in, and the
                // phone is read again. If it is still empty, the share is dropped.
                if (config.getStringKey("phone").trim().equals("")) {
                    Util.CheckIfLogin(ActivityList.this,
                            "AcitivityList");
                    if (config.getStringKey("phone").trim().equals(""))
                        return;
                }
                // 截屏
                String imgfile = Util.getScreen(v);

                // ActivityList.this.url stays null until loadURL has stored an eventurl, and the
                // popup receives it as it is at click time.
                PubShare share = new PubShare(ActivityList.this, "12", ActivityList.this.getString(R.string.new_activity),
                        ActivityList.this.url, imgfile);
                share.showAtLocation((View) findViewById(R.id.iv_share),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * 查看最新活动，返回活动页面的url地址及其他数据
     */
    private String getURL()
    {
        // Called from doInBackground and sends a single "mobile" property. If encryption throws,
        // the stored phone is sent as read, without encryption.
        ArrayList<PropertyInfo> proInfoList = new ArrayList<PropertyInfo>();
        PropertyInfo proInfo = new PropertyInfo();

        proInfo.setName("mobile");
        String en_mobile = new Config(this).getStringKey("phone");
        try {
            en_mobile = DES.encryptDES(en_mobile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        proInfo.setValue(en_mobile);
        proInfoList.add(proInfo);

        // The raw reply string is handed back to onPostExecute for parsing in loadURL.
        String jsondata = Webservice.getInStance().connectLLH("/interfacetwo/scratch.asmx",
                "newact", proInfoList);
        return jsondata;
    }

    // 加载中
    private void showDialog() {
        // The dialog is stored in the field so that onPostExecute can dismiss it once the service
        // call returns.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.pub_page_loading, null);

        dialog = new Dialog(this, R.style.transparent_loading);
        dialog.setContentView(layout);
        dialog.show();
    }
}
