/*
 * Divides via BigDecimal values built from each double's string, rounding half up; div(2, 3, 2)
 * gives 0.67, and a zero v2 throws ArithmeticException.
 */
package com.renmefen.llh.util;

import java.math.BigDecimal;

/**
 * 精确的除法运算
 */
public class BigDecimalUtil {

	/** v1除以v2，结果四舍五入保留scale位小数 */
	public static double div(double v1, double v2, int scale) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
