// 后台服务器替身：/Flow/Flow.asmx(购买流量的订单：下单、订单列表、订单详情)；到款(/pay/回调)后订单成功并给号码充值
package llh.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renmefen.llh.pub.DES;

public class FlowService implements Service {

	private final Server server;
	private final State st;

	public FlowService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		String mobile = Server.des(p.get("mobile"));
		if (!st.users.containsKey(mobile)) {
			return Server.state(8);
		}
		if (method.equals("OrderAddTwo")) {
			String terminal = Server.des(p.get("terminal"));
			JSONObject flow = BuyService.flow(st, Server.des(p.get("flow_id")));
			if (flow == null || !flow.getString("yys_type").equals(BuyService.yys(st, terminal))) {
				return Server.state(3);
			}
			String id = String.valueOf(50000001 + st.orders.size());
			String payType = p.containsKey("pay_type") ? p.get("pay_type") : "";
			final JSONObject o = new JSONObject(flow.toString()).put("order_id", id).put("mobile", mobile).put("terminal", terminal)
					.put("order_status", "3").put("order_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
					.put("pay_type", payType).put("pay_status", "0").put("pay_result", "").put("remark", "")
					.put("source", p.containsKey("source") ? p.get("source") : "1").put("notify_url", server.url("/pay/ali"))
					.put("prepay_id", payType.equals("3") ? "wx" + id : "");
			st.orders.add(o);
			Runnable paid = new Runnable() {
				public void run() {
					paid(o);
				}
			};
			st.onPaid.put(id, paid);
			if (payType.equals("3")) {
				st.onPaid.put(o.getString("prepay_id"), paid);
			}
			JSONObject d = new JSONObject().put("order_id", DES.encryptDES(id)).put("prepay_id", o.get("prepay_id")).put("notify_url", o.get("notify_url"));
			return new JSONObject().put("state", 1).put("data", d).toString();
		}
		if (method.equals("QueryOrdersForPagerTwo")) {
			String type = p.get("type");
			String words = p.containsKey("querywords") ? p.get("querywords").trim() : "";
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject o : st.orders) {
				String status = o.getString("order_status");
				if (o.getString("mobile").equals(mobile) && (type.equals("0") || type.equals("1") && status.equals("3") || type.equals("2") && status.equals("4"))
						&& (o.getString("order_id").contains(words) || o.getString("flow_name").contains(words) || o.getString("terminal").contains(words))) {
					list.add(0, o);
				}
			}
			int count = Integer.parseInt(p.get("count"));
			int from = (Integer.parseInt(p.get("page")) - 1) * count;
			if (from >= list.size()) {
				return Server.state(4);
			}
			JSONArray data = new JSONArray();
			for (JSONObject o : list.subList(from, Math.min(from + count, list.size()))) {
				data.put(new JSONObject(o.toString()).put("terminal", DES.encryptDES(o.getString("terminal"))).put("points", o.get("givepoints")));
			}
			return new JSONObject().put("state", 1).put("total", list.size()).put("data", data).toString();
		}
		if (method.equals("QueryUserOrdersInfoTwo")) {
			String id = Server.des(p.get("order_id"));
			for (JSONObject o : st.orders) {
				if (o.getString("order_id").equals(id) && o.getString("mobile").equals(mobile)) {
					JSONObject d = new JSONObject(o.toString()).put("order_id", DES.encryptDES(id)).put("terminal", DES.encryptDES(o.getString("terminal")));
					return new JSONObject().put("state", 1).put("data", d).toString();
				}
			}
			return Server.state(4);
		}
		return null;
	}

	/** 到款：订单成功，给号码充值，给买方加赠送积分 */
	private void paid(JSONObject o) {
		synchronized (st) {
			try {
				if (!o.getString("order_status").equals("3")) {
					return;
				}
				o.put("order_status", "4").put("pay_status", "1").put("pay_result", "1");
				JSONObject t = st.users.get(o.getString("terminal"));
				if (t != null) {
					add(t, "totalflow", o.getInt("flowsize"));
					add(t, "restflow", o.getInt("flowsize"));
				}
				add(st.users.get(o.getString("mobile")), "point", o.getInt("givepoints"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void add(JSONObject u, String key, int n) throws Exception {
		u.put(key, String.valueOf(Integer.parseInt(u.optString(key, "0")) + n));
	}
}
