// 推送服务器替身：TCP服务器(地址为llh.push设置，默认127.0.0.1；端口5632，即sys.ReceiveMessage的PUSH_PORT)，
// 说pub.PushProtocol的帧(总长1字节、命令字1字节、序列号2字节低位在前、包体)：回复登录(1→2，包体"0"为成功)和心跳(7→8)，
// 把MsgService.add为已登录手机号排队的消息推送出去(5，包体71字节：消息号20、标题50(GBK)、类型1)，收到应答(6)包体"0"后出队。
// 客户端把一次读到的字节当作一帧：每帧一次写出，两帧之间至少隔GAP毫秒，序列号逐帧增加。
package llh.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renmefen.llh.pub.PushProtocol;

public class PushServer {

	public static final int PORT = 5632;
	/** 两帧之间的最小间隔(毫秒) */
	static final long GAP = 300;
	/** 推送后等应答的最长时间(毫秒)，超时后重发 */
	static final long ACK_WAIT = 5000;
	private static final PushProtocol PROTOCOL = PushProtocol.getInstance();
	/** 服务器序列号，每帧加1 */
	private static int seq = 0;

	private final State st;
	private ServerSocket listen;
	/** 收到的登录(校验通过)和心跳："1 手机号"、"7 手机号"(未登录的设备手机号为"") */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	public PushServer(Server server) {
		st = server.state;
	}

	public PushServer start() throws IOException {
		listen = new ServerSocket();
		listen.setReuseAddress(true);
		listen.bind(new InetSocketAddress(System.getProperty("llh.push", "127.0.0.1"), PORT));
		new Thread(() -> {
			while (!listen.isClosed()) {
				try {
					Socket s = listen.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
				}
			}
		}).start();
		return this;
	}

	private static synchronized int nextSeq() {
		seq = (seq + 1) & 0xffff;
		return seq;
	}

	private void serve(Socket s) {
		String phone = null; // 登录后的手机号
		JSONObject pushed = null; // 等待应答的消息
		int pushSeq = -1;
		long last = 0; // 上一帧写出的时间
		try {
			s.setSoTimeout(100);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int len;
				try {
					len = in.read();
				} catch (SocketTimeoutException e) {
					len = 0;
				}
				if (len < 0) {
					break;
				}
				if (len >= PROTOCOL.LENGTH_HEAD) {
					byte[] f = new byte[len];
					in.readFully(f, 1, len - 1);
					byte[] body = Arrays.copyOfRange(f, PROTOCOL.LENGTH_HEAD, len);
					if (f[1] == PROTOCOL.CMPP_CONNECT) {
						String p = login(body);
						if (p != null) {
							phone = p;
							received.add("1 " + p);
						}
						last = write(out, PROTOCOL.CMPP_CONNECT_RESP, nextSeq(), (p == null ? "1" : "0").getBytes(), last);
					} else if (f[1] == PROTOCOL.CMPP_ACTIVE) {
						received.add("7 " + (phone == null ? "" : phone));
						last = write(out, PROTOCOL.CMPP_ACTIVE_RESP, nextSeq(), null, last);
					} else if (f[1] == PROTOCOL.CMPP_SEND_RESP && pushed != null) {
						int sid = (f[2] & 0xff) | (f[3] & 0xff) << 8;
						if (sid == pushSeq && new String(body).equals("0")) {
							synchronized (st.seed.getJSONArray("messages")) {
								pushed.remove("queued");
							}
						}
						pushed = null;
					}
				}
				if (pushed != null && System.currentTimeMillis() - last > ACK_WAIT) {
					pushed = null;
				}
				if (phone != null && !phone.isEmpty() && pushed == null) {
					JSONObject m = next(phone);
					if (m != null) {
						pushed = m;
						pushSeq = nextSeq();
						last = write(out, PROTOCOL.CMPP_SEND, pushSeq, body(m), last);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** 登录包体：IMEI(30，前补NUL) 手机号(11) "LLH" 校验(6，MD5(IMEI+手机号)十六进制大写的前6位)；通过时返回手机号，否则null */
	static String login(byte[] b) throws Exception {
		if (b.length != 50) {
			return null;
		}
		String s = new String(b, "ISO-8859-1");
		String imei = s.substring(0, 30).trim();
		String mobile = s.substring(30, 41).trim();
		String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest((imei + mobile).getBytes("utf-8"))));
		return s.substring(41, 44).equals("LLH") && s.substring(44).equals(md5.substring(0, 6)) ? mobile : null;
	}

	/** phone排队中的第一条消息 */
	private JSONObject next(String phone) throws Exception {
		JSONArray all = st.seed.getJSONArray("messages");
		synchronized (all) {
			for (int i = 0; i < all.length(); i++) {
				JSONObject m = all.getJSONObject(i);
				if (m.optBoolean("queued") && m.getString("phone").equals(phone)) {
					return m;
				}
			}
		}
		return null;
	}

	/** 推送包体：消息号20字节、标题50字节、类型1字节，GBK，空格补齐 */
	private static byte[] body(JSONObject m) throws Exception {
		byte[] b = new byte[71];
		Arrays.fill(b, (byte) ' ');
		put(b, 0, 20, m.getString("send_id"));
		put(b, 20, 50, m.getString("eventtitle"));
		put(b, 70, 1, m.getString("type"));
		return b;
	}

	/** 把s按GBK写进b[off..off+max)，放不下的字不写 */
	private static void put(byte[] b, int off, int max, String s) throws Exception {
		int n = 0;
		for (char c : s.toCharArray()) {
			byte[] g = String.valueOf(c).getBytes("GBK");
			if (n + g.length > max) {
				break;
			}
			System.arraycopy(g, 0, b, off + n, g.length);
			n += g.length;
		}
	}

	/** 用PushProtocol组一帧，一次写出；距上一帧不足GAP时先等；返回写出的时间 */
	private static long write(OutputStream out, byte cmd, int sid, byte[] body, long last) throws Exception {
		long wait = last + GAP - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		out.write(PROTOCOL.genSend(cmd, sid, body));
		out.flush();
		return System.currentTimeMillis();
	}
}
