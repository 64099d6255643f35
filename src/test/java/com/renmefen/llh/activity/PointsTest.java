/*
 * Drives the app's points screens under Robolectric against the in-process server, whose
 * `server.state` holds the users, deposits and draws that each test seeds and then checks. Each
 * test makes its own user with `home`, follows every started activity with `next` and reads pager
 * pages with `page`. It then asserts on both the widgets and the server's records. Screens fill in
 * after server replies, so conditions are awaited with `until` rather than read once.
 */
package com.renmefen.llh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;
import com.renmefen.llh.system.JiFengDetatilActivity;
import com.renmefen.llh.system.JiFengInstructions;
import com.renmefen.llh.system.MyIntegralActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Points: the finance deposits, the lucky wheel, my points and giving points to another user. */
public class PointsTest extends AppTest {

	/**
	 * Suffix counter for test phone numbers: with `10 + n++` the first test gets "13912341610" and
	 * the next "13912341611", so tests in one run never share a user.
	 */
	static int n;

	/** A user of this test with the given points, logged in at the newer home. */
	private static SlidingActivity home(String phone, int points) throws Exception {
		// Points are stored as a string, the way the screens and the checks in this class read
		// them. The uid comes from `newUid`, and the flow figures keep total = used + rest (100 =
		// 10 + 90).
		server.state.users.put(phone, new JSONObject().put("phone", phone).put("uid", server.state.newUid()).put("point", String.valueOf(points)).put("totalflow", "100").put("usedflow", "10").put("restflow", "90"));
		return newerHome(phone);
	}

	private static String points(String phone) {
		// Reads the server's record rather than a widget, so the assertions check what the server
		// actually stored; `optString` yields "" for a user without points.
		return server.state.users.get(phone).optString("point");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static <T extends Activity> T next(Activity a, Class<T> c) throws Exception {
		// A one-element array lets the lambda below store the intent it finds, since a lambda may
		// only capture effectively final locals.
		Intent[] i = new Intent[1];
		// The click may start the activity only after a server reply, so this polls until one has
		// been started from `a`.
		until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		// `setup()` takes the new activity through create, start and resume, so its views exist
		// and its loading has begun when it is returned.
		return Robolectric.buildActivity(c, i[0]).setup().get();
	}

	/** The view of the pager's page at index, once it is made and shown. */
	private static View page(FragmentActivity a, int index) throws Exception {
		ViewPager pager = a.findViewById(R.id.vPager);
		pager.setCurrentItem(index);
		Fragment[] f = new Fragment[1];
		// "android:switcher:<pager id>:<index>" is the tag the support FragmentPagerAdapter gives
		// its pages. Waiting also for the user-visible hint rejects a neighbour page that was only
		// preloaded.
		until(() -> (f[0] = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":" + index)) != null
				&& f[0].getView() != null && f[0].getUserVisibleHint());
		return f[0].getView();
	}

	@Test
	public void depositWithinTheRulesAndWithdrawWithTheIncome() throws Exception {
		String phone = "139123416" + (10 + n++);
		SlidingActivity home = home(phone, 1000);
		click(home, R.id.btn_licai);
		MoneyTabActivity tab = next(home, MoneyTabActivity.class);
		View money = page(tab, 0);
		// The page is ready once the balance label shows the seeded 1000 points and the rules text
		// has arrived.
		until(() -> text(money, R.id.tv_money_jifen_sum).equals("1000积分") && text(money, R.id.tn_money_shuoming).length() > 0);
		TextView amount = money.findViewById(R.id.edt_money_crjf);
		amount.setText("250");
		money.findViewById(R.id.btn_money_cunru).performClick();
		// 250 is refused because it is not a multiple of 100.
		toast("存入积分必须为100的整倍数");
		amount.setText("1100");
		money.findViewById(R.id.btn_money_cunru).performClick();
		// 1100 is a valid multiple of 100 but exceeds the 1000-point balance.
		toast("积分不足");
		// an amount too large for an int, typed and deposited, is refused as above the maximum
		amount.setText("99999999999");
		money.findViewById(R.id.btn_money_cunru).performClick();
		toast("积分不能大于10000");
		amount.setText("500");
		// Before depositing, the screen shows 5 as the income for 500 points; three days later the
		// row shows 15, i.e. 5 per day.
		assertEquals("5", text(money, R.id.tv_money_hongli));
		money.findViewById(R.id.btn_money_cunru).performClick();
		toast("存入成功");
		until(() -> text(money, R.id.tv_money_jifen_sum).equals("500积分"));
		JSONObject deposit = server.state.deposits.get(server.state.deposits.size() - 1);
		// Backdates the newest deposit by three days and one hour, in the yyyyMMddHHmmss form the
		// server keeps, so the list reports "3天" and an income of 15.
		deposit.put("deposit_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 3 * 86400000L - 3600000L)));
		tab.findViewById(R.id.img_moneyTab_top).performClick();
		LcxqActivity list = next(tab, LcxqActivity.class);
		ListView lv = list.findViewById(R.id.lv_lcxq);
		until(() -> lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("500积分", text(row, R.id.tv_lcxq_info_jf));
		assertEquals("15积分", text(row, R.id.tv_lcxq_info_hl));
		assertEquals("3天", text(row, R.id.tv_lcxq_info_lcts));
		row.findViewById(R.id.img_lcxq_info).performClick();
		toast("积分支取成功！");
		// 500 points left after the deposit, plus the 500 returned, plus 15 income gives 1015.
		assertEquals("1015", points(phone));
		// The row is rebuilt from the adapter each time, because the earlier `row` view does not
		// pick up the changed state.
		until(() -> "已支取".equals(text(lv.getAdapter().getView(0, null, lv), R.id.tv_lcxq_info_zq)));
	}

	@Test
	public void aDrawChargesTheCostRecordsThePrizeAndStopsThePointerAtItsLevel() throws Exception {
		String phone = "139123416" + (10 + n++);
		SlidingActivity home = home(phone, 100);
		click(home, R.id.btn_licai);
		MoneyTabActivity tab = next(home, MoneyTabActivity.class);
		View wheel = page(tab, 1);
		// The wheel is ready once it shows a cost of 10 per draw and the balance of 100.
		until(() -> text(wheel, R.id.tv_lottery_jfxh).equals("10  分/次") && text(wheel, R.id.tv_lottery_xyjf).equals("100积分"));
		assertTrue(text(wheel, R.id.tv_lottery_jpsm).startsWith("1: 100积分  2: 50积分"));
		wheel.findViewById(R.id.btn_lottery_start).performClick();
		until(() -> !server.state.draws.isEmpty() && server.state.draws.get(0).optString("mobile").equals(phone));
		JSONObject draw = server.state.draws.get(0);
		int level = draw.getInt("itemlevel");
		// Award levels start at 1, so level L's prize is item L-1 of the seed's award list.
		int prize = server.state.seed.getJSONObject("award").getJSONArray("items").getJSONObject(level - 1).getInt("point");
		// For example, a level-2 draw pays 50, per the prize text checked above, so the balance is
		// 100 - 10 + 50 = 140.
		assertEquals(String.valueOf(100 - 10 + prize), points(phone));
		Circleview pointer = (Circleview) ((android.view.ViewGroup) wheel.findViewById(R.id.Lottery)).getChildAt(0);
		until(() -> pointer.isStopRoter() && text(wheel, R.id.tv_lottery_xyjf).equals(points(phone) + "积分"));
		float at = pointer.Angel % 360;
		// Each level takes 60 degrees of the wheel, so a level-3 draw must stop within 10 degrees
		// of 120.
		assertTrue(at + " for level " + level, Math.abs(at - (level - 1) * 60) <= 10);
		// A fixed log time makes the list's formatted "2014-12-01 12:30:00" predictable.
		draw.put("log_time", "20141201123000");
		tab.findViewById(R.id.img_moneyTab_top).performClick();
		LotteryResultsActivity results = next(tab, LotteryResultsActivity.class);
		ListView lv = results.findViewById(R.id.lv_chouJiang_jl);
		// Footer views are counted by the adapter, so they are subtracted to count real rows.
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() == 1);
		assertEquals(draw.getString("item_name"), ((Map<?, ?>) lv.getItemAtPosition(0)).get("item_name"));
		assertEquals("2014-12-01 12:30:00", ((Map<?, ?>) lv.getItemAtPosition(0)).get("log_time"));
		// a draw the server refuses (the points were spent elsewhere) stops the wheel
		server.state.users.get(phone).put("point", "5");
		wheel.findViewById(R.id.btn_lottery_start).performClick();
		toast("抽奖失败，请稍后再试");
		assertTrue(pointer.isStopRoter());
	}

	@Test
	public void myPointsAndThisMonthsRecordsMatchTheServer() throws Exception {
		String phone = "139123416" + (10 + n++);
		SlidingActivity home = home(phone, 300);
		JSONObject u = server.state.users.get(phone);
		// One gift record of -40 stamped now falls in this month, so the month's spend shows 40
		// and its income shows 0.
		u.put("points", new org.json.JSONArray().put(new JSONObject().put("jfabstract", "赠送积分给13800000001").put("income", "-40")
				.put("process_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))));
		click(home, R.id.btn_set);
		click(home, R.id.rl_myjifeng);
		MyIntegralActivity mine = next(home, MyIntegralActivity.class);
		View v = mine.getWindow().getDecorView();
		until(() -> text(v, R.id.myjf_xyjfz).equals("300"));
		assertEquals("300", text(v, R.id.tv_kyjf));
		assertEquals("0", text(v, R.id.tv_byzsrjf));
		assertEquals("40", text(v, R.id.tv_byzzcjf));
		click(mine, R.id.rl_jifengjl);
		JiFengDetatilActivity detail = next(mine, JiFengDetatilActivity.class);
		ListView lv = detail.findViewById(R.id.jidetail_list);
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() == 1);
		assertEquals("赠送积分给13800000001", ((Map<?, ?>) lv.getItemAtPosition(0)).get("jfabstract"));
		click(mine, R.id.rl_jfsm);
		JiFengInstructions rules = next(mine, JiFengInstructions.class);
		// The rules screen must show exactly the seed's point content under key "1".
		String content = server.state.seed.getJSONObject("pointcontent").optString("1");
		until(() -> text(rules.getWindow().getDecorView(), R.id.tv_instructions).equals(content));
	}

	@Test
	public void givePointsToAnotherUserWhoClaimsThemOnce() throws Exception {
		String giver = "139123416" + (10 + n++), taker = "139123416" + (10 + n++);
		// The taker is created first with 0 points; the home returned for the giver is the one the
		// rest of the flow uses.
		home(taker, 0);
		SlidingActivity home = home(giver, 100);
		click(home, R.id.btn_share);
		MyshareTabActivity share = next(home, MyshareTabActivity.class);
		View give = page(share, 1);
		until(() -> text(give, R.id.tv_givescores_xyjf).equals("100积分"));
		((TextView) give.findViewById(R.id.edt_givescores_xztel)).setText(taker);
		((TextView) give.findViewById(R.id.edt_givescores_xzjf)).setText("99999999999");
		give.findViewById(R.id.btn_givescores_zs).performClick();
		toast("赠送积分不能超过现有积分！");
		((TextView) give.findViewById(R.id.edt_givescores_xzjf)).setText("30");
		give.findViewById(R.id.btn_givescores_zs).performClick();
		toast("赠送成功");
		// 100 - 30 = 70 on the server right after the gift.
		assertEquals("70", points(giver));
		share.findViewById(R.id.img_mysheretab).performClick();
		// Page 0 of the records tab lists the gifts this user sent.
		ListView sent = page(next(share, ZengSongTab.class), 0).findViewById(R.id.lv_zengsongmywho);
		until(() -> sent.getAdapter() != null && sent.getAdapter().getCount() - sent.getFooterViewsCount() == 1);
		assertEquals(taker, ((Map<?, ?>) sent.getItemAtPosition(0)).get("custommobile"));
		// Logs in as the taker, so the records opened next are the taker's.
		home = newerHome(taker);
		click(home, R.id.btn_share);
		share = next(home, MyshareTabActivity.class);
		page(share, 1);
		share.findViewById(R.id.img_mysheretab).performClick();
		ZengSongTab gifts = next(share, ZengSongTab.class);
		// Page 1 lists the gifts received, each with its claim button.
		View got = page(gifts, 1);
		ListView lv = got.findViewById(R.id.lv_zengsongwhomy);
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("点击领取", text(row, R.id.btn_whymu_lingqu));
		row.findViewById(R.id.btn_whymu_lingqu).performClick();
		toast("领取成功");
		assertEquals("30", points(taker));
		until(() -> "已领取".equals(text(lv.getAdapter().getView(0, null, lv), R.id.btn_whymu_lingqu)));
		// A second tap on an already claimed gift must not add points: after the main looper has
		// run, the balance stays 30.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_whymu_lingqu).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("30", points(taker));
	}
}
