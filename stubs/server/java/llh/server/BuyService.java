// 后台服务器替身：/Buy/Buy.asmx(按号码的运营商列出流量包，价格单位为分；包的详情、最近一次买的包)
package llh.server;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyService implements Service {

	private final State st;

	public BuyService(Server server) {
		st = server.state;
	}

	/** 号码所属运营商：1移动 2联通 3电信，认不出时为null */
	static String yys(State st, String tel) throws Exception {
		JSONObject yys = st.seed.getJSONObject("yys");
		for (Iterator<String> it = yys.keys(); it.hasNext();) {
			String k = it.next();
			if (tel.matches("1\\d{10}") && (" " + yys.getString(k) + " ").contains(" " + tel.substring(0, 3) + " ")) {
				return k;
			}
		}
		return null;
	}

	/** flow_id对应的流量包，没有时为null */
	static JSONObject flow(State st, String flowId) throws Exception {
		JSONArray a = st.seed.getJSONArray("packages");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString("flow_id").equals(flowId)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("QueryPackagesForPagerTwo")) {
			if (!st.users.containsKey(Server.des(p.get("mobile")))) {
				return Server.state(8);
			}
			String yys = yys(st, Server.des(p.get(p.containsKey("tel") ? "tel" : "mobile")));
			if (yys == null) {
				return Server.state(3);
			}
			JSONArray data = new JSONArray();
			JSONArray a = st.seed.getJSONArray("packages");
			for (int i = 0; i < a.length(); i++) {
				if (a.getJSONObject(i).getString("yys_type").equals(yys)) {
					data.put(a.getJSONObject(i));
				}
			}
			return new JSONObject().put("state", 1).put("total", data.length()).put("data", data).toString();
		}
		if (method.equals("LastPackage")) {
			// 新版：最近一次购买成功的流量包
			JSONObject last = null;
			for (JSONObject o : st.orders) {
				last = o.getString("mobile").equals(Server.des(p.get("mobile"))) && o.getString("order_status").equals("4") ? o : last;
			}
			return last == null ? Server.state(4) : new JSONObject().put("state", 1).put("data", flow(st, last.getString("flow_id"))).toString();
		}
		if (method.equals("QueryPackagesInfo")) {
			JSONObject flow = flow(st, p.get("flow_id"));
			if (flow == null) {
				return Server.state(4);
			}
			JSONObject d = new JSONObject(flow.toString()).put("remark", remark(flow)).put("flow_desc", st.seed.getString("flowdesc"));
			return new JSONObject().put("state", 1).put("data", d).toString();
		}
		return null;
	}

	/** 流量包的说明 */
	static String remark(JSONObject flow) throws Exception {
		return "1、套餐费" + flow.getInt("price") / 100 + "元，包含" + flow.getString("flowsize") + "M数据流量，赠送" + flow.getString("givepoints") + "积分。\\n2、立即生效，当月有效。";
	}
}
