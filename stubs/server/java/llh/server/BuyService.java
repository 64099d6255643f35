// 后台服务器替身：/Buy/Buy.asmx(按号码的运营商列出流量包，价格单位为分)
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
			String yys = yys(st, Server.des(p.get("tel")));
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
		return null;
	}
}
