// 后台服务器替身：/Point/Point.asmx(积分相关说明文字、积分记录)
package llh.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointService implements Service {

	private final State st;

	public PointService(Server server) {
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("QueryContent")) {
			// type 4: 签到说明
			String content = st.seed.getJSONObject("pointcontent").optString(p.containsKey("type") ? p.get("type") : "1", null);
			if (content == null) {
				return Server.state(4);
			}
			return new JSONObject().put("state", 1).put("content", content).toString();
		}
		if (method.equals("UserPointForPager")) {
			// ymonth(yyyyMM)月的积分记录
			JSONObject u = st.users.get(Server.des(p.get("mobile")));
			if (u == null) {
				return Server.state(8);
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject r : records(st, u)) {
				if (r.getString("process_time").startsWith(String.valueOf(p.get("ymonth")))) {
					list.add(r);
				}
			}
			return FlowbankService.page(p, list, "data", null);
		}
		return null;
	}

	/** 用户的积分记录{jfabstract, process_time, income(支出为负)}，新的在前：每日签到、买流量赠送、用户的"points" */
	static List<JSONObject> records(State st, JSONObject u) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = u.optJSONArray("points");
		for (int i = 0; a != null && i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		a = ScratchService.signs(u);
		for (int i = 0; i < a.length(); i++) {
			list.add(record("每日签到", a.getJSONObject(i).getString("signtime"), a.getJSONObject(i).getString("reward_points")));
		}
		for (JSONObject o : st.orders) {
			if (o.getString("mobile").equals(u.getString("phone")) && o.getString("order_status").equals("4")) {
				list.add(record("购买" + o.getString("flow_name") + "赠送", o.getString("order_time"), o.getString("givepoints")));
			}
		}
		Collections.sort(list, (x, y) -> y.optString("process_time").compareTo(x.optString("process_time")));
		return list;
	}

	/** 用户积分加n(支出为负)，记入用户的积分记录"points" */
	static void change(JSONObject u, String what, int n) throws Exception {
		FlowbankService.add(u, "point", n);
		if (!u.has("points")) {
			u.put("points", new JSONArray());
		}
		u.getJSONArray("points").put(record(what, FlowbankService.now(), String.valueOf(n)));
	}

	private static JSONObject record(String what, String time, String income) throws Exception {
		return new JSONObject().put("jfabstract", what).put("process_time", time).put("income", income);
	}
}
