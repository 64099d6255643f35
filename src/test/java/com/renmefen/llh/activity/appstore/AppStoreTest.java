/*
 * Checks the app store screen against the server's app seed: tab lists and their paging, a full
 * download into external storage, cancelling a download in progress, and the errors for a missing
 * file or missing storage. `open` gives each test a logged-in user and mounted storage; `tab`
 * starts the store on first use, switches tabs and waits for rows. Downloads are followed through
 * the notification manager's content intent, which opens `DownLoadManager`.
 */
package com.renmefen.llh.activity.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.util.Util;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The app store as the host starts it: the four tabs, downloading an app and cancelling a download. */
public class AppStoreTest extends AppTest {

	static final String USER = "13912341801";
	/**
	 * Built lazily by the first `tab` call; JUnit makes a new test instance per method, so each
	 * test starts its own store.
	 */
	AppStoreActivity store;

	@Before
	public void open() throws Exception {
		// The server state outlives a single test, so the user is only added when absent.
		if (!server.state.users.containsKey(USER))
			server.state.users.put(USER, new JSONObject(server.state.seed.getJSONObject("newuser").toString()).put("phone", USER));
		// The store is started directly rather than through login, so the phone it uses is set
		// here.
		Util.phone = USER;
		// Mounted storage is needed for downloads to write their files; one test then removes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Shows the tab (starting the store as the host does) and waits for its list to hold rows. */
	private ListView tab(int tabId, int listId) throws InterruptedException {
		if (store == null)
			store = Robolectric.buildActivity(AppStoreActivity.class).setup().get();
		click(store, tabId);
		until(() -> store.findViewById(listId) != null && rows(store.findViewById(listId)) > 0);
		return store.findViewById(listId);
	}

	private static int rows(ListView l) {
		// The adapter counts the "load more" footer, so it is subtracted to get app rows.
		return l.getAdapter().getCount() - l.getFooterViewsCount();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void eachTabListsItsAppsAndPages() throws Exception {
		for (int t = 1; t <= 4; t++)
			for (int i = 0; i < 20; i++)
				server.state.seed.getJSONArray("apps").put(new JSONObject().put("appid", "39" + t + i).put("apptype", "" + t).put("appname", "测试" + t + "-" + i)
						.put("apppicpath", "/files/g" + i + ".png").put("appsize", "1.0").put("apkname", "g" + i + ".apk").put("app_point", 1));
		int[][] tabs = { { R.id.tv_tab_game, R.id.lv_game }, { R.id.tv_tab_video, R.id.lv_video }, { R.id.tv_tab_application, R.id.lv_application },
				{ R.id.tv_tab_other, R.id.lv_other } };
		String[] first = { "欢乐斗地主", "爱看视频", "手机天气", "手电筒 1.2MB 2" };
		for (int t = 0; t < 4; t++) {
			ListView l = tab(tabs[t][0], tabs[t][1]);
			View row = l.getAdapter().getView(0, null, l);
			// Compares only a prefix of "name size points". Most tabs check just the first app's
			// name, but the last tab checks all three fields.
			assertEquals(first[t], (text(row, R.id.app_name) + " " + text(row, R.id.app_size) + " " + text(row, R.id.down_getjf)).substring(0, first[t].length()));
			assertEquals(20, rows(l));
			// Index 20 is the footer after the first 20 rows; clicking it loads the next page,
			// which brings the tab to 22 rows, the last being the final added app.
			l.getAdapter().getView(20, null, l).performClick();
			until(() -> rows(l) == 22);
			assertEquals("测试" + (t + 1) + "-19", text(l.getAdapter().getView(21, null, l), R.id.app_name));
		}
	}

	@Test
	public void downloadAnAppThenTheSameAppIsRefused() throws Exception {
		ListView list = tab(R.id.tv_tab_application, R.id.lv_application);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.app_zjf).performClick();
		toast("手机天气加入下载列表");
		toast("应用下载成功!");
		File apk = new File(Environment.getExternalStorageDirectory(), "tianqi.apk");
		// The downloaded file must match the served apk's 1646 bytes, and the server must have
		// recorded this user downloading app 33001.
		assertEquals(1646, apk.length());
		assertTrue(server.state.downloads.stream().anyMatch(o -> (o.optString("phone") + o.optString("appid")).equals(USER + "33001")));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download manager is opened from the intent saved in the download's notification, as
		// a tap on the notification would.
		DownLoadManager m = Robolectric.buildActivity(DownLoadManager.class,
				shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
		ListView downs = m.findViewById(R.id.lv_downlist);
		// The finished download is the list's last row.
		View done = downs.getAdapter().getView(downs.getAdapter().getCount() - 1, null, downs);
		assertEquals("手机天气 100% 完成", text(done, R.id.app_name) + " " + text(done, R.id.point_values) + " " + text(done, R.id.btn_click));
		list.getAdapter().getView(0, null, list).findViewById(R.id.app_zjf).performClick();
		// Asking again for an app already downloaded is refused with a toast.
		toast("该应用已在下载中...");
	}

	@Test
	public void cancelARunningDownload() throws Exception {
		ListView list = tab(R.id.tv_tab_other, R.id.lv_other);
		list.getAdapter().getView(1, null, list).findViewById(R.id.app_zjf).performClick();
		// only the notification is shown: the file is read once the main looper runs again
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs main-looper tasks one at a time only until the notification appears, so the
		// download is caught before it progresses.
		while (shadowOf(nm).getAllNotifications().isEmpty())
			shadowOf(Looper.getMainLooper()).runOneTask();
		DownLoadManager m = Robolectric.buildActivity(DownLoadManager.class,
				shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).create().get();
		ListView downs = m.findViewById(R.id.lv_downlist);
		int n = downs.getAdapter().getCount();
		View running = downs.getAdapter().getView(n - 1, null, downs);
		assertEquals("二维码扫描 等待中 取消", text(running, R.id.app_name) + " " + text(running, R.id.point_values) + " " + text(running, R.id.btn_click));
		running.findViewById(R.id.btn_click).performClick();
		// Cancelling removes the row from the list at once.
		assertEquals(n - 1, downs.getAdapter().getCount());
		File apk = new File(Environment.getExternalStorageDirectory(), "saoma.apk");
		// the download's threads have ended and what they posted has run
		until(() -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().values().stream()
				.noneMatch(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().startsWith(DownLoadApp.class.getName()))));
		// After the download's threads end, no file is left and the server has recorded no
		// download of app 34002.
		assertFalse(apk.exists());
		assertFalse(server.state.downloads.stream().anyMatch(o -> o.optString("appid").equals("34002")));
	}

	@Test
	public void aDownloadWithoutTheFileOrTheCardSaysWhy() throws Exception {
		// Points seed app 6's apk at a file name the server cannot serve, which the first app of
		// the last tab then fails to fetch.
		server.state.seed.getJSONArray("apps").getJSONObject(6).put("apkname", "gone.apk");
		ListView list = tab(R.id.tv_tab_other, R.id.lv_other);
		list.getAdapter().getView(0, null, list).findViewById(R.id.app_zjf).performClick();
		toast("网络连接超时，请稍候再试");
		// With the storage removed, a download stops before contacting the server.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ListView video = tab(R.id.tv_tab_video, R.id.lv_video);
		video.getAdapter().getView(0, null, video).findViewById(R.id.app_zjf).performClick();
		toast("客户端没有安装SD卡");
		// Neither failed attempt may leave a download record for apps 34001 or 32001.
		assertFalse(server.state.downloads.stream().anyMatch(o -> o.optString("appid").matches("34001|32001")));
	}
}
