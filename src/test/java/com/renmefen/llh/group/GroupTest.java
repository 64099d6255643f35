package com.renmefen.llh.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.mine.GroupList;
import com.renmefen.llh.mine.GroupResult;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.Variable;
import com.renmefen.llh.sys.Main;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Group buys: Main's group tab and the home tile, joining and paying, my group buys. */
public class GroupTest extends AppTest {

	static final String ME = "13500000093";

	private Main main() throws Exception {
		// putIfAbsent keeps ME as earlier tests left it.
		server.state.users.putIfAbsent(ME, new JSONObject().put("phone", ME).put("pwd", "1").put("uid", "20093").put("totalflow", "0"));
		new Config(RuntimeEnvironment.getApplication()).writeKey("phone", 1, ME);
		Variable.SYS_MOBILE = ME;
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static Intent next() {
		// Returns null when nothing was started yet, so callers poll when the start follows a
		// background result.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Row i of the group-buy list once its countdown runs. */
	private static View row(Activity a, int i) throws Exception {
		// Waits first for the list and row i, then for the row's datatime text to be filled, which
		// the countdown does; a freshly built row is returned.
		until(() -> a.findViewById(R.id.lv_grouplist) != null && ((ListView) a.findViewById(R.id.lv_grouplist)).getAdapter().getCount() > i);
		ListView lv = a.findViewById(R.id.lv_grouplist);
		until(() -> lv.getAdapter().getView(i, null, lv).findViewById(R.id.datatime) != null
				&& ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.datatime)).getText().length() > 0);
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void listCountsDownAndShowsMembers() throws Exception {
		Main m = main();
		click(m, R.id.group_layout);
		View row = row(m, 0);
		ListView lv = m.findViewById(R.id.lv_grouplist);
		// The seed gives two groups.
		assertEquals(2, lv.getAdapter().getCount());
		String left = ((TextView) row.findViewById(R.id.datatime)).getText().toString();
		// The countdown must change the text over time; until idles the main looper between polls
		// so the timer's posts run.
		until(() -> !left.equals(((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.datatime)).getText().toString()));
		assertEquals("100M流量5人团", ((TextView) row.findViewById(R.id.tv_buyflowname)).getText().toString());
		row.performClick();
		Group g = Robolectric.buildActivity(Group.class, next()).setup().get();
		until(() -> text(g, R.id.tv_group_product).equals("100M流量5人团"));
		// A five-person group with one member shows that four are still needed.
		assertEquals("还差4人", text(g, R.id.tv_group_state));
		ListView members = g.findViewById(R.id.lv_list);
		assertEquals("13800000002", ((TextView) members.getAdapter().getView(0, null, members).findViewById(R.id.tv_title)).getText().toString());
		String count = text(g, R.id.tv_count_time);
		// The detail screen counts down as well.
		until(() -> !count.equals(text(g, R.id.tv_count_time)));
		assertTrue(g.findViewById(R.id.btn_order_pay).isShown());
		// Reopens the detail from the same intent with no network; its loading must still close.
		noNetworkClosesTheLoading(Group.class, g.getIntent());
	}

	@Test
	public void joinFromTheHomeTilePayAndSeeMyGroupBuys() throws Exception {
		Main m = main();
		until(() -> m.findViewById(R.id.rl_group) != null);
		click(m, R.id.rl_group);
		ProductActivity pa = Robolectric.buildActivity(ProductActivity.class, next()).setup().get();
		row(pa, 1).findViewById(R.id.btn_order_pay).performClick();
		Intent join = next();
		// The join intent carries row 1's price as the string "2100".
		assertEquals("2100", join.getStringExtra("scale_price"));
		JSONObject g = server.state.seed.getJSONArray("groupbuys").getJSONObject(1);
		Paytype p = Robolectric.buildActivity(Paytype.class, join).setup().get();
		// The pay switch is off here, so the result is the cancel text and no member is added.
		click(p, R.id.btn_confirm);
		Intent[] n = new Intent[1];
		until(() -> (n[0] = next()) != null);
		Finish f = Robolectric.buildActivity(Finish.class, n[0]).setup().get();
		assertEquals(f.getString(R.string.present_result_cancel), text(f, R.id.tv_result));
		assertEquals(0, g.getJSONArray("members").length());

		// Paid only for this confirm; the finally block resets it so other tests are not paid.
		PayTask.setPaidForTest(true);
		try {
			p = Robolectric.buildActivity(Paytype.class, join).setup().get();
			click(p, R.id.btn_confirm);
			until(() -> (n[0] = next()) != null);
		} finally {
			PayTask.setPaidForTest(false);
		}
		f = Robolectric.buildActivity(Finish.class, n[0]).setup().get();
		assertEquals(f.getString(R.string.group_result_ok), text(f, R.id.tv_result));
		// The paid join adds ME's number as the group's first member.
		assertEquals(ME, g.getJSONArray("members").getJSONObject(0).getString("tel"));
		// Joining the same group again is refused with a toast.
		click(Robolectric.buildActivity(Paytype.class, join).setup().get(), R.id.btn_confirm);
		toast("你已经参加团购了呦");

		click(f, R.id.iv_history);
		GroupList gl = Robolectric.buildActivity(GroupList.class, next()).setup().get();
		ListView lv = gl.findViewById(R.id.lv_list);
		// My group buys holds just the group joined above.
		until(() -> lv.getAdapter().getCount() == 1);
		assertEquals("500M流量3人团", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_title)).getText().toString());
		lv.performItemClick(null, 0, 0);
		GroupResult r = Robolectric.buildActivity(GroupResult.class, next()).setup().get();
		// A three-person group with ME in it shows that two are still needed.
		until(() -> text(r, R.id.tv_group_state).equals("还差2人"));
		noNetworkClosesTheLoading(GroupResult.class, r.getIntent());

		// Back finishes the product list opened from the home tile.
		click(pa, R.id.ll_back);
		assertTrue(pa.isFinishing());
	}
}
