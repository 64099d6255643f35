/*
 * Tests the SlidingActivity home screen, built by newerHome with a phone or null, along with the
 * side menu screens it opens and the business hall list. Covered are: login by an SMS code read
 * from the server's outbox; the flow warning set in SystemSetActivity; the QR image decoded with
 * ZXing; the update check; FAQ and feedback lists; and the hall search. next waits for an activity
 * to be started, and menu opens the side menu only while Util.blShowMenu is false, so several
 * entries can be tapped in a row. rows reads one field from each list row through the unwrapped
 * adapter.
 */
package com.renmefen.llh.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.renmefen.llh.AppTest;
import com.renmefen.llh.LoginActivity;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.LocalBusinessHallActivity;
import com.renmefen.llh.activity.main.SlidingActivity;
import com.renmefen.llh.erweima.TweCodeActivity;
import com.renmefen.llh.util.Util;
import com.renmefen.llh.util.VersionUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The newer version's login by SMS code and the side menu's screens: settings, QR code, update, FAQ, feedback; the business halls. */
public class NewerMenuTest extends AppTest {

	/**
	 * Waits until the activity has started another, then returns and consumes that intent.
	 */
	private static Intent next(Activity a) throws InterruptedException {
		Intent[] i = new Intent[1];
		until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	/** Opens the side menu if closed and taps an entry; returns the screen it starts. */
	private static <T extends Activity> T menu(SlidingActivity home, int entry, Class<T> screen) throws InterruptedException {
		// btn_set is clicked only while Util.blShowMenu is false, so a menu left open by an
		// earlier tap is not clicked again.
		if (!Util.blShowMenu) {
			click(home, R.id.btn_set);
		}
		click(home, entry);
		return Robolectric.buildActivity(screen, next(home)).setup().get();
	}

	/** The texts of one field of a list's rows. */
	private static List<String> rows(Activity a, int listId, int fieldId) {
		ListView lv = a.findViewById(listId);
		// Header and footer views are left out by unwrapping a HeaderViewListAdapter. Each row is
		// then built by getView without a recycled view.
		ListAdapter adapter = lv.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, lv).findViewById(fieldId)).getText().toString());
		}
		return texts;
	}

	/**
	 * Takes the text between the first '[' and ']' of the last SMS to the phone.
	 */
	private static String code(String phone) {
		String sms = server.state.last(phone).text;
		return sms.substring(sms.indexOf('[') + 1, sms.indexOf(']'));
	}

	@Test
	public void logInWithTheCodeFromTheOutbox() throws Exception {
		SlidingActivity home = newerHome(null);
		click(home, R.id.tv_login);
		Intent started = next(home);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		type(login, R.id.edt_phone, "13900000009");
		click(login, R.id.btn_code);
		toast("验证码已发送，会在收到短信后自动填写，在5分钟内输入有效");
		Button btnCode = login.findViewById(R.id.btn_code);
		// After a code is sent, the button shows a countdown ending in ")重新获取" and cannot be
		// clicked.
		assertTrue(btnCode.getText().toString().endsWith(")重新获取"));
		assertFalse(btnCode.isClickable());
		type(login, R.id.edt_code, code("13900000009"));
		click(login, R.id.btn_login);
		// An unknown phone is refused even with the right code, and the progress bar is GONE
		// afterwards.
		toast("手机号不存在");
		assertEquals(View.GONE, login.findViewById(R.id.pb_loading).getVisibility());

		type(login, R.id.edt_phone, "13800000002");
		click(login, R.id.btn_code);
		// Waits for the SMS to reach the outbox before reading its code.
		until(() -> server.state.last("13800000002") != null);
		// A wrong code is picked to differ from the real one.
		type(login, R.id.edt_code, "000000".equals(code("13800000002")) ? "111111" : "000000");
		click(login, R.id.btn_login);
		toast("验证码不正确");
		type(login, R.id.edt_code, code("13800000002"));
		click(login, R.id.btn_login);
		toast("登录成功");
		assertTrue(login.isFinishing());
		// Success finishes the login screen and saves the phone under "phone" in the "llh"
		// preferences.
		assertEquals("13800000002", login.getSharedPreferences("llh", 0).getString("phone", ""));
		// The home screen gets RESULT_CANCELED with no data, and tv_usedflow then reads 300.00.
		shadowOf(home).receiveResult(started, Activity.RESULT_CANCELED, null);
		until(() -> home.findViewById(R.id.tv_usedflow) != null);
		assertEquals("300.00", ((TextView) home.findViewById(R.id.tv_usedflow)).getText().toString());
	}

	@Test
	public void theFlowWarningSetInTheSettingsShowsOnTheHomePage() throws Exception {
		SystemSetActivity set = menu(newerHome("13800000001"), R.id.rl_systemset, SystemSetActivity.class);
		((ToggleButton) set.findViewById(R.id.btn_slipswitch)).setChecked(true);
		type(set, R.id.et_jjshuzhi, "100");
		newerHome("13800000001");
		toast("您本月的流量使用已达到100M");
		// A fresh settings screen still shows the switch on and 100, so both values are kept.
		SystemSetActivity again = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
		assertTrue(((ToggleButton) again.findViewById(R.id.btn_slipswitch)).isChecked());
		assertEquals("100", ((TextView) again.findViewById(R.id.et_jjshuzhi)).getText().toString());
	}

	@Test
	public void theQrCodeHoldsTheDownloadUrl() throws Exception {
		SlidingActivity home = newerHome(null);
		click(home, R.id.btn_set);
		click(home, R.id.rl_cqr);
		TweCodeActivity qr = Robolectric.buildActivity(TweCodeActivity.class, next(home)).setup().get();
		Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		// Reads the bitmap's pixels in row order into width × height ints, as RGBLuminanceSource
		// expects.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
		// The QR code decodes to the APK's download URL on the server.
		assertEquals(server.url("/files/llh.apk"), text);
	}

	@Test
	public void checkForUpdatesDownloadsTheNewerFileAndTheServerLogsIt() throws Exception {
		// External storage is reported as mounted before the update check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SlidingActivity home = newerHome("13800000001");
		click(home, R.id.btn_set);
		click(home, R.id.rl_checkupdate);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// With the seeded entry unchanged, the check answers that this is the latest release.
		assertEquals("您已经是最新版本了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		JSONObject v = server.state.seed.getJSONObject("versions").getJSONObject("1");
		// Raising entry "1" to 1.1 makes the next check offer an update. finally sets it back to
		// 1.0 and drops the download log.
		v.put("version", "1.1");
		try {
			click(home, R.id.rl_checkupdate);
			until(() -> "您有新版本,需要立即更新吗？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			until(() -> v.has("downloads"));
			// Accepting the update makes the server log a download under the logged-in phone.
			assertEquals("13800000001", v.getJSONArray("downloads").getJSONObject(0).getString("mobile"));
			// When the download is done, VersionUpdate.pBar is null and notification 0 has been
			// posted.
			assertNull(VersionUpdate.pBar);
			assertNotNull(shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
		} finally {
			v.put("version", "1.0").remove("downloads");
		}
	}

	@Test
	public void faqFeedbackAndHallSearch() throws Exception {
		SlidingActivity home = newerHome("13800000001");
		UserHelpActivity help = menu(home, R.id.rl_question, UserHelpActivity.class);
		// The FAQ list is awaited until it has three rows; the first is checked by text.
		until(() -> rows(help, R.id.lv_problems, R.id.help_problem).size() == 3);
		assertEquals("Q: 流量银行里的流量会过期吗？", rows(help, R.id.lv_problems, R.id.help_problem).get(0));

		GiveFeedbackActivity feedback = menu(home, R.id.rl_feedback, GiveFeedbackActivity.class);
		// An empty feedback is refused; once text is typed, it is accepted and then appears in the
		// feedback list.
		click(feedback, R.id.btn_sendfb);
		toast("请输入反馈意见后在发送!");
		type(feedback, R.id.input_fbcontent, "首页能显示本月剩余天数吗？");
		click(feedback, R.id.btn_sendfb);
		toast("反馈意见提交成功");
		until(() -> rows(feedback, R.id.lv_feedback, R.id.feed_question).contains("首页能显示本月剩余天数吗？"));

		click(home, R.id.btn_loadyy_hall);
		LocalBusinessHallActivity halls = Robolectric.buildActivity(LocalBusinessHallActivity.class, next(home)).setup().get();
		// Four halls are listed before any search.
		until(() -> rows(halls, R.id.lv_yyhalllist, R.id.title).size() == 4);
		type(halls, R.id.et_inputcontent, "西");
		click(halls, R.id.btn_query);
		until(() -> rows(halls, R.id.lv_yyhalllist, R.id.title).size() == 3);
		// Searching 西 leaves three halls in this order, including 望京营业厅, whose title lacks 西, so
		// the match is not on the title alone.
		assertEquals(Arrays.asList("西苑营业厅", "西单营业厅", "望京营业厅"), rows(halls, R.id.lv_yyhalllist, R.id.title));
		type(halls, R.id.et_inputcontent, "东直门");
		click(halls, R.id.btn_query);
		// A query with no match shows the no-result prompt.
		until(() -> "没有找到您想要的信息".equals(((TextView) halls.findViewById(R.id.tv_prompt)).getText().toString()));
	}
}
