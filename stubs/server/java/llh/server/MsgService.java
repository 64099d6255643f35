// 后台服务器替身：/interfacetwo/msg.asmx(我的消息列表、删除、详情)。消息在seed.json的"messages"里，内存中增删；
// 每条有send_id、phone、eventid、eventtitle、contents、send_time、type(1系统 2自己流量不足 3他人流量不足 4其他)，
// add排入推送队列(queued)的消息由PushServer推给在线的该手机号。
package llh.server;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgService implements Service {

	private final State st;

	public MsgService(Server server) {
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		String phone = Server.des(p.get("mobile"));
		JSONArray all = st.seed.getJSONArray("messages");
		synchronized (all) {
			if (method.equals("msgquery")) {
				// 该用户的消息，新的在前，按page/count分页
				JSONArray mine = new JSONArray();
				for (int i = all.length() - 1; i >= 0; i--) {
					if (all.getJSONObject(i).getString("phone").equals(phone)) {
						mine.put(row(all.getJSONObject(i)));
					}
				}
				if (mine.length() == 0) {
					return Server.state(4);
				}
				int page = Integer.parseInt(p.get("page"));
				int count = Integer.parseInt(p.get("count"));
				JSONArray data = new JSONArray();
				for (int i = (page - 1) * count; i >= 0 && i < mine.length() && i < page * count; i++) {
					data.put(mine.get(i));
				}
				return new JSONObject().put("state", 1).put("total", mine.length()).put("data", data).toString();
			}
			int i = find(all, p.get("send_id"));
			if (method.equals("msgdel")) {
				if (i < 0 || !all.getJSONObject(i).getString("phone").equals(phone)) {
					return Server.state(0);
				}
				all.remove(i);
				return Server.state(1);
			}
			if (method.equals("msgdetail")) {
				// 按消息号查(从推送通知打开时可能还没有登录的手机号)
				if (i < 0) {
					return Server.state(4);
				}
				return new JSONObject().put("state", 1).put("data", new JSONArray().put(row(all.getJSONObject(i)))).toString();
			}
		}
		return null;
	}

	/** 给phone添加一条消息(列表里最新的一条)，push为true时同时排入推送队列；返回该消息 */
	public static JSONObject add(State st, String phone, String type, String title, String contents, boolean push) throws Exception {
		JSONArray all = st.seed.getJSONArray("messages");
		synchronized (all) {
			int id = 30000;
			for (int i = 0; i < all.length(); i++) {
				id = Math.max(id, Integer.parseInt(all.getJSONObject(i).getString("send_id")));
			}
			JSONObject m = new JSONObject().put("send_id", String.valueOf(id + 1)).put("phone", phone).put("eventid", "")
					.put("eventtitle", title).put("contents", contents).put("type", type)
					.put("send_time", FlowbankService.now());
			if (push) {
				m.put("queued", true);
			}
			all.put(m);
			return m;
		}
	}

	private static int find(JSONArray all, String sendId) throws Exception {
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("send_id").equals(sendId)) {
				return i;
			}
		}
		return -1;
	}

	/** 回复里的一条：去掉phone和queued */
	private static JSONObject row(JSONObject m) throws Exception {
		JSONObject r = new JSONObject();
		for (Iterator<String> it = m.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.equals("phone") && !k.equals("queued")) {
				r.put(k, m.get(k));
			}
		}
		return r;
	}
}
