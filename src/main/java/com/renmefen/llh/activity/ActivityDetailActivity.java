/*
 * Shows a web page in a WebView under a title bar, taking the address from the launching intent's
 * "url" extra. A progress dialog is opened as loading starts and closed by the WebViewClient once
 * the page finishes; the back image behaves like the system back key.
 */
package com.renmefen.llh.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;

/**
 * Handles its own clicks. Only the back image is registered, in onCreate.
 */
public class ActivityDetailActivity extends Activity implements View.OnClickListener{
	private WebView activity_detail;
	private ImageView imageview_back;
	private TextView title_name;
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitydetail);
		
		imageview_back=(ImageView) this.findViewById(R.id.imageview_back);
		imageview_back.setOnClickListener(this);
		title_name=(TextView) this.findViewById(R.id.title_name);
		title_name.setText("活动详情");
		
		activity_detail = (WebView) this.findViewById(R.id.activity_detail);
		WebSettings settings = activity_detail.getSettings();
		settings.setUseWideViewPort(true);      //将图片调整到适合WebView的大小
		settings.setLoadWithOverviewMode(true);     //缩放至屏幕的大小
		// getExtras() must be non-null, so the launching intent has to carry extras. A missing
		// "url" key yields null.
		String url=getIntent().getExtras().getString("url");
		System.out.println("url================="+url);
		if (activity_detail != null) {
			 // onPageFinished dismisses the dialog. The dialog field is assigned a few lines
			 // below, but the callback runs later on the main thread, after onCreate has returned,
			 // so the field is already set by then.
			 activity_detail.setWebViewClient(new WebViewClient(){  
                     @Override
                     public void onPageFinished(WebView view, String url) {  
                         	dialog.dismiss();
                     }  
             });  
			 activity_detail.loadUrl(url);  
			 dialog=ProgressDialog.show(this, null, "页面加载中，请稍后..");
	         	// Issues a second load of the address just passed to loadUrl.
	         	activity_detail.reload();  
	    }
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. The back image finishes the screen the way the system back key
		// does.
		switch (v.getId()) {
		case R.id.imageview_back:
			onBackPressed();
			break;
		}
	}

}
