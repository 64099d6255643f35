/*
 * Tests the invitation flow: one user shares the invite text by each of the four ways on the share
 * tab, a friend opens the invite link, and both users' share records must then show the other
 * under today. The server's `shares` list records each share, `ShareSDK` keeps the last platform
 * and parameters, and `records` walks the screens from the home to a record list and flattens its
 * first row with `texts`.
 */
package com.renmefen.llh.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Inviting friends from the newer home's share button, and the share records of both sides. */
public class ShareTest extends AppTest {

	/**
	 * Both numbers are created by the test itself from the seed's "newuser" template.
	 */
	static final String ME = "13912341701", FRIEND = "13912341702";

	/** Starts what a click on the view started from a. */
	static <T extends Activity> T next(Activity a, Class<T> c) {
		// Does not wait: it reads the intent an earlier click already started, so callers use it
		// only right after a click that starts the activity synchronously.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Flattens a view tree depth-first into the texts of its TextViews, each followed by a space;
	 * other leaf views add "". Buttons and EditTexts count too, as they extend TextView.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The user's share records, page 0 (mine) or 1 (who shared with me): the first day's text once it shows. */
	private static String records(String phone, int page) throws Exception {
		SlidingActivity home = newerHome(phone);
		click(home, R.id.btn_share);
		MyshareTabActivity tab = next(home, MyshareTabActivity.class);
		click(tab, R.id.img_mysheretab);
		ShareRecordTabActivity records = next(tab, ShareRecordTabActivity.class);
		// Chooses the "mine" or the "shared with me" tab by `page` before waiting on the matching
		// list.
		click(records, page == 0 ? R.id.tv_tab_activity : R.id.tv_tab_groups);
		int listId = page == 0 ? R.id.lv_myshare : R.id.lv_whoshere;
		// The list may not exist until its tab is built, so the wait checks for the view first and
		// then for a row beyond the footers.
		until(() -> records.findViewById(listId) != null && ((ListView) records.findViewById(listId)).getAdapter().getCount() > ((ListView) records.findViewById(listId)).getFooterViewsCount());
		ListView l = records.findViewById(listId);
		return texts(l.getAdapter().getView(0, null, l));
	}

	@Test
	public void inviteByEachWayThenBothSidesSeeTheInvitationUnderItsDay() throws Exception {
		for (String p : new String[] { ME, FRIEND })
			server.state.users.put(p, new JSONObject(server.state.seed.getJSONObject("newuser").toString()).put("phone", p).put("totalflow", "100").put("restflow", "100"));
		SlidingActivity home = newerHome(ME);
		click(home, R.id.btn_share);
		MyshareTabActivity tab = next(home, MyshareTabActivity.class);
		TextView text = tab.findViewById(R.id.tv_intite_neirong);
		until(() -> text.length() > 0);
		// The shared text is the seed's template "1" followed by the invite link carrying the
		// sender's phone.
		String link = server.url("/invite?from=" + ME), content = server.state.seed.getJSONObject("sharetemps").getJSONObject("1").getString("tempcontent") + link;
		assertEquals(content, text.getText().toString());
		int[] ways = { R.id.btn_invite_qq, R.id.btn_invite_xinlang, R.id.btn_invite_weixin, R.id.btn_invite_duanxin };
		String[] platforms = { "QQ", "SinaWeibo", "WechatMoments" };
		// Ways 1 to 3 go through ShareSDK platforms and are checked by name and text; way 4 sends
		// an SMS, whose intent is checked after the loop.
		for (int w = 0; w < 4; w++) {
			click(tab, ways[w]);
			String way = String.valueOf(w + 1);
			// A share counts once the server holds a record with this phone, way number ("1" to
			// "4") and exact content.
			until(() -> server.state.shares.stream().anyMatch(o -> (o.optString("phone") + o.optString("shareway") + o.optString("sharecontent")).equals(ME + way + content)));
			if (w < 3)
				assertEquals(platforms[w] + " " + content, ShareSDK.lastPlatform.getName() + " " + ShareSDK.lastShareParams.get("text"));
		}
		assertEquals(content, shadowOf(tab).getNextStartedActivity().getStringExtra("sms_body"));
		// the friend opens the link and accepts the invitation with his number
		try (InputStream in = new URL(link + "&mobile=" + FRIEND).openStream()) {
			// Reading the whole body makes the server finish handling the acceptance before the
			// records are opened.
			in.readAllBytes();
		}
		// Drops each "HH：MM " time (full-width colon), so only the day label and the other side's
		// number remain.
		assertEquals("今天 " + FRIEND + " ", records(ME, 0).replaceAll("\\d\\d：\\d\\d ", ""));
		assertEquals("今天 " + ME + " ", records(FRIEND, 1).replaceAll("\\d\\d：\\d\\d ", ""));
	}
}
