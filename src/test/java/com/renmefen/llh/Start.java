/*
 * Builds the manifest's launcher activity, or the class named by the start system property, and
 * waits until it starts another activity. It then builds that next activity from the received
 * intent and lets background results settle. Finally it lays the window out at 480 by 800, prints
 * the activity's class name and the text of every visible non-empty TextView in tree order, and
 * renders the same layout into target/start.png.
 */
package com.renmefen.llh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the start screen (the manifest's launcher, or -Dstart=class) with the stand-ins up
 * until the screen after it shows, prints that screen's visible text and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String first = System.getProperty("start", launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(Class.forName(first).asSubclass(Activity.class)).setup().get();
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		Activity a = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
				.asSubclass(Activity.class), next[0]).setup().get();
		// Each until(() -> true) call idles the main looper once and returns, so 100 rounds with
		// 20 ms pauses give background results about two seconds to arrive before the snapshot.
		for (int i = 0; i < 100; i++) {
			until(() -> true);
			Thread.sleep(20);
		}
		View root = a.getWindow().getDecorView();
		// An explicit measure and layout give a fixed 480 by 800 frame, which both the text walk
		// and the bitmap use.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("== " + a.getClass().getName() + "\n" + text);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collect(View v, StringBuilder text) {
		// A view that is not VISIBLE skips its whole subtree, so text under hidden or gone
		// containers is left out.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			text.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), text);
			}
		}
	}
}
