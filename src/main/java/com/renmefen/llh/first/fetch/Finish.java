/*
 * Shows the result after a withdrawal, displaying the text passed in the "InFo" extra. It offers
 * three actions: back to Bank, a share popup built from a screen capture, and the History screen.
 * The activity registers with ExitApplication so that the back action's exit call covers it.
 */
package com.renmefen.llh.first.fetch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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

	private TextView tvTitle, tvResult, tvShare;
	private ImageView tvHistory;
	private LinearLayout llBack;
	private String infoString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_fetch_finish);
		ExitApplication.getInstance().addActivity(this);
		// This must run before initial, which puts infoString into tvResult.
		parseIntentExtras();
		initial();

	}

	private void initial() {
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvHistory = (ImageView) findViewById(R.id.iv_history);
		tvResult = (TextView) findViewById(R.id.tv_result);
		tvShare = (TextView) findViewById(R.id.tv_share);
		tvResult.setText(infoString);
		
		tvTitle.setText("完成");

		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens Bank with target 1 and then calls ExitApplication's exit, with which this
				// activity and Confirm registered.
				Intent intent = new Intent(Finish.this,Bank.class);
				intent.putExtra("target", 1);
				startActivity(intent);
				ExitApplication.getInstance().exit();

			}
		});

		tvShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AdvLog.d(TAG, "Call share module");

				// The capture path from Util.getScreen is passed to PubShare along with the code
				// "9" and the bank_fetch title, and the popup is anchored bottom centre.
				String imgfile = Util.getScreen(v);
				PubShare ps = new PubShare(Finish.this, "9", getString(R.string.bank_fetch), "", imgfile);
				ps.showAtLocation((View) findViewById(R.id.tv_share), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		tvHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AdvLog.d(TAG, "Call history module");

				Intent intent = new Intent();
				intent.setClass(Finish.this, History.class);
				startActivity(intent);
			}
		});
	}

	private void parseIntentExtras() {

		// This is null when the extra is absent, for example when Finish is opened without
		// Confirm's "InFo" text.
		infoString = getIntent().getStringExtra("InFo");

	}
}
