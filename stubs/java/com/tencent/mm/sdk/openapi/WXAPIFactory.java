// Stand-in for the WeChat SDK (billing service): a pay request answers unpaid (errCode -2) unless a test called
// WXAPIFactory.setPaidForTest(true); paid, it first tells the payment server (GET /pay/wx?prepay_id=..., the back-end
// stand-in plays WeChat's server). The answer reaches the app as from WeChat: <package>.wxapi.WXPayEntryActivity is started.
package com.tencent.mm.sdk.openapi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private static volatile boolean paid = false;
	/** registerApp登记过的appId，按先后(向微信登记本应用) */
	public static final java.util.List<String> registered = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/** 测试专用:让之后的微信支付成功(true)或取消(false) */
	public static void setPaidForTest(boolean p) {
		paid = p;
	}

	/**
	 * The appId is ignored here, whereas the WeChat SDK ties the created API to it.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context.getApplicationContext());
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return createWXAPI(context, appId);
	}

	private static class Api implements IWXAPI {

		private final Context context;

		Api(Context context) {
			this.context = context;
		}

		public boolean registerApp(String appId) {
			registered.add(appId);
			return true;
		}

		/**
		 * Always true here, whereas the WeChat SDK checks whether the WeChat app is installed on
		 * the device.
		 */
		public boolean isWXAppInstalled() {
			return true;
		}

		public boolean isWXAppSupportAPI() {
			return true;
		}

		/**
		 * A fixed value here, whereas the WeChat SDK reads it from the installed WeChat app.
		 */
		public int getWXAppSupportAPI() {
			return 0x21050001;
		}

		public boolean sendReq(BaseReq req) {
			// Only a PayReq is accepted here, whereas the WeChat SDK also sends other request
			// types such as shares.
			if (!(req instanceof PayReq) || !req.checkArgs()) {
				return false;
			}
			final PayReq pay = (PayReq) req;
			new Thread() {
				public void run() {
					int errCode = -2;
					String errStr = null;
					if (paid) {
						try {
							HttpURLConnection con = (HttpURLConnection) new URL("http://"
									+ System.getProperty("llh.server", "127.0.0.1:8080") + "/pay/wx?prepay_id="
									+ URLEncoder.encode(pay.prepayId, "utf-8")).openConnection();
							con.setConnectTimeout(5000);
							int code = con.getResponseCode();
							con.disconnect();
							if (code != 200) {
								throw new java.io.IOException("HTTP " + code);
							}
							errCode = 0;
						} catch (Exception e) {
							errCode = -1;
							errStr = e.toString();
						}
					}
					final Intent intent = new Intent();
					intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("wx_resp_type", PayResp.TYPE);
					intent.putExtra("wx_errCode", errCode);
					intent.putExtra("wx_errStr", errStr);
					intent.putExtra("wx_prepayId", pay.prepayId);
					intent.putExtra("wx_extData", pay.extData);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							context.startActivity(intent);
						}
					});
				}
			}.start();
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra("wx_resp_type", 0) != PayResp.TYPE) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra("wx_errCode", -1);
			resp.errStr = intent.getStringExtra("wx_errStr");
			resp.prepayId = intent.getStringExtra("wx_prepayId");
			resp.extData = intent.getStringExtra("wx_extData");
			handler.onResp(resp);
			return true;
		}
	}
}
