/*
 * Holds mutable static values shared across the app. It also provides zhuanRiQi, which reparses a
 * compact yyyyMMddHHmmss timestamp and returns it as yyyy-MM-dd HH:mm:ss.
 */
package com.renmefen.llh.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class GlobalVariable {
	public static float jiaoDu = 0f;
	public static float zhongJiangJiaoDu = 0f;
	
	public static int itemlevel = 0;
	//将时间代为格式yyyyMMddHHmmss转换为： yyyy-MM-dd HH:mm:ss
	public static String zhuanRiQi(String dateString) throws ParseException{
		// New formatter instances are made on each call because SimpleDateFormat is not
		// thread-safe. Both use the default locale and time zone.
		SimpleDateFormat formatDay = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat formatDay1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = formatDay.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatDay1.format(date);
	}
}
