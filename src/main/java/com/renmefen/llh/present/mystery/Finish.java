/*
 * Shows the outcome of a gift payment from the launching intent's extras. The "method" extra
 * chooses whether "resultStatus" or "errCode" is read, and that value picks the result text. The
 * share button is visible only for a success value. onCreate runs initial() before
 * parseIntentExtras(), because the parse writes to tvResult and btnShare, which initial() finds.
 * The header links back to Main or to PresentList, and the share action captures a screenshot into
 * a PubShare popup.
 */
package com.renmefen.llh.present.mystery;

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
	
	private LinearLayout llBack = null;
	private TextView tvTitle = null;
	private ImageView ivHistory = null;
	private TextView tvResult = null;
	private Button btnShare = null;
	
	/**
	 * Passed unchanged as the type argument of every PubShare this screen creates.
	 */
	private String shareType = "15";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.present_fate_finish);
		
		initial();
		parseIntentExtras();
	}
	
	private void initial() {
		llBack = (LinearLayout)findViewById(R.id.ll_back);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		ivHistory = (ImageView)findViewById(R.id.iv_history);
		
		tvResult = (TextView)findViewById(R.id.tv_result);
		btnShare = (Button)findViewById(R.id.btn_share);
		
		tvTitle.setText(R.string.present);
		
		llBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens Main with target "1" rather than just finishing, then calls finish() so
				// this result screen is dropped from the back stack.
				Intent intent = new Intent(Finish.this, Main.class);
				intent.putExtra("target", "1");
				startActivity(intent);
				finish();
			}
		});
		
		ivHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Finish.this, PresentList.class);
				startActivity(intent);
			}
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Util.getScreen is given the clicked button's view, and the path it returns
				// becomes the image argument of the popup, with an empty string in the fourth
				// slot.
				String imgfile = Util.getScreen(v);
				PubShare ps = new PubShare(Finish.this, shareType, getString(R.string.present), "", imgfile);
				// The popup is anchored to the share button at the bottom center of the window
				// with zero offsets.
				ps.showAtLocation((View) findViewById(R.id.btn_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}
	
	private void parseIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		// No extras at all gives the same state as an unknown method: empty result text and a
		// hidden share button.
		if(null == bundle) {
			tvResult.setText(null);
			btnShare.setVisibility(View.INVISIBLE);
			return;
		}
		// call parseAliPayResult() or parseWxPayResult()
		AdvLog.d(TAG, bundle.getString("method"));
		// TextUtils.equals accepts null, so a missing "method" extra falls through to the else
		// branch instead of throwing.
		if(TextUtils.equals(bundle.getString("method"), "ali")) {
			parseAliPayResult(bundle);
		} else if(TextUtils.equals(bundle.getString("method"), "wx")) {
			parseWxPayResult(bundle);
		} else {
			tvResult.setText(null);
			btnShare.setVisibility(View.INVISIBLE);
		}
	}
	
	private void parseAliPayResult(Bundle bundle) {
		AdvLog.d(TAG, bundle.getString("resultStatus"));
		// Five status strings map to messages: "9000" ok, "8000" processing, "6002" network error,
		// "6001" cancel, "4000" fail. For example "6001" shows the cancel text and hides sharing.
		// Any other value leaves the views as the layout set them.
		if(TextUtils.equals(bundle.getString("resultStatus"), "9000")) {
			tvResult.setText(R.string.present_result_ok);
			btnShare.setVisibility(View.VISIBLE);
		} else if(TextUtils.equals(bundle.getString("resultStatus"), "8000")){
			tvResult.setText(R.string.present_result_process);
			btnShare.setVisibility(View.INVISIBLE);
		}else if(TextUtils.equals(bundle.getString("resultStatus"), "6002")){
			tvResult.setText(R.string.present_result_neterror);
			btnShare.setVisibility(View.INVISIBLE);
		}else if(TextUtils.equals(bundle.getString("resultStatus"), "6001")){
			tvResult.setText(R.string.present_result_cancel);
			btnShare.setVisibility(View.INVISIBLE);
		}else if(TextUtils.equals(bundle.getString("resultStatus"), "4000")){
			tvResult.setText(R.string.present_result_fail);
			btnShare.setVisibility(View.INVISIBLE);
		}
	}
	
	private void parseWxPayResult(Bundle bundle) {
		AdvLog.d(TAG, bundle.getString("errCode"));
		// "0" shows success and enables sharing, "-1" shows failure and "-2" shows cancel. Any
		// other errCode changes nothing.
		if(TextUtils.equals(bundle.getString("errCode"), "0")) {
			tvResult.setText(R.string.present_result_ok);
			btnShare.setVisibility(View.VISIBLE);
		} else if(TextUtils.equals(bundle.getString("errCode"), "-1")){
			tvResult.setText(R.string.present_result_fail);
			btnShare.setVisibility(View.INVISIBLE);
		}else if(TextUtils.equals(bundle.getString("errCode"), "-2")){
			tvResult.setText(R.string.present_result_cancel);
			btnShare.setVisibility(View.INVISIBLE);
		}
	}
}
