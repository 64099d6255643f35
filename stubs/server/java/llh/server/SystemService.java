// 后台服务器替身：/SystemInterface/SystemInterface.asmx(开机图等系统参数)
package llh.server;

import java.util.Map;

import org.json.JSONObject;

public class SystemService implements Service {

	private final Server server;
	private final State st;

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
					.put("showtime", sys.getString("showtime"))
					.put("uid", u != null ? u.getString("uid") : st.newUid());
			return new JSONObject().put("state", 1).put("data", data).toString();
		}
		return null;
	}
}
