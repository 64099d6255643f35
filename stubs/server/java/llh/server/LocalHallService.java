// 后台服务器替身：/LocalHall/LocalHall.asmx(新版的本地营业厅查询)
package llh.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalHallService implements Service {

	private final State st;

	public LocalHallService(Server server) {
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("QueryLocalForPager")) {
			// 名称或地址里含有content的营业厅，分页
			String content = p.containsKey("content") ? p.get("content").trim() : "";
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray a = st.seed.getJSONArray("halls");
			for (int i = 0; i < a.length(); i++) {
				JSONObject h = a.getJSONObject(i);
				if (h.getString("hallname").contains(content) || h.getString("halladdress").contains(content)) {
					list.add(h);
				}
			}
			return FlowbankService.page(p, list, "data", null);
		}
		return null;
	}
}
