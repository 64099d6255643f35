/*
 * Converts dp to whole pixels using the display density of the given context.
 */
package com.renmefen.llh.activity;

import android.content.Context;

/**
 * 屏幕密度换算
 */
public class DensityUtil {

	/** dp转px */
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the cast rounds to nearest: 10dp at density 1.55 gives 16.0, truncated
		// to 16.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
