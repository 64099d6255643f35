/*
 * Reads and writes string settings in the private SharedPreferences file "LLH".
 */
package com.renmefen.llh.pub;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置文件读写，保存在SharedPreferences "LLH"中
 */
public class Config {

	private SharedPreferences sp;

	public Config(Context context) {
		sp = context.getSharedPreferences("LLH", Context.MODE_PRIVATE);
	}

	/** type 1: 字符串 */
	public void writeKey(String key, int type, String value) {
		// type is not used, and every value is stored as a string. commit writes synchronously.
		sp.edit().putString(key, value).commit();
	}

	/** 没有该键时返回"" */
	public String getStringKey(String key) {
		return sp.getString(key, "");
	}
}
