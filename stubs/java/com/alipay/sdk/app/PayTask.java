// Stand-in for the Alipay SDK's PayTask (billing service): pay() answers cancelled (6001) unless a test called
// PayTask.setPaidForTest(true); paid, it posts the trade's success to the order's notify_url first, as Alipay's server would.
package com.alipay.sdk.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paid = false;

	/** 测试专用:让之后的支付宝支付成功(true)或取消(false) */
	public static void setPaidForTest(boolean p) {
		paid = p;
	}

	/**
	 * The activity is ignored here; the real PayTask shows Alipay's payment screen from it.
	 */
	public PayTask(Activity activity) {
	}

	/** 阻塞调用,不可在主线程 */
	public String pay(String orderInfo, boolean showLoading) {
		if (!paid) {
			return "resultStatus={6001};memo={用户取消};result={}";
		}
		try {
			String form = "out_trade_no=" + URLEncoder.encode(value(orderInfo, "out_trade_no"), "utf-8")
					+ "&trade_status=TRADE_SUCCESS";
			HttpURLConnection con = (HttpURLConnection) new URL(value(orderInfo, "notify_url")).openConnection();
			con.setConnectTimeout(5000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(form.getBytes("utf-8"));
			os.close();
			int code = con.getResponseCode();
			con.disconnect();
			if (code != 200) {
				throw new java.io.IOException("HTTP " + code);
			}
		} catch (Exception e) {
			return "resultStatus={6002};memo={网络连接出错};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "}";
	}

	/** 从 key="value"&key="value" 中取值 */
	private static String value(String orderInfo, String key) {
		for (String pair : orderInfo.split("&")) {
			if (pair.startsWith(key + "=")) {
				String v = pair.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return "";
	}
}
