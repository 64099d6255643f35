// 后台服务器替身：/share/Share.asmx(各分享类型的分享模板、分享记录)
package llh.server;

import java.util.Map;

import org.json.JSONObject;

public class ShareService implements Service {

	private final Server server;
	private final State st;

	public ShareService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		JSONObject temp = st.seed.getJSONObject("sharetemps").optJSONObject(String.valueOf(p.get("type")));
		if (method.equals("QueryShareTempTwo")) {
			if (temp == null) {
				return Server.state(4);
			}
			JSONObject app = st.seed.getJSONObject("shareapp");
			JSONObject data = new JSONObject(temp.toString()).put("apppath", server.url(app.getString("apppath")))
					.put("appimgpath", server.url(app.getString("appimgpath")));
			return new JSONObject().put("state", 1).put("data", data).toString();
		}
		if (method.equals("AddShareTwo")) {
			// 分享方式：1 QQ空间 2 新浪微博 3 微信朋友圈 5 微信好友
			String phone = Server.des(p.get("mobile"));
			if (!st.users.containsKey(phone)) {
				return Server.state(8);
			}
			if (temp == null || !String.valueOf(p.get("shareway")).matches("[1235]")) {
				return Server.state(3);
			}
			st.shares.add(new JSONObject().put("phone", phone).put("type", p.get("type")).put("shareway", p.get("shareway"))
					.put("sharecontent", p.get("sharecontent")).put("sharetime", ScratchService.now()));
			return Server.state(1);
		}
		return null;
	}
}
