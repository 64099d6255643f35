// 后台服务器替身：/interfacetwo/giftpacks.asmx(送礼：节日、礼包、缘分号码、送礼下单)。节日和礼包在seed.json的"holidays"、"boxes"里
// (礼包type 1神秘 2节日 3缘分，yys为能收的运营商，price单位为分)；送礼订单到款(/pay/回调)后礼包的流量充给对方号码，
// 记入State.boxLogs(双方的送礼记录，留言是第一条留言)。
package llh.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renmefen.llh.pub.DES;

public class GiftpacksService implements Service {

	private final Server server;
	private final State st;

	public GiftpacksService(Server server) {
		this.server = server;
		st = server.state;
		// seed的"boxlogs"：已送出的礼包记录
		JSONArray logs = st.seed.optJSONArray("boxlogs");
		for (int i = 0; logs != null && i < logs.length(); i++) {
			st.boxLogs.add(logs.optJSONObject(i));
		}
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		String mobile = Server.des(p.get("mobile"));
		if (method.equals("boxnamequery")) {
			// 还没输入号码时只给出礼包名称和默认留言
			JSONArray data = new JSONArray();
			for (JSONObject b : boxes(p.get("type"), null, null)) {
				data.put(new JSONObject().put("name", b.get("name")).put("box_content", b.get("box_content")));
			}
			return list(data);
		}
		if (!st.users.containsKey(mobile)) {
			return Server.state(8);
		}
		if (method.equals("boxrecords")) {
			// 送出和收到的礼包，新的在前，按检索词筛选
			String words = p.containsKey("querywords") ? p.get("querywords").trim() : "";
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject l : st.boxLogs) {
				boolean sent = l.getString("mobile").equals(mobile);
				JSONObject r = new JSONObject().put("box_time", l.get("box_time")).put("box_desc", (sent ? "送出" : "收到") + l.get("flow_name"))
						.put("box_name", l.get("box_name")).put("box_tel", l.get(sent ? "terminal" : "mobile")).put("log_id", l.get("log_id"));
				if ((sent || l.getString("terminal").equals(mobile))
						&& (r.getString("box_desc") + r.getString("box_name") + r.getString("box_tel")).contains(words)) {
					list.add(0, r);
				}
			}
			return FlowbankService.page(p, list, "data", null);
		}
		JSONObject gift = null;
		for (JSONObject l : st.boxLogs) {
			if (l.getString("log_id").equals(p.get("log_id")) && (l.getString("mobile").equals(mobile) || l.getString("terminal").equals(mobile))) {
				gift = l;
			}
		}
		if (method.equals("boxmsgrecords")) {
			// 礼包和留言(旧的在前)：自己的留言status为2(右)，对方的为1(左)
			if (gift == null) {
				return Server.state(3);
			}
			JSONArray msgs = gift.getJSONArray("msgs");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject m = msgs.getJSONObject(i), u = st.users.get(m.getString("create_man"));
				list.add(new JSONObject(m.toString()).put("status", m.getString("create_man").equals(mobile) ? "2" : "1")
						.put("user_pic", u == null ? "" : u.optString("user_pic")));
			}
			JSONObject info = new JSONObject().put("zstel", gift.get(gift.getString("mobile").equals(mobile) ? "terminal" : "mobile"))
					.put("box_content", gift.get("box_content")).put("boxsize", gift.get("size")).put("boxname", gift.get("box_name"));
			return FlowbankService.page(p, list, "datalist", info);
		}
		if (method.equals("boxmsgadd")) {
			// 空的或超过100字的留言不收
			String content = p.containsKey("content") ? p.get("content").trim() : "";
			if (gift == null || content.isEmpty() || content.length() > 100) {
				return Server.state(3);
			}
			gift.getJSONArray("msgs").put(new JSONObject().put("content", content)
					.put("create_time", FlowbankService.now()).put("create_man", mobile));
			return Server.state(1);
		}
		if (method.equals("holidayquery")) {
			JSONArray a = st.seed.getJSONArray("holidays");
			JSONArray data = new JSONArray();
			for (int i = 0; i < a.length(); i++) {
				JSONObject h = a.getJSONObject(i);
				String pic = "/files/" + h.getString("pic");
				data.put(new JSONObject().put("holiday_id", h.get("holiday_id")).put("holiday_name", h.get("holiday_name"))
						.put("holiday_date", h.get("holiday_date")).put("holiday_pic", server.url(pic + ".png"))
						.put("holiday_pic2", server.url(pic + "_2.png")).put("holiday_pic3", server.url(pic + "_3.png")));
			}
			return list(data);
		}
		if (method.equals("boxquery")) {
			// 对方号码的运营商能收的礼包
			String yys = BuyService.yys(st, Server.des(p.get("tel")));
			if (yys == null) {
				return Server.state(3);
			}
			JSONArray data = new JSONArray();
			for (JSONObject b : boxes(p.get("type"), p.get("holiday_id"), yys)) {
				data.put(new JSONObject(b.toString()).put("yys_type", yys));
			}
			return list(data);
		}
		if (method.equals("fatenumberquery")) {
			// 缘分号码：随机挑出能收礼包的其他注册用户，最多num个
			List<String> phones = new ArrayList<String>();
			for (String t : st.users.keySet()) {
				if (!t.equals(mobile) && BuyService.yys(st, t) != null) {
					phones.add(t);
				}
			}
			Collections.shuffle(phones);
			JSONArray data = new JSONArray();
			for (int i = 0; i < phones.size() && i < Integer.parseInt(p.get("num")); i++) {
				data.put(new JSONObject().put("fatenumber", phones.get(i)));
			}
			return list(data);
		}
		if (method.equals("boxsend")) {
			String terminal = Server.des(p.get("terminal"));
			JSONObject box = null;
			for (JSONObject b : boxes(null, null, String.valueOf(BuyService.yys(st, terminal)))) {
				box = b.getString("box_id").equals(p.get("box_id")) ? b : box;
			}
			if (box == null || terminal.equals(mobile)) {
				return Server.state(3);
			}
			final JSONObject log = new JSONObject().put("mobile", mobile).put("terminal", terminal).put("box_id", box.get("box_id"))
					.put("box_name", box.get("name")).put("size", box.get("size")).put("flow_name", box.get("flow_name"))
					.put("price", box.get("price")).put("box_content", p.containsKey("box_content") ? p.get("box_content") : "");
			return order(st, server, "3".equals(p.get("pay_type")), new Runnable() {
				public void run() {
					paid(log);
				}
			});
		}
		return null;
	}

	/** 下一个订单：到款时执行paid(微信按prepay_id，支付宝按订单号)，回复加密的订单号、prepay_id、notify_url */
	static synchronized String order(State st, Server server, boolean wx, Runnable paid) throws Exception {
		String id = String.valueOf(st.nextOrder++);
		String prepay = wx ? "wx" + id : "";
		st.onPaid.put(wx ? prepay : id, paid);
		JSONObject d = new JSONObject().put("order_id", DES.encryptDES(id)).put("prepay_id", prepay).put("notify_url", server.url("/pay/ali"));
		return new JSONObject().put("state", 1).put("data", d).toString();
	}

	/** 到款：流量充给对方号码，记入双方的送礼记录 */
	private void paid(JSONObject log) {
		synchronized (st) {
			try {
				String now = FlowbankService.now();
				JSONObject msg = new JSONObject().put("content", log.get("box_content")).put("create_time", now).put("create_man", log.get("mobile"));
				st.boxLogs.add(log.put("log_id", String.valueOf(st.boxLogs.size() + 1)).put("box_time", now).put("msgs", new JSONArray().put(msg)));
				JSONObject t = st.users.get(log.getString("terminal"));
				if (t != null) {
					FlowbankService.add(t, "totalflow", log.getInt("size"));
					FlowbankService.add(t, "restflow", log.getInt("size"));
				}
				FlowbankService.add(st.users.get(log.getString("mobile")), "boxnums", 1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** seed的礼包，按type、节日、运营商筛选(null为不限) */
	private List<JSONObject> boxes(String type, String holidayId, String yys) throws Exception {
		JSONArray a = st.seed.getJSONArray("boxes");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject b = a.getJSONObject(i);
			if ((type == null || b.getString("type").equals(type)) && (holidayId == null || holidayId.isEmpty() || b.optString("holiday_id").equals(holidayId))
					&& (yys == null || b.getString("yys").contains(yys))) {
				list.add(b);
			}
		}
		return list;
	}

	static String list(JSONArray data) throws Exception {
		return data.length() == 0 ? Server.state(4) : new JSONObject().put("state", 1).put("total", data.length()).put("data", data).toString();
	}
}
