// Stand-in for the WeChat SDK's PayReq (billing service): the pay request the app signs and sends.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
	public String extData;

	public boolean checkArgs() {
		String[] args = { appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign };
		for (String s : args) {
			if (s == null || s.length() == 0) {
				return false;
			}
		}
		return true;
	}
}
