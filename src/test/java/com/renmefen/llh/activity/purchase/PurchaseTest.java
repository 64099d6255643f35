/*
 * Covers buying data packages: the grouped package list, the order confirmation, paying by points,
 * by phone bill with an SMS code or through the pay page, cancelling, and the paged order history.
 * Each test gets a fresh buyer from `login`, opens screens from the home with `purchase` and
 * `order`, and reads server results through `lastOrder` and the shared `user` object. Extra orders
 * are made directly through `FlowService` to fill the order lists.
 */
package com.renmefen.llh.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;
import com.renmefen.llh.pub.DES;
import com.renmefen.llh.system.MyOrderActivity;
import com.renmefen.llh.system.OrderDetailActivity;
import com.renmefen.llh.util.Util;

import java.util.HashMap;
import java.util.Map;

import llh.server.FlowService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Buying a package: the grouped packages, the order, paying by points, phone bill or Alipay, cancelling. */
public class PurchaseTest extends AppTest {

	static int n;
	/**
	 * Initialised per test instance, so each test has a new buyer: "13912341510", then
	 * "13912341511", and so on.
	 */
	String buyer = "139123415" + (10 + n++);
	JSONObject user;

	@Before
	public void login() throws Exception {
		// The same object is put in the server's users, so tests read the server's changes to
		// points and fees through `user`.
		user = new JSONObject().put("phone", buyer).put("point", "500").put("payfee", "20.00").put("totalflow", "100").put("usedflow", "10").put("restflow", "90");
		server.state.users.put(buyer, user);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the activity that a started and runs it. */
	static <T extends Activity> T next(Activity a, Class<T> c) throws Exception {
		Intent[] i = new Intent[1];
		until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return Robolectric.buildActivity(c, i[0]).setup().get();
	}

	/** The package list, opened from the newer home's purchase button, logged in as buyer. */
	private GprsPurchaseActivity purchase() throws Exception {
		SlidingActivity home = newerHome(buyer);
		click(home, R.id.btn_purchase);
		return next(home, GprsPurchaseActivity.class);
	}

	/** On the package list, presses "buy" on a package of group g and returns the order confirmation. */
	private OrderConfirmActivity order(GprsPurchaseActivity p, int g, int child) throws Exception {
		ExpandableListView elv = p.findViewById(R.id.elv_packagesList);
		until(() -> elv.getVisibility() == View.VISIBLE);
		// Builds a fresh row for child `child` of group `g` (null convertView), then presses its
		// buy button.
		View row = elv.getExpandableListAdapter().getChildView(g, child, false, null, elv);
		row.findViewById(R.id.btn_buy).performClick();
		OrderConfirmActivity c = next(p, OrderConfirmActivity.class);
		// The confirmation is loaded once it shows the buyer's current points.
		until(() -> text(c, R.id.tv_score).equals(user.optString("point") + "积分"));
		return c;
	}

	private JSONObject lastOrder() {
		return server.state.orders.get(server.state.orders.size() - 1);
	}

	/** The page the pay screen opens: the stand-in's billing page, which takes no money. */
	private void payPageOpened(AlipayActivity a, JSONObject o) throws Exception {
		String url = shadowOf((WebView) a.findViewById(R.id.alipay)).getLastLoadedUrl();
		// Compares only up to the first "&", so further query parameters are ignored.
		assertEquals(server.url("/files/pay.html?order_id=" + o.getString("order_id")), url.substring(0, url.indexOf("&")));
		// Opening the pay page alone leaves the order unpaid ("0") with order status "1".
		assertEquals("0", o.getString("pay_status"));
		assertEquals("1", o.getString("order_status"));
	}

	@Test
	public void buyWithPointsThenTheLastPackageIsOffered() throws Exception {
		GprsPurchaseActivity p = purchase();
		OrderConfirmActivity c = order(p, 0, 0);
		assertEquals("叠加包", text(c, R.id.tv_type));
		assertEquals("3元或30积分", text(c, R.id.tv_cost));
		((CheckBox) c.findViewById(R.id.cbox_score)).setChecked(true);
		click(c, R.id.btn_confirm);
		OrderResultActivity r = next(c, OrderResultActivity.class);
		assertTrue(text(r, R.id.tv_result).startsWith("恭喜！成功预定10M套餐"));
		// Order status "4" marks a paid order.
		assertEquals("4", lastOrder().getString("order_status"));
		assertEquals("473", user.getString("point"));
		purchase();
		// The next visit to the package list offers the last package again in a dialog.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_lastpackage) != null);
		assertEquals("您好！您上次订购了10M,您需要继续订购吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_lastpackage)).getText().toString());
	}

	@Test
	public void phoneBillOpensThePayPageAndTheOrderStaysUnpaid() throws Exception {
		OrderConfirmActivity c = order(purchase(), 1, 2);
		((CheckBox) c.findViewById(R.id.cbox_telcharge)).setChecked(true);
		assertEquals("需支付￥20元", text(c, R.id.tv_pay));
		click(c, R.id.btn_confirm);
		payPageOpened(next(c, AlipayActivity.class), lastOrder());
		assertEquals("0", lastOrder().getString("pay_type"));
		// The phone-bill choice only opens the pay page: pay type "0" is recorded and the 20.00
		// fee is untouched.
		assertEquals("20.00", user.getString("payfee"));
	}

	@Test
	public void cancelAnUnpaidOrder() throws Exception {
		OrderConfirmActivity c = order(purchase(), 1, 1);
		click(c, R.id.btn_cancle);
		toast("订单取消成功");
		// Cancelling sets the order status to "6".
		assertEquals("6", lastOrder().getString("order_status"));
	}

	/** An order of buyer for package 102 made through the stand-in. */
	private JSONObject newOrder() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		// The service takes the mobile number DES-encrypted.
		p.put("mobile", DES.encryptDES(buyer));
		p.put("flow_id", "102");
		new FlowService(server).call("Order", p);
		return lastOrder();
	}

	@Test
	public void myOrdersPageShowDetailAndPayFromTheList() throws Exception {
		user.put("point", "5000");
		// Each pass makes two orders and pays the second by points (buyway "1"). With the extra
		// order below this gives 22 unpaid and 21 paid orders; 5000 points cover the payments.
		for (int i = 0; i < 21; i++) {
			newOrder();
			JSONObject o = newOrder();
			Map<String, String> p = new HashMap<String, String>();
			p.put("mobile", DES.encryptDES(buyer));
			p.put("order_id", o.getString("order_id"));
			p.put("buyway", "1");
			new FlowService(server).call("OrderPackage", p);
		}
		JSONObject unpaid = newOrder();
		SlidingActivity home = newerHome(buyer);
		click(home, R.id.btn_set);
		click(home, R.id.rl_myorder);
		MyOrderActivity m = next(home, MyOrderActivity.class);
		ViewPager pager = m.findViewById(R.id.vPager);
		until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		ListView now = page(m, R.id.lv_noworder);
		// The current list shows pages of 20; index 20 is the "more" footer, and loading it brings
		// 22 rows plus the footer.
		until(() -> now.getAdapter().getCount() - now.getFooterViewsCount() == 20);
		View pay = now.getAdapter().getView(0, null, now);
		// The newest unpaid order is listed first.
		assertEquals(unpaid.getString("order_id"), ((TextView) pay.findViewById(R.id.tv_orderid)).getText().toString());
		now.getAdapter().getView(20, null, now).performClick();
		until(() -> now.getAdapter().getCount() == 22);
		pager.setCurrentItem(1);
		ListView history = page(m, R.id.lv_historyorder);
		until(() -> history.getAdapter().getCount() - history.getFooterViewsCount() == 20);
		history.getAdapter().getView(20, null, history).performClick();
		// The history holds 21 paid orders: 20 on the first page and 1 more after loading.
		until(() -> history.getAdapter().getCount() == 21);
		history.getAdapter().getView(0, null, history).performClick();
		OrderDetailActivity d = next(m, OrderDetailActivity.class);
		until(() -> text(d, R.id.order_name).equals("30M"));
		assertEquals("积分", text(d, R.id.order_paytype));
		assertEquals("50积分", text(d, R.id.order_payprice));
		// The button of the row fetched earlier still pays its order and opens the pay popup.
		pay.findViewById(R.id.btn_order_pay).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("30M", ((TextView) popup.findViewById(R.id.flow_name)).getText().toString());
		until(() -> ((TextView) popup.findViewById(R.id.tvqrzf_jfzfz)).getText().toString().equals(user.optString("point") + "积分"));
		((RadioButton) popup.findViewById(R.id.rb_zhifubao)).setChecked(true);
		popup.findViewById(R.id.pupw_sure).performClick();
		payPageOpened(next(m, AlipayActivity.class), unpaid);
		assertEquals("2", unpaid.getString("pay_type"));
	}

	/** The list of the pager's page holding the list with the given id, once the page is made. */
	private static ListView page(MyOrderActivity m, int id) throws Exception {
		// Waits until the list exists and is shown, which only holds for the current pager page.
		until(() -> m.findViewById(id) != null && m.findViewById(id).isShown());
		return m.findViewById(id);
	}

	@Test
	public void payByPhoneBillWithTheSmsCode() throws Exception {
		JSONObject o = newOrder();
		// The pay screen is started directly, so the phone it uses is set here.
		Util.phone = buyer;
		Intent i = new Intent().putExtra("order_id", o.getString("order_id")).putExtra("flow_name", "30M");
		OrderPayActivity a = Robolectric.buildActivity(OrderPayActivity.class, i).setup().get();
		click(a, R.id.btn_code);
		toast("验证码已发送，在5分钟内输入有效");
		String sms = server.state.last(buyer).text;
		// The code is the text between the brackets of the last SMS sent to the buyer.
		String code = sms.substring(sms.indexOf('[') + 1, sms.indexOf(']'));
		// Picks a wrong code that surely differs from the real one.
		type(a, R.id.edt_code, code.equals("000000") ? "111111" : "000000");
		click(a, R.id.btn_pay);
		toast("支付失败，请稍后再试！");
		assertEquals("1", o.getString("order_status"));
		type(a, R.id.edt_code, code);
		click(a, R.id.btn_pay);
		OrderResultActivity r = next(a, OrderResultActivity.class);
		assertTrue(text(r, R.id.tv_result).startsWith("恭喜！成功预定30M套餐"));
		assertEquals("4", o.getString("order_status"));
		// Paying by phone bill with the right code takes the 30M price from the fee: 20.00 becomes
		// 15.00.
		assertEquals("15.00", user.getString("payfee"));
	}

	@Test
	public void tooFewPointsIsRefused() throws Exception {
		user.put("point", "10");
		OrderConfirmActivity c = order(purchase(), 1, 0);
		((CheckBox) c.findViewById(R.id.cbox_score)).setChecked(true);
		click(c, R.id.btn_confirm);
		toast("可用积分不足！");
		// With 10 points the order is refused and stays at status "1".
		assertEquals("1", lastOrder().getString("order_status"));
	}
}
