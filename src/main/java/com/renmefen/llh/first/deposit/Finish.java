/*
 * Shows the outcome of a deposit payment, chosen by the "method" extra: "ali" reads resultStatus
 * and "wx" reads errCode. Each known code sets a message. The share button is visible only for the
 * success code, and a missing bundle or an unknown method clears the text and hides sharing. Back
 * opens Bank with target 0 and then calls the exit of ExitApplication, with which this screen
 * registers in onCreate.
 */
package com.renmefen.llh.first.deposit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.first.Bank;
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.ExitApplication;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;

public class Finish extends Activity {
	private String TAG = getClass().getSimpleName();
	private LinearLayout llBack;
	private TextView tvTitle, tvResult, tvShare;
	private ImageView tvHistory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_deposit_finish);

		ExitApplication.getInstance().addActivity(this);

		initial();
		// Runs after initial, because the parsing writes to views that initial looks up.
		parseIntentExtras();
	}
	private void initial() {
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvHistory = (ImageView) findViewById(R.id.iv_history);
		tvResult = (TextView) findViewById(R.id.tv_result);
		tvShare = (TextView) findViewById(R.id.tv_share);

		tvTitle.setText("完成");

		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Finish.this, Bank.class);
				intent.putExtra("target", 0);
				startActivity(intent);
				ExitApplication.getInstance().exit();
			}
		});

		tvShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screenshot is taken from the clicked view and passed as an image file to the
				// share popup, which is anchored at the bottom centre.
				String imgfile = Util.getScreen(v);
				PubShare ps = new PubShare(Finish.this, "8" , getString(R.string.bank_deposit), "", imgfile);
				ps.showAtLocation((View) findViewById(R.id.tv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		tvHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Finish.this, History.class);
				startActivity(intent);
			}
		});
	}

	private void parseIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			AdvLog.d(TAG, bundle.getString("method"));
			if (TextUtils.equals(bundle.getString("method"), "ali")) {
				parseAliPayResult(bundle);
			} else if (TextUtils.equals(bundle.getString("method"), "wx")) {
				parseWxPayResult(bundle);
			} else {
				tvResult.setText(null);
				tvShare.setVisibility(View.INVISIBLE);
			}
		} else {
			tvResult.setText(null);
			tvShare.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps 9000 to success, 8000 to processing, 6002 to network error, 6001 to user cancel and
	 * 4000 to failure. Any other code leaves the text and share visibility as the layout set them.
	 */
	private void parseAliPayResult(Bundle bundle) {
		AdvLog.d(TAG, bundle.getString("resultStatus"));
		if (TextUtils.equals(bundle.getString("resultStatus"), "9000")) {
			tvResult.setText("支付成功");
			tvShare.setVisibility(View.VISIBLE);
		} else if (TextUtils.equals(bundle.getString("resultStatus"), "8000")) {
			tvResult.setText("正在处理中");
			tvShare.setVisibility(View.INVISIBLE);
		} else if (TextUtils.equals(bundle.getString("resultStatus"), "6002")) {
			tvResult.setText("网络连接出错");
			tvShare.setVisibility(View.INVISIBLE);
		} else if (TextUtils.equals(bundle.getString("resultStatus"), "6001")) {
			tvResult.setText("用户取消付款");
			tvShare.setVisibility(View.INVISIBLE);
		} else if (TextUtils.equals(bundle.getString("resultStatus"), "4000")) {
			tvResult.setText("支付失败");
			tvShare.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps 0 to success, -1 to failure and -2 to user cancel; other codes change nothing on
	 * screen.
	 */
	private void parseWxPayResult(Bundle bundle) {
		AdvLog.d(TAG, bundle.getString("errCode"));
		if (TextUtils.equals(bundle.getString("errCode"), "0")) {
			tvResult.setText("订单支付成功");
			tvShare.setVisibility(View.VISIBLE);
		} else if (TextUtils.equals(bundle.getString("errCode"), "-1")) {
			tvResult.setText("订单支付失败");
			tvShare.setVisibility(View.INVISIBLE);
		} else if (TextUtils.equals(bundle.getString("errCode"), "-2")) {
			tvResult.setText("用户取消付款");
			tvShare.setVisibility(View.INVISIBLE);
		}
	}
}
