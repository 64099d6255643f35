/*
 * Receives WeChat SDK callbacks through LLH.getWxApi().handleIntent, both when created and when
 * relaunched with a new intent. For pay responses, it splits extData into an action and a type at
 * the last "&". It then starts an activity in this app with that action, passing the payment
 * result, and closes itself.
 */
package com.renmefen.llh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.sys.LLH;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLH.getWxApi().handleIntent(this.getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Store the new intent so that getIntent hands the latest one to handleIntent.
		setIntent(intent);
		LLH.getWxApi().handleIntent(getIntent(), this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		// 5: pay response type
		if (resp.getType() == 5) {
			PayResp payResp = (PayResp) resp;
			AdvLog.d(TAG, "Response extData: " + payResp.extData);
			AdvLog.d(TAG, "Response prepayId: "+payResp.prepayId);
			AdvLog.d(TAG, "Response errCode: "+payResp.errCode);
			AdvLog.d(TAG, "Response errStr: "+payResp.errStr);
			String sourceAct = payResp.extData;
			String typeInfo = "1";
			// Example: "com.a.PAY&2" gives action "com.a.PAY" and type "2". With no "&", the whole
			// string is the action and the type stays "1".
			if (payResp.extData.lastIndexOf("&") != -1) {
				sourceAct = payResp.extData.substring(0, payResp.extData.lastIndexOf("&"));
				typeInfo = payResp.extData.substring(payResp.extData.lastIndexOf("&") + 1);
			}

			Intent wxpayIn = new Intent(sourceAct);
			// Limits the action to this app's own activities.
			wxpayIn.setPackage(getPackageName());
			wxpayIn.putExtra("method", "wx");
			wxpayIn.putExtra("share_type", typeInfo);
			wxpayIn.putExtra("errCode", String.valueOf(payResp.errCode));
			wxpayIn.putExtra("prepayId", payResp.prepayId);
			wxpayIn.putExtra("prepayId", payResp.prepayId);
			startActivity(wxpayIn);
			// Closes this entry activity after forwarding the result.
			finish();
		}
	}

}
