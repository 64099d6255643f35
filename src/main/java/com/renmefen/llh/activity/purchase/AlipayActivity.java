/*
 * Shows, in a WebView, the page named by the launching intent's url extra, with JavaScript on and
 * images blocked, and keeps a progress dialog up until the page finishes loading.
 */
package com.renmefen.llh.activity.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmefen.llh.R;

public class AlipayActivity extends Activity{
	
	private WebView alipay;
	private String url;
	private ProgressDialog dialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay);
		// Null when the intent has no url extra.
		url = getIntent().getStringExtra("url");
		alipay = (WebView)findViewById(R.id.alipay);
		
		alipay.getSettings().setJavaScriptEnabled(true);//设置可用javascript 
		
		// 提高渲染优先级
		alipay.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		alipay.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// Pages load and lay out without fetching their images.
		alipay.getSettings().setBlockNetworkImage(true);// 在加载页面的时候，不会加载图片
		alipay.getSettings().setLoadWithOverviewMode(true);// 自适应屏幕
		
		
		if(alipay !=null){
			
		alipay.setWebViewClient(new WebViewClient(){
		        public void onPageFinished(WebView view, String url) {
		        	// The dialog field is assigned after loadUrl, but this callback runs later on
		        	// the main thread, by which point the field has been set.
		        	dialog.dismiss();
		        }
		    });
		alipay.loadUrl(url);
		dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
		alipay.reload();
		}

	}
}
