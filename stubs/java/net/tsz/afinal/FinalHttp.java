// Small working replacement for afinal's FinalHttp: downloads a URL to a file in a background thread, reporting through AjaxCallBack.
package net.tsz.afinal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns nothing here, so a started download cannot be stopped, whereas afinal's download
	 * returns an HttpHandler for that.
	 */
	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		handler.post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		Thread thread = new Thread() {
			public void run() {
				final File file = new File(target);
				int code = 0;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(10000);
					code = con.getResponseCode();
					if (code >= 300) {
						throw new java.io.IOException("HTTP " + code + " " + con.getResponseMessage());
					}
					final long count = con.getContentLength();
					InputStream in = con.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					long current = 0, last = System.currentTimeMillis();
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						current += n;
						if (System.currentTimeMillis() - last >= 1000) {
							last = System.currentTimeMillis();
							loading(callBack, count, current);
						}
					}
					out.close();
					in.close();
					con.disconnect();
					loading(callBack, count, current);
					handler.post(new Runnable() {
						public void run() {
							callBack.onSuccess(file);
						}
					});
				} catch (final Exception e) {
					file.delete();
					final int errorNo = code;
					handler.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, errorNo, e.toString());
						}
					});
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void loading(final AjaxCallBack<File> callBack, final long count, final long current) {
		handler.post(new Runnable() {
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}
}
