// 后台服务器替身：本机(127.0.0.1)HTTP服务器。接收net.ConnectWebservice2发出的SOAP请求(connectLLH的XML和connectWeb的ksoap2形式)，
// 按服务文件路径和方法名交给各Service，回复connectLLH解析的SOAP信封(JSON为最后一个文本节点)；
// 另提供/files/下的文件(图片、网页、APK)、/pay/下的支付回调和新版的邀请链接/invite。
package llh.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

import com.renmefen.llh.pub.DES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {

	public final State state;
	public int port;
	/** 服务文件路径(小写) -> 服务 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final ShareService share;

	private static final Pattern METHOD = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)[^>]*?(/?)>");
	private static final Pattern PARAM = Pattern.compile("<(?:[\\w.-]+:)?([\\w.-]+)(?:\\s[^>]*?)?(?:/>|>([^<]*)</(?:[\\w.-]+:)?\\1\\s*>)");

	public Server(int port) throws Exception {
		this.port = port;
		state = new State();
		add("/Users/Users.asmx", new UsersService(this));
		add("/SystemInterface/SystemInterface.asmx", new SystemService(this));
		add("/Event/Event.asmx", new EventService(this));
		add("/interfacetwo/scratch.asmx", new ScratchService(this));
		add("/Point/Point.asmx", new PointService(this));
		add("/share/Share.asmx", share = new ShareService(this));
		add("/Buy/Buy.asmx", new BuyService(this));
		add("/interfacetwo/flowbank.asmx", new FlowbankService(this));
		add("/Flow/Flow.asmx", new FlowService(this));
		add("/interfacetwo/msg.asmx", new MsgService(this));
		add("/interfacetwo/myllh.asmx", new MyllhService(this));
		add("/interfacetwo/giftpacks.asmx", new GiftpacksService(this));
		add("/interfacetwo/box.asmx", new BoxService(this));
		add("/Download/Download.asmx", new DownloadService(this));
		add("/LocalHall/LocalHall.asmx", new LocalHallService(this));
		add("/Financial/Financial.asmx", new FinancialService(this));
	}

	private void add(String path, Service service) {
		services.put(path.toLowerCase(), service);
	}

	/** 启动；端口为0时取系统分配的端口 */
	public Server start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		port = http.getAddress().getPort();
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes("utf-8"));
			}
		});
		http.start();
		return this;
	}

	/** 以"/"开头的路径变成本服务器的URL，其他原样返回 */
	public String url(String path) {
		return path.startsWith("/") ? "http://127.0.0.1:" + port + path : path;
	}

	/** 解密DES参数，null或解不开时为"" */
	public static String des(String value) {
		try {
			return DES.decryptDES(value);
		} catch (Exception e) {
			return "";
		}
	}

	/** {"state":n} */
	public static String state(int n) {
		return "{\"state\":" + n + "}";
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String body = new String(readAll(ex.getRequestBody()), "utf-8");
		if (path.startsWith("/files/")) {
			String name = path.substring(7);
			InputStream in = Server.class.getResourceAsStream("/files/" + name);
			JSONObject pages = state.seed.optJSONObject("pages");
			if (state.files.containsKey(name)) {
				reply(ex, 200, type(name), state.files.get(name));
			} else if (in != null) {
				reply(ex, 200, type(name), readAll(in));
			} else if (pages != null && pages.has(name)) {
				reply(ex, 200, type(name), pages.getString(name).getBytes("utf-8"));
			} else if (name.endsWith(".png")) {
				reply(ex, 200, "image/png", png(name.hashCode()));
			} else {
				reply(ex, 404, "text/plain", new byte[0]);
			}
		} else if (path.equals("/invite")) {
			reply(ex, 200, type(".html"), share.invite(form(ex.getRequestURI().getRawQuery())).getBytes("utf-8"));
		} else if (path.startsWith("/pay/")) {
			// 支付回调：成功的到款执行State.onPaid里登记的动作
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			p.putAll(form(body));
			String key = p.containsKey("prepay_id") ? p.get("prepay_id") : "TRADE_SUCCESS".equals(p.get("trade_status")) ? p.get("out_trade_no") : null;
			Runnable paid = key == null ? null : state.onPaid.remove(key);
			if (paid != null) {
				paid.run();
			}
			reply(ex, 200, "text/plain", "success".getBytes("utf-8"));
		} else {
			Map<String, String> params = new LinkedHashMap<String, String>();
			String method = "";
			Matcher m = METHOD.matcher(body);
			if (m.find()) {
				method = m.group(1);
				if (m.group(2).isEmpty()) {
					Matcher p = PARAM.matcher(body.substring(m.end()));
					while (p.find()) {
						params.put(p.group(1), p.group(2) == null ? "" : unescape(p.group(2)));
					}
				}
			}
			String action = ex.getRequestHeaders().getFirst("SOAPAction");
			if (action != null && !action.replace("\"", "").isEmpty()) {
				action = action.replace("\"", "");
				method = action.substring(action.lastIndexOf('/') + 1);
			}
			Service service = services.get(path.toLowerCase());
			String json = service == null ? null : service.call(method, params);
			if (json == null) {
				json = state(0);
			}
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
					+ method + "Response xmlns=\"LLHService\"><" + method + "Result>"
					+ json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
			reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes("utf-8"));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		if (out.length > 0) {
			os.write(out);
		}
		os.close();
	}

	private static String type(String name) {
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg")) return "image/jpeg";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				map.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "utf-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "utf-8"));
			}
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** 32x32的单色PNG，颜色由seed决定 */
	static byte[] png(int seed) throws IOException {
		int size = 32;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(0x40 + (seed & 0x7f));
				raw.write(0x40 + (seed >> 8 & 0x7f));
				raw.write(0x40 + (seed >> 16 & 0x7f));
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		raw.writeTo(d);
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ascii"));
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.write(type.getBytes("ascii"));
		out.write(data);
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
