/*
 * Drives the app's launch flow under Robolectric: the Welcome splash countdown with its skip and
 * back paths, the Main screen's home carousel and login-gated tiles, and switching between Main's
 * tabs, including by a "target" extra and after recreation. The tests use AppTest's until and
 * click helpers, which poll a condition or tap a view, and read Robolectric's shadow queue to see
 * which activity each action started. The login test saves credentials through Config and blanks
 * them at the end, so tests that run later do not inherit the login.
 */
package com.renmefen.llh.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.first.ActivityDetail;
import com.renmefen.llh.first.Bank;
import com.renmefen.llh.first.Sign;
import com.renmefen.llh.pub.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start: the splash, sys.Main's tabs and the home tab. */
public class MainTest extends AppTest {

	/**
	 * Each call takes the next intent off the shadow's queue, so two calls in a row report two
	 * different starts; it returns null when nothing is queued.
	 */
	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void splashCountsDownThenOpensMain() throws Exception {
		Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
		TextView count = w.findViewById(R.id.tv_shownumber);
		// Waiting for 3 and then 1 shows that the label steps through the count rather than only
		// reaching its final value.
		until(() -> "跳过 3".equals(count.getText().toString()));
		until(() -> "跳过 1".equals(count.getText().toString()));
		String[] started = new String[1];
		// A lambda can only capture effectively final locals, so the class name goes into a
		// one-element array; polling stops at the first started activity.
		until(() -> (started[0] = next(w)) != null);
		assertEquals(Main.class.getName(), started[0]);
		assertTrue(w.isFinishing());

		// Tapping tv_enter on a second splash must finish it and start Main without waiting for
		// the countdown.
		Welcome skip = Robolectric.buildActivity(Welcome.class).setup().get();
		click(skip, R.id.tv_enter);
		until(() -> skip.isFinishing());
		assertEquals(Main.class.getName(), next(skip));

		// back during the countdown leaves the app
		Welcome left = Robolectric.buildActivity(Welcome.class).setup().get();
		TextView leftCount = left.findViewById(R.id.tv_shownumber);
		until(() -> "跳过 1".equals(leftCount.getText().toString()));
		left.onBackPressed();
		// Sleeping and then idling the main looper lets any pending countdown step run; an empty
		// start queue afterwards shows the back press cancelled the jump to Main.
		Thread.sleep(1500);
		shadowOf(left.getMainLooper()).idle();
		assertNull(next(left));
	}

	/**
	 * The y coordinate is fixed at 50. Events in one gesture share the down time, and t is each
	 * event's own time.
	 */
	private static void touch(View v, int action, float x, long down, long t) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, 50, 0));
	}

	@Test
	public void homeCarouselSwipesAndOpensTheAd() throws Exception {
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		LinearLayout dots = m.findViewById(R.id.home_date_ratio_ly);
		// Two dots means the carousel has loaded two ads.
		until(() -> dots.getChildCount() == 2);
		assertEquals("最新活动", ((TextView) m.findViewById(R.id.tv_active_title)).getText().toString());
		assertTrue(dots.getChildAt(0).isSelected());
		ViewFlipper flipper = m.findViewById(R.id.mViewFliper_vf);
		assertTrue(flipper.getCurrentView().isShown());
		long t = SystemClock.uptimeMillis();
		// A drag from x 400 to x 50 within 40 ms moves 350 px left, which the flipper counts as a
		// swipe, so the selection moves to the second dot.
		touch(flipper, MotionEvent.ACTION_DOWN, 400, t, t);
		touch(flipper, MotionEvent.ACTION_MOVE, 250, t, t + 20);
		touch(flipper, MotionEvent.ACTION_UP, 50, t, t + 40);
		assertTrue(dots.getChildAt(1).isSelected());
		// A new gesture one second later whose down and up are both at x 200 is a tap, not a
		// swipe. It opens the ad now shown, the second one, in ActivityDetail with that ad's page
		// URL.
		t = SystemClock.uptimeMillis() + 1000;
		touch(flipper, MotionEvent.ACTION_DOWN, 200, t, t);
		touch(flipper, MotionEvent.ACTION_UP, 200, t, t + 50);
		Intent ad = shadowOf(m).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), ad.getComponent().getClassName());
		assertEquals(server.url("/files/event2.html"), ad.getStringExtra("url"));
	}

	@Test
	public void tilesAskForLoginUntilTheSavedAccountLogsIn() throws Exception {
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		// While logged out, the sign tile opens Sign directly.
		click(m, R.id.rl_sign);
		assertEquals(Sign.class.getName(), next(m));
		// The bank tile shows a dialog instead, and confirming it leads to LoginActivity.
		click(m, R.id.rl_bank);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(m).getNextStartedActivity()) != null);
		Intent login = started[0];
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("FirstMain", login.getStringExtra("FROM"));

		// Saved phone and password under index 1 make a freshly built Main log in by itself, and
		// tv_login hiding signals that the login finished.
		Config config = new Config(m);
		config.writeKey("phone", 1, "13800000001");
		config.writeKey("pwd", 1, "123456");
		Main auto = Robolectric.buildActivity(Main.class).setup().get();
		View loginLink = auto.findViewById(R.id.tv_login);
		until(() -> loginLink.getVisibility() == View.GONE);
		click(auto, R.id.rl_bank);
		assertEquals(Bank.class.getName(), next(auto));
		// Overwrites the saved login so later tests do not start logged in.
		config.writeKey("phone", 1, "");
		config.writeKey("pwd", 1, "");
	}

	@Test
	public void tabsSwitchAndATargetBringsUpItsTab() throws Exception {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main m = c.get();
		View present = m.findViewById(R.id.present_layout), mine = m.findViewById(R.id.mine_layout);
		present.performClick();
		// The present tab shows pager_present and hides the home tab's rl_sign.
		until(() -> m.findViewById(R.id.pager_present) != null && m.findViewById(R.id.pager_present).isShown());
		assertFalse(m.findViewById(R.id.rl_sign).isShown());
		m.findViewById(R.id.group_layout).performClick();
		until(() -> m.findViewById(R.id.lv_grouplist) != null && !m.findViewById(R.id.pager_present).isShown());
		mine.performClick();
		until(() -> m.findViewById(R.id.rl_about) != null && m.findViewById(R.id.rl_about).isShown());
		// Delivering a "target" of "2" to the running Main brings up the tab holding gv_product
		// and hides the present pager.
		c.newIntent(new Intent(m, Main.class).putExtra("target", "2"));
		until(() -> m.findViewById(R.id.gv_product) != null && m.findViewById(R.id.gv_product).isShown());
		assertFalse(m.findViewById(R.id.pager_present).isShown());
		// recreated (turned, or brought back after the process died), it shows one tab alone
		c.recreate();
		// After recreation, exactly one visible child under content shows that the tabs were not
		// stacked on top of each other.
		ViewGroup content = c.get().findViewById(R.id.content);
		until(() -> content.getChildCount() > 0);
		int shown = 0;
		for (int i = 0; i < content.getChildCount(); i++)
			shown += content.getChildAt(i).isShown() ? 1 : 0;
		assertEquals(1, shown);
	}
}
