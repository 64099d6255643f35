/*
 * Covers messaging: the ReceiveMessage service registering for pushes and turning pushed messages
 * into notifications, the MineMessage list's paging, detail and long-press delete, PushProtocol's
 * response states, and LaunchReceiver's boot and WeChat-refresh broadcasts. Messages are put
 * straight into the test server's state with MsgService.add, and push.received lists the frames
 * the push side got from the service. Each test logs in its own phone number, so server state left
 * by one test does not mix with another's.
 */
package com.renmefen.llh.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renmefen.llh.AppTest;
import com.renmefen.llh.R;
import com.renmefen.llh.mine.MessageDetail;
import com.renmefen.llh.mine.MineMessage;
import com.renmefen.llh.pub.Config;
import com.renmefen.llh.pub.PushProtocol;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.List;

import llh.server.MsgService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push and system messages: the push service with the push stand-in, the notifications, the messages list, boot. */
public class PushTest extends AppTest {

	private static void login(String phone) throws Exception {
		// The user is a copy of the seed's "newuser" entry, made by re-parsing its text, so adding
		// phone and pwd does not change the seed itself.
		server.state.users.put(phone, new JSONObject(server.state.seed.getJSONObject("newuser").toString()).put("phone", phone).put("pwd", "pw"));
		Config c = new Config(RuntimeEnvironment.getApplication());
		c.writeKey("phone", 1, phone);
		c.writeKey("pwd", 1, "pw");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the n-th notification and returns the screen its tap starts. */
	private static Intent notified(int n) throws InterruptedException {
		// n counts from 1; the method returns the intent held by the n-th notification's
		// PendingIntent.
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(nm).getAllNotifications().size() >= n);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return shadowOf(all.get(n - 1).contentIntent).getSavedIntent();
	}

	/** The service's own classes run instrumented, so that its heartbeat sees the looper's clock. */
	@Test
	@org.robolectric.annotation.Config(instrumentedPackages = "com.renmefen.llh.sys")
	public void pushedMessagesBecomeNotifications() throws Exception {
		login("13600000071");
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		Intent start = shadowOf(m).getNextStartedService();
		// The test builds the service from the intent that Main started and runs onStartCommand
		// with start id 1 by hand.
		ServiceController<ReceiveMessage> service = Robolectric.buildService(ReceiveMessage.class, start).create().startCommand(0, 1);
		try {
			// Waits for the service's "1" frame for this phone before pushing any message.
			until(() -> push.received.contains("1 13600000071"));
			JSONObject notice = MsgService.add(server.state, "13600000071", "1", "存流量送积分", "活动期间存入流量即可获得积分。", true);
			notified(1);
			JSONObject second = MsgService.add(server.state, "13600000071", "1", "抢红包", "整点抢流量红包。", true);
			// The second notification carries the second message's send_id as msg_id.
			assertEquals(second.getString("send_id"), notified(2).getStringExtra("msg_id"));
			// each notification opens its own message
			Intent detail = notified(1);
			assertEquals(notice.getString("send_id"), detail.getStringExtra("msg_id"));
			Activity d = Robolectric.buildActivity(MessageDetail.class, detail).setup().get();
			until(() -> text(d, R.id.tv_message_content).equals("活动期间存入流量即可获得积分。"));

			// Type "3" messages name a friend's phone in brackets; each notification's intent
			// carries that phone as the "phone" extra.
			MsgService.add(server.state, "13600000071", "3", "好友[13900000072]流量不足", "", true);
			notified(3);
			MsgService.add(server.state, "13600000071", "3", "好友[13900000073]流量不足", "", true);
			assertEquals("13900000073", notified(4).getStringExtra("phone"));
			// Opening Main from the third notification fills et_phone with the friend from that
			// message.
			Main buy = Robolectric.buildActivity(Main.class, notified(3)).setup().get();
			until(() -> text(buy, R.id.et_phone).equals("13900000072"));

			// 心跳每30秒检查一次，距上次发送满30秒才发
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			until(() -> push.received.contains("7 13600000071"));
		} finally {
			// Destroying in finally stops the service even when an assertion fails.
			service.destroy();
		}
	}

	@Test
	public void messagesListPagesShowsDetailAndDeletesOnLongPress() throws Exception {
		login("13600000073");
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		click(m, R.id.mine_layout);
		shadowOf(Looper.getMainLooper()).idle();
		Activity none = messages(m);
		until(() -> text(none, R.id.tv_prompt).equals("没有找到您想要的信息"));
		// Eleven messages make ListView.getCount report 11: ten rows plus the one footer, which
		// asks for more.
		for (int i = 1; i <= 11; i++) {
			MsgService.add(server.state, "13600000073", "4", "消息" + i, "内容" + i, false);
		}
		Activity l = messages(m);
		ListView lv = l.findViewById(R.id.lv_list);
		until(() -> lv.getCount() == 11 && lv.getFooterViewsCount() == 1);
		// Position 10 is the footer, because getCount includes it; tapping it loads the last
		// message and removes the footer, which still leaves 11.
		lv.getAdapter().getView(10, null, lv).performClick();
		until(() -> lv.getCount() == 11 && lv.getFooterViewsCount() == 0);

		// Row 0 holds the newest message, number 11.
		lv.performItemClick(null, 0, 0);
		Activity d = Robolectric.buildActivity(MessageDetail.class, shadowOf(l).getNextStartedActivity()).setup().get();
		until(() -> text(d, R.id.tv_message_content).equals("内容11"));
		noNetworkClosesTheLoading(MessageDetail.class, d.getIntent());

		// Position 10 is the last row, message 1. The quote inside each contains check keeps "消息1"
		// from matching 消息10 or 消息11.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 10, 10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("删除成功");
		assertEquals(10, lv.getCount());
		String left = server.state.seed.getJSONArray("messages").toString();
		assertTrue(left.contains("消息2\"") && !left.contains("消息1\""));
		// a delete on the first page of many leaves the next page where it was
		for (int i = 12; i <= 22; i++) {
			MsgService.add(server.state, "13600000073", "4", "消息" + i, "内容" + i, false);
		}
		Activity many = messages(m);
		ListView all = many.findViewById(R.id.lv_list);
		until(() -> all.getCount() == 11 && all.getFooterViewsCount() == 1);
		all.getOnItemLongClickListener().onItemLongClick(all, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> all.getCount() == 10);
		all.getAdapter().getView(9, null, all).performClick();
		until(() -> all.getCount() == 19 && all.getFooterViewsCount() == 0);
	}

	private static Activity messages(Main m) {
		// rl_mymessage is on the Mine tab, which the caller has already opened.
		click(m, R.id.rl_mymessage);
		return Robolectric.buildActivity(MineMessage.class, shadowOf(m).getNextStartedActivity()).setup().get();
	}

	@Test
	public void pushFramesFailingTheChecksGetTheirState() {
		// The parser is a shared instance that keeps state between calls: the same frame passed
		// twice gives "0" and then "3".
		PushProtocol p = PushProtocol.getInstance();
		p.parseResponse(new byte[] { 5, 2, 0 });
		assertEquals("1", p.getState());
		p.parseResponse(new byte[] { 9, 5, 7, 70, '1' });
		assertEquals("4", p.getState());
		p.parseResponse(new byte[] { 5, 2, 7, 70, '0' });
		assertEquals("0", p.getState());
		p.parseResponse(new byte[] { 5, 2, 7, 70, '0' });
		assertEquals("3", p.getState());
	}

	@Test
	public void bootStartsTheServiceAndWeChatRefreshRegistersAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Naming the package delivers the broadcast to the receiver declared in the manifest, and
		// idling runs onReceive.
		app.sendBroadcast(new Intent(LaunchReceiver.BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Resolving the started intent through the package manager checks that it reaches
		// ReceiveMessage, whether it names the class or an action.
		assertEquals(ReceiveMessage.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);

		// The count taken before the refresh lets the assertion check for exactly one new
		// registration.
		int registered = WXAPIFactory.registered.size();
		app.sendBroadcast(new Intent(LaunchReceiver.ACTION_REFRESH_WXAPP).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(registered + 1, WXAPIFactory.registered.size());
	}
}
