// 后台服务器替身：/Flow/Flow.asmx(购买流量的订单：下单、订单列表、订单详情；新版的支付和取消)；到款(/pay/回调或积分、话费支付)后订单成功并给号码充值
package llh.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renmefen.llh.pub.DES;

public class FlowService implements Service {

	private final Server server;
	private final State st;
	private final Random random = new Random();

	public FlowService(Server server) {
		this.server = server;
		st = server.state;
	}

	@Override
	public synchronized String call(String method, Map<String, String> p) throws Exception {
		String mobile = Server.des(p.get("mobile"));
		if (!st.users.containsKey(mobile)) {
			return Server.state(8);
		}
		if (method.equals("OrderAddTwo")) {
			String terminal = Server.des(p.get("terminal"));
			JSONObject flow = BuyService.flow(st, Server.des(p.get("flow_id")));
			if (flow == null || !p.containsKey("pay_type") || !flow.getString("yys_type").equals(BuyService.yys(st, terminal))) {
				return Server.state(3);
			}
			String id = String.valueOf(50000001 + st.orders.size());
			String payType = p.get("pay_type");
			final JSONObject o = new JSONObject(flow.toString()).put("order_id", id).put("mobile", mobile).put("terminal", terminal)
					.put("order_status", "3").put("order_time", FlowbankService.now())
					.put("pay_type", payType).put("pay_status", "0").put("pay_result", "").put("remark", "")
					.put("source", p.containsKey("source") ? p.get("source") : "1").put("notify_url", server.url("/pay/ali"))
					.put("prepay_id", payType.equals("3") ? "wx" + id : "");
			st.orders.add(o);
			Runnable paid = new Runnable() {
				public void run() {
					paid(o);
				}
			};
			st.onPaid.put(id, paid);
			if (payType.equals("3")) {
				st.onPaid.put(o.getString("prepay_id"), paid);
			}
			JSONObject d = new JSONObject().put("order_id", DES.encryptDES(id)).put("prepay_id", o.get("prepay_id")).put("notify_url", o.get("notify_url"));
			return new JSONObject().put("state", 1).put("data", d).toString();
		}
		if (method.equals("QueryOrdersForPagerTwo")) {
			String type = p.get("type");
			String words = p.containsKey("querywords") ? p.get("querywords").trim() : "";
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject o : st.orders) {
				String status = o.getString("order_status");
				if (o.getString("mobile").equals(mobile) && (type.equals("0") || type.equals("1") && status.matches("[123]") || type.equals("2") && status.matches("[456]"))
						&& (o.getString("order_id").contains(words) || o.getString("flow_name").contains(words) || o.getString("terminal").contains(words))) {
					list.add(0, o);
				}
			}
			int count = Integer.parseInt(p.get("count"));
			int from = (Integer.parseInt(p.get("page")) - 1) * count;
			if (from >= list.size()) {
				return Server.state(4);
			}
			JSONArray data = new JSONArray();
			for (JSONObject o : list.subList(from, Math.min(from + count, list.size()))) {
				data.put(new JSONObject(o.toString()).put("terminal", DES.encryptDES(o.getString("terminal"))));
			}
			return new JSONObject().put("state", 1).put("total", list.size()).put("data", data).toString();
		}
		if (method.equals("QueryUserOrdersInfoTwo")) {
			String id = Server.des(p.get("order_id"));
			for (JSONObject o : st.orders) {
				if (o.getString("order_id").equals(id) && o.getString("mobile").equals(mobile)) {
					JSONObject d = new JSONObject(o.toString()).put("order_id", DES.encryptDES(id)).put("terminal", DES.encryptDES(o.getString("terminal")));
					return new JSONObject().put("state", 1).put("data", d).toString();
				}
			}
			return Server.state(4);
		}
		// 新版：给自己的号码下单(已下单，未支付)，用积分、话费(短信验证码或支付页)或支付宝(支付页)支付，取消
		if (method.equals("Order")) {
			JSONObject flow = BuyService.flow(st, p.get("flow_id"));
			if (flow == null) {
				return Server.state(3);
			}
			JSONObject o = new JSONObject(flow.toString()).put("order_id", String.valueOf(50000001 + st.orders.size())).put("t_order_id", "").put("mobile", mobile)
					.put("terminal", mobile).put("order_status", "1").put("order_time", FlowbankService.now()).put("pay_type", "").put("pay_status", "0")
					.put("pay_result", "").put("remark", BuyService.remark(flow)).put("source", "2");
			st.orders.add(o);
			return new JSONObject().put("state", 1).put("data", new JSONArray().put(o)).toString();
		}
		JSONObject o = null;
		for (JSONObject x : st.orders) {
			o = x.getString("order_id").equals(p.get("order_id")) && x.getString("mobile").equals(mobile) ? x : o;
		}
		if (method.equals("QueryUserOrdersInfo")) {
			return o == null ? Server.state(4) : new JSONObject().put("state", 1).put("data", o).toString();
		}
		if (o == null || !o.getString("order_status").matches("[12]")) {
			return Server.state(0);
		}
		if (method.equals("OrderCanner")) {
			o.put("order_status", "6");
			return Server.state(1);
		}
		String key = mobile + "#" + o.getString("order_id");
		if (method.equals("GetFlowCode")) {
			if (!"1".equals(BuyService.yys(st, mobile))) {
				return Server.state(7);
			}
			String dayKey = key + new SimpleDateFormat("yyyyMMdd").format(new Date());
			int n = st.codeCount.containsKey(dayKey) ? st.codeCount.get(dayKey) : 0;
			if (n >= UsersService.CODE_LIMIT) {
				return Server.state(21);
			}
			st.codeCount.put(dayKey, n + 1);
			String code = String.format("%06d", random.nextInt(1000000));
			st.codes.put(key, code);
			st.send(mobile, "【流量银行】您订购" + o.getString("flow_name") + "的话费支付验证码是[" + code + "]，5分钟内有效。");
			return Server.state(1);
		}
		if (method.equals("OrderPackage")) {
			// buyway 1 积分，2 话费，3 支付宝；pay_type 1 积分，0 话费，2 支付宝
			String way = String.valueOf(p.get("buyway"));
			JSONObject u = st.users.get(mobile);
			String code = p.containsKey("paycode") ? p.get("paycode") : "";
			if (way.equals("1")) {
				if (FlowbankService.num(u, "point") < o.getInt("points")) {
					return Server.state(3);
				}
				PointService.change(u, "积分购买" + o.getString("flow_name"), -o.getInt("points"));
			} else if (way.equals("2") && !code.isEmpty()) {
				double fee = Double.parseDouble(u.optString("payfee", "0"));
				if (!code.equals(st.codes.get(key)) || fee * 100 < o.getInt("price")) {
					return Server.state(3);
				}
				st.codes.remove(key);
				u.put("payfee", String.format("%.2f", fee - o.getInt("price") / 100.0));
			} else if (way.matches("[23]")) {
				// 到支付页付款：计费替身的页面不收款，订单保持未支付
				o.put("pay_type", way.equals("2") ? "0" : "2");
				JSONObject d = new JSONObject().put("order_id", o.getString("order_id")).put("status", "0")
						.put("rurl", server.url("/files/pay.html?order_id=" + o.getString("order_id") + "&buyway=" + way));
				return new JSONObject().put("state", 1).put("data", d).toString();
			} else {
				return Server.state(0);
			}
			o.put("pay_type", way.equals("1") ? "1" : "0");
			paid(o);
			return Server.state(1);
		}
		return null;
	}

	/** 到款：订单成功，给号码充值，给买方加赠送积分 */
	private void paid(JSONObject o) {
		synchronized (st) {
			try {
				if (!o.getString("order_status").matches("[123]")) {
					return;
				}
				o.put("order_status", "4").put("pay_status", "1").put("pay_result", "1");
				JSONObject t = st.users.get(o.getString("terminal"));
				if (t != null) {
					FlowbankService.add(t, "totalflow", o.getInt("flowsize"));
					FlowbankService.add(t, "restflow", o.getInt("flowsize"));
				}
				FlowbankService.add(st.users.get(o.getString("mobile")), "point", o.getInt("givepoints"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
