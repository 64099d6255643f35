// 后台服务器替身：/interfacetwo/box.asmx(团购)。团购在seed.json的"groupbuys"里(价格单位为分，members是已付款参团的成员)；
// boxadd下参团订单，到款(/pay/回调)后成为成员，人数满usernum时组团成功，给每个成员的号码充flowsize流量。
package llh.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService implements Service {

	private final Server server;
	private final State st;

	public BoxService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		final String mobile = Server.des(p.get("mobile"));
		JSONArray all = st.seed.getJSONArray("groupbuys");
		String now = FlowbankService.now();
		synchronized (st) {
			if (method.equals("buyflowlst")) {
				// 进行中的团购
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).getString("effective_end").compareTo(now) > 0) {
						list.add(row(all.getJSONObject(i)));
					}
				}
				return page(list, p);
			}
			final JSONObject g = find(all, p.get("buyflow_id"));
			if (method.equals("buyflowdetail")) {
				if (g == null) {
					return Server.state(4);
				}
				JSONArray members = g.getJSONArray("members");
				JSONArray data = new JSONArray();
				for (int i = 0; i < members.length(); i++) {
					JSONObject m = members.getJSONObject(i);
					JSONObject u = st.users.get(m.getString("tel"));
					data.put(new JSONObject(m.toString()).put("user_pic", u == null ? "" : u.optString("user_pic")));
				}
				return new JSONObject().put("state", 1).put("total", data.length()).put("datainfo", row(g)).put("datalist", data).toString();
			}
			if (!st.users.containsKey(mobile)) {
				return Server.state(8);
			}
			if (method.equals("boxadd")) {
				// 已参加、已结束或已满员的团购不能再参加
				if (g == null || member(g, mobile) != null || g.getString("effective_end").compareTo(now) <= 0
						|| row(g).getInt("renum") == 0) {
					return Server.state(3);
				}
				return GiftpacksService.order(st, server, "3".equals(p.get("pay_type")), new Runnable() {
					public void run() {
						paid(g, mobile);
					}
				});
			}
			if (method.equals("grouprecord")) {
				// 我参加的团购，新的在前
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < all.length(); i++) {
					JSONObject r = row(all.getJSONObject(i));
					JSONObject m = member(all.getJSONObject(i), mobile);
					if (m != null) {
						String res = r.getInt("renum") == 0 ? "组团成功" : r.getString("effective_end").compareTo(now) <= 0 ? "组团失败" : "组团中";
						String desc = r.getInt("renum") == 0 ? "已充值" + r.getString("flow_name") + "流量" : "还差" + r.getInt("renum") + "人";
						list.add(new JSONObject().put("buyflow_id", r.get("buyflow_id")).put("buyflow_name", r.get("buyflow_name"))
								.put("tgtime", m.get("create_time")).put("tgres", res).put("tgdesc", desc));
					}
				}
				list.sort((a, b) -> b.optString("tgtime").compareTo(a.optString("tgtime")));
				return page(list, p);
			}
		}
		return null;
	}

	/** 到款：成为成员；满员时组团成功，给每个成员充流量 */
	private void paid(JSONObject g, String mobile) {
		synchronized (st) {
			try {
				if (member(g, mobile) != null || row(g).getInt("renum") == 0) {
					return;
				}
				String now = FlowbankService.now();
				g.getJSONArray("members").put(new JSONObject().put("tel", mobile).put("create_time", now));
				FlowbankService.add(st.users.get(mobile), "tgnums", 1);
				JSONArray members = g.getJSONArray("members");
				for (int i = 0; row(g).getInt("renum") == 0 && i < members.length(); i++) {
					JSONObject u = st.users.get(members.getJSONObject(i).getString("tel"));
					if (u != null) {
						FlowbankService.add(u, "totalflow", g.getInt("flowsize"));
						FlowbankService.add(u, "restflow", g.getInt("flowsize"));
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** 团购的一行：cynum已参加人数，renum还差人数 */
	private static JSONObject row(JSONObject g) throws Exception {
		int n = g.getJSONArray("members").length();
		JSONObject r = new JSONObject(g.toString()).put("cynum", String.valueOf(n)).put("renum", String.valueOf(Math.max(0, g.getInt("usernum") - n)));
		r.remove("members");
		return r;
	}

	private static JSONObject find(JSONArray all, String id) throws Exception {
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("buyflow_id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject member(JSONObject g, String tel) throws Exception {
		JSONArray members = g.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("tel").equals(tel)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	/** 按page(从1起)/count分页，带total */
	private static String page(List<JSONObject> list, Map<String, String> p) throws Exception {
		int count = Integer.parseInt(p.get("count"));
		int from = (Integer.parseInt(p.get("page")) - 1) * count;
		JSONArray data = new JSONArray();
		for (int i = from; i >= 0 && i < list.size() && i < from + count; i++) {
			data.put(list.get(i));
		}
		return data.length() == 0 ? Server.state(4) : new JSONObject().put("state", 1).put("total", list.size()).put("data", data).toString();
	}
}
