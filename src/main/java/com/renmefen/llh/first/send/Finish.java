/*
 * Shows the outcome screen after a send completes. It reads an optional received-flow size from
 * the launching intent and either shows it as a megabyte message or hides the result text. Back
 * starts Main and closes this screen, share captures a screen image and opens a share popup at the
 * bottom center, and history opens History on top. Two helpers turn payment result codes into a
 * message and set whether the share button is visible.
 */
package com.renmefen.llh.first.send;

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
import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.PubShare;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.sys.Main;

/**
 * FunctionDesc: 此页面为用户完成提交操作，并返回的界面，在此界面给用户提示操作结果，并给用户提供查看和分享的功能
 */
public class Finish extends Activity {

	/**
	 * Holds the runtime class's simple name and tags the AdvLog debug lines.
	 */
	private String TAG = this.getClass().getSimpleName();

	/** 返回按钮 */
	private LinearLayout llBack;
	/** 标题 */
	private TextView tvTitle;
	/** 历史按钮 */
	private ImageView tvHistory;
	/** 结果提示 */
	private TextView tvResult;
	/** 分享按钮 */
	private TextView tvShare;
	/** 接收流量大小 */
	private String strRecflowsize = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_send_finish);
		initial();
	}

	/**
	 * 初始化界面
	 */
	private void initial() {
		Intent itGetMsg = getIntent();
		if (null != itGetMsg) {
			// getStringExtra returns null when the "RecFlowSize" extra is absent, which is why the
			// check below tests for null as well as empty.
			strRecflowsize = itGetMsg.getStringExtra("RecFlowSize");
		}
		llBack = (LinearLayout) super.findViewById(R.id.ll_back);
		tvTitle = (TextView) super.findViewById(R.id.tv_title);
		tvHistory = (ImageView) super.findViewById(R.id.iv_history);
		tvResult = (TextView) super.findViewById(R.id.tv_result);
		tvShare = (TextView) super.findViewById(R.id.tv_share);
		// With no size, the result text is made INVISIBLE rather than GONE, so it still takes up
		// its space in the layout; otherwise the resource text is followed by the size and "M",
		// e.g. "512" ends the line with "512M".
		if(null == strRecflowsize || strRecflowsize.equals("")){
			tvResult.setVisibility(View.INVISIBLE);
		}else{
			tvResult.setText(getString(R.string.send_finish_info)+strRecflowsize+"M");
		}
		tvTitle.setText("完成");
		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts Main, then finish() removes this screen so pressing back from Main does
				// not return here.
				Intent intent = new Intent(Finish.this, Main.class);
				Finish.this.startActivity(intent);
				Finish.this.finish();
			}
		});
		tvShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AdvLog.d(TAG, "Call share module");
				// Util.getScreen receives the tapped share view, and the string it returns is
				// passed to PubShare as the image argument.
				String imgfile = Util.getScreen(v);
				PubShare ps = new PubShare(Finish.this, "10", getString(R.string.bank_send),
						"", imgfile);
				ps.showAtLocation((View) Finish.this.findViewById(R.id.tv_share),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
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

	/**
	 * 处理判断支付宝返回结果
	 * @param bundle
	 */
	private void parseAliPayResult(Bundle bundle) {
		AdvLog.d(TAG, bundle.getString("resultStatus"));
		// TextUtils.equals also handles a null status; only "9000" shows the share button, and any
		// status not listed leaves both the text and the button unchanged.
		if (TextUtils.equals(bundle.getString("resultStatus"), "9000")) {
			tvResult.setText("订单支付成功");
			tvShare.setVisibility(View.VISIBLE);
			
		} else if(TextUtils.equals(bundle.getString("resultStatus"), "8000")) {
			tvResult.setText("正在处理中");
			tvShare.setVisibility(View.INVISIBLE);
			
		} else if(TextUtils.equals(bundle.getString("resultStatus"), "6002")) {
			tvResult.setText("网络连接出错");
			tvShare.setVisibility(View.INVISIBLE);
			
		} else if(TextUtils.equals(bundle.getString("resultStatus"), "6001")) {
			tvResult.setText("用户取消付款");
			tvShare.setVisibility(View.INVISIBLE);
			
		} else if(TextUtils.equals(bundle.getString("resultStatus"), "4000")) {
			tvResult.setText("订单支付失败");
			tvShare.setVisibility(View.INVISIBLE);
			
		}
	}
	
	/**
	 * 处理判断微信支付返回结果
	 * @param bundle
	 */
	private void parseWxPayResult(Bundle bundle) {
		AdvLog.d(TAG, bundle.getString("errCode"));
		// Only errCode "0" shows the share button; "-1" and "-2" hide it, and any other code
		// changes nothing.
		if (TextUtils.equals(bundle.getString("errCode"), "0")) {
			tvResult.setText("订单支付成功");
			tvShare.setVisibility(View.VISIBLE);
		} else if(TextUtils.equals(bundle.getString("errCode"), "-1")) {
			tvResult.setText("订单支付失败");
			tvShare.setVisibility(View.INVISIBLE);
		} else if(TextUtils.equals(bundle.getString("errCode"), "-2")) {
			tvResult.setText("用户取消付款");
			tvShare.setVisibility(View.INVISIBLE);
		}
	}
	
}
