package com.renmefen.llh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.renmefen.llh.activity.main.SlidingActivity;
import com.renmefen.llh.activity.welcome.WelcomeActivity;
import com.renmefen.llh.util.Util;

import llh.server.PushServer;
import llh.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: the back-end stand-in runs on a free port that the llh.server setting names, the push stand-in
 * on a loopback address of its own (port 5632 is fixed) that the llh.push setting names; the phone permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static Server server;
	protected static PushServer push;
	/** The newer homes that newerHome built in this test. */
	private static final List<ActivityController<SlidingActivity>> homes = new ArrayList<ActivityController<SlidingActivity>>();

	@After
	public void destroyHomes() {
		for (ActivityController<SlidingActivity> c : homes) {
			c.destroy();
		}
		homes.clear();
	}

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new Server(0).start();
			System.setProperty("llh.server", "127.0.0.1:" + server.port);
			System.setProperty("llh.push", "127.1." + (server.port >> 8) + "." + (server.port & 255));
			push = new PushServer(server).start();
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
	}

	/** Runs the main looper until cond holds (background tasks post to it), at most 30 s. */
	protected static void until(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Holds the app's background tasks (AsyncTask's serial executor) until finishTasks. */
	protected static CountDownLatch holdTasks() {
		CountDownLatch held = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return held;
	}

	/** Lets the held tasks run, then delivers their results on the main looper. */
	protected static void finishTasks(CountDownLatch held) throws InterruptedException {
		held.countDown();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen with no network and waits for its loading to close. */
	protected static void noNetworkClosesTheLoading(Class<? extends Activity> c, Intent i) throws Exception {
		String addr = Util.ip_addr;
		Util.ip_addr = "127.0.0.1:1";
		try {
			Robolectric.buildActivity(c, i).setup();
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			Util.ip_addr = addr;
		}
	}

	/** Waits for a toast with the given text. */
	protected static void toast(String text) throws InterruptedException {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * The newer version from its start (activity.welcome.WelcomeActivity, guide seen before) to its home, once the banner and the
	 * headline show. With a phone, that number is saved as logged in on this device, and the home logs in by itself and shows its
	 * flow page; with null nobody is logged in. The banner shows its first page (it turns by itself every 8 s until the home is
	 * destroyed, after the test).
	 */
	protected static SlidingActivity newerHome(String phone) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Util.phone = "";
		app.getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstIn", false).commit();
		if (phone != null) {
			app.getSharedPreferences("llh", 0).edit().putString("phone", phone).commit();
		}
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		ActivityController<SlidingActivity> c = Robolectric.buildActivity(SlidingActivity.class, next[0]).setup();
		homes.add(c);
		SlidingActivity home = c.get();
		LinearLayout dots = home.findViewById(R.id.home_date_ratio_ly);
		TextView headline = home.findViewById(R.id.tv_titlemessage);
		ViewFlipper banner = home.findViewById(R.id.mViewFliper_vf);
		until(() -> headline.length() > 0 && dots.getChildCount() > (phone == null ? 0 : 1) && dots.getChildAt(0).isSelected()
				&& (phone == null || banner.getCurrentView().findViewById(R.id.tv_usedflow) != null));
		return home;
	}
}
