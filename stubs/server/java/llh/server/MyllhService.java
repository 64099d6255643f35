// 后台服务器替身：/interfacetwo/myllh.asmx(我的流量财富记录)。财富即银行余额(用户的cfnums，单位M)，
// 每次变动记入用户的"fortune"(旧的在前)：process_time, reason(存入流量 取出流量 转赠好友 好友赠送), flow_size(支出为负), balance
package llh.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyllhService implements Service {

	private final State st;

	public MyllhService(Server server) {
		st = server.state;
	}

	/** 记一笔财富变动，余额为变动后的cfnums */
	static void log(JSONObject u, String reason, int size) throws Exception {
		JSONArray a = u.optJSONArray("fortune");
		if (a == null) {
			u.put("fortune", a = new JSONArray());
		}
		a.put(new JSONObject().put("process_time", FlowbankService.now()).put("reason", reason)
				.put("flow_size", String.valueOf(size)).put("balance", u.optString("cfnums", "0")));
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		JSONObject u = st.users.get(Server.des(p.get("mobile")));
		if (u == null) {
			return Server.state(8);
		}
		if (method.equals("flowfortune")) {
			// 新的在前，按检索词筛选；统计：本月新增、总收入、余额、取出、转赠、获赠
			String words = p.containsKey("querywords") ? p.get("querywords").trim() : "";
			String month = FlowbankService.now().substring(0, 6);
			JSONArray a = u.optJSONArray("fortune");
			List<JSONObject> list = new ArrayList<JSONObject>();
			int rec = 0, income = 0, use = 0, send = 0, get = 0;
			for (int i = a == null ? -1 : a.length() - 1; i >= 0; i--) {
				JSONObject r = a.getJSONObject(i);
				int n = FlowbankService.num(r, "flow_size");
				String reason = r.getString("reason");
				income += Math.max(n, 0);
				rec += r.getString("process_time").startsWith(month) ? Math.max(n, 0) : 0;
				use -= reason.equals("取出流量") ? n : 0;
				send -= reason.equals("转赠好友") ? n : 0;
				get += reason.equals("好友赠送") ? n : 0;
				if ((reason + r.getString("flow_size") + r.getString("process_time")).contains(words)) {
					list.add(r);
				}
			}
			JSONObject info = new JSONObject().put("cur_rec", rec).put("cur_income", income).put("cur_balance", u.optString("cfnums", "0"))
					.put("cur_use", use).put("cur_send", send).put("cur_get", get);
			return FlowbankService.page(p, list, "datalist", info);
		}
		return null;
	}
}
