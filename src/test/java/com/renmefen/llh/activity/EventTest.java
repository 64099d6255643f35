package com.renmefen.llh.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.activity.main.SlidingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The activities zone from the newer home: current and classic events, an event's page, my events. */
public class EventTest extends AppTest {

	static final String ME = "13912341711", NOBODY = "13912341712";

	private static ActivityTabActivity zone(String phone) throws Exception {
		// Copying through toString leaves the seed's newuser object unchanged when phone and flow
		// are put on the copy.
		server.state.users.put(phone, new JSONObject(server.state.seed.getJSONObject("newuser").toString()).put("phone", phone)
				.put("totalflow", "100").put("restflow", "100"));
		SlidingActivity home = newerHome(phone);
		click(home, R.id.btn_main_hdzq);
		return ShareTest.next(home, ActivityTabActivity.class);
	}

	/** Shows the tab and waits for its list to hold n rows. */
	private static ListView list(ActivityTabActivity a, int tab, int id, int n) throws InterruptedException {
		click(a, tab);
		// Footer rows such as load-more are subtracted so that n counts data rows only; the null
		// check lets the wait start before the tab's list view exists.
		until(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter().getCount()
				- ((ListView) a.findViewById(id)).getFooterViewsCount() == n);
		return a.findViewById(id);
	}

	@Test
	public void theEventListsPageAndARowOpensItsPage() throws Exception {
		JSONArray all = server.state.seed.getJSONArray("activities");
		// Twenty added events fill the first page exactly; after load more the adapter count must
		// reach 23, and the test expects position 22 to be event t19, whose page URL the detail
		// WebView must load.
		for (int i = 0; i < 20; i++)
			all.put(new JSONObject().put("eventid", "90" + i).put("type", "1").put("eventtitle", "测试活动" + i).put("eventcontent", "")
					.put("starttime", "20141201000000").put("enddate", "20141231000000").put("eventimagepath", "/files/t" + i + ".png")
					.put("eventurl", "/files/t" + i + ".html"));
		ActivityTabActivity a = zone(ME);
		ListView current = list(a, R.id.tv_tab_activity, R.id.lv_dqrm, 20);
		click(a, R.id.tv_loadmore);
		until(() -> current.getAdapter().getCount() == 23);
		current.getAdapter().getView(22, null, current).performClick();
		ActivityDetailActivity detail = ShareTest.next(a, ActivityDetailActivity.class);
		assertEquals(server.url("/files/t19.html"), shadowOf((WebView) detail.findViewById(R.id.activity_detail)).getLastLoadedUrl());
		// The classic tab shows two seeded events; tapping the first one starts an activity whose
		// url extra points at grab.html.
		ListView classic = list(a, R.id.tv_tab_groups, R.id.lv_lsjd, 2);
		classic.getAdapter().getView(0, null, classic).performClick();
		assertEquals(server.url("/files/grab.html"), shadowOf(a).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void myEventsComeBackToTheFirstPageWhenShownAgain() throws Exception {
		String me = "13912341713";
		// 21 joined events are one more than a page, so the first page shows 20 rows with the
		// load-more footer at position 20.
		for (int i = 0; i < 21; i++)
			server.state.seed.getJSONArray("activities").put(new JSONObject().put("eventid", "80" + i).put("type", "3").put("eventtitle", "我的活动" + i)
					.put("eventcontent", "").put("starttime", "20141201000000").put("enddate", "20141231000000").put("eventimagepath", "/files/m.png")
					.put("eventurl", "/files/m.html").put("joined", new JSONObject().put(me, "20141201100000")));
		ActivityTabActivity a = zone(me);
		ListView mine = list(a, R.id.tv_tab_jingdian, R.id.lv_myhd, 20);
		mine.getAdapter().getView(20, null, mine).findViewById(R.id.tv_loadmore).performClick();
		// Loading the last event must drop the footer, because no further page remains.
		until(() -> mine.getFooterViewsCount() == 0 && mine.getCount() == 21);
		// Switching to another tab and back must reset my events to the first 20 rows.
		click(a, R.id.tv_tab_groups);
		list(a, R.id.tv_tab_jingdian, R.id.lv_myhd, 20);
	}

	@Test
	public void myEventsListThoseJoinedOrSayThereAreNone() throws Exception {
		// Marks the seed's second activity as joined by ME, so it is the only row in that user's
		// list.
		server.state.seed.getJSONArray("activities").getJSONObject(1).put("joined", new JSONObject().put(ME, "20141112100000"));
		ActivityTabActivity a = zone(ME);
		ListView mine = list(a, R.id.tv_tab_jingdian, R.id.lv_myhd, 1);
		assertEquals("好友互赠流量 开始日期  2014-11-10      结束日期 2014-12-31 把流量银行里的流量送给好友。 ",
				ShareTest.texts(mine.getAdapter().getView(0, null, mine)));
		// NOBODY has joined nothing, so instead of rows the prompt beside the list reads that
		// there are no events.
		ActivityTabActivity none = zone(NOBODY);
		click(none, R.id.tv_tab_jingdian);
		until(() -> none.findViewById(R.id.lv_myhd) != null && "当前没有活动".equals(((TextView) ((android.view.View) none.findViewById(R.id.lv_myhd).getParent()).findViewById(R.id.tv_prompt)).getText().toString()));
	}
}
