/*
 * Covers the mine tab's record screens, points, gifts, help, feedback, about and the update
 * download. login replaces the user object in server.state with a fresh one and makes it the
 * logged-in user; tests then put record arrays onto that object or append gift logs to
 * server.state.boxLogs, and open each screen through its entry in Main's mine tab. Lists page ten
 * rows at a time with a footer that loads the next page, which rows, more and search drive.
 * Changes to the shared seed are undone in finally blocks.
 */
package com.renmefen.llh.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Util;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.sys.Main;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The mine tab's records, points, gifts, help, feedback, about and update screens. */
public class RecordsTest extends AppTest {

	/** A new user of this test, logged in as LoginActivity does. */
	private JSONObject login(String phone) throws Exception {
		// put replaces any earlier object for the number, so each call starts with no records,
		// cfnums 0 and point 0.
		JSONObject u = new JSONObject().put("phone", phone).put("pwd", "123456").put("uid", phone).put("cfnums", "0").put("point", "0");
		server.state.users.put(phone, u);
		new Config(RuntimeEnvironment.getApplication()).writeKey("phone", 1, phone);
		Variable.SYS_MOBILE = phone;
		return u;
	}

	/** Opens Main's mine tab, clicks the entry and starts the screen it opens. */
	private static <T extends Activity> T open(int entry, Class<T> c) throws Exception {
		// A new Main is built for every screen opened.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.mine_layout);
		// Runs the tab switch's posted work before the last content child is taken as the mine
		// tab.
		shadowOf(main.getMainLooper()).idle();
		ViewGroup content = main.findViewById(R.id.content);
		content.getChildAt(content.getChildCount() - 1).findViewById(entry).performClick();
		return Robolectric.buildActivity(c, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Waits until the list holds n rows besides its footer, and returns the rows' adapter. */
	private static ListAdapter rows(Activity a, int id, int n) throws Exception {
		ListView lv = a.findViewById(id);
		// getCount includes the footer, so it is subtracted; for 10 records and a footer getCount
		// is 11.
		until(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == n);
		return lv.getAdapter();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Loads the next page by the list's footer. */
	private static void more(Activity a, int id) {
		ListView lv = a.findViewById(id);
		// The footer is the last adapter position; clicking a freshly built footer view asks for
		// the next page.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
	}

	private static void search(Activity a, String words) {
		type(a, R.id.et_serach, words);
		// iv_clear is clicked after the words are typed; the tests then expect the list filtered
		// by those words.
		click(a, R.id.iv_clear);
	}

	@Test
	public void ledgerLuckAndLevelTablesShowRowsSearchAndPage() throws Exception {
		JSONObject u = login("13912341201");
		JSONArray fortune = new JSONArray(), lucks = new JSONArray();
		// Twelve rows each: fortune row 3 is the only withdrawal, at -5, and luck row 5 is the
		// only one of type "1".
		for (int i = 1; i <= 12; i++) {
			fortune.put(new JSONObject().put("process_time", String.format("201411%02d100000", i)).put("reason", i == 3 ? "取出流量" : "存入流量")
					.put("flow_size", i == 3 ? "-5" : "10").put("balance", "" + i));
			lucks.put(new JSONObject().put("send_time", String.format("201412%02d100000", i)).put("gjtype", i == 5 ? "抢流量" : "刮刮卡")
					.put("type", i == 5 ? "1" : "2").put("prize", "" + i));
		}
		u.put("fortune", fortune).put("lucks", lucks);

		Bank b = open(R.id.bank_layout, Bank.class);
		ListAdapter rows = rows(b, R.id.lvhistory, 10);
		// Newest first: row 0 is day 12, whose time 20141112100000 shows as 2014-11-12 10:00:00.
		assertEquals("2014-11-12 10:00:00", text(rows.getView(0, null, null), R.id.time));
		// the header row spans the rows' width
		View root = b.getWindow().getDecorView();
		// Lays out the window at 480 by 800 so the views get real widths before they are compared.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		assertEquals(b.findViewById(R.id.lvhistory).getWidth(), ((ViewGroup) b.findViewById(R.id.title_layout)).getChildAt(0).getWidth());
		// The footer loads rows 11 and 12.
		more(b, R.id.lvhistory);
		rows(b, R.id.lvhistory, 12);
		search(b, "取出");
		// Only the day-3 withdrawal matches.
		rows = rows(b, R.id.lvhistory, 1);
		assertEquals("-5", text(rows.getView(0, null, null), R.id.gprs));
		search(b, "好友赠送");
		// A search with no match shows the not-found prompt instead of rows.
		until(() -> text(b.getWindow().getDecorView(), R.id.tv_prompt).equals("没有找到您想要的信息"));

		Luck l = open(R.id.rl_myluck, Luck.class);
		rows(l, R.id.lvhistory, 10);
		more(l, R.id.lvhistory);
		rows(l, R.id.lvhistory, 12);
		search(l, "抢流量");
		// No popup window is open after the search.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		rows = rows(l, R.id.lvhistory, 1);
		// The prize of row 5 shows as "5M".
		assertEquals("5M", text(rows.getView(0, null, null), R.id.result));

		Level lv = open(R.id.level, Level.class);
		// The level list has four grades; the check reads the last one.
		assertEquals("钻石会员", text(rows(lv, R.id.lv_list, 4).getView(3, null, null), R.id.tv_gradename));
	}

	@Test
	public void pointsShowBalanceThisMonthsRowsAndRules() throws Exception {
		// Today's time in the server's format, so two rows count as this month and the 20141101
		// row does not.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		login("13912341202").put("point", "88").put("points", new JSONArray()
				.put(new JSONObject().put("jfabstract", "兑换流量").put("process_time", now).put("income", "-20"))
				.put(new JSONObject().put("jfabstract", "分享").put("process_time", now).put("income", "30"))
				.put(new JSONObject().put("jfabstract", "分享").put("process_time", "20141101100000").put("income", "7")));
		String rules = server.state.seed.getJSONObject("pointcontent").getString("1");

		JiFenActivity j = open(R.id.point_layout, JiFenActivity.class);
		until(() -> text(j.getWindow().getDecorView(), R.id.tv_instructions).equals(rules));
		until(() -> text(j.getWindow().getDecorView(), R.id.myjf_xyjfz).equals("88"));
		// This month's income is 30 and its spending 20, shown without the sign of -20.
		assertEquals("30", text(j.getWindow().getDecorView(), R.id.tv_byzsrjf));
		assertEquals("20", text(j.getWindow().getDecorView(), R.id.tv_byzzcjf));

		click(j, R.id.rl_jifengjl);
		JiFenDetatilActivity d = Robolectric.buildActivity(JiFenDetatilActivity.class, shadowOf(j).getNextStartedActivity()).setup().get();
		// The detail lists only this month's two rows, the -20 first.
		assertEquals("-20", text(rows(d, R.id.jidetail_list, 2).getView(0, null, null), R.id.tv_jifengzhi));

		click(d, R.id.hasno_hgetjf);
		JiFenInstructions i = Robolectric.buildActivity(JiFenInstructions.class, shadowOf(d).getNextStartedActivity()).setup().get();
		until(() -> text(i.getWindow().getDecorView(), R.id.tv_instructions).equals(rules));

		// with no rules to show, the points still show
		server.state.seed.getJSONObject("pointcontent").remove("1");
		try {
			JiFenActivity k = open(R.id.point_layout, JiFenActivity.class);
			finishTasks(holdTasks());
			assertEquals(View.VISIBLE, k.findViewById(R.id.sv_detail).getVisibility());
			assertEquals("88", text(k.getWindow().getDecorView(), R.id.myjf_xyjfz));
		} finally {
			server.state.seed.getJSONObject("pointcontent").put("1", rules);
		}
	}

	@Test
	public void giftRecordsSearchPageAndThreadTakesAMessage() throws Exception {
		login("13912341204");
		login("13912341203");
		// Eleven gifts from the logged-in user, each with one message; only gift 4 has the other
		// box name.
		for (int i = 1; i <= 11; i++) {
			server.state.boxLogs.add(new JSONObject().put("log_id", "g" + i).put("mobile", "13912341203").put("terminal", "13912341204")
					.put("box_name", i == 4 ? "生日礼盒" : "惊喜礼盒").put("size", "10").put("flow_name", "10M").put("box_content", "你好")
					.put("box_time", String.format("201501%02d100000", i)).put("msgs", new JSONArray()
							.put(new JSONObject().put("content", "你好").put("create_time", "20150101100000").put("create_man", "13912341203"))));
		}
		PresentList l = open(R.id.present_layout, PresentList.class);
		rows(l, R.id.lvhistory, 10);
		more(l, R.id.lvhistory);
		rows(l, R.id.lvhistory, 11);
		search(l, "生日");
		// The one match shows the receiving number.
		assertEquals("13912341204", text(rows(l, R.id.lvhistory, 1).getView(0, null, null), R.id.who));

		((ListView) l.findViewById(R.id.lvhistory)).performItemClick(null, 0, 0);
		PresentDetail d = Robolectric.buildActivity(PresentDetail.class, shadowOf(l).getNextStartedActivity()).setup().get();
		rows(d, R.id.lv_message, 1);
		// The posted message becomes the thread's second row.
		type(d, R.id.input_fbcontent, "谢谢你的礼物");
		click(d, R.id.btn_sendfb);
		toast("留言成功");
		assertEquals("谢谢你的礼物", text(rows(d, R.id.lv_message, 2).getView(1, null, null), R.id.tv_rcontent));
		// 101 characters are refused with the invalid-content toast.
		type(d, R.id.input_fbcontent, "长".repeat(101));
		click(d, R.id.btn_sendfb);
		toast("您输入的内容不合法请重新输入");
	}

	@Test
	public void aGiftThreadsNextPageComesBelowTheFirst() throws Exception {
		login("13912341206");
		login("13912341205");
		// Eleven messages in one thread: the first page shows ten and the footer adds the eleventh
		// below them.
		JSONArray msgs = new JSONArray();
		for (int i = 1; i <= 11; i++) {
			msgs.put(new JSONObject().put("content", "留言" + i).put("create_time", String.format("201501%02d100000", i)).put("create_man", "13912341205"));
		}
		server.state.boxLogs.add(new JSONObject().put("log_id", "t1").put("mobile", "13912341205").put("terminal", "13912341206").put("box_name", "惊喜礼盒")
				.put("size", "10").put("flow_name", "10M").put("box_content", "你好").put("box_time", "20150101100000").put("msgs", msgs));
		PresentList l = open(R.id.present_layout, PresentList.class);
		rows(l, R.id.lvhistory, 1);
		((ListView) l.findViewById(R.id.lvhistory)).performItemClick(null, 0, 0);
		PresentDetail d = Robolectric.buildActivity(PresentDetail.class, shadowOf(l).getNextStartedActivity()).setup().get();
		rows(d, R.id.lv_message, 10);
		more(d, R.id.lv_message);
		rows(d, R.id.lv_message, 11);
	}

	@Test
	public void faqListAndHotline() throws Exception {
		login("13912341205");
		ProblemActivity p = open(R.id.rl_question, ProblemActivity.class);
		// Three questions; the third row's text is checked.
		assertEquals("Q: 积分怎么获得？", text(rows(p, R.id.lv_problems, 3).getView(2, null, null), R.id.help_problem));
		click(p, R.id.call_tel);
		Intent dial = shadowOf(p).getNextStartedActivity();
		// The hotline button starts a call to Util.helpphone.
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + Util.helpphone, dial.getDataString());
	}

	@Test
	public void feedbackSentShowsInMyListAndRefusedContentShowsTheMessage() throws Exception {
		login("13912341206");
		SuggestActivity s = open(R.id.rl_feedback, SuggestActivity.class);
		// Waits until tv_tishiyu is shown for this user before sending.
		until(() -> s.findViewById(R.id.tv_tishiyu).getVisibility() == View.VISIBLE);
		type(s, R.id.input_fbcontent, "希望能按月查看积分");
		click(s, R.id.btn_sendfb);
		toast("反馈意见提交成功");
		// The sent feedback is the first row of the list.
		assertEquals("希望能按月查看积分", text(rows(s, R.id.lv_feedback, 1).getView(0, null, null), R.id.feed_question));
		// 201 characters are refused with the invalid-content toast.
		type(s, R.id.input_fbcontent, "长".repeat(201));
		click(s, R.id.btn_sendfb);
		toast("您输入的内容不合法请重新输入");
	}

	@Test
	public void aboutShowsTheVersionAndANewerOneIsDownloadedAndLogged() throws Exception {
		login("13912341207");
		// The version entry for Util.no is read live, so changing it here changes what the server
		// reports.
		JSONObject v = server.state.seed.getJSONObject("versions").getJSONObject(Util.no);
		AboutActivity same = open(R.id.rl_about, AboutActivity.class);
		// With the server's version equal to the app's, loading ends with no update dialog.
		assertEquals("V1.0", text(same.getWindow().getDecorView(), R.id.tv_version));
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// A higher version makes the screen offer the update; mounted external storage lets the
		// download be written.
		v.put("version", "1.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			AboutActivity a = open(R.id.rl_about, AboutActivity.class);
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The server records the download on the version entry.
			until(() -> v.has("downloads"));
			assertEquals("13912341207", v.getJSONArray("downloads").getJSONObject(0).getString("mobile"));
			File apk = new File(Environment.getExternalStorageDirectory(), "llh.apk");
			// The saved file must equal the test resource byte for byte.
			assertArrayEquals(getClass().getResourceAsStream("/files/llh.apk").readAllBytes(), Files.readAllBytes(apk.toPath()));
			Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
			// Notification 0 shows the finished progress.
			assertEquals("流量汇版本更新：100%", text(n.contentView.apply(a, null), R.id.tv_update));
			Intent install = shadowOf(a).getNextStartedActivity();
			// The install intent points at the downloaded file.
			assertEquals(Uri.fromFile(apk), install.getData());
		} finally {
			// Restores the version and drops the download log so later tests see no update.
			v.put("version", "1.0").remove("downloads");
		}
	}
}
