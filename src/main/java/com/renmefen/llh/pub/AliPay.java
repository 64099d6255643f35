/*
 * Alipay helper used in three steps. genRequest builds the order string, and pay hands it to the
 * SDK's PayTask and returns its raw reply. parseResponse then splits that reply into status, memo
 * and result, which are kept on the instance for the getters.
 */
package com.renmefen.llh.pub;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付：生成订单信息，调用支付宝，解析返回结果
 * resultStatus: 9000成功 8000处理中 4000失败 6001取消 6002网络错误
 */
public class AliPay {

	private String resultStatus = "";
	private String result = "";
	private String memo = "";

	public static AliPay init() {
		return new AliPay();
	}

	/** 订单信息，price单位为元 */
	public String genRequest(String orderId, String subject, String body,
			String price, String notifyUrl) {
		// Builds key="value" pairs joined by &, for example out_trade_no="A1"&subject="...".
		return "out_trade_no=\"" + orderId + "\"&subject=\"" + subject
				+ "\"&body=\"" + body + "\"&total_fee=\"" + price
				+ "\"&notify_url=\"" + notifyUrl + "\"";
	}

	/** 阻塞调用，在后台线程中执行 */
	public String pay(Activity activity, String request) {
		// Passing true lets the SDK show its loading UI. The call returns only when the payment
		// flow ends.
		return new PayTask(activity).pay(request, true);
	}

	/** 解析 resultStatus={..};memo={..};result={..} */
	public void parseResponse(String raw) {
		resultStatus = getValue(raw, "resultStatus");
		memo = getValue(raw, "memo");
		result = getValue(raw, "result");
	}

	/**
	 * Takes the text between key={ and the next };, or the last } when no }; follows. It returns
	 * "" for null input, a missing key, or an end before the start. Example:
	 * resultStatus={9000};memo={};result={x} gives 9000, "" and x.
	 */
	private String getValue(String raw, String key) {
		if (raw == null)
			return "";
		int start = raw.indexOf(key + "={");
		if (start < 0)
			return "";
		// The +2 skips the = and { after the key.
		start += key.length() + 2;
		int end = raw.indexOf("};", start);
		if (end < 0)
			end = raw.lastIndexOf("}");
		return end < start ? "" : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
