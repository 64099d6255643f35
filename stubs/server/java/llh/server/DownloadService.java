// 后台服务器替身：/Download/Download.asmx(新版应用商汇：各类应用分页，下载登记)
package llh.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService implements Service {

	private final Server server;
	private final State st;

	public DownloadService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		// 应用(seed的apps)：apptype 1游戏 2视频 3应用 4其他，APK文件在/files/下，文件名是apkname
		JSONArray apps = st.seed.getJSONArray("apps");
		if (method.equals("QueryAppsForPager")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < apps.length(); i++) {
				JSONObject a = apps.getJSONObject(i);
				if (a.getString("apptype").equals(p.get("app_type"))) {
					list.add(new JSONObject(a.toString()).put("apppicpath", server.url(a.getString("apppicpath")))
							.put("app_addr", server.url("/files/" + a.getString("apkname"))));
				}
			}
			return FlowbankService.page(p, list, "data", null);
		}
		if (method.equals("DownloadApps")) {
			// 下载完成后登记，应用id在sharecontent里
			String phone = Server.des(p.get("mobile"));
			if (!st.users.containsKey(phone)) {
				return Server.state(8);
			}
			for (int i = 0; i < apps.length(); i++) {
				if (apps.getJSONObject(i).getString("appid").equals(p.get("sharecontent"))) {
					st.downloads.add(new JSONObject().put("phone", phone).put("appid", p.get("sharecontent")).put("time", FlowbankService.now()));
					return Server.state(1);
				}
			}
			return Server.state(3);
		}
		return null;
	}
}
