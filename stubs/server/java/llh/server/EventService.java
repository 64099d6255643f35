// 后台服务器替身：/Event/Event.asmx(首页滚动广告、新版首页标题；新版的活动列表：当前热门、历史经典，和用户参加的活动)
package llh.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventService implements Service {

	private final Server server;
	private final State st;

	public EventService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("QueryGuangTop")) {
			// 前num条活动，图片和网页都由本服务器提供
			JSONArray events = st.seed.getJSONArray("events");
			int num = p.containsKey("num") ? Integer.parseInt(p.get("num")) : events.length();
			JSONArray data = new JSONArray();
			for (int i = 0; i < events.length() && i < num; i++) {
				JSONObject e = events.getJSONObject(i);
				data.put(new JSONObject().put("eventid", e.getString("eventid"))
						.put("eventtitle", e.getString("eventtitle"))
						.put("eventimagepath", server.url(e.getString("eventimagepath")))
						.put("eventurl", server.url(e.getString("eventurl"))));
			}
			return new JSONObject().put("state", 1).put("datainfo", st.seed.getJSONObject("guangtop"))
					.put("data", data).toString();
		}
		if (method.equals("QueryInfoTop")) {
			// 新版首页的标题：最新的num条活动
			JSONArray events = st.seed.getJSONArray("events");
			JSONArray data = new JSONArray();
			for (int i = events.length() - 1; i >= 0 && data.length() < Integer.parseInt(p.get("num")); i--) {
				JSONObject e = events.getJSONObject(i);
				data.put(new JSONObject().put("eventtitle", e.getString("eventtitle")).put("eventurl", server.url(e.getString("eventurl"))));
			}
			return new JSONObject().put("state", 1).put("data", data).toString();
		}
		if (method.equals("QueryEventForPager") || method.equals("QueryUserEventForPager")) {
			// 活动(seed的activities)：type 1当前热门，2历史经典；joined是参加的用户(手机号 -> 参加时间)
			String phone = Server.des(p.get("mobile"));
			boolean mine = method.equals("QueryUserEventForPager");
			JSONArray all = st.seed.getJSONArray("activities");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < all.length(); i++) {
				JSONObject e = all.getJSONObject(i);
				JSONObject joined = e.optJSONObject("joined");
				if (mine ? joined != null && joined.has(phone) : e.getString("type").equals(p.get("type"))) {
					JSONObject o = new JSONObject(e.toString());
					o.remove("joined");
					list.add(o.put("rid", String.valueOf(i + 1)).put("eventimagepath", server.url(e.getString("eventimagepath")))
							.put("eventurl", server.url(e.getString("eventurl"))));
				}
			}
			return FlowbankService.page(p, list, "data", null);
		}
		return null;
	}
}
