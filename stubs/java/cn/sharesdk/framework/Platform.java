// Stand-in for ShareSDK's Platform (share service): share() always completes, reported on the main thread.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;

public class Platform {

	public static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike ShareSDK, which sends the content to the platform and can report onError or onCancel,
	 * this stub sends nothing and only records the platform and params for tests.
	 */
	public void share(ShareParams sp) {
		ShareSDK.lastPlatform = this;
		ShareSDK.lastShareParams = sp;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}

	/** 分享内容,测试可用get(名)读回,如get("text") */
	public static class ShareParams {

		private final HashMap<String, String> values = new HashMap<String, String>();

		public String get(String key) {
			return values.get(key);
		}

		public void setTitle(String s) {
			values.put("title", s);
		}

		public void setTitleUrl(String s) {
			values.put("titleUrl", s);
		}

		public void setUrl(String s) {
			values.put("url", s);
		}

		public void setText(String s) {
			values.put("text", s);
		}

		public void setImageUrl(String s) {
			values.put("imageUrl", s);
		}

		public void setImagePath(String s) {
			values.put("imagePath", s);
		}

		public void setSite(String s) {
			values.put("site", s);
		}

		public void setSiteUrl(String s) {
			values.put("siteUrl", s);
		}
	}
}
