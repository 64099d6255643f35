// 后台服务器替身的内存数据：启动时从类路径上的seed.json读入，各服务直接读写这些字段
package llh.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class State {

	/** 一条"发出"的短信或邮件：to是手机号或邮箱 */
	public static class Mail {
		public final String to, text;

		Mail(String to, String text) {
			this.to = to;
			this.text = text;
		}
	}

	/** seed.json的全部内容(活动、开机图等目录数据) */
	public final JSONObject seed;
	/** 手机号 -> 用户(phone, pwd, email, uid, imei, imsi, totalflow, usedflow, restflow, cfnums ...) */
	public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** 发出的短信和邮件，按时间顺序 */
	public final List<Mail> outbox = new CopyOnWriteArrayList<Mail>();
	/** 手机号 -> 最近发出的验证码 */
	public final Map<String, String> codes = new HashMap<String, String>();
	/** 手机号+日期 -> 当天已发验证码次数 */
	public final Map<String, Integer> codeCount = new HashMap<String, Integer>();
	/** 到款时要做的事(记账、充值)：支付宝的out_trade_no或微信的prepay_id -> 动作，/pay/收到成功回调时执行并移除 */
	public final Map<String, Runnable> onPaid = new java.util.concurrent.ConcurrentHashMap<String, Runnable>();
	/** 购买流量的订单(Flow.asmx)，按下单先后 */
	public final List<JSONObject> orders = new CopyOnWriteArrayList<JSONObject>();
	/** 上传的文件(头像)：文件名 -> 内容，由/files/提供 */
	public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
	/** 分享记录(phone, type, shareway, sharecontent, sharetime)，按时间顺序 */
	public final List<JSONObject> shares = new CopyOnWriteArrayList<JSONObject>();
	/** 新版邀请好友：好友从邀请链接接受的邀请(mobile邀请人, custommobile好友, orderdate) */
	public final List<JSONObject> invites = new CopyOnWriteArrayList<JSONObject>();
	/** 应用商汇的下载登记(phone, appid, time) */
	public final List<JSONObject> downloads = new CopyOnWriteArrayList<JSONObject>();
	/** 到款后送出的礼包(giftpacks.asmx)：log_id, mobile(送), terminal(收), box_name, size, flow_name, box_content, box_time, msgs[{content, create_time, create_man}] */
	public final List<JSONObject> boxLogs = new CopyOnWriteArrayList<JSONObject>();
	/** 积分理财的存单(finance_id, mobile, deposit_points, deposit_time, out_time, frozen_flag "1"未支取) */
	public final List<JSONObject> deposits = new CopyOnWriteArrayList<JSONObject>();
	/** 抽奖记录(mobile, itemlevel, item_name, use_points, log_time) */
	public final List<JSONObject> draws = new CopyOnWriteArrayList<JSONObject>();
	/** 赠送的积分(rid, send_id, mobile送, custommobile收, point, orderdate, send_time, status "0"未领取) */
	public final List<JSONObject> gifts = new CopyOnWriteArrayList<JSONObject>();
	/** 礼包、团购订单的下一个订单号 */
	public int nextOrder = 60000001;
	private int nextUid = 20001;

	public State() throws Exception {
		seed = new JSONObject(new String(Server.readAll(State.class.getResourceAsStream("/seed.json")), "utf-8"));
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			users.put(a.getJSONObject(i).getString("phone"), a.getJSONObject(i));
		}
	}

	public void send(String to, String text) {
		outbox.add(new Mail(to, text));
	}

	/** 发给to的最后一条，没有时为null */
	public Mail last(String to) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i).to.equals(to)) {
				return outbox.get(i);
			}
		}
		return null;
	}

	/** 一个还没有用户用过的uid */
	public String newUid() {
		String uid = String.valueOf(nextUid++);
		for (JSONObject u : users.values()) {
			if (u.optString("uid").equals(uid)) {
				return newUid();
			}
		}
		return uid;
	}
}
