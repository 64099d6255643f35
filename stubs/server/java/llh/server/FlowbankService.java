// 后台服务器替身：/interfacetwo/flowbank.asmx(流量银行：存流量(付款到账才记入)、取流量、送流量、收礼包和礼包留言；余额为用户的cfnums，单位M)
package llh.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renmefen.llh.pub.DES;

public class FlowbankService implements Service {

	private final Server server;
	private final State st;
	/** 存取记录，新的在前：phone, type(1存 2取), process_time, balance, flow_size, status */
	private final List<JSONObject> rows = new ArrayList<JSONObject>();
	/** 礼包，新的在前：recsend_id, sender, receiver, zsflowsize, product_name, rec_status(0未领 1已领), create_time, msgs */
	private final List<JSONObject> gifts = new ArrayList<JSONObject>();
	private int nextId = 1;

	public FlowbankService(Server server) {
		this.server = server;
		st = server.state;
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static int num(JSONObject o, String key) {
		return Integer.parseInt(o.optString(key, "0"));
	}

	/** 加到o的key上(整数串) */
	static void add(JSONObject o, String key, int n) throws Exception {
		o.put(key, String.valueOf(num(o, key) + n));
	}

	@Override
	public synchronized String call(String method, Map<String, String> p) throws Exception {
		final String phone = Server.des(p.get("mobile"));
		final JSONObject u = st.users.get(phone);
		if (u == null) {
			return Server.state(8);
		}
		final JSONObject f = BuyService.flow(st, Server.des(p.get("flow_id")));
		if (method.equals("flowin")) {
			String type = p.get("pay_type");
			if (f == null || !"2".equals(type) && !"3".equals(type)) {
				return Server.state(3);
			}
			String orderId = "CL" + now() + nextId++;
			String prepayId = type.equals("3") ? "wx" + orderId : "";
			// 付款成功的回调到了才记入银行
			st.onPaid.put(type.equals("2") ? orderId : prepayId, new Runnable() {
				public void run() {
					synchronized (FlowbankService.this) {
						try {
							add(u, "cfnums", num(f, "flowsize"));
							row(phone, u, "1", f);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				}
			});
			JSONObject data = new JSONObject().put("order_id", DES.encryptDES(orderId)).put("prepay_id", prepayId)
					.put("notify_url", server.url("/pay/flowbank"));
			return new JSONObject().put("state", 1).put("data", data).toString();
		}
		if (method.equals("flowuse")) {
			if (f == null) {
				return Server.state(3);
			}
			if (num(f, "flowsize") > num(u, "cfnums")) {
				return Server.state(0);
			}
			// 从银行取出，充到自己的手机上
			add(u, "cfnums", -num(f, "flowsize"));
			add(u, "totalflow", num(f, "flowsize"));
			add(u, "restflow", num(f, "flowsize"));
			row(phone, u, "2", f);
			return Server.state(1);
		}
		if (method.equals("cqflowquery")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			int size = 0;
			for (JSONObject r : rows) {
				if (r.getString("phone").equals(phone) && r.getString("type").equals(p.get("type"))) {
					list.add(r);
					size += num(r, "flow_size");
				}
			}
			return page(p, list, "datalist", info(u, list.size(), size));
		}
		if (method.equals("flowsend")) {
			String to = Server.des(p.get("terminal"));
			String type = p.get("type");
			if (f == null || !to.matches("1\\d{10}") || to.equals(phone) || !"1".equals(type) && !"2".equals(type)) {
				return Server.state(3);
			}
			int size = num(f, "flowsize");
			if (size > num(u, "cfnums")) {
				return Server.state(0);
			}
			add(u, "cfnums", -size);
			MyllhService.log(u, "转赠好友", -size);
			JSONObject g = new JSONObject().put("recsend_id", String.valueOf(nextId++)).put("sender", phone).put("receiver", to)
					.put("zsflowsize", String.valueOf(size)).put("product_name", f.getString("flow_name") + "流量礼包")
					.put("rec_status", type.equals("2") ? "1" : "0").put("create_time", now()).put("msgs", new JSONArray());
			JSONObject r = st.users.get(to);
			// 2：直接充到对方手机上
			if (type.equals("2") && r != null) {
				add(r, "totalflow", size);
				add(r, "restflow", size);
			}
			gifts.add(0, g);
			return new JSONObject().put("state", 1).put("recflowsize", String.valueOf(size)).toString();
		}
		if (method.equals("flowsrec")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject g : gifts) {
				if (g.getString("receiver").equals(phone)) {
					list.add(new JSONObject().put("recsend_id", g.get("recsend_id")).put("tel", g.get("sender"))
							.put("rec_status", g.get("rec_status")).put("flowsize", g.get("zsflowsize"))
							.put("product_name", g.get("product_name")));
				}
			}
			return page(p, list, "data", null);
		}
		if (method.equals("csflowquery")) {
			boolean received = "1".equals(p.get("type"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			int size = 0;
			for (JSONObject g : gifts) {
				if (g.getString(received ? "receiver" : "sender").equals(phone)) {
					list.add(new JSONObject().put("create_time", g.get("create_time")).put("tel", g.get(received ? "sender" : "receiver"))
							.put("recsend_id", g.get("recsend_id")).put("hdnums", String.valueOf(g.getJSONArray("msgs").length()))
							.put("zsflowsize", g.get("zsflowsize")));
					size += num(g, "zsflowsize");
				}
			}
			return page(p, list, "datalist", info(u, list.size(), size));
		}
		JSONObject g = null;
		for (JSONObject o : gifts) {
			if (o.getString("recsend_id").equals(p.get("recsend_id"))
					&& (o.getString("sender").equals(phone) || o.getString("receiver").equals(phone))) {
				g = o;
			}
		}
		if (method.equals("collectflow")) {
			if (g == null || !g.getString("receiver").equals(phone)) {
				return Server.state(3);
			}
			// 已领取的不再记入
			if (g.getString("rec_status").equals("0")) {
				add(u, "cfnums", num(g, "zsflowsize"));
				MyllhService.log(u, "好友赠送", num(g, "zsflowsize"));
				g.put("rec_status", "1");
			}
			return Server.state(1);
		}
		if (method.equals("csflowmsg")) {
			if (g == null) {
				return Server.state(3);
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < g.getJSONArray("msgs").length(); i++) {
				list.add(g.getJSONArray("msgs").getJSONObject(i));
			}
			return page(p, list, "datalist", new JSONObject().put("flowname", g.get("product_name")).put("zstel", g.get("sender")));
		}
		if (method.equals("csflowmsgadd")) {
			String content = p.get("content");
			if (g == null || content == null || content.trim().isEmpty() || !"1".equals(p.get("status")) && !"2".equals(p.get("status"))) {
				return Server.state(3);
			}
			g.getJSONArray("msgs").put(new JSONObject().put("content", content).put("create_time", now()).put("create_man", phone)
					.put("status", p.get("status")));
			return Server.state(1);
		}
		return null;
	}

	/** 记一条存取记录 */
	private void row(String phone, JSONObject u, String type, JSONObject f) throws Exception {
		rows.add(0, new JSONObject().put("phone", phone).put("type", type).put("process_time", now())
				.put("balance", u.getString("cfnums")).put("flow_size", f.getString("flowsize")).put("status", "1"));
		MyllhService.log(u, type.equals("1") ? "存入流量" : "取出流量", type.equals("1") ? num(f, "flowsize") : -num(f, "flowsize"));
	}

	/** 汇总：次数、总流量、当前余额 */
	private static JSONObject info(JSONObject u, int n, int size) throws Exception {
		return new JSONObject().put("operatenums", String.valueOf(n)).put("totalflowsize", String.valueOf(size))
				.put("cur_balance", u.optString("cfnums", "0"));
	}

	/** 按page、count(默认1、10)分页，没有数据时state为4 */
	static String page(Map<String, String> p, List<JSONObject> list, String key, JSONObject datainfo) throws Exception {
		if (list.isEmpty()) {
			return Server.state(4);
		}
		int page = Math.max(1, Integer.parseInt(p.containsKey("page") ? p.get("page") : "1"));
		int count = Math.max(1, Integer.parseInt(p.containsKey("count") ? p.get("count") : "10"));
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * count; i < list.size() && i < page * count; i++) {
			a.put(list.get(i));
		}
		JSONObject o = new JSONObject().put("state", 1).put("total", list.size()).put(key, a);
		return (datainfo == null ? o : o.put("datainfo", datainfo)).toString();
	}
}
