// Small working replacement for kobjects' Base64 (shipped with ksoap2): encodes bytes as one line of Base64.
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
