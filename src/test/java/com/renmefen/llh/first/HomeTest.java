/*
 * Exercises the home tab's tiles: daily sign-in and its ranking, the web activity pages, and
 * sharing the app, the lucky wheel and a received gift. `login` stores the user both on the server
 * and in `Config`, as the login screen would. `open` starts a fresh `Main`, taps a tile and builds
 * whatever activity it started; share results are checked against the server's `shares` records
 * and ShareSDK's last parameters.
 */
package com.renmefen.llh.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Copy;
import com.renmefen.llh.sys.LoginActivity;
import com.renmefen.llh.sys.Main;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home tab's jobs: daily sign-in, the activity pages, sharing. */
public class HomeTest extends AppTest {

	/** A new user of the stand-in, logged in as LoginActivity leaves it. */
	private static void login(String phone, String uid) throws Exception {
		// Stores the user on the server with 0 points, then saves phone, password and uid under
		// key index 1 in the app's config.
		server.state.users.put(phone, new JSONObject().put("phone", phone).put("pwd", "pw").put("uid", uid).put("point", "0"));
		Config c = new Config(RuntimeEnvironment.getApplication());
		c.writeKey("phone", 1, phone);
		c.writeKey("pwd", 1, "pw");
		c.writeKey("uid", 1, uid);
	}

	/** Taps a tile of the home tab and opens the screen it starts. */
	private static Activity open(int tile) throws Exception {
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		click(m, tile);
		return next(m);
	}

	private static Activity next(Activity a) throws Exception {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Builds the class named in the intent, so it works for any screen a tile starts.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String copy(Intent i) {
		Copy c = Robolectric.buildActivity(Copy.class, i).setup().get();
		click(c, R.id.btn_copy);
		// Taps copy on the copy screen, then returns the clipboard's first item.
		return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static void shared(String phone, String type, String way, String content) throws InterruptedException {
		// Matches phone, type, way and content concatenated, so all four must agree in one record.
		until(() -> server.state.shares.stream().anyMatch(o -> (o.optString("phone") + o.optString("type") + o.optString("shareway")
				+ o.optString("sharecontent")).equals(phone + type + way + content)));
	}

	@Test
	public void signInForToday() throws Exception {
		login("13600000041", "40041");
		Activity s = open(R.id.rl_sign);
		click(s, R.id.btn_sign);
		until(() -> text(s, R.id.tv_times).equals("1"));
		// The three labels joined give the rank text for the first signer of the day.
		assertEquals("排名第1名", text(s, R.id.tv_num) + text(s, R.id.tv_placing) + text(s, R.id.tv_ranking));
		ListView lv = s.findViewById(R.id.lv_sign);
		View row = lv.getAdapter().getView(0, null, lv);
		assertTrue(((TextView) row.findViewById(R.id.tv_time)).getText().toString().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertEquals("5", ((TextView) row.findViewById(R.id.tv_award)).getText().toString());
		// One sign-in rewards 5 points, both in the row and on the server.
		assertEquals("5", server.state.users.get("13600000041").getString("point"));

		// 同一天再来：按钮按服务器的标记变为已签到，再点也不变；说明页显示服务器的规则
		Activity again = Robolectric.buildActivity(Sign.class).setup().get();
		Button btn = again.findViewById(R.id.btn_sign);
		until(() -> !btn.isEnabled() && btn.getText().toString().equals("今日已签到"));
		btn.performClick();
		click(again, R.id.btn_describle);
		Activity rules = next(again);
		until(() -> text(rules, R.id.tv_contents).contains("每天可签到一次，每次奖励5积分"));
		assertEquals("1", text(again, R.id.tv_times));
		assertEquals("5", server.state.users.get("13600000041").getString("point"));
	}

	@Test
	public void signNeedsLoginAndShowsThePercentBeyondRank50() throws Exception {
		Activity s = Robolectric.buildActivity(Sign.class).setup().get();
		click(s, R.id.btn_sign);
		// Without a login the sign button asks first; its positive button must lead to the login
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> true);
		assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		login("13600000042", "40042");
		JSONArray two = new JSONArray("[{'signtime':'20141102080000','reward_points':'5'},{'signtime':'20141101080000','reward_points':'5'}]");
		server.state.users.get("13600000042").put("signs", two);
		for (int i = 0; i < 51; i++) {
			// Each of the 51 extra users has three sign-ins against this user's two, so all of
			// them rank above.
			server.state.users.put("155" + i, new JSONObject().put("phone", "155" + i).put("signs", new JSONArray(two.toString()).put(two.get(0))));
		}
		try {
			int all = server.state.users.size();
			Activity r = Robolectric.buildActivity(Sign.class).setup().get();
			until(() -> text(r, R.id.tv_placing).endsWith("%"));
			// 51 users ahead plus this one leaves all - 52 behind; with 60 users that is round(8 /
			// 60 * 100) = 13%.
			assertEquals("超过了" + Math.round((all - 52f) / all * 100) + "%的用户", text(r, R.id.tv_num) + text(r, R.id.tv_placing) + text(r, R.id.tv_ranking));
		} finally {
			for (int i = 0; i < 51; i++) {
				// Removes the extra users, so later tests see the user count they expect.
				server.state.users.remove("155" + i);
			}
		}
	}

	@Test
	public void activityPagesLoadTheStandInsUrlWithTheUid() throws Exception {
		login("13600000043", "40043");
		// the app started again: the splash asks with the saved phone and keeps the user's uid
		Activity w = Robolectric.buildActivity(com.renmefen.llh.sys.Welcome.class).setup().get();
		until(() -> ((TextView) w.findViewById(R.id.tv_shownumber)).length() > 0);
		// The splash screen must keep the uid saved by `login`.
		assertEquals("40043", new Config(w).getStringKey("uid"));
		int[][] tiles = { { R.id.rl_active, R.id.wv_first_activity }, { R.id.rl_grab, R.id.wv_first_grab }, { R.id.rl_luck, R.id.wv_first_luck } };
		String[] pages = { "event2.html?eventid=2", "grab.html?game=qll", "luck.html?game=scratch" };
		for (int i = 0; i < 3; i++) {
			WebView wv = open(tiles[i][0]).findViewById(tiles[i][1]);
			until(() -> shadowOf(wv).getLastLoadedUrl() != null);
			String url = shadowOf(wv).getLastLoadedUrl();
			// Each tile's page is its file on the server with "&uid=" plus the user's uid
			// appended.
			assertEquals(server.url("/files/" + pages[i]) + "&uid=40043", url);
			assertTrue(new String(new URL(url).openStream().readAllBytes(), "utf-8").contains("</html>"));
		}
	}

	@Test
	public void shareTheApp() throws Exception {
		login("13600000044", "40044");
		Activity s = open(R.id.rl_share);
		String tpl = "我在用流量银行，存流量、送流量还能赚积分，快来下载：";
		until(() -> text(s, R.id.edt_contents).equals(tpl + server.url("/files/app.html")));
		click(s, R.id.iv_wxfriend);
		// Sharing the app is recorded as type "1" with way "3".
		shared("13600000044", "1", "3", tpl);
		click(s, R.id.iv_copy);
		assertEquals(tpl + server.url("/files/app.html"), copy(shadowOf(s).getNextStartedActivity()));
	}

	@Test
	public void shareTheLuckyWheelFromItsShareButton() throws Exception {
		login("13600000045", "40045");
		Activity l = open(R.id.rl_luck);
		until(() -> shadowOf((WebView) l.findViewById(R.id.wv_first_luck)).getLastLoadedUrl() != null);
		click(l, R.id.iv_share);
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		String tpl = "我在流量银行幸运抽奖，快来试试手气：";
		Intent[] c = new Intent[1];
		// The popup's text arrives later, so copy is pressed repeatedly until the started intent
		// carries the template.
		until(() -> {
			pop.findViewById(R.id.iv_copy).performClick();
			c[0] = shadowOf(l).getNextStartedActivity();
			return tpl.equals(c[0].getStringExtra("contents"));
		});
		assertEquals(tpl, copy(c[0]));
		pop.findViewById(R.id.iv_wxfriend).performClick();
		shared("13600000045", "5", "3", tpl);
		assertEquals("幸运抽奖", ShareSDK.lastShareParams.get("title"));
		// The wheel's share text is the template followed by the wheel page's link.
		assertEquals(tpl + server.url("/files/luck.html?game=scratch"), ShareSDK.lastShareParams.get("text"));
	}

	@Test
	public void shareAReceivedGiftThroughShareArea() throws Exception {
		login("13600000046", "40046");
		// the gift as ReceiveFlow hands it to Info
		Intent gift = new Intent().putExtra("Recsend_Id", "1").putExtra("FlowSize", "50").putExtra("Tel", "13900000046");
		Activity info = Robolectric.buildActivity(com.renmefen.llh.first.receive.Info.class, gift).setup().get();
		click(info, R.id.iv_share);
		Activity area = next(info);
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		String tpl = "我在流量银行收到了好友送的流量：";
		until(() -> {
			pop.findViewById(R.id.iv_copy).performClick();
			return tpl.equals(shadowOf(area).getNextStartedActivity().getStringExtra("contents"));
		});
		pop.findViewById(R.id.iv_wxfriend).performClick();
		// A gift shared from the share area is recorded as type "11" with way "3".
		shared("13600000046", "11", "3", tpl);
	}
}
