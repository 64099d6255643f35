/*
 * Drives the Main activity's mine tab under Robolectric against the back-end state kept in
 * server.state. Each test seeds users or orders there, calls open to log in (or out) and switch to
 * the tab, then checks what the tab shows or what it starts. open writes the phone and password
 * into Config and Variable.SYS_MOBILE before Main is built, so login state must be in place before
 * the activity exists. Clicks that start screens are caught with next, and each such screen is
 * built by hand from its intent. That is how control moves from the tab to UpdateActivity, Order,
 * OrderDetail, WXPayEntryActivity and Finish.
 */
package com.renmefen.llh.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.buy.Finish;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.sys.LoginActivity;
import com.renmefen.llh.sys.Main;
import com.renmefen.llh.wxapi.WXPayEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import llh.server.FlowService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mine tab: counters, avatar, password, switching account and the order lists. */
public class MineTest extends AppTest {

	/**
	 * The Main built by the latest open call; it is replaced on each call, so after open(null) it
	 * is the logged-out instance.
	 */
	Main main;
	/**
	 * The mine tab's view, taken as the last child of R.id.content right after the tab switch.
	 */
	View tab;

	/** Registers phone (password 123456), logs in as it (or logs out for null) and opens the mine tab. */
	private JSONObject open(String phone) throws Exception {
		// Stays null for a null phone, so logging out returns null to the caller.
		JSONObject u = null;
		// A phone already in server.state.users keeps its record unchanged; only an unknown phone
		// gets a new record with password 123456.
		if (phone != null && (u = server.state.users.get(phone)) == null) {
			// The seed's newuser object is re-parsed from its text into a new JSONObject, so the
			// puts here and later changes by the app leave the seed itself alone.
			u = new JSONObject(server.state.seed.getJSONObject("newuser").toString()).put("phone", phone).put("pwd", "123456");
			server.state.users.put(phone, u);
		}
		Config c = new Config(RuntimeEnvironment.getApplication());
		// Logging out stores empty strings for phone and pwd rather than removing the keys.
		c.writeKey("phone", 1, phone == null ? "" : phone);
		c.writeKey("pwd", 1, phone == null ? "" : "123456");
		// SYS_MOBILE is set together with Config so both agree when Main starts.
		Variable.SYS_MOBILE = phone == null ? "" : phone;
		main = Robolectric.buildActivity(Main.class).setup().get();
		click(main, R.id.mine_layout);
		// Idling the main looper runs the work posted by the tab click, so the tab's view is
		// attached before it is looked up.
		shadowOf(main.getMainLooper()).idle();
		ViewGroup content = main.findViewById(R.id.content);
		// Relies on the mine tab being content's last child after the switch.
		tab = content.getChildAt(content.getChildCount() - 1);
		return u;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Returns and removes the oldest intent this activity started and has not yet been read, or
	 * null when there is none.
	 */
	private Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Places an order through FlowService's OrderAddTwo call and returns the order_id of the last
	 * entry in server.state.orders.
	 */
	private String order(String phone, String flowId, String payType) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("mobile", DES.encryptDES(phone));
		// terminal gets the same phone as mobile, so the order is for the buyer's own number.
		p.put("terminal", DES.encryptDES(phone));
		p.put("flow_id", DES.encryptDES(flowId));
		// pay_type is the only field sent without DES encryption.
		p.put("pay_type", payType);
		new FlowService(server).call("OrderAddTwo", p);
		return server.state.orders.get(server.state.orders.size() - 1).getString("order_id");
	}

	@Test
	public void hubShowsCountersAndAsksForLoginWhenLoggedOut() throws Exception {
		// 40 * 86400000L is 3,456,000,000 ms. That is more than int's 2,147,483,647, so the L
		// suffix keeps the product from overflowing.
		String registered = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis() - 40 * 86400000L));
		// The user is built by hand rather than from the seed, with cfnums 12 and point 66, which
		// the tab shows in tv_nwealth and tv_npoint.
		server.state.users.put("13912341101", new JSONObject().put("phone", "13912341101").put("pwd", "123456").put("cfnums", "12").put("point", "66")
				.put("regdate", registered));
		// One order placed before the tab opens, so tv_norder is expected to read 1.
		order("13912341101", "101", "2");
		open("13912341101");
		// Points are awaited first; the other counters are then asserted directly.
		until(() -> text(tab, R.id.tv_npoint).equals("66"));
		assertEquals("12", text(tab, R.id.tv_nwealth));
		assertEquals("1", text(tab, R.id.tv_norder));
		assertEquals("13912341101", text(tab, R.id.tv_mobile));
		// registered 40 days ago: the level of 30 days
		assertEquals("白银会员", text(tab, R.id.level));

		// Logged out: clicking the orders entry shows a dialog, and its positive button leads to
		// LoginActivity.
		open(null);
		tab.findViewById(R.id.order_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click finish starting the activity before next reads it.
		shadowOf(main.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void avatarUploadIsHeldByTheStandIn() throws Exception {
		JSONObject u = open("13912341104");
		// A temp file with known bytes, so the upload can be checked byte for byte after
		// downloading it back.
		File pic = File.createTempFile("pic", ".png");
		byte[] bytes = "avatar-bytes".getBytes("utf-8");
		Files.write(pic.toPath(), bytes);
		// A cursor with a single DATA column holding the temp file's path, registered for the URI
		// returned as the picked image.
		RoboCursor gallery = new RoboCursor();
		gallery.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		gallery.setResults(new Object[][] { { pic.getPath() } });
		shadowOf(main.getContentResolver()).setCursor(Uri.parse("content://llh.test.gallery/1"), gallery);
		tab.findViewById(R.id.iv_headpic).performClick();
		Intent pick = next(main);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivering RESULT_OK with that URI stands for the user picking the image in the gallery.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://llh.test.gallery/1")));
		until(() -> u.has("user_pic"));
		// The stored URL points at /files/1_<phone>.png on the server.
		assertEquals(server.url("/files/1_13912341104.png"), u.getString("user_pic"));
		assertArrayEquals(bytes, new java.net.URL(u.getString("user_pic")).openStream().readAllBytes());
	}

	@Test
	public void passwordChangeNeedsTheRightOldOne() throws Exception {
		JSONObject u = open("13912341102");
		tab.findViewById(R.id.rl_myupdate).performClick();
		UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class, next(main)).setup().get();
		// Old password 654321 is wrong while both new fields match, so saving is refused with a
		// toast.
		type(a, R.id.et_oldpwd, "654321");
		type(a, R.id.et_newpwd, "abcdef");
		type(a, R.id.et_otherpwd, "abcdef");
		click(a, R.id.tv_keep);
		toast("与原密码不相同");
		// Only the old field is corrected; the new fields still hold abcdef from before.
		type(a, R.id.et_oldpwd, "123456");
		click(a, R.id.tv_keep);
		toast("修改成功");
		assertEquals("abcdef", u.getString("pwd"));
		assertEquals("abcdef", new Config(a).getStringKey("pwd"));
		// After the change, the old password 123456 is refused at login, while abcdef lets
		// LoginActivity finish.
		for (String pwd : new String[] { "123456", "abcdef" }) {
			LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(l, R.id.log_phone, "13912341102");
			type(l, R.id.log_pass, pwd);
			click(l, R.id.login);
			if (pwd.equals("123456"))
				toast(l.getString(R.string.login_pwd_fail));
			else
				until(l::isFinishing);
		}
	}

	@Test
	public void switchAccountLogsOut() throws Exception {
		open("13912341105");
		// rl_exit opens a popup window, and its bt_swcaccount button clears the saved phone and
		// SYS_MOBILE and starts LoginActivity.
		tab.findViewById(R.id.rl_exit).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_swcaccount).performClick();
		assertEquals("", new Config(main).getStringKey("phone"));
		assertEquals("", Variable.SYS_MOBILE);
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
	}

	/**
	 * Selects page i of Order's pager and returns that fragment's view, found by the
	 * "android:switcher:<pager id>:<position>" tag the support FragmentPagerAdapter gives its
	 * fragments.
	 */
	private View page(Order o, int i) {
		((ViewPager) o.findViewById(R.id.vPager)).setCurrentItem(i);
		return o.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":" + i).getView();
	}

	/**
	 * Waits until the list shows n rows, counting adapter items minus footer views so a footer row
	 * is never counted.
	 */
	private static void rows(View page, int id, int n) throws InterruptedException {
		ListView lv = page.findViewById(id);
		until(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == n);
	}

	@Test
	public void ordersListSearchDetailAndPayAgain() throws Exception {
		String phone = "13912341103";
		open(phone);
		// Three orders: flow 101 unpaid, flow 102 marked paid, flow 103 with pay type 3. first is
		// the 101 order's id.
		String first = order(phone, "101", "2");
		// The inner order call runs first and its id keys onPaid. remove takes out the callback,
		// and running it pays that order.
		server.state.onPaid.remove(order(phone, "102", "2")).run();
		order(phone, "103", "3");
		tab.findViewById(R.id.order_layout).performClick();
		Order o = Robolectric.buildActivity(Order.class, next(main)).setup().get();
		View all = page(o, 0);
		// Page 0 lists all three orders. Typing 30M and clicking iv_clear narrows it to one row.
		rows(all, R.id.lv_noworder, 3);
		((TextView) all.findViewById(R.id.et_serach)).setText("30M");
		all.findViewById(R.id.iv_clear).performClick();
		rows(all, R.id.lv_noworder, 1);
		// Page 2 holds only the one paid order, and 99M matches none, so img_nodata is shown.
		View paid = page(o, 2);
		rows(paid, R.id.lv_historyorder, 1);
		((TextView) paid.findViewById(R.id.et_serach)).setText("99M");
		paid.findViewById(R.id.iv_clear).performClick();
		until(() -> paid.findViewById(R.id.img_nodata).isShown());
		// Page 1 lists the two unpaid orders (flows 101 and 103); 70M leaves one of them.
		View notpay = page(o, 1);
		rows(notpay, R.id.lv_noworder, 2);
		((TextView) notpay.findViewById(R.id.et_serach)).setText("70M");
		notpay.findViewById(R.id.iv_clear).performClick();
		rows(notpay, R.id.lv_noworder, 1);

		ListView lv = notpay.findViewById(R.id.lv_noworder);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_order_pay).performClick();
		// A one-slot array so the lambda given to until can keep the intent it finds.
		Intent[] fin = new Intent[1];
		until(() -> (fin[0] = next(o)) != null);
		// The pay button's intent goes to WXPayEntryActivity, which starts Finish; there the
		// result text is the cancel message.
		WXPayEntryActivity w = Robolectric.buildActivity(WXPayEntryActivity.class, fin[0]).setup().get();
		Finish f = Robolectric.buildActivity(Finish.class, next(w)).setup().get();
		assertEquals("支付已取消", text(f.getWindow().getDecorView(), R.id.tv_result));

		((TextView) notpay.findViewById(R.id.et_serach)).setText("10M");
		notpay.findViewById(R.id.iv_clear).performClick();
		// Searching 10M is awaited until row 0 is the flow 101 order, whose id is first.
		until(() -> first.equals(((Map<?, ?>) lv.getItemAtPosition(0)).get("order_id")));
		lv.getAdapter().getView(0, null, lv).performClick();
		// The row click opens OrderDetail, which is awaited until it shows first's id, then
		// checked for product and status text.
		OrderDetail d = Robolectric.buildActivity(OrderDetail.class, next(o)).setup().get();
		until(() -> text(d.getWindow().getDecorView(), R.id.order_flowid).equals(first));
		assertEquals("中国移动10M", text(d.getWindow().getDecorView(), R.id.tv_product));
		assertEquals("等待到款", text(d.getWindow().getDecorView(), R.id.order_status));
		click(d, R.id.bt_pay);
		until(() -> (fin[0] = next(d)) != null);
		// Paying again from the detail screen starts an activity whose resultStatus extra is 6001.
		assertEquals("6001", fin[0].getStringExtra("resultStatus"));
		// size() - 3 is the first of the three orders placed here, and its order_status is
		// expected to be 3.
		assertEquals("3", server.state.orders.get(server.state.orders.size() - 3).getString("order_status"));
	}
}
