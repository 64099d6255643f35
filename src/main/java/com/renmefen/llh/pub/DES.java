/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using Base64 text outside
 * and UTF-8 bytes inside.
 */
package com.renmefen.llh.pub;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import android.util.Base64;

/**
 * 请求参数的DES加解密(DES/CBC/PKCS5Padding，结果为Base64)，与服务端共用
 */
public class DES {

	private static final String KEY = "LLH2014K";

	/**
	 * Both the key and the IV are the UTF-8 bytes of KEY. DESKeySpec reads the first 8 bytes, and
	 * a DES IV must be exactly 8 bytes.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(KEY.getBytes("utf-8"))),
				new IvParameterSpec(KEY.getBytes("utf-8")));
		return cipher;
	}

	public static String encryptDES(String text) throws Exception {
		// NO_WRAP keeps the Base64 output on one line.
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(
				text.getBytes("utf-8")), Base64.NO_WRAP);
	}

	public static String decryptDES(String text) throws Exception {
		// DEFAULT decoding accepts line breaks. A wrong key or bad padding makes doFinal throw.
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(
				Base64.decode(text, Base64.DEFAULT)), "utf-8");
	}
}
