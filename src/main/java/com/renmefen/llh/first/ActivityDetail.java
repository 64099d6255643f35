/*
 * Shows a web page whose address comes from the launching intent's "url" extra, inside a WebView
 * under a shared title bar. onCreate sets the layout, InitView wires the header and wide-viewport
 * settings, and then the page is loaded behind a progress dialog. The dialog is dismissed by the
 * WebViewClient when a page finishes. The activity itself handles clicks for both back controls.
 */
package com.renmefen.llh.first;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;

public class ActivityDetail extends Activity implements View.OnClickListener
{
    private LinearLayout ll_back;
    private ImageView imageview_back;
    private TextView title_name;
    private TextView login;

    private ProgressDialog dialog;
    private WebView activity_detail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitydetail);

        InitView();

        // getExtras() is used without a check, so the starting intent must carry extras with a
        // "url" string.
        String url = getIntent().getExtras().getString("url");

        if (activity_detail != null) {
            activity_detail.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Dismisses the dialog created below; the callback fires for each finished
                    // page, including the one started by reload().
                    dialog.dismiss();
                }
            });
            activity_detail.loadUrl(url);
            dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
            activity_detail.reload();
        }
    }

    private void InitView()
    {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        imageview_back = (ImageView) findViewById(R.id.iv_back);
        title_name = (TextView) findViewById(R.id.tv_title);
        login = (TextView) findViewById(R.id.tv_login);
        activity_detail = (WebView) findViewById(R.id.activity_detail);

        // The shared header's login link has no use on this screen, so it is removed from the
        // layout.
        login.setVisibility(View.GONE);
        title_name.setText(getString(R.string.new_active_detail));

        WebSettings webSettings = activity_detail.getSettings();


        ll_back.setOnClickListener((android.view.View.OnClickListener) this);
        imageview_back.setOnClickListener((android.view.View.OnClickListener) this);


        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Both back areas share one handler that defers to the default back behaviour.
            case R.id.ll_back:
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }
}
