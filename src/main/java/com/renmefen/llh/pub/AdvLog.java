/*
 * Debug and verbose logging where a null message is printed as the text "null" via String.valueOf.
 */
package com.renmefen.llh.pub;

import android.util.Log;

/**
 * 日志输出，消息为null时也可以打印
 */
public class AdvLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
