// 后台服务器替身：/Users/Users.asmx(登录、注册、验证码、找回密码、用户流量信息)
package llh.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersService implements Service {

	/** 每个手机号每天最多发几次验证码 */
	static final int CODE_LIMIT = 5;

	private final Server server;
	private final State st;
	private final Random random = new Random();

	public UsersService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public String call(String method, Map<String, String> p) throws Exception {
		if (method.equals("LoginTwo")) {
			JSONObject u = st.users.get(Server.des(p.get("mobile")));
			if (u == null) {
				return Server.state(8);
			}
			if (!u.getString("pwd").equals(Server.des(p.get("pwd")))) {
				return Server.state(10);
			}
			u.put("imei", p.get("imei"));
			u.put("imsi", p.get("imsi"));
			return new JSONObject().put("state", 1).put("data", data(u)).toString();
		}
		if (method.equals("Login")) {
			// 新版的验证码登录：code对了就把手机号绑定到这台设备(imei)；自动登录的code为空，只在绑定的设备上有效
			String phone = Server.des(p.get("mobile"));
			JSONObject u = st.users.get(phone);
			String code = p.containsKey("code") ? p.get("code") : "";
			if (u == null) {
				return Server.state(8);
			}
			if (code.isEmpty() ? !u.optString("imei").equals(p.get("imei")) : !code.equals(st.codes.get(phone))) {
				return Server.state(code.isEmpty() ? 18 : 17);
			}
			if (!code.isEmpty()) {
				st.codes.remove(phone);
				u.put("imei", p.get("imei")).put("imsi", p.get("imsi"));
			}
			// 今日获得的积分，积分排名
			int today = 0, ranking = 1;
			for (JSONObject r : PointService.records(st, u)) {
				today += r.getString("process_time").startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())) ? Math.max(r.getInt("income"), 0) : 0;
			}
			for (JSONObject o : st.users.values()) {
				ranking += o.optInt("point") > u.optInt("point") ? 1 : 0;
			}
			JSONObject d = data(u).put("userpoint", u.optString("point", "0")).put("todaypoint", String.valueOf(today)).put("ranking", String.valueOf(ranking));
			return new JSONObject().put("state", 1).put("data", d).toString();
		}
		if (method.equals("useradd")) {
			String phone = Server.des(p.get("phone"));
			String pwd = Server.des(p.get("pwd"));
			if (!phone.matches("1\\d{10}") || pwd.isEmpty()) {
				return Server.state(3);
			}
			if (st.users.containsKey(phone)) {
				return Server.state(9);
			}
			String uid = p.get("uid");
			for (JSONObject o : st.users.values()) {
				if (o.optString("uid").equals(uid)) {
					uid = null;
				}
			}
			if (uid == null || uid.isEmpty()) {
				uid = st.newUid();
			}
			JSONObject u = new JSONObject(st.seed.getJSONObject("newuser").toString());
			u.put("phone", phone).put("pwd", pwd).put("uid", uid).put("email", p.containsKey("email") ? p.get("email") : "").put("regdate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
			st.users.put(phone, u);
			return new JSONObject().put("state", 1).put("uid", uid).toString();
		}
		if (method.equals("GetCode")) {
			String phone = Server.des(p.get("mobile"));
			if (!phone.matches("1\\d{10}")) {
				return Server.state(3);
			}
			String key = phone + new SimpleDateFormat("yyyyMMdd").format(new Date());
			int n = st.codeCount.containsKey(key) ? st.codeCount.get(key) : 0;
			if (n >= CODE_LIMIT) {
				return Server.state(21);
			}
			st.codeCount.put(key, n + 1);
			String code = String.format("%06d", random.nextInt(1000000));
			st.codes.put(phone, code);
			st.send(phone, "【流量银行】您的验证码是[" + code + "]，请勿告诉他人。");
			return new JSONObject().put("state", 1).put("yzm", code).toString();
		}
		if (method.equals("updatepwd")) {
			String phone = Server.des(p.get("phone"));
			String pwd = Server.des(p.get("newpwd"));
			JSONObject u = st.users.get(phone);
			if (u == null) {
				return Server.state(8);
			}
			String code = st.codes.get(phone);
			if (code == null || !code.equals(p.get("yzm")) || pwd.isEmpty()) {
				return Server.state(3);
			}
			st.codes.remove(phone);
			u.put("pwd", pwd);
			return Server.state(1);
		}
		if (method.equals("restpwd")) {
			String phone = Server.des(p.get("phone"));
			JSONObject u = st.users.get(phone);
			if (u == null) {
				return Server.state(8);
			}
			if (u.optString("email").isEmpty()) {
				return Server.state(24);
			}
			st.send(u.getString("email"), "您的流量银行账号" + phone + "的密码是：" + u.getString("pwd"));
			return Server.state(1);
		}
		if (method.equals("uploadpic")) {
			JSONObject u = st.users.get(Server.des(p.get("phone")));
			String name = p.get("user_img");
			if (u == null) {
				return Server.state(8);
			}
			if (name == null || !name.matches("[\\w.]+\\.png") || p.get("base64bytestring") == null) {
				return Server.state(3);
			}
			st.files.put(name, java.util.Base64.getMimeDecoder().decode(p.get("base64bytestring")));
			u.put("user_pic", server.url("/files/" + name));
			return Server.state(1);
		}
		if (method.equals("updpwd")) {
			JSONObject u = st.users.get(Server.des(p.get("phone")));
			String pwd = Server.des(p.get("newpwd"));
			if (u == null) {
				return Server.state(8);
			}
			if (pwd.isEmpty()) {
				return Server.state(3);
			}
			if (!u.getString("pwd").equals(Server.des(p.get("oldpwd")))) {
				return Server.state(0);
			}
			u.put("pwd", pwd);
			return Server.state(1);
		}
		if (method.equals("QueryUserPoint")) {
			// 现有积分、可用积分，本月收入和支出(积分记录里本月的正数、负数)
			JSONObject u = st.users.get(Server.des(p.get("mobile")));
			if (u == null) {
				return Server.state(8);
			}
			int income = 0, use = 0;
			for (JSONObject r : PointService.records(st, u)) {
				int n = r.getString("process_time").startsWith(new SimpleDateFormat("yyyyMM").format(new Date())) ? r.getInt("income") : 0;
				income += Math.max(n, 0);
				use -= Math.min(n, 0);
			}
			JSONObject d = new JSONObject().put("point", u.optString("point", "0")).put("userpoint", u.optString("point", "0"))
					.put("income", String.valueOf(income)).put("use", String.valueOf(use));
			return new JSONObject().put("state", 1).put("data", d).toString();
		}
		if (method.equals("QueryUserAllTwo")) {
			JSONObject u = st.users.get(Server.des(p.get("mobile")));
			if (u == null) {
				return Server.state(8);
			}
			int orders = 0;
			for (JSONObject o : st.orders) {
				orders += o.getString("mobile").equals(u.getString("phone")) ? 1 : 0;
			}
			// 等级：注册(regdate)以来的天数已到grade_day的最高等级
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			long days = (System.currentTimeMillis() - day.parse(u.optString("regdate", day.format(new Date()))).getTime()) / 86400000L;
			String grade = "";
			JSONArray levels = st.seed.getJSONArray("levels");
			for (int i = 0; i < levels.length(); i++) {
				if (days >= FlowbankService.num(levels.getJSONObject(i), "grade_day")) {
					grade = levels.getJSONObject(i).getString("grade_name");
				}
			}
			JSONObject d = data(u).put("orders", String.valueOf(orders)).put("grade", grade)
					.put("userpoint", u.optString("point", "0")).put("payfee", u.optString("payfee", "0"));
			return new JSONObject().put("state", 1).put("data", d.put("tgnums", u.optString("tgnums", "0")).put("boxnums", u.optString("boxnums", "0"))).toString();
		}
		return null;
	}

	/** 用户信息去掉密码和设备号 */
	static JSONObject data(JSONObject u) throws Exception {
		JSONObject d = new JSONObject();
		for (Iterator<String> it = u.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.equals("pwd") && !k.equals("imei") && !k.equals("imsi")) {
				d.put(k, u.get(k));
			}
		}
		return d;
	}
}
