// Stand-in for ShareSDK (share service): hands out one Platform per name; nothing leaves the phone.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;

public class ShareSDK {

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	/** 测试可读:最后一次分享的平台与内容 */
	public static Platform lastPlatform;
	public static Platform.ShareParams lastShareParams;

	/**
	 * Empty here, unlike ShareSDK's, which initializes it.
	 */
	public static void initSDK(Context context) {
	}

	public static synchronized Platform getPlatform(String name) {
		Platform p = platforms.get(name);
		if (p == null) {
			p = new Platform(name);
			platforms.put(name, p);
		}
		return p;
	}

	public static Platform getPlatform(Context context, String name) {
		return getPlatform(name);
	}
}
