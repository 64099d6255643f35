// 后台服务器替身：/interfacetwo/scratch.asmx(每日签到，最新活动、抢红包、幸运抽奖的网页地址)
package llh.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScratchService implements Service {

	private final Server server;
	private final State st;

	public ScratchService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("newact")) {
			// 种子里最后一条活动为最新；客户端在地址后加"&uid="
			JSONArray events = st.seed.getJSONArray("events");
			JSONObject e = events.getJSONObject(events.length() - 1);
			return page(e.getString("eventurl") + "?eventid=" + e.getString("eventid"));
		}
		if (method.equals("newqll") || method.equals("newscratch")) {
			return page(st.seed.getJSONObject("games").getString(method));
		}
		if (method.equals("levelrecord")) {
			// 等级说明(seed的"levels")，不用登录
			return GiftpacksService.list(st.seed.getJSONArray("levels"));
		}
		JSONObject u = st.users.get(Server.des(p.get("mobile")));
		if (method.equals("luckrecord")) {
			if (u == null) {
				return Server.state(8);
			}
			// 用户的"lucks"(旧的在前)：send_time, gjtype(抢流量 刮刮卡), type(1流量M 2积分), prize(0为未中)；新的在前，按检索词筛选
			String words = p.containsKey("querywords") ? p.get("querywords").trim() : "";
			JSONArray a = u.optJSONArray("lucks");
			java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
			int[] n = new int[4];
			for (int i = a == null ? -1 : a.length() - 1; i >= 0; i--) {
				JSONObject r = a.getJSONObject(i);
				int k = r.getString("gjtype").equals("抢流量") ? 0 : 2;
				n[k + (r.getString("prize").equals("0") ? 0 : 1)]++;
				if ((r.getString("send_time") + r.getString("gjtype") + r.getString("prize")).contains(words)) {
					list.add(r);
				}
			}
			JSONObject info = new JSONObject().put("qllnums", n[0] + n[1]).put("noqznums", n[0]).put("qznums", n[1])
					.put("ggknums", n[2] + n[3]).put("nogznums", n[2]).put("gznums", n[3]);
			return FlowbankService.page(p, list, "datalist", info);
		}
		if (method.equals("signrecord")) {
			if (u == null) {
				return Server.state(8);
			}
			// 签到记录新的在前，按page/count分页；topnum为按签到次数的排名
			JSONArray signs = signs(u);
			int count = Integer.parseInt(p.get("count"));
			int from = (Integer.parseInt(p.get("page")) - 1) * count;
			JSONArray list = new JSONArray();
			for (int i = from; i < signs.length() && i < from + count; i++) {
				list.put(signs.get(i));
			}
			int top = 1;
			for (JSONObject o : st.users.values()) {
				if (signs(o).length() > signs.length()) {
					top++;
				}
			}
			JSONObject info = new JSONObject().put("allnum", st.users.size()).put("topnum", top)
					.put("signnums", signs.length()).put("issign", signedToday(signs) ? "1" : "0");
			return new JSONObject().put("state", signs.length() == 0 ? 4 : 1).put("total", signs.length())
					.put("datainfo", info).put("datalist", list).toString();
		}
		if (method.equals("usersignin")) {
			if (u == null) {
				return Server.state(8);
			}
			// 每天一次，奖励积分
			JSONArray signs = signs(u);
			if (signedToday(signs)) {
				return Server.state(0);
			}
			int points = st.seed.getInt("signpoints");
			JSONArray signsNow = new JSONArray().put(new JSONObject().put("signtime", FlowbankService.now()).put("reward_points", String.valueOf(points)));
			for (int i = 0; i < signs.length(); i++) {
				signsNow.put(signs.get(i));
			}
			u.put("signs", signsNow);
			u.put("point", String.valueOf(u.optInt("point") + points));
			return Server.state(1);
		}
		return null;
	}

	/** {"state":1,"data":{"eventurl":本服务器上的地址}} */
	private String page(String path) throws Exception {
		return new JSONObject().put("state", 1).put("data", new JSONObject().put("eventurl", server.url(path))).toString();
	}

	static JSONArray signs(JSONObject u) {
		JSONArray a = u.optJSONArray("signs");
		return a == null ? new JSONArray() : a;
	}

	private static boolean signedToday(JSONArray signs) throws Exception {
		return signs.length() > 0 && signs.getJSONObject(0).getString("signtime").startsWith(FlowbankService.now().substring(0, 8));
	}
}
