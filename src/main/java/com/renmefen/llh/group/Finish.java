/*
 * Shows the outcome of a group-buy payment once the payment step returns here. onCreate binds the
 * views and listeners first, then parseIntentExtras reads the "method" extra and hands the bundle
 * to the "ali" or "wx" parser, which maps the returned status code to a result string. The share
 * button is made visible only on a success code. Back opens Main with a "target" extra and closes
 * this screen, the history icon opens GroupList, and share captures the clicked view as an image
 * for a PubShare popup.
 */
package com.renmefen.llh.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.GroupList;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.sys.Main;

public class Finish extends Activity{
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageView ivHistory;
	private TextView tvResult;
	private TextView tvShare;
	private String shareType = "14";
	private String TAG = this.getClass().getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouppay_finish);
		// initial must run before parseIntentExtras, which writes to tvResult and tvShare and
		// would hit unset fields otherwise.
		initial();
		parseIntentExtras();
	}

	private void initial(){
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivHistory = (ImageView) findViewById(R.id.iv_history);
		tvResult = (TextView) findViewById(R.id.tv_result);
		tvShare = (TextView) findViewById(R.id.tv_share);
		
		tvTitle.setText(R.string.buy_finish_title);
		llBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back starts Main with target "2" instead of popping the stack, then finishes
				// this screen.
				Intent intent = new Intent(Finish.this, Main.class);
				intent.putExtra("target", "2");
				startActivity(intent);
				finish();
			}
		});
		
		tvShare.setOnClickListener(new View.OnClickListener(){//分享
			@Override
			public void onClick(View v) {
				// The string Util.getScreen returns for the clicked view is passed to PubShare as
				// the image file to share.
				String imgfile = Util.getScreen(v);
				PubShare ps = new PubShare(Finish.this, "14",
						Finish.this.getString(R.string.group), "", imgfile);
				ps.showAtLocation((View) findViewById(R.id.tv_share),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		ivHistory.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Finish.this, GroupList.class);
				startActivity(intent);
			}
		});
	}
	
	private void parseIntentExtras(){//解析支付返回结果
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null)
		{	
			// Replaced by the extra even when the key is absent, in which case it becomes null.
			shareType = bundle.getString("share_type");
			AdvLog.d(TAG, "Share type: " + shareType + ", pay method: " + bundle.getString("method"));
			if(TextUtils.equals(bundle.getString("method"), "ali"))
				parseAliPayResult(bundle);
			else if(TextUtils.equals(bundle.getString("method"), "wx"))
				parseWxPayResult(bundle);
			else{
				// A method other than "ali" or "wx", or none at all, clears the result text and
				// hides sharing.
				tvResult.setText(null);
				tvShare.setVisibility(View.INVISIBLE);
			}
		}
		else{
			tvResult.setText(null);
			tvShare.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Five codes are matched, and only the success code shows the share button; any other value,
	 * including null, leaves tvResult and tvShare as the layout set them.
	 */
	private void parseAliPayResult(Bundle bundle){
		AdvLog.d(TAG, bundle.getString("resultStatus"));
		if(TextUtils.equals(bundle.getString("resultStatus"), "9000")){//支付成功
			tvResult.setText(R.string.group_result_ok);
			tvShare.setVisibility(View.VISIBLE);
		}
		else if(TextUtils.equals(bundle.getString("resultStatus"), "8000")){//支付结果确认中
			tvResult.setText(R.string.present_result_process);
			tvShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(bundle.getString("resultStatus"), "6002")){//网络连接出错
			tvResult.setText(R.string.present_result_neterror);
			tvShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(bundle.getString("resultStatus"), "6001")){//支付取消			
			tvResult.setText(R.string.present_result_cancel);
			tvShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(bundle.getString("resultStatus"), "4000")){//支付失败
			tvResult.setText(R.string.group_result_fail);
			tvShare.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only "0" shows sharing; codes other than "0", "-1" and "-2" change nothing on screen.
	 */
	private void parseWxPayResult(Bundle bundle){
		AdvLog.d(TAG, bundle.getString("errCode"));
		if(TextUtils.equals(bundle.getString("errCode"), "0")){
			tvResult.setText(R.string.group_result_ok);
			tvShare.setVisibility(View.VISIBLE);
		}
		else if(TextUtils.equals(bundle.getString("errCode"), "-1")){
			tvResult.setText(R.string.group_result_fail);
			tvShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(bundle.getString("errCode"), "-2")){
			tvResult.setText(R.string.present_result_cancel);
			tvShare.setVisibility(View.INVISIBLE);
		}
	}
}
