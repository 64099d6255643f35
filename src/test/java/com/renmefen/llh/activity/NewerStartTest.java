package com.renmefen.llh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.LoginActivity;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;
import com.renmefen.llh.activity.welcome.WelcomeActivity;
import com.renmefen.llh.guide.GuideActivity;
import com.renmefen.llh.service.FloatWindowService;
import com.renmefen.llh.system.AboutActivity;
import com.renmefen.llh.system.SystemSetActivity;
import com.renmefen.llh.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The newer version's start: splash, guide, home (FragmentMain), side menu (FragmentSet), upgrade check, floating window. */
public class NewerStartTest extends AppTest {

	/**
	 * Waits through until because the start can come from a background result that is posted to
	 * the main looper.
	 */
	private static String next(Activity a) throws InterruptedException {
		Intent[] i = new Intent[1];
		until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0].getComponent().getClassName();
	}

	@Test
	public void firstRunShowsTheGuideThenHomeLaterRunsGoStraightHome() throws Exception {
		// Util.phone is static, so it is cleared to keep a login from an earlier test from
		// affecting the launch path.
		Util.phone = "";
		WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(GuideActivity.class.getName(), next(first));
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		((android.support.v4.view.ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(3);
		// The start button on the guide leads home and finishes the guide; the later launch then
		// checks that the splash skips the guide.
		guide.findViewById(R.id.iv_start).performClick();
		assertEquals(SlidingActivity.class.getName(), next(guide));
		assertTrue(guide.isFinishing());
		WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(SlidingActivity.class.getName(), next(later));
	}

	@Test
	public void withNoEventsTheHomeBannerShowsItsPlaceholder() throws Exception {
		JSONArray events = server.state.seed.getJSONArray("events");
		// With an empty events array the banner cannot load: a failure toast appears and only one
		// dot is shown.
		server.state.seed.put("events", new JSONArray());
		Util.phone = "";
		ActivityController<SlidingActivity> c = Robolectric.buildActivity(SlidingActivity.class).setup();
		try {
			toast("获取广告信息失败");
			assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.home_date_ratio_ly)).getChildCount());
		} finally {
			// This activity is built directly, so the homes list that destroyHomes clears does not
			// track it; it is destroyed here, and the original events are restored.
			c.destroy();
			server.state.seed.put("events", events);
		}
	}

	@Test
	public void homeShowsTheBannerAndHeadlineAndAsksForLogin() throws Exception {
		SlidingActivity home = newerHome(null);
		ViewGroup dots = home.findViewById(R.id.home_date_ratio_ly);
		// Without a login the banner holds two pages, and the first page shows an image.
		assertEquals(2, dots.getChildCount());
		assertTrue(((ViewFlipper) home.findViewById(R.id.mViewFliper_vf)).getCurrentView().findViewById(R.id.iv_vfImage).isShown());
		// the banner turns by itself
		until(() -> dots.getChildAt(1).isSelected());
		TextView headline = home.findViewById(R.id.tv_titlemessage);
		assertEquals("好友互赠流量", headline.getText().toString());
		headline.performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(server.url("/files/event2.html"), detail.getStringExtra("url"));
		// Buying without a login asks first; confirming the dialog leads to LoginActivity.
		click(home, R.id.btn_purchase);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请您先登录", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), next(home));
	}

	@Test
	public void aSavedPhoneLogsInByItselfAndTheFlowShowsInPageAndFloatingWindow() throws Exception {
		SlidingActivity home = newerHome("13800000001");
		// The phone saved in the llh preferences logs in during start, so Util.phone is set and
		// the flow page shows.
		assertEquals("13800000001", Util.phone);
		assertTrue(home.findViewById(R.id.tv_usedflow).isShown());
		assertEquals("120.00", ((TextView) home.findViewById(R.id.tv_usedflow)).getText().toString());
		assertEquals("380.00", ((TextView) home.findViewById(R.id.tv_restflow)).getText().toString());
		assertEquals("200积分", ((TextView) home.findViewById(R.id.tv_point)).getText().toString());
		// The 76% equals 380 rest out of a 500 total (120 used plus 380 rest).
		assertEquals("76%", ((TextView) home.findViewById(R.id.tv_flowdetail)).getText().toString());
		assertEquals("切换\n账号", ((TextView) home.findViewById(R.id.tv_login)).getText().toString());
		// The service reads the same 76% through the popflow preference; the last view in the
		// window manager is checked because other windows' views come first.
		FloatWindowService service = Robolectric.buildService(FloatWindowService.class).create().get();
		java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
		assertEquals("剩余流量 76%", ((TextView) views.get(views.size() - 1)).getText().toString());
	}

	@Test
	public void theSideMenuOpensByButtonOrMenuKeyClosesByATapAndOpensItsEntries() throws Exception {
		SlidingActivity home = newerHome(null);
		// While the menu is closed, tapping a menu entry starts nothing.
		click(home, R.id.rl_about);
		assertNull(shadowOf(home).getNextStartedActivity());
		click(home, R.id.btn_set);
		assertTrue(Util.blShowMenu);
		click(home, R.id.rl_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("版本: v1.0版", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		View menu = home.findViewById(R.id.slidingMenu);
		long t = SystemClock.uptimeMillis();
		// A down and an up at (460, 400) within 50 ms form a tap, and that tap must close the open
		// menu.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 460, 400, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 460, 400, 0));
		assertFalse(Util.blShowMenu);
		// The menu key opens the side menu as well, so its entries become usable again.
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(Util.blShowMenu);
		click(home, R.id.rl_systemset);
		assertEquals(SystemSetActivity.class.getName(), next(home));
		click(home, R.id.rl_userguide);
		assertEquals(GuideActivity.class.getName(), next(home));
	}

	@Test
	public void aNewerVersionAtTheServerBringsTheUpgradeDialog() throws Exception {
		// Raising the server's version above the client's 1.0 brings up the upgrade dialog;
		// finally restores 1.0 on the shared seed for later tests.
		JSONObject v = server.state.seed.getJSONObject("versions").getJSONObject("1");
		v.put("version", "1.1");
		try {
			newerHome(null);
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("您有新版本,需要立即更新吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			v.put("version", "1.0");
		}
	}
}
