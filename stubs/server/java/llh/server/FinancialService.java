// 后台服务器替身：/Financial/Financial.asmx(积分理财：存入、存单和收益、支取；幸运转盘：奖品、抽奖、抽奖记录)
package llh.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinancialService implements Service {

	private final State st;
	private final Random random = new Random();

	public FinancialService(Server server) {
		st = server.state;
	}

	/** 手机号参数：有的调用DES加密，有的是明文 */
	static String mobile(State st, String value) {
		String phone = Server.des(value);
		return st.users.containsKey(phone) ? phone : String.valueOf(value);
	}

	@Override
	public synchronized String call(String method, Map<String, String> p) throws Exception {
		JSONObject u = st.users.get(mobile(st, p.get("mobile")));
		if (u == null) {
			return Server.state(8);
		}
		String phone = u.getString("phone");
		JSONObject sys = st.seed.getJSONObject("sysparam");
		JSONObject award = st.seed.getJSONObject("award");
		if (method.equals("SavePoint")) {
			int n = Integer.parseInt(p.get("desposit_points"));
			if (n < sys.getInt("financialmin") || n > sys.getInt("financialmax") || n % 100 != 0 || n > FlowbankService.num(u, "point")) {
				return Server.state(3);
			}
			PointService.change(u, "积分理财存入", -n);
			st.deposits.add(new JSONObject().put("finance_id", String.valueOf(st.nextOrder++)).put("mobile", phone).put("deposit_points", String.valueOf(n))
					.put("deposit_time", FlowbankService.now()).put("out_time", "").put("frozen_flag", "1"));
			return Server.state(1);
		}
		if (method.equals("QueryPointForPager")) {
			JSONArray data = new JSONArray();
			for (JSONObject d : st.deposits) {
				if (d.getString("mobile").equals(phone)) {
					data.put(withIncome(d, sys));
				}
			}
			return data.length() == 0 ? Server.state(4) : new JSONObject().put("state", 1).put("data", data).toString();
		}
		if (method.equals("GetPoint")) {
			for (JSONObject d : st.deposits) {
				if (d.getString("finance_id").equals(p.get("finance_id")) && d.getString("mobile").equals(phone) && d.getString("frozen_flag").equals("1")) {
					JSONObject w = withIncome(d, sys);
					d.put("out_time", FlowbankService.now()).put("frozen_flag", "0");
					PointService.change(u, "积分理财支取", w.getInt("deposit_points") + w.getInt("imcome_points"));
					return Server.state(1);
				}
			}
			return Server.state(0);
		}
		if (method.equals("QueryAwardItem")) {
			return new JSONObject().put("state", 1).put("award_id", award.getString("award_id")).put("cost_points", award.getString("cost_points"))
					.put("data", award.getJSONArray("items")).toString();
		}
		if (method.equals("Award")) {
			int cost = award.getInt("cost_points");
			if (!award.getString("award_id").equals(p.get("award_id")) || FlowbankService.num(u, "point") < cost) {
				return Server.state(3);
			}
			JSONArray items = award.getJSONArray("items");
			JSONObject item = items.getJSONObject(random.nextInt(items.length()));
			PointService.change(u, "幸运转盘抽奖", -cost);
			if (item.getInt("point") > 0) {
				PointService.change(u, "幸运转盘中奖", item.getInt("point"));
			}
			st.draws.add(0, new JSONObject().put("mobile", phone).put("itemlevel", item.getString("itemlevel")).put("item_name", item.getString("item_name"))
					.put("use_points", String.valueOf(cost)).put("log_time", FlowbankService.now()));
			return new JSONObject().put("state", 1).put("data", new JSONArray().put(item)).toString();
		}
		if (method.equals("AwardList")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject d : st.draws) {
				if (d.getString("mobile").equals(phone)) {
					list.add(d);
				}
			}
			return FlowbankService.page(p, list, "data", null);
		}
		return null;
	}

	/** 存单加上已存天数、小时数和收益：每满一天，每pointperday("1/100")的分母积分得分子积分 */
	private static JSONObject withIncome(JSONObject d, JSONObject sys) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		String out = d.getString("out_time");
		long hours = (f.parse(out.isEmpty() ? FlowbankService.now() : out).getTime() - f.parse(d.getString("deposit_time")).getTime()) / 3600000;
		String[] rate = sys.getString("pointperday").split("/");
		int income = d.getInt("deposit_points") / Integer.parseInt(rate[1]) * Integer.parseInt(rate[0]) * (int) (hours / 24);
		return new JSONObject(d.toString()).put("daynum", String.valueOf(hours / 24)).put("hournum", String.valueOf(hours % 24)).put("imcome_points", String.valueOf(income));
	}
}
