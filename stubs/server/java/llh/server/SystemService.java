// 后台服务器替身：/SystemInterface/SystemInterface.asmx(开机图等系统参数、常见问题、在线反馈、版本升级和下载记录、二维码地址)
package llh.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemService implements Service {

	private final Server server;
	private final State st;
	/** 下一条反馈的id */
	private int nextFeedbackId = 50001;

	public SystemService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("QuerySysParam")) {
			// 已注册的手机号给出其uid，否则分配一个新的访客uid
			JSONObject u = st.users.get(Server.des(p.get("mobile")));
			JSONObject sys = st.seed.getJSONObject("sysparam");
			JSONObject data = new JSONObject()
					.put("eventimagepath", server.url(sys.getString("eventimagepath")))
					.put("showtime", sys.getString("showtime")).put("financialmin", sys.getString("financialmin"))
					.put("financialmax", sys.getString("financialmax")).put("pointperday", sys.getString("pointperday"))
					.put("uid", u != null ? u.getString("uid") : st.newUid());
			return new JSONObject().put("state", 1).put("data", data).toString();
		}
		if (method.equals("QueryFAQ")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray a = st.seed.getJSONArray("faqs");
			for (int i = 0; i < a.length(); i++) {
				list.add(a.getJSONObject(i));
			}
			return FlowbankService.page(p, list, "data", null);
		}
		if (method.equals("QueryVersion")) {
			// no为客户端类别，apppath为本服务器上的升级文件
			JSONObject v = st.seed.getJSONObject("versions").optJSONObject(String.valueOf(p.get("no")));
			if (v == null) {
				return Server.state(4);
			}
			JSONObject d = new JSONObject().put("version", v.get("version")).put("apppath", server.url(v.getString("apppath"))).put("app_id", v.get("app_id"));
			return new JSONObject().put("state", 1).put("data", d).toString();
		}
		if (method.equals("EwmAddr")) {
			// 新版二维码里的下载地址：客户端的升级文件
			return new JSONObject().put("state", 1).put("data", new JSONObject().put("apppath", server.url(st.seed.getJSONObject("versions").getJSONObject("1").getString("apppath")))).toString();
		}
		if (method.equals("AddDownloadLog")) {
			// 记入该应用的downloads
			for (Iterator<String> it = st.seed.getJSONObject("versions").keys(); it.hasNext();) {
				JSONObject v = st.seed.getJSONObject("versions").getJSONObject(it.next());
				if (v.getString("app_id").equals(p.get("app_id"))) {
					synchronized (v) {
						JSONArray d = v.optJSONArray("downloads");
						v.put("downloads", (d == null ? new JSONArray() : d).put(new JSONObject().put("mobile", Server.des(p.get("mobile"))).put("time", FlowbankService.now())));
					}
					return Server.state(1);
				}
			}
			return Server.state(3);
		}
		JSONObject u = st.users.get(Server.des(p.get("mobile")));
		if (u == null && (method.equals("QueryBackForPager") || method.equals("FeedbackAdd"))) {
			return Server.state(8);
		}
		if (method.equals("QueryBackForPager")) {
			// 用户的"feedbacks"(旧的在前)：rid, mobile, order_id, title, make_date, status(0处理中 1已处理), replycontent；新的在前
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray a = u.optJSONArray("feedbacks");
			for (int i = a == null ? -1 : a.length() - 1; i >= 0; i--) {
				list.add(a.getJSONObject(i));
			}
			return FlowbankService.page(p, list, "data", null);
		}
		if (method.equals("FeedbackAdd")) {
			// 空的或超过200字的反馈不收
			String content = p.containsKey("feedbackcontent") ? p.get("feedbackcontent").trim() : "";
			if (content.isEmpty() || content.length() > 200) {
				return Server.state(3);
			}
			synchronized (this) {
				String id = String.valueOf(nextFeedbackId++);
				JSONArray a = u.optJSONArray("feedbacks");
				u.put("feedbacks", (a == null ? new JSONArray() : a).put(new JSONObject().put("rid", id).put("mobile", u.get("phone"))
						.put("order_id", "FK" + id).put("title", content).put("make_date", FlowbankService.now()).put("status", "0").put("replycontent", "")));
				return new JSONObject().put("state", 1).put("data", new JSONObject().put("id", id)).toString();
			}
		}
		return null;
	}
}
