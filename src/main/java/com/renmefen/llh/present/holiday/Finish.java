/*
 * Shows the outcome of a gift payment. Once the views are bound, the intent extras choose which
 * payment channel's result code to read. Each code sets the result text, and the share button is
 * shown only on success. The header lets the user go back to the main screen or open the gift
 * history list, and sharing offers a screenshot through a popup.
 */
package com.renmefen.llh.present.holiday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.mine.PresentList;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.sys.Main;

public class Finish extends Activity {
	private String TAG = getClass().getSimpleName();
	private LinearLayout llBack;
	private TextView tvTitle;
	private ImageView ivHistory;
	private TextView tvResult;
	private Button btnShare;
	private String shareType = "16";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.present_fate_finish);
	    
	    initial();
	    
	    parseIntentExtras();
	}
	
	/**
	 * Binds the views and wires the three click handlers. It must run before parseIntentExtras,
	 * which writes to tvResult and btnShare.
	 */
	private void initial(){
		llBack = (LinearLayout)findViewById(R.id.ll_back);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		ivHistory = (ImageView)findViewById(R.id.iv_history);
		tvResult = (TextView)findViewById(R.id.tv_result);
		btnShare = (Button)findViewById(R.id.btn_share);
		
		tvTitle.setText(R.string.present);
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to Main with target "1" and finishes this screen, so back from Main does
				// not land here.
				Intent intent = new Intent(Finish.this, Main.class);
				intent.putExtra("target", "1");
				startActivity(intent);
				finish();
			}
		});
		ivHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// History opens on top without finishing, so back returns to this result.
				Intent intent = new Intent(Finish.this, PresentList.class);
				startActivity(intent);
			}
		});
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Util.getScreen is given the clicked view and returns an image path. That path
				// goes to PubShare together with shareType and the title, and the popup is
				// anchored bottom-centre on the share button.
				String imgfile = Util.getScreen(v);
				PubShare ps = new PubShare(Finish.this, shareType, getString(R.string.present), "", imgfile);
				ps.showAtLocation((View) findViewById(R.id.btn_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}
	
	private void parseIntentExtras(){
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			AdvLog.d(TAG, extras.getString("method"));
			// The "method" extra picks the parser: "ali" and "wx" each read a different result
			// key.
			if(TextUtils.equals(extras.getString("method"), "ali")){
				parseAliPayResult(extras);
			}
			else if(TextUtils.equals(extras.getString("method"), "wx")){
				parseWxPayResult(extras);
			}
			else{
				// Any other method, like missing extras below, clears the result text and hides
				// sharing.
				tvResult.setText(null);
				btnShare.setVisibility(View.INVISIBLE);
			}
		}
		else{
			tvResult.setText(null);
			btnShare.setVisibility(View.INVISIBLE);
		}
	}
	
	private void parseAliPayResult(Bundle extras){
		AdvLog.d(TAG, extras.getString("resultStatus"));
		// Only "9000" shows success and the share button. "8000", "6002", "6001" and "4000" each
		// set their own message with sharing hidden. Any other code leaves both views as the
		// layout inflated them.
		if(TextUtils.equals(extras.getString("resultStatus"), "9000")){
			tvResult.setText(R.string.present_result_ok);
			btnShare.setVisibility(View.VISIBLE);
		}
		else if(TextUtils.equals(extras.getString("resultStatus"), "8000")){
			tvResult.setText(R.string.present_result_process);
			btnShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(extras.getString("resultStatus"), "6002")){
			tvResult.setText(R.string.present_result_neterror);
			btnShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(extras.getString("resultStatus"), "6001")){
			tvResult.setText(R.string.present_result_cancel);
			btnShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(extras.getString("resultStatus"), "4000")){
			tvResult.setText(R.string.present_result_fail);
			btnShare.setVisibility(View.INVISIBLE);
		}
	}
	
	private void parseWxPayResult(Bundle extras){
		AdvLog.d(TAG, extras.getString("errCode"));
		// Here "0" is success, while "-1" and "-2" map to the fail and cancel messages. Other
		// codes change nothing.
		if(TextUtils.equals(extras.getString("errCode"), "0")){
			tvResult.setText(R.string.present_result_ok);
			btnShare.setVisibility(View.VISIBLE);
		}
		else if(TextUtils.equals(extras.getString("errCode"), "-1")){
			tvResult.setText(R.string.present_result_fail);
			btnShare.setVisibility(View.INVISIBLE);
		}
		else if(TextUtils.equals(extras.getString("errCode"), "-2")){
			tvResult.setText(R.string.present_result_cancel);
			btnShare.setVisibility(View.INVISIBLE);
		}
	}
}
