/*
 * Builds and checks packets for a small binary protocol with a four-byte header: byte 0 holds the
 * total packet length, byte 1 the command, and bytes 2–3 a 16-bit sequence number with the low
 * byte first. The body follows the header. genSend assembles outgoing packets, and parseResponse
 * validates an incoming one and leaves the results in fields that the getters expose. A single
 * shared instance keeps the sequence numbers across calls, so parseResponse must run before its
 * getters are read.
 */
package com.renmefen.llh.pub;

import java.io.UnsupportedEncodingException;

public class PushProtocol {
	public final long HEART_BEAT_RATE = 30000;
	// 网络契约
	public final byte CMPP_CONNECT = 1;
	public final byte CMPP_CONNECT_RESP = 2;
	public final byte CMPP_TERMINATE=3;  // 终止连接请求
	public final byte CMPP_TERMINATE_RESP=4; // 终止连接请求回复
	public final byte CMPP_SEND=5;           // 提交短消息
	public final byte CMPP_SEND_RESP=6;      // 提交短消息回复
	public final byte CMPP_ACTIVE=7;         // 激活测试
	public final byte CMPP_ACTIVE_RESP=8;   // 激活测试回复
	/**
	 * Size of the header that genSend prepends and parseResponse strips.
	 */
	public final int LENGTH_HEAD = 4;
	// 单例
	private static PushProtocol instance = null;
	// 客户端当前序列号
	private int sidClient = 0;
	// 获取响应状态
	private String state = null;
	// 响应报文真实长度
	private int realLength = 0;
	// 响应报文包头数据
	private byte[] head = null;
	// 响应报文报告长度
	private int reportLength = 0;
	// 响应报文命令字
	private byte commandId = 0;
	// 响应报文当前序列号
	private int sidServer = -1;
	// 响应报文包体数据
	private byte[] body = null;

	// 构造函数
	private PushProtocol() {
	}

	// 获取对象
	public static PushProtocol getInstance() {
		if (null == instance) {
			instance = new PushProtocol();
		}
		return instance;
	}

	// 获取命令字
	public byte getCommandId() {
		return commandId;
	}

	// 获取客户端序列号
	public int getSidClient() {
		return sidClient;
	}

	// 获取状态
	public String getState() {
		return state;
	}

	// 设置状态
	public void setState(String state) {
		this.state = state;
	}

	// 获取真实长度
	public int getRealLength() {
		return realLength;
	}

	// 获取包头数据
	public byte[] getHead() {
		return head;
	}

	// 获取报告长度
	public int getReportLength() {
		return reportLength;
	}

	// 获取序列号对象
	public int getSidServer() {
		return sidServer;
	}

	// 获取包体数据
	public byte[] getBody() {
		return body;
	}

	// 序列号增值
	public void sidIncrease() {
		// The counter wraps around, so 65535 is followed by 0 and the value always fits
		// putSequenceId's 16-bit range.
		if (sidClient < 65535) {
			sidClient++;
		} else {
			sidClient = 0;
		}
	}

	// 字节数组合并处理
	// @param head：头部，允许为null
	// @param tail：尾部，允许为null
	// @return 返回合并后的字节数组，出错返回null
	private byte[] combineByteArray(byte[] head, byte[] tail) {
		// 如果head与tail均为null则直接返回null
		if ((null == head) && (null == tail)) {
			return null;
		}

		// 如果head为null，tail不为null，则直接返回tail
		if ((null == head) && (null != tail)) {
			// When one side is null the other array itself is returned, not a copy. genSend always
			// passes a new head, so it always gets a fresh array.
			return tail;
		}

		// 如果head不为null，tail为null，则直接返回head
		if ((null != head) && (null == tail)) {
			return head;
		}

		// 定义数组合并中的变量
		byte[] combined;

		// 申请合并后的数组的空间
		combined = new byte[head.length + tail.length];

		// 把第一个数组的数据拷贝到合并数组中
		System.arraycopy(head, 0, combined, 0, head.length);

		// 把第二个数组的数据拷贝到合并数组中
		System.arraycopy(tail, 0, combined, head.length, tail.length);

		// 返回最终的合并数组
		return combined;
	}

	// 获取长度处理
	// @param content：数据包，不允许为null，长度不小于4字节
	// @return：数据包内的长度，出错返回-1，否则为不小于0的值
	private int getLength(byte[] content) {
		// 设置初始值
		int length = -1;
		// 判断是否出错
		if ((null == content) || (content.length < 4)) {
			return length;
		}
		// 读取值
		length = ((content[0] & 0xff) << 0);
		return length;
	}

	// 设置长度处理
	// @param content：需要进行设置的数据包，不允许为null，长度不小于4字节
	// @param length：需要设置的值，允许为0至255
	// @return：返回true表示操作成功，否则表示操作失败
	private boolean putLength(byte[] content, int length) {
		// 设置初始值
		boolean flag = false;
		// 判断是否出错
		if ((null == content) || (content.length < 4)) {
			return flag;
		}
		// 判断设置值是否合法
		if ((length < 0) || (length > 255)) {
			// A packet longer than 255 bytes fails here, and genSend leaves byte 0 as 0.
			return flag;
		}
		// 设置值
		content[0] = (byte) (length >> 0);
		// 设置标志
		flag = true;
		// 返回结果
		return flag;
	}

	// 获取序列号处理
	// @param content：数据包，不允许为null，长度不小于4字节
	// @return：数据包内的序列号，出错返回-1，否则为不小于0的值
	private int getSequenceId(byte[] content) {
		// 设置初始值
		int sequenceId = -1;
		// 判断是否出错
		if ((null == content) || (content.length < 4)) {
			return sequenceId;
		}
		// 读取值
		sequenceId = ((content[3] & 0xff) << 8) | ((content[2] & 0xff) << 0);
		return sequenceId;
	}

	// 设置序列号处理
	// @param content：需要进行设置的数据包，不允许为null，长度不小于4字节
	// @param sequenceId：需要设置的值，允许为0至65535
	// @return：返回true表示操作成功，否则表示操作失败
	private boolean putSequenceId(byte[] content, int sequenceId) {
		// 设置初始值
		boolean flag = false;
		// 判断是否出错
		if ((null == content) || (content.length < 4)) {
			return flag;
		}
		// 判断设置值是否合法
		if ((sequenceId < 0) || (sequenceId > 65535)) {
			return flag;
		}
		// 设置值
		content[3] = (byte) (sequenceId >> 8);
		content[2] = (byte) (sequenceId >> 0);
		// 设置标志
		flag = true;
		// 返回结果
		return flag;
	}

	// 生成发送给服务器的数据包
	// @param command：命令字ID
	// @param sid：序列号
	// @param body：包体内容
	// @return 要发送的数据包
	public byte[] genSend(byte command, int sid, byte[] body) {
		// 定义返回变量
		byte[] msg = null;
		// 申请4个字节的空间
		byte[] head = new byte[4];
		// 申请空间
		msg = combineByteArray(head, body);

		// 设置长度
		putLength(msg, msg.length);
		// 设置命令字
		msg[1] = command;
		// 设置序列号
		putSequenceId(msg, sid);
		// 发送包
		System.out.println("Send, command id: " + command + ", sequence id: " + sid + ", body: "
				+ (null == body ? "null" : new String(body)));
		return msg;
	}

	// 解析应答数据包
	// @param response：响应数据包
	public void parseResponse(byte[] response) {
		// 解析应答数据包
		state = null;
		// Everything except sidServer is cleared, so getters never show data left over from the
		// previous packet.
		realLength = 0;
		reportLength = 0;
		commandId = 0;
		head = null;
		body = null;

		if (response.length < LENGTH_HEAD) {
			state = "1";// 响应包过短
		} else {
			// 获取包头
			head = new byte[LENGTH_HEAD];
			System.arraycopy(response, 0, head, 0, LENGTH_HEAD);

			// 获取数据
			reportLength = getLength(response);
			realLength = response.length;
			commandId = response[1];
			int sidCurrent = getSequenceId(response);

			// 核对数据
			if (reportLength < 0 || reportLength > 255) {
				state = "1";
			} else if (sidCurrent < 0 || sidCurrent > 65535) {
				state = "1";
			} else if (reportLength != realLength) {
				state = "4";
			} else if (sidCurrent == sidServer) {
				state = "3";
			} else {
				// 通过验证
				sidServer = sidCurrent;
				state = "0";
				// A header-only packet is accepted with body left null.
				if(response.length > 4) {		//说明有主体内容
					// 获取包体内容
					body = new byte[response.length - LENGTH_HEAD];
					System.arraycopy(response, 4, body, 0, response.length - LENGTH_HEAD);
				}
			}
		}
		// 打印解析结果
		try {
			System.out.println("Response, real length: " + realLength + ", report lenght: "
					+ reportLength + ", command id: " + commandId + ", sequence id: " + sidServer
					+ ", state: " + state + ", body: "
					+ (null == body ? "null" : new String(body, "GBK")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
