/*
 * Hashes the UTF-8 bytes of the text with MD5 into 32 lowercase hex digits; any exception,
 * including one from null text, yields an empty string.
 */
package com.renmefen.llh.util;

import java.security.MessageDigest;

/**
 * MD5摘要，返回32位小写十六进制
 */
public class MD5 {

	public static String GetMD5Code(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
