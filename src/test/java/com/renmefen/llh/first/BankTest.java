package com.renmefen.llh.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.first.deposit.DepositType;
import com.renmefen.llh.first.fetch.Confirm;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.sys.Main;
import com.renmefen.llh.wxapi.WXPayEntryActivity;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.renmefen.llh.util.Util;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

/** The flow bank of the older version: deposit with payment, fetch, send and receive with message threads. */
public class BankTest extends AppTest {

	/** A user of this test with the given bank balance, logged in as LoginActivity does. */
	private JSONObject login(String phone, int cfnums) throws Exception {
		// An existing user is returned unchanged, so cfnums applies only when the user is created;
		// the later login("15612340004", 0) keeps the 50 that user collected.
		JSONObject u = server.state.users.get(phone);
		if (u == null) {
			u = new JSONObject().put("phone", phone).put("pwd", "pw").put("uid", phone).put("totalflow", "0").put("usedflow", "0")
					.put("restflow", "0").put("cfnums", "" + cfnums).put("point", "0");
			server.state.users.put(phone, u);
		}
		// Writes phone, pwd and uid in slot 1 and sets SYS_MOBILE, which switches the user for
		// activities built afterwards; activities already built are not restarted.
		Config c = new Config(RuntimeEnvironment.getApplication());
		c.writeKey("phone", 1, phone);
		c.writeKey("pwd", 1, "pw");
		c.writeKey("uid", 1, phone);
		Variable.SYS_MOBILE = phone;
		return u;
	}

	/** The intent of the activity started last. */
	private static Intent started() throws Exception {
		Intent[] i = new Intent[1];
		// Polls because the start may come from a background task's result; each read consumes one
		// recorded start, so starts are read in the order they happened.
		until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	private static <T extends Activity> T next(Class<T> c) throws Exception {
		// Builds and sets up the activity named by the next recorded start, so each call moves one
		// screen on.
		return Robolectric.buildActivity(c, started()).setup().get();
	}

	/** The bank from the home tab's tile, on the given tab. */
	private Bank bank(int tab) throws Exception {
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		// The tile is waited for rather than assumed present right after setup.
		until(() -> m.findViewById(R.id.rl_bank) != null);
		click(m, R.id.rl_bank);
		Bank b = next(Bank.class);
		// The index picks the tab: 0 deposit, 1 fetch, 2 send, 3 receive.
		click(b, new int[] { R.id.tv_tab_deposit, R.id.tv_tab_fetch, R.id.tv_tab_send, R.id.tv_tab_receive }[tab]);
		return b;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the list holds n rows (footer left out) and returns it. */
	private static AdapterView<?> rows(Activity a, int id, int n) throws Exception {
		// The list has a footer, so its adapter is a HeaderViewListAdapter; the wrapped adapter's
		// count leaves the footer out.
		until(() -> ((HeaderViewListAdapter) ((ListView) a.findViewById(id)).getAdapter()).getWrappedAdapter().getCount() == n);
		return a.findViewById(id);
	}

	/** Row i as the list's adapter makes it. */
	private static String row(AdapterView<?> lv, int i, int id) {
		// Builds row i afresh with no convertView, so the text comes from the adapter's data even
		// when the row is not laid out.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** A contacts cursor of one row. */
	private static RoboCursor cursor(String column, String value) {
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList(column));
		c.setResults(new Object[][] { { value } });
		return c;
	}

	/** Posts text in a message thread, returns the thread's list once it holds n messages. */
	private static AdapterView<?> post(Activity thread, int listId, String text, int n) throws Exception {
		type(thread, R.id.edt_msg_content, text);
		click(thread, R.id.btn_send);
		return rows(thread, listId, n);
	}

	/** Deposits the first package, returns the finish text and the balance after it. */
	private static String deposit(Bank b, boolean wx, boolean paid, JSONObject u) throws Exception {
		// rl_01 picks the first package before the deposit button is pressed.
		click(b, R.id.rl_01);
		click(b, R.id.tv_nowdeposit);
		DepositType t = next(DepositType.class);
		((CheckBox) t.findViewById(wx ? R.id.cb_select_wx : R.id.cb_select_ali)).setChecked(true);
		PayTask.setPaidForTest(paid);
		WXAPIFactory.setPaidForTest(paid);
		try {
			click(t, R.id.btn_confirm);
			if (wx) {
				next(WXPayEntryActivity.class);
			}
			// Appends cfnums to the result text, so one string checks both, such as "支付成功15".
			return text(next(com.renmefen.llh.first.deposit.Finish.class), R.id.tv_result) + u.getString("cfnums");
		} finally {
			PayTask.setPaidForTest(false);
			WXAPIFactory.setPaidForTest(false);
		}
	}

	@Test
	public void depositIsCreditedOnlyWhenPaid() throws Exception {
		JSONObject u = login("13912340001", 5);
		Bank b = bank(0);
		// The first package's row text holds three fields split by semicolons.
		until(() -> text(b, R.id.entry_01).equals("101;3元;10M"));
		// Starting at 5: unpaid Alipay keeps 5, paid Alipay adds 10 to make 15, unpaid WeChat
		// keeps 15, paid WeChat makes 25; the two pay paths show different success texts.
		assertEquals("用户取消付款5", deposit(b, false, false, u));
		assertEquals("支付成功15", deposit(b, false, true, u));
		assertEquals("用户取消付款15", deposit(b, true, false, u));
		assertEquals("订单支付成功25", deposit(b, true, true, u));

		Activity h = Robolectric.buildActivity(com.renmefen.llh.first.deposit.History.class).setup().get();
		// Only the two paid deposits are listed, and the summary adds them up: 2 deposits of 10M
		// make 20M, with balance 25M.
		AdapterView<?> lv = rows(h, R.id.lvhistory, 2);
		assertEquals("当前余额：25M，累计存入2次，共20M", text(h, R.id.tv_nowflow));
		assertEquals("10成功", row(lv, 0, R.id.name) + row(lv, 0, R.id.dest));
	}

	@Test
	public void depositPageWithNoPackagesOrLeftWhileItLoads() throws Exception {
		login("13912340005", 0);
		String addr = Util.ip_addr;
		// Port 1 on loopback is unreachable, so the package load fails.
		Util.ip_addr = "127.0.0.1:1";
		try {
			Bank b = Robolectric.buildActivity(Bank.class).setup().get();
			// Holding and at once releasing the executor waits for every queued task to finish and
			// its result to be delivered on the main looper.
			finishTasks(holdTasks());
			click(b, R.id.rl_01);
			click(b, R.id.tv_nowdeposit);
			// With no packages loaded, deposit shows the bank_deposit_person toast.
			toast(b.getString(R.string.bank_deposit_person));
		} finally {
			Util.ip_addr = addr;
		}

		// The same destroy-while-loading check as on the buy tab: the held load finishes after the
		// Bank is destroyed.
		CountDownLatch held = holdTasks();
		Robolectric.buildActivity(Bank.class).setup().pause().stop().destroy();
		finishTasks(held);
	}

	@Test
	public void fetchWithinTheBalanceHistoryPagesAndBackToTheFetchTab() throws Exception {
		// Balance 120 with 10M per fetch: after eleven fetches restflow is 110 and cfnums 120 -
		// 110 = 10.
		JSONObject u = login("13912340002", 120);
		Bank b = bank(1);
		AdapterView<?> gv = b.findViewById(R.id.gv_fetch_package);
		until(() -> gv.getCount() == 5);
		gv.performItemClick(null, 0, 0);
		Intent i = started();
		for (int n = 0; n < 11; n++) {
			// A fresh Confirm is built from the same intent for each fetch.
			click(Robolectric.buildActivity(Confirm.class, i).setup().get(), R.id.btn_sure);
			String rest = "" + (n + 1) * 10;
			// Waits for each fetch to be credited before the next one, giving 10, 20 and so on up
			// to 110.
			until(() -> u.optString("restflow").equals(rest));
		}
		Activity f = next(com.renmefen.llh.first.fetch.Finish.class);
		assertEquals(b.getString(R.string.toastinfo), text(f, R.id.tv_result));
		assertEquals("10", u.getString("cfnums"));

		// The second package is larger than the 10 left, so confirm shows balance_tooless and
		// cfnums stays "10".
		gv.performItemClick(null, 1, 1);
		click(next(Confirm.class), R.id.btn_sure);
		toast(b.getString(R.string.balance_tooless));
		assertEquals("10", u.getString("cfnums"));

		Activity h = Robolectric.buildActivity(com.renmefen.llh.first.fetch.History.class).setup().get();
		// The first history page holds 10 of the 11 fetches; the view at position 10 is the
		// footer, and clicking it loads the eleventh.
		AdapterView<?> lv = rows(h, R.id.lvhistory, 10);
		assertEquals("当前余额：10M，累计取出11次，共110M", text(h, R.id.tv_nowflow));
		lv.getAdapter().getView(10, null, lv).performClick();
		rows(h, R.id.lvhistory, 11);

		// Back on Finish restarts Bank on the fetch tab and finishes both the old Bank and Finish.
		click(f, R.id.ll_back);
		Bank back = next(Bank.class);
		assertEquals(1, ((ViewPager) back.findViewById(R.id.vPager)).getCurrentItem());
		assertTrue(b.isFinishing() && f.isFinishing());
	}

	@Test
	public void sendCollectAndMessageThread() throws Exception {
		// The receiver is created with 0 and the sender with 80; the sender logs in last, so the
		// bank opens as the sender.
		JSONObject r = login("15612340004", 0);
		JSONObject s = login("13912340003", 80);
		Bank b = bank(2);
		AdapterView<?> gv = b.findViewById(R.id.gv_product);
		until(() -> gv.getCount() == 5);
		// A number starting with 127 is refused.
		type(b, R.id.et_phone, "12712340004");
		toast(b.getString(R.string.buy_order_phone_invalid));
		// the friend picked from the contacts
		click(b, R.id.iv_contact);
		Intent pick = started();
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		// One cursor gives the contact's ID, the other its dashed number, which must end up in
		// et_phone as eleven digits.
		shadowOf(b.getContentResolver()).setCursor(contact, cursor(ContactsContract.Contacts._ID, "7"));
		shadowOf(b.getContentResolver()).setCursor(Phone.CONTENT_URI, cursor(Phone.NUMBER, "156-1234-0004"));
		shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("15612340004", text(b, R.id.et_phone));
		// Choosing the friend reloads the packages, so the grid is waited for again.
		until(() -> gv.getCount() == 5);
		// The third package is larger than the 80 balance and is refused; the second is 50M and
		// leaves 30.
		gv.performItemClick(null, 2, 2);
		click(b, R.id.btn_confirm);
		toast(b.getString(R.string.balance_tooless));
		gv.performItemClick(null, 1, 1);
		click(b, R.id.btn_confirm);
		Activity sel = next(com.renmefen.llh.first.send.Select.class);
		assertEquals(b.getString(R.string.buy_select_num_yys_cu) + "50M", text(sel, R.id.tv_send_product));
		// Confirming before the loading dialog closes is avoided by waiting for it.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(sel, R.id.btn_select_confirm);
		assertEquals(b.getString(R.string.send_finish_info) + "50M", text(next(com.renmefen.llh.first.send.Finish.class), R.id.tv_result));
		assertEquals("30", s.getString("cfnums"));
		Activity sh = Robolectric.buildActivity(com.renmefen.llh.first.send.History.class).setup().get();
		AdapterView<?> lv = rows(sh, R.id.lvhistory, 1);
		assertEquals("15612340004", row(lv, 0, R.id.tv_send_phone));
		lv.performItemClick(null, 0, 0);
		Intent thread = started();
		// The send history's row opens the message thread; its intent is kept to reopen the thread
		// as the sender at the end.
		post(Robolectric.buildActivity(com.renmefen.llh.first.send.Message.class, thread).setup().get(), R.id.lv_commentlist, "送你50M", 1);

		// type 2: straight to the friend's phone, not into the friend's bank
		gv.performItemClick(null, 0, 0);
		click(b, R.id.btn_confirm);
		Activity sel2 = next(com.renmefen.llh.first.send.Select.class);
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		((CheckBox) sel2.findViewById(R.id.cb_send_phonea)).setChecked(true);
		click(sel2, R.id.btn_select_confirm);
		next(com.renmefen.llh.first.send.Finish.class);
		// The first package is 20M: the sender goes from 30 to 10, the friend's restflow becomes
		// 20 and the friend's cfnums stays 0.
		assertEquals("10 20 0", s.getString("cfnums") + " " + r.getString("restflow") + " " + r.getString("cfnums"));
		// sending makes no purchase order
		assertEquals(0, server.state.orders.stream().filter(o -> o.optString("mobile").equals("13912340003")).count());

		login("15612340004", 0);
		b = bank(3);
		// The receive list holds both sends.
		lv = rows(b, R.id.receive_list, 2);
		// Opens the 50M send twice; cfnums must be 50 after each, so collecting it again adds
		// nothing.
		for (int n = 0; n < 2; n++) {
			lv.getAdapter().getView(1, null, lv).performClick();
			assertEquals("50M", text(next(com.renmefen.llh.first.receive.Info.class), R.id.tvflow_value));
			until(() -> r.optString("cfnums").equals("50"));
		}
		Activity rh = Robolectric.buildActivity(com.renmefen.llh.first.receive.History.class).setup().get();
		// Opening the thread from the receive history leaves the balance at 50.
		rows(rh, R.id.lvhistory, 2).performItemClick(null, 1, 1);
		assertEquals("50", r.getString("cfnums"));
		Activity rm = next(com.renmefen.llh.first.receive.Message.class);
		assertEquals("送你50M", row(rows(rm, R.id.lv_receive_list, 1), 0, R.id.tv_left_content));
		// The reply is the second message, shown on the other side of the thread.
		assertEquals("收到了", row(post(rm, R.id.lv_receive_list, "收到了", 2), 1, R.id.tv_other_content));
		// with no network the typed message stays and the failure shows
		String addr = Util.ip_addr;
		Util.ip_addr = "127.0.0.1:1";
		try {
			type(rm, R.id.edt_msg_content, "还在吗");
			click(rm, R.id.btn_send);
			toast("提交失败!");
			assertEquals("还在吗", text(rm, R.id.edt_msg_content));
		} finally {
			// The address is restored even if an assertion fails, since Util.ip_addr is shared by
			// every test.
			Util.ip_addr = addr;
		}

		// Switches back to the sender and reopens the thread with the saved intent; both messages
		// show in their order.
		login("13912340003", 0);
		Activity sm = Robolectric.buildActivity(com.renmefen.llh.first.send.Message.class, thread).setup().get();
		lv = rows(sm, R.id.lv_commentlist, 2);
		assertEquals("送你50M收到了", row(lv, 0, R.id.tv_left_content) + row(lv, 1, R.id.tv_other_content));
	}
}
