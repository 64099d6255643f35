// Stand-in for the WeChat SDK's PayResp (billing service): the pay result with the request's prepayId and extData.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	public static final int TYPE = 5;

	public String prepayId;
	public String extData;

	public int getType() {
		return TYPE;
	}
}
