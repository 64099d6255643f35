// Small working replacement for afinal's FinalBitmap: loads URL images into ImageViews in the background.
package net.tsz.afinal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

public class FinalBitmap {

	private static FinalBitmap instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalBitmap");
			t.setDaemon(true);
			return t;
		}
	});
	/** 每个ImageView最后一次要显示的URL,列表行复用时只显示最新的 */
	private final Map<ImageView, String> latest = new WeakHashMap<ImageView, String>();
	private int loadfailImage;

	public static synchronized FinalBitmap create(Context context) {
		if (instance == null) {
			instance = new FinalBitmap();
		}
		return instance;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	/**
	 * Unlike afinal, which keeps memory and disk caches, this stub downloads and decodes the full
	 * image on every call, with no cache or resizing.
	 */
	public void display(final ImageView imageView, final String url) {
		latest.put(imageView, url);
		pool.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(10000);
					InputStream in = con.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					con.disconnect();
				} catch (Exception e) {
					Log.w("FinalBitmap", url + ": " + e);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						if (url != latest.get(imageView)) {
							return;
						}
						if (result != null) {
							imageView.setImageBitmap(result);
						} else if (loadfailImage != 0) {
							imageView.setImageResource(loadfailImage);
						}
					}
				});
			}
		});
	}
}
