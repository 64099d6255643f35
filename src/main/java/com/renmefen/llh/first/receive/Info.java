/*
 * Shows the details of one received flow gift, using values from the starting intent's extras,
 * with back and share buttons. onCreate binds the views in InitData before parseIntentExtras
 * writes into them, then wires the clicks. The share button hands ShareArea a screenshot path plus
 * a fixed type, a title and an empty titlepath.
 */
package com.renmefen.llh.first.receive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmefen.llh.R;
import com.renmefen.llh.pub.ShareArea;
import com.renmefen.llh.pub.Util;

public class Info extends Activity {

	private String TAG = this.getClass().getSimpleName();

	private String user = "";
	private String strRecsend_id = "";
	private String strTel = "";
	private String strFlowSize = "";

	private LinearLayout ll_back;
	private ImageView ivShare;
	private ImageView ivBak;
	private TextView tvTitle, tvtype;
	private TextView tvPhone;
	private TextView tvProduct;
	private TextView tvToastInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_receive_info);
		InitData();
		parseIntentExtras();
		setOnClick();
	}

	private void setOnClick() {

		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Info.this.onBackPressed();
			}
		});

		ivBak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Info.this.onBackPressed();
			}
		});

		// Uses the same type "11" and title resource as the share in History, but opens ShareArea
		// as an activity rather than a popup.
		ivShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String imgfile = Util.getScreen(v);
				Intent intent = new Intent(Info.this, ShareArea.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "11");
				bundle.putString("title", getString(R.string.bank_receive));
				bundle.putString("titlepath", "");
				bundle.putString("imgfile", imgfile);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}

	private void InitData() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivBak = (ImageView) findViewById(R.id.iv_back);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		tvTitle.setText(getString(R.string.receive_flow_gif_tbag));
		tvPhone = (TextView) findViewById(R.id.tvphone);
		tvtype = (TextView) findViewById(R.id.tvtype);
		tvProduct = (TextView) findViewById(R.id.tvflow_value);
		tvToastInfo = (TextView) findViewById(R.id.receive_toast);
		// The type line is always hidden on this screen.
		tvtype.setVisibility(View.GONE);
	}

	/**
	 * Expects the intent to carry extras. All three texts are filled only when FlowSize is
	 * non-empty, for example "30" gives "30M" in the product field. A missing Tel is concatenated
	 * as the text "null".
	 */
	private void parseIntentExtras() {
		Bundle bundle = this.getIntent().getExtras();
		strRecsend_id = bundle.getString("Recsend_Id");

		strFlowSize = bundle.getString("FlowSize");
		strTel = bundle.getString("Tel");

		if (strFlowSize != null && !strFlowSize.equals(""))
			tvToastInfo.setText(strFlowSize + "M"
					+ getString(R.string.receive_hava_deposit));

		if (strFlowSize != null && !strFlowSize.equals(""))
			tvPhone.setText(strTel + getString(R.string.receive_flow_giftbag));

		if (strFlowSize != null && !strFlowSize.equals(""))
			tvProduct.setText(strFlowSize + "M");

	}
}
