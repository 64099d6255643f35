package com.renmefen.llh.buy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.sys.Main;
import com.renmefen.llh.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

/** The buy tab: packages for a number, the order, paying, the result and the purchase history. */
public class BuyTest extends AppTest {

	/**
	 * BUYER is the logged-in number; OTHER is the second user that orders are placed for, picked
	 * from contacts or handed in by an intent extra.
	 */
	static final String BUYER = "13912340801", OTHER = "13012340802";
	/**
	 * open reassigns controller, main and tab, so a test that reopens Main works on the new
	 * instance.
	 */
	ActivityController<Main> controller;
	Main main;
	View tab;

	@Before
	public void login() throws Exception {
		// Users are added only when missing, because server.state persists across tests; an
		// existing user keeps the flow earlier tests gave it. The seed is copied through its
		// string form, so putting phone and pwd changes the copy and never the shared seed.
		for (String p : new String[] { BUYER, OTHER }) {
			if (!server.state.users.containsKey(p))
				server.state.users.put(p, new JSONObject(server.state.seed.getJSONObject("newuser").toString()).put("phone", p).put("pwd", "123456"));
		}
		// Writes the buyer's number and password in slot 1 and sets SYS_MOBILE before Main is
		// built, so Main starts as that user.
		Config c = new Config(RuntimeEnvironment.getApplication());
		c.writeKey("phone", 1, BUYER);
		c.writeKey("pwd", 1, "123456");
		Variable.SYS_MOBILE = BUYER;
		open(new Intent());
		click(main, R.id.buy_layout);
		// Runs what the click posted to the main looper before the content container is read,
		// otherwise its last child could still be the previous tab.
		shadowOf(main.getMainLooper()).idle();
		android.view.ViewGroup content = main.findViewById(R.id.content);
		// The buy tab is taken as the last child of the content container, the view added most
		// recently.
		tab = content.getChildAt(content.getChildCount() - 1);
		GridView grid = tab.findViewById(R.id.gv_product);
		// The grid is filled from a background load, so the setup polls instead of asserting at
		// once.
		until(() -> grid.getCount() > 0);
	}

	/**
	 * Builds a fresh Main from the given intent and takes its last content child as the tab, the
	 * same way login does after its click.
	 */
	private void open(Intent i) {
		controller = Robolectric.buildActivity(Main.class, i).setup();
		main = controller.get();
		android.view.ViewGroup content = main.findViewById(R.id.content);
		tab = content.getChildAt(content.getChildCount() - 1);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Picks the first package shown, confirms it, pays with Alipay or WeChat and returns the result screen. */
	private Finish buy(boolean wx, boolean paid) throws Exception {
		// Waits again because buy may run twice in one test, and the second run follows a reopened
		// Finish.
		GridView grid = tab.findViewById(R.id.gv_product);
		until(() -> grid.getCount() > 0);
		// Selects the first package with a null view, position 0 and id 0, which is enough for the
		// grid's item-click listener.
		grid.performItemClick(null, 0, 0);
		tab.findViewById(R.id.btn_confirm).performClick();
		// Select is started by Main, so its intent is read from Main's shadow.
		Select s = Robolectric.buildActivity(Select.class, shadowOf(main).getNextStartedActivity()).setup().get();
		if (wx)
			((CheckBox) s.findViewById(R.id.cb_select_wx)).setChecked(true);
		// Both switches are set so either pay path reports the same outcome; the finally block
		// resets them so a failed assertion cannot leave later tests paying.
		PayTask.setPaidForTest(paid);
		WXAPIFactory.setPaidForTest(paid);
		try {
			click(s, R.id.btn_confirm);
			Activity from = s;
			// For WeChat the result arrives through WXPayEntryActivity, whose start is recorded on
			// the application rather than on Select; Finish is then expected from that activity
			// instead.
			if (wx) {
				Intent[] i = new Intent[1];
				until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
				from = Robolectric.buildActivity(WXPayEntryActivity.class, i[0]).setup().get();
			}
			// A final copy of from, needed by the lambda below.
			Activity a = from;
			Intent[] fin = new Intent[1];
			until(() -> (fin[0] = shadowOf(a).getNextStartedActivity()) != null);
			// Finish is started by action rather than by component, so the action is what gets
			// checked.
			assertEquals("com.renmefen.llh.buy.Finish", fin[0].getAction());
			return Robolectric.buildActivity(Finish.class, fin[0]).setup().get();
		} finally {
			PayTask.setPaidForTest(false);
			WXAPIFactory.setPaidForTest(false);
		}
	}

	private JSONObject lastOrder() {
		// The newest order, since orders are appended at the end.
		return server.state.orders.get(server.state.orders.size() - 1);
	}

	@Test
	public void buyForOwnNumberUnpaidThenPaid() throws Exception {
		// Waits for the number's lookup to fill tv_phone_yys before buying.
		until(() -> "中国移动".equals(text(tab, R.id.tv_phone_yys)));
		Finish f = buy(false, false);
		assertEquals("支付已取消", text(f.getWindow().getDecorView(), R.id.tv_result));
		// An unpaid order is kept with status "3"; the paid one below gets "4".
		assertEquals("3", lastOrder().getString("order_status"));
		assertEquals("10M", lastOrder().getString("flow_name"));
		// Read just before the paid buy, because the user's flow depends on earlier tests; with
		// restflow 0 the first package's 10M makes it "10".
		int rest = Integer.parseInt(server.state.users.get(BUYER).getString("restflow"));
		f = buy(false, true);
		assertEquals("支付成功，流量将很快到账", text(f.getWindow().getDecorView(), R.id.tv_result));
		assertEquals("4", lastOrder().getString("order_status"));
		assertEquals(String.valueOf(rest + 10), server.state.users.get(BUYER).getString("restflow"));
		// Back on Finish restarts Main with the extra target "2".
		click(f, R.id.ll_back);
		Intent back = shadowOf(f).getNextStartedActivity();
		assertEquals(Main.class.getName(), back.getComponent().getClassName());
		assertEquals("2", back.getStringExtra("target"));
	}

	@Test
	public void buyForAContactByWeChat() throws Exception {
		// the phone's contacts: one contact, its number written with dashes
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		// Both the contact URI and the phone-number URI answer with the same one-row cursor, so
		// the app finds the ID and the number whichever it queries.
		for (Uri u : new Uri[] { uri, ContactsContract.CommonDataKinds.Phone.CONTENT_URI }) {
			RoboCursor c = new RoboCursor();
			c.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.NUMBER));
			c.setResults(new Object[][] { { "7", "130-1234-0802" } });
			shadowOf(main.getContentResolver()).setCursor(u, c);
		}
		tab.findViewById(R.id.iv_contact).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the picker's result as if the contact with ID 7 were chosen; the dashed number
		// must end up in et_phone as the eleven digits of OTHER.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(OTHER, text(tab, R.id.et_phone));
		until(() -> "中国联通".equals(text(tab, R.id.tv_phone_yys)));
		Finish f = buy(true, false);
		assertEquals("支付已取消", text(f.getWindow().getDecorView(), R.id.tv_result));
		f = buy(true, true);
		assertEquals("支付成功，流量将很快到账", text(f.getWindow().getDecorView(), R.id.tv_result));
		JSONObject o = lastOrder();
		// terminal is the number that gets the flow, mobile the logged-in buyer.
		assertEquals(OTHER, o.getString("terminal"));
		assertEquals(BUYER, o.getString("mobile"));
		assertEquals("4", o.getString("order_status"));
		assertEquals("20", server.state.users.get(OTHER).getString("restflow"));
	}

	@Test
	public void numberHandedInByMainIsBoughtForWithItsSource() throws Exception {
		// The phone and source extras prefill the number, and the source is stored on the order.
		open(new Intent().putExtra("phone", OTHER).putExtra("source", "2"));
		until(() -> "中国联通".equals(text(tab, R.id.tv_phone_yys)));
		assertEquals(OTHER, text(tab, R.id.et_phone));
		// The Finish intent from this flow carries share_type "3".
		assertEquals("3", buy(false, false).getIntent().getStringExtra("share_type"));
		assertEquals("2", lastOrder().getString("source"));
		assertEquals(OTHER, lastOrder().getString("terminal"));
	}

	@Test
	public void numberIsCheckedAndOnlyTheNumberShownIsQueried() throws Exception {
		TextView phone = tab.findViewById(R.id.et_phone);
		phone.setText("18112340801");
		// A valid number is queried and its lookup text shows.
		until(() -> "中国电信".equals(text(tab, R.id.tv_phone_yys)));
		// A number starting with 127 is refused with a toast.
		phone.setText("12712345678");
		toast("请输入正确的手机号码");
		// a number left half typed is not queried when the app comes back
		phone.setText("1391234");
		// Leaves and returns to the app; the second of sleep and idle gives any query started on
		// resume time to post back, so an empty grid shows the seven-digit number was not queried.
		controller.pause().stop().restart().start().resume();
		Thread.sleep(1000);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(0, ((GridView) tab.findViewById(R.id.gv_product)).getCount());
		// Twelve digits trigger the length toast, and confirming with no package chosen triggers
		// the choose-a-package toast.
		phone.setText("139123408011");
		toast("手机号码不能超过11位");
		tab.findViewById(R.id.btn_confirm).performClick();
		toast("请选择流量包");
	}

	@Test
	public void leftWhileThePackagesLoad() throws Exception {
		// The held latch blocks the serial executor, so Main's package load cannot finish before
		// Main is destroyed; finishTasks then lets it finish and deliver to a destroyed activity,
		// and the test passes only if nothing throws.
		CountDownLatch held = holdTasks();
		Robolectric.buildActivity(Main.class, new Intent().putExtra("phone", OTHER)).setup().pause().stop().destroy();
		finishTasks(held);
	}

	@Test
	public void historyListsTheOrders() throws Exception {
		buy(false, false);
		tab.findViewById(R.id.iv_history).performClick();
		History h = Robolectric.buildActivity(History.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = h.findViewById(R.id.lv_noworder);
		// Counts BUYER's orders from every test so far, since orders persist.
		int n = 0;
		for (JSONObject o : server.state.orders)
			n += o.getString("mobile").equals(BUYER) ? 1 : 0;
		int mine = n;
		// The first page shows at most 10 orders and the footer is not counted; for example 13
		// orders give 10 rows.
		until(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == Math.min(mine, 10));
		// The first row is the newest order.
		assertEquals(lastOrder().getString("order_id"), ((java.util.Map<?, ?>) lv.getItemAtPosition(0)).get("order_id"));
	}
}
