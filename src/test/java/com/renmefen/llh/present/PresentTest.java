/*
 * Tests the present tab of Main, where a logged-in user picks a holiday, mystery or fate gift box
 * for a receiver number and pays for it. main registers ME and FRIEND and logs in as ME before
 * building Main. page switches to the tab and to one pager page, and send picks the first box,
 * adds a message and returns the pay screen's intent. pay then walks that screen,
 * WXPayEntryActivity on the WeChat path, Finish and the way back to Main, with PayTask and
 * WXAPIFactory set to paid or unpaid. Results are read from the Finish text, server.state.boxLogs
 * and the receiver's totalflow.
 */
package com.renmefen.llh.present;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Function;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.sys.Main;
import com.renmefen.llh.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Main's present tab: holiday, mystery and fate gift boxes, paid through the billing stand-ins. */
public class PresentTest extends AppTest {

	/**
	 * ME is the logged-in sender; FRIEND is the receiver used by most tests.
	 */
	static final String ME = "13500000091", FRIEND = "13000000092";

	private Main main() throws Exception {
		for (String p : new String[] { ME, FRIEND }) {
			// putIfAbsent keeps a record left by an earlier call. uid is "2" plus the digits from
			// index 7, so ME gets "20091" and FRIEND "20092"; totalflow starts at "0".
			server.state.users.putIfAbsent(p, new JSONObject().put("phone", p).put("pwd", "1").put("uid", "2" + p.substring(7)).put("totalflow", "0"));
		}
		Config c = new Config(RuntimeEnvironment.getApplication());
		c.writeKey("phone", 1, ME);
		c.writeKey("pwd", 1, "1");
		// Login state is written before Main is built, so Main starts logged in as ME.
		Variable.SYS_MOBILE = ME;
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** The present tab's page i (0 holiday, 1 mystery, 2 fate) once its view is there. */
	private static View page(Main m, int i) throws Exception {
		// The tab is clicked on each call, and the pager is awaited because it only appears once
		// the tab has loaded.
		click(m, R.id.present_layout);
		until(() -> m.findViewById(R.id.pager_present) != null);
		ViewPager pager = m.findViewById(R.id.pager_present);
		pager.setCurrentItem(i);
		// Waits for the chosen page's fragment to have a view before returning it.
		until(() -> ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView() != null);
		return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	/**
	 * Reads from the application's shadow, so it sees activities started by any activity or
	 * context, and consumes the intent it returns.
	 */
	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Picks the first box and sends it; returns the Pay screen's intent. */
	private static Intent send(View v, String message) throws Exception {
		TextView one = v.findViewById(R.id.tv_item_one);
		// The box items are awaited until enabled before the first one is picked.
		until(one::isEnabled);
		one.performClick();
		((TextView) v.findViewById(R.id.et_message)).setText(message);
		v.findViewById(R.id.tv_send).performClick();
		return next();
	}

	/** Pays on the Pay screen (WeChat when wx) and returns the Finish screen's result text; checks Finish's back. */
	private static String pay(Class<? extends Activity> payClass, Intent intent, boolean paid, boolean wx) throws Exception {
		// Both payment flags are set to the same outcome. The finally block puts them back to
		// false, so later tests start unpaid.
		PayTask.setPaidForTest(paid);
		WXAPIFactory.setPaidForTest(paid);
		try {
			Activity p = Robolectric.buildActivity(payClass, intent).setup().get();
			if (wx) {
				// cb_select_wx switches the pay screen to WeChat.
				click(p, R.id.cb_select_wx);
			}
			click(p, R.id.btn_confirm);
			// A one-slot array so the lambda can keep the started intent.
			Intent[] n = new Intent[1];
			until(() -> (n[0] = next()) != null);
			if (wx) {
				// On the WeChat path, WXPayEntryActivity is built from that intent, and the intent
				// it starts replaces n[0].
				Robolectric.buildActivity(WXPayEntryActivity.class, n[0]).setup();
				n[0] = next();
			}
			// Finish's class is named by the action: e.g. holiday.Pay leads to
			// com.renmefen.llh.present.holiday.Finish, which is then loaded by that name.
			assertEquals(payClass.getPackage().getName() + ".Finish", n[0].getAction());
			Class<? extends Activity> finish = Class.forName(n[0].getAction()).asSubclass(Activity.class);
			Activity f = Robolectric.buildActivity(finish, n[0]).setup().get();
			// Finish's back button must start Main, and that Main must show the present pager
			// again.
			click(f, R.id.ll_back);
			Intent back = next();
			assertEquals(Main.class.getName(), back.getComponent().getClassName());
			Main m = Robolectric.buildActivity(Main.class, back).setup().get();
			until(() -> m.findViewById(R.id.pager_present) != null && m.findViewById(R.id.pager_present).isShown());
			// The result text is read from Finish after the back click.
			return ((TextView) f.findViewById(R.id.tv_result)).getText().toString();
		} finally {
			PayTask.setPaidForTest(false);
			WXAPIFactory.setPaidForTest(false);
		}
	}

	private static JSONObject lastBox() {
		// Null when no box has been logged yet.
		return server.state.boxLogs.isEmpty() ? null : server.state.boxLogs.get(server.state.boxLogs.size() - 1);
	}

	@Test
	public void holidayConfirmWithNoHolidaysToChooseFromStays() throws Exception {
		// The seeded holidays are swapped for an empty list and put back in finally, so other
		// tests still see them.
		JSONArray holidays = server.state.seed.getJSONArray("holidays");
		server.state.seed.put("holidays", new JSONArray());
		try {
			View h = page(main(), 0);
			// Waits until the latest dialog has closed before typing.
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
			((TextView) h.findViewById(R.id.et_phone)).setText(FRIEND);
			h.findViewById(R.id.btn_confirm).performClick();
			// With no holiday to choose, confirming starts nothing.
			assertNull(next());
		} finally {
			server.state.seed.put("holidays", holidays);
		}
	}

	@Test
	public void holidayBoxToANumber() throws Exception {
		Main m = main();
		View h = page(m, 0);
		GridView gv = h.findViewById(R.id.gv_holidays);
		// Three holidays are expected in the grid. Clicking position 1 picks the second one, whose
		// holiday_id is "2".
		until(() -> gv.getAdapter().getCount() == 3);
		((TextView) h.findViewById(R.id.et_phone)).setText(FRIEND);
		gv.performItemClick(null, 1, 1);
		File pic = new File(new Function().getLLHPath(), "holiday_valentine.png");
		// The picked holiday's image must be saved, non-empty, under getLLHPath before confirming.
		until(() -> pic.length() > 0);
		h.findViewById(R.id.btn_confirm).performClick();
		Intent i = next();
		assertEquals("2", i.getStringExtra("holiday_id"));
		com.renmefen.llh.present.holiday.Select s = Robolectric.buildActivity(com.renmefen.llh.present.holiday.Select.class, i).setup().get();
		// The background of ll_main is awaited before sending.
		until(() -> s.findViewById(R.id.ll_main).getBackground() != null);
		Intent pay = send(s.getWindow().getDecorView(), "情人节快乐");
		assertEquals("浪漫玫瑰", pay.getStringExtra("name"));

		// Box log count and FRIEND's totalflow are recorded before paying, so both payments can be
		// compared with them.
		int logs = server.state.boxLogs.size(), flow = server.state.users.get(FRIEND).getInt("totalflow");
		// An unpaid run ends with the cancel text and adds no box log.
		assertEquals(s.getString(R.string.present_result_cancel), pay(com.renmefen.llh.present.holiday.Pay.class, pay, false, false));
		assertEquals(logs, server.state.boxLogs.size());
		assertEquals(s.getString(R.string.present_result_ok), pay(com.renmefen.llh.present.holiday.Pay.class, pay, true, false));
		JSONObject box = lastBox();
		assertEquals(ME + FRIEND + "情人节快乐", box.getString("mobile") + box.getString("terminal") + box.getString("box_content"));
		// After the paid run, FRIEND's totalflow has grown by exactly the logged box's size.
		assertEquals(flow + box.getInt("size"), server.state.users.get(FRIEND).getInt("totalflow"));
	}

	@Test
	public void mysteryBoxNamesThenBoxes() throws Exception {
		Main m = main();
		View v = page(m, 1);
		TextView three = v.findViewById(R.id.tv_item_three);
		until(() -> three.getText().length() > 0);
		// Item three's name is shown across two lines.
		assertEquals("移动专\n享礼盒", three.getText().toString());
		((TextView) v.findViewById(R.id.et_phone)).setText(FRIEND);
		// Entering FRIEND's number disables item three, so box one is what gets sent.
		until(() -> !three.isEnabled());
		Intent pay = send(v, "猜猜看");
		assertEquals("惊喜小礼盒", pay.getStringExtra("name"));
		assertEquals(m.getString(R.string.present_result_ok), pay(com.renmefen.llh.present.mystery.Pay.class, pay, true, false));
		// The logged box carries box_id 1001 and the typed message.
		assertEquals("1001猜猜看", lastBox().getString("box_id") + lastBox().getString("box_content"));
	}

	@Test
	public void shakeForAFateNumber() throws Exception {
		Main m = main();
		SensorManager sm = (SensorManager) m.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before page 2 opens, so the page finds a default
		// accelerometer to listen to.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		View w = page(m, 2);
		// Waits until a listener is registered before the shake is sent.
		until(() -> !shadowOf(sm).getListeners().isEmpty());
		// Readings of 20 on x and 9.8 on z are sent as one accelerometer event.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 20, 0, 9.8f }).build());
		TextView number = w.findViewById(R.id.tv_fate_number);
		until(number::isShown);
		w.findViewById(R.id.btn_select).performClick();
		Intent i = next();
		String to = i.getStringExtra("receiver");
		// The shake picks a receiver who is a registered user and never ME.
		assertTrue(server.state.users.containsKey(to) && !ME.equals(to));
		// The shown number masks digits 3 to 6: e.g. 13000000092 is shown as 130XXXX0092.
		assertEquals(to.substring(0, 3) + "XXXX" + to.substring(7), number.getText().toString());
		com.renmefen.llh.present.fate.Select s = Robolectric.buildActivity(com.renmefen.llh.present.fate.Select.class, i).setup().get();
		Intent pay = send(s.getWindow().getDecorView(), "交个朋友");
		// Fate boxes are paid through WeChat.
		assertEquals(s.getString(R.string.present_result_ok), pay(com.renmefen.llh.present.fate.Pay.class, pay, true, true));
		assertEquals(to + "交个朋友", lastBox().getString("terminal") + lastBox().getString("box_content"));
	}

	@Test
	public void numbersThatFailTheCheckAreRefused() throws Exception {
		Main m = main();
		View h = page(m, 0);
		((TextView) h.findViewById(R.id.et_phone)).setText(ME);
		h.findViewById(R.id.btn_confirm).performClick();
		toast(m.getString(R.string.present_user_eq_receiver));
		((TextView) h.findViewById(R.id.et_phone)).setText(FRIEND);
		((TextView) h.findViewById(R.id.et_phone)).setText("12345678901");
		toast(m.getString(R.string.buy_order_phone_invalid));
		h.findViewById(R.id.btn_confirm).performClick();
		toast(m.getString(R.string.present_receiver_unselected));
		assertNull(shadowOf(m).getNextStartedActivity());
		View v = page(m, 1);
		((TextView) v.findViewById(R.id.et_phone)).setText("1760000000");
		v.findViewById(R.id.tv_send).performClick();
		toast(m.getString(R.string.present_receiver_unselected));
		assertNull(next());
	}
}
