/*
 * Forwards to pub.DES.encryptDES, passing its result and exceptions through unchanged.
 */
package com.renmefen.llh.util;

/**
 * 新版的DES加密，与pub.DES同一算法和密钥
 */
public class DES {

	public static String encryptDES(String text) throws Exception {
		return com.renmefen.llh.pub.DES.encryptDES(text);
	}
}
