/*
 * WeChat Pay helper. genRequest fills and signs a PayReq from a prepay id and extData and keeps it
 * on the instance. pay then sends that request through the app's shared WeChat API object.
 */
package com.renmefen.llh.pub;

import java.util.UUID;

import android.text.TextUtils;

import com.renmefen.llh.sys.LLH;
import com.renmefen.llh.util.MD5;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * 微信支付：用服务端返回的prepayId生成并签名PayReq，发给微信；
 * extData(支付完成后要打开的action)由wxapi.WXPayEntryActivity收回
 */
public class WXPay {

	private static final String APP_ID = "YOUR_WX_APP_ID";
	private static final String PARTNER_ID = "YOUR_WX_PARTNER_ID";
	private static final String API_KEY = "YOUR_WX_API_KEY";

	private PayReq req;

	public static WXPay init() {
		return new WXPay();
	}

	public boolean genRequest(String prepayId, String extData) {
		// Both inputs are required. Returning false here leaves req unset, so call pay only after
		// a true result.
		if (TextUtils.isEmpty(prepayId) || TextUtils.isEmpty(extData))
			return false;
		req = new PayReq();
		req.appId = APP_ID;
		req.partnerId = PARTNER_ID;
		req.prepayId = prepayId;
		// A random nonce of 32 hex chars, taken from a UUID with its dashes removed.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		// The timestamp is in seconds, not milliseconds.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.packageValue = "Sign=WXPay";
		req.extData = extData;
		// 参数按名称排序后加密钥做MD5
		req.sign = MD5.GetMD5Code("appid=" + req.appId + "&noncestr=" + req.nonceStr
				+ "&package=" + req.packageValue + "&partnerid=" + req.partnerId
				+ "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + API_KEY).toUpperCase();
		// The result of the SDK's own argument check is returned as the success value.
		return req.checkArgs();
	}

	public boolean pay() {
		return LLH.getWxApi().sendReq(req);
	}
}
