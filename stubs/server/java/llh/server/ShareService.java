// 后台服务器替身：/share/Share.asmx(各分享类型的分享模板、分享记录；新版的邀请好友：邀请模板、分享记录，好友从邀请链接接受邀请；赠送积分和领取)
package llh.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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
					.put("sharecontent", p.get("sharecontent")).put("sharetime", FlowbankService.now()));
			return Server.state(1);
		}
		if (method.equals("QueryShareTemp")) {
			// 新版邀请好友：邀请的文字、图片和带邀请人的邀请链接
			String phone = Server.des(p.get("mobile"));
			if (!st.users.containsKey(phone)) {
				return Server.state(8);
			}
			JSONObject app = st.seed.getJSONObject("shareapp");
			JSONObject data = new JSONObject().put("tempcontent", st.seed.getJSONObject("sharetemps").getJSONObject("1").getString("tempcontent"))
					.put("appimgpath", server.url(app.getString("appimgpath"))).put("apppath", server.url("/invite?from=" + phone));
			return new JSONObject().put("state", 1).put("data", new JSONArray().put(data)).toString();
		}
		if (method.equals("AddShare")) {
			// 分享方式：1 QQ 2 新浪微博 3 微信朋友圈 4 短信
			String phone = Server.des(p.get("mobile"));
			if (!st.users.containsKey(phone)) {
				return Server.state(8);
			}
			if (!String.valueOf(p.get("shareway")).matches("[1-4]")) {
				return Server.state(3);
			}
			st.shares.add(new JSONObject().put("phone", phone).put("shareway", p.get("shareway"))
					.put("sharecontent", p.get("sharecontent")).put("sharetime", FlowbankService.now()));
			return Server.state(1);
		}
		if (method.equals("ShareList")) {
			// type 1 我邀请到的好友，2 邀请我的人；按天分组，每页count条
			String phone = Server.des(p.get("mobile"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = st.invites.size() - 1; i >= 0; i--) {
				JSONObject o = st.invites.get(i);
				if (o.getString("1".equals(p.get("type")) ? "mobile" : "custommobile").equals(phone)) {
					list.add(o);
				}
			}
			JSONObject page = new JSONObject(FlowbankService.page(p, list, "data", null));
			JSONArray rows = page.optJSONArray("data"), days = new JSONArray();
			for (int i = 0; rows != null && i < rows.length(); i++) {
				String date = rows.getJSONObject(i).getString("orderdate").substring(0, 8);
				if (days.length() == 0 || !days.getJSONObject(days.length() - 1).getString("date").equals(date)) {
					days.put(new JSONObject().put("date", date).put("data", new JSONArray()));
				}
				days.getJSONObject(days.length() - 1).getJSONArray("data").put(rows.get(i));
			}
			return rows == null ? page.toString() : page.put("data", days).toString();
		}
		if (method.equals("GivePoint")) {
			// 把积分送给另一个移动号码的用户，对方领取后到账
			JSONObject u = st.users.get(Server.des(p.get("mobile")));
			String to = String.valueOf(p.get("receivemobile"));
			int n = Integer.parseInt(p.get("point"));
			if (u == null || n <= 0 || n > FlowbankService.num(u, "point")) {
				return Server.state(0);
			}
			if (!"1".equals(BuyService.yys(st, to))) {
				return Server.state(7);
			}
			if (!st.users.containsKey(to)) {
				return Server.state(8);
			}
			PointService.change(u, "赠送积分给" + to, -n);
			String id = String.valueOf(st.nextOrder++);
			String now = FlowbankService.now();
			st.gifts.add(0, new JSONObject().put("rid", id).put("send_id", id).put("mobile", u.getString("phone")).put("custommobile", to)
					.put("point", String.valueOf(n)).put("orderdate", now).put("send_time", now).put("status", "0"));
			return Server.state(1);
		}
		if (method.equals("QueryPointRecordForPager")) {
			// type 1 我送出的，2 送给我的
			String phone = FinancialService.mobile(st, p.get("mobile"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject g : st.gifts) {
				if (g.getString(String.valueOf(p.get("type")).equals("1") ? "mobile" : "custommobile").equals(phone)) {
					list.add(g);
				}
			}
			return FlowbankService.page(p, list, "data", null);
		}
		if (method.equals("HasPoint")) {
			String phone = FinancialService.mobile(st, p.get("mobile"));
			for (JSONObject g : st.gifts) {
				if (g.getString("send_id").equals(p.get("send_id")) && g.getString("custommobile").equals(phone) && g.getString("status").equals("0")) {
					g.put("status", "1");
					PointService.change(st.users.get(phone), "领取" + g.getString("mobile") + "赠送的积分", g.getInt("point"));
					return Server.state(1);
				}
			}
			return Server.state(0);
		}
		return null;
	}

	/** 好友打开邀请链接(/invite?from=邀请人)，填上自己的手机号接受邀请 */
	String invite(Map<String, String> q) throws Exception {
		String from = String.valueOf(q.get("from")), mobile = q.get("mobile");
		if (mobile == null) {
			return "<html><head><meta charset=\"utf-8\"><title>流量银行</title></head><body><form action=\"/invite\">"
					+ "<input type=\"hidden\" name=\"from\" value=\"" + from.replaceAll("\\D", "") + "\">手机号<input name=\"mobile\">"
					+ "<input type=\"submit\" value=\"接受邀请\"></form></body></html>";
		}
		if (!st.users.containsKey(from) || !mobile.matches("1\\d{10}") || mobile.equals(from)) {
			return "<html><body>邀请无效</body></html>";
		}
		st.invites.add(new JSONObject().put("mobile", from).put("custommobile", mobile).put("orderdate", FlowbankService.now()));
		return "<html><head><meta charset=\"utf-8\"></head><body>已接受" + from + "的邀请，下载流量银行客户端。</body></html>";
	}
}
