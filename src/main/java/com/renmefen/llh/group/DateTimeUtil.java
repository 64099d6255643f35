/*
 * Countdown helpers that parse and format "yyyy-MM-dd HH:mm:ss" strings in the default locale.
 */
package com.renmefen.llh.group;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 团购倒计时用的时间计算，时间格式yyyy-MM-dd HH:mm:ss
 */
public class DateTimeUtil {

	/**
	 * A new formatter is built on each call, so no SimpleDateFormat instance, which is not
	 * thread-safe, is shared.
	 */
	private static SimpleDateFormat format() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}

	/** 剩余时间，已结束返回"0" */
	public static String getRemainTime(String now, String end) {
		try {
			// Null or unparsable input throws here and returns "0" below, the same result as an
			// end time at or before now.
			long diff = format().parse(end).getTime() - format().parse(now).getTime();
			if (diff <= 0)
				return "0";
			long seconds = diff / 1000;
			// Example: a 90061-second gap gives 1天1小时1分1秒.
			return seconds / 86400 + "天" + seconds % 86400 / 3600 + "小时"
					+ seconds % 3600 / 60 + "分" + seconds % 60 + "秒";
		} catch (Exception e) {
			return "0";
		}
	}

	/** 加一秒 */
	public static String getDateAddOneSecond(String date) {
		try {
			return format().format(new Date(format().parse(date).getTime() + 1000));
		} catch (Exception e) {
			// Unparsable input is returned unchanged.
			return date;
		}
	}
}
