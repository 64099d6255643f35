/*
 * Keeps a long-lived TCP connection to a push server from a background service. onCreate opens the
 * socket on a worker thread and schedules a 30-second heartbeat on a main-thread Handler, and
 * onStartCommand sends a login packet. A reader thread parses each incoming packet with the shared
 * PushProtocol, records a successful login, broadcasts push messages as an Intent and sends an
 * acknowledgement. The heartbeat sends a command 7 packet once logged in, or another login
 * otherwise, and rebuilds the socket after a failed send. The socket, protocol, lastSendTime and
 * the static flags are shared by the main thread, the reader thread and short-lived sender
 * threads.
 */
package com.renmefen.llh.sys;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renmefen.llh.pub.AdvLog;
import com.renmefen.llh.pub.PushProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;

public class ReceiveMessage extends Service
{
	/**
	 * The host comes from the system property llh.push, falling back to the loopback address, and
	 * is read when the service instance is constructed.
	 */
	public final String PUSH_SERVER = System.getProperty("llh.push", "127.0.0.1");
	public final int PUSH_PORT = 5632;
	public final String SYSTEM = "LLH";
	public final String PUSH_MSG_RECEIVED = "com.renmefen.llh.PUSH_MSG_RECEIVED";
	/**
	 * These are fixed field widths for the login body (IMEI, mobile, check) and for a command 5
	 * push body (message id, title, type), so a push body must be exactly 20 + 50 + 1 = 71 bytes.
	 */
	public final int LENGTH_IMEI = 30;
	public final int LENGTH_MOBILE = 11;
	public final int LENGTH_CHECK = 6;
	public final int LENGTH_MSGID = 20;
	public final int LENGTH_TITLE = 50;
	public final int LENGTH_TYPE = 1;

	private String TAG = getClass().getSimpleName();
	/**
	 * serviceStarted gates the heartbeat loop and any posted recovery. serverLogin chooses between
	 * the command 7 packet and a login packet.
	 */
	public static boolean serviceStarted = false;
	public static boolean serverLogin = false;
	/**
	 * This holds the time of the last successful write, set in sendMsg. The heartbeat sends only
	 * after 30 seconds have passed since it.
	 */
	private long lastSendTime = 0;
	private String imei = "";
	private String mobile = "";
	private PushProtocol protocol = null;
	/**
	 * The Handler is created when Android builds the service on the main thread, so heartbeat runs
	 * and posted socket resets execute there.
	 */
	private Handler handler = new Handler();
	private ReadSocketThread readSocketThread = null;
	private HeartBeatRunnable heartBeatRunnable = new HeartBeatRunnable();
	private WeakReference<Socket> socketRef = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This is set before the heartbeat is posted because HeartBeatRunnable stops rescheduling
		// itself once the flag is false.
		serviceStarted = true;
		protocol = PushProtocol.getInstance();
		// 心跳间隔 30 秒
		handler.postDelayed(heartBeatRunnable, 30000L);

		// A connection is attempted only when a network is active. Otherwise the heartbeat's
		// failed send later resets and reconnects.
		if (isConnected(this))
		{
			// Opening a socket blocks, so it runs off the main thread.
			new InitialSocketThread().start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// genBody reads these two fields to build every login body.
		imei = getImeiCode();
		mobile = getPhoneNumber();

		int sid = protocol.getSidClient();
		byte commandId = (byte) 1;
		byte[] content = genBody((byte) 1);
		final byte[] loginMsg = protocol.genSend(commandId, sid, content);
		// The send runs on its own thread because a socket write can block. If no socket exists
		// yet, sendMsg just returns false.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				sendMsg(loginMsg);
			}
		}).start();

		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		serviceStarted = false;
		// Stops the heartbeat, ends the reader thread and closes the socket before protocol is
		// cleared.
		resetSocket();
		protocol = null;
	}

	/**
	 * The heartbeat runs on the main thread every 30 seconds. When nothing has been written for 30
	 * seconds and a network is available, it sends a packet from a worker thread; a failed send
	 * posts a reset and reconnect back to the main thread. It reschedules itself until
	 * serviceStarted is false.
	 */
	class HeartBeatRunnable implements Runnable
	{
		@Override
		public void run()
		{
			if (serviceStarted)
			{
				long pastTime = System.currentTimeMillis() - lastSendTime;

				// For example, with a send at 10 s and a tick at 35 s the gap is 25 s, so nothing
				// is sent; the tick at 65 s sends.
				if (pastTime >= 30000L)
				{
					if (isConnected(ReceiveMessage.this))
					{
						// 发送登陆包或心跳包
						byte[] msg;

						// Once a login has been acknowledged, command 7 is sent with no body.
						// Otherwise a fresh command 1 login is built from the current IMEI and
						// mobile.
						if (serverLogin)
						{
							msg = protocol.genSend((byte) 7, protocol.getSidClient(), null);
						}
						else
						{
							msg = protocol.genSend((byte) 1, protocol.getSidClient(), genBody((byte) 1));
						}

						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								if (!sendMsg(msg))
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// The flag is rechecked because the service may be
											// destroyed between the failed send and this posted
											// run.
											if (serviceStarted)
											{
												// resetSocket removes the pending heartbeat
												// callback, so the heartbeat must be posted again
												// here to keep the loop alive.
												resetSocket();
												handler.postDelayed(heartBeatRunnable, 30000L);
												new InitialSocketThread().start();
											}
										}
									});
								}
							}
						}).start();
					}
					else
					{
						AdvLog.d(TAG, "Network disconnected");
					}
				}

				// 进入下一次心跳
				handler.postDelayed(this, 30000L);
			}
			else
			{
				AdvLog.d(TAG, "Service destroyed, stop heart beat");
			}
		}
	}

	/**
	 * Runs initialSocket off the main thread, since opening the socket blocks.
	 */
	class InitialSocketThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			initialSocket();
		}
	}

	/**
	 * Reads packets from one socket until the socket closes, its input shuts down or release is
	 * called. Each packet is parsed by the shared protocol, acted on, and acknowledged if it is a
	 * push. Any exception ends the thread.
	 */
	class ReadSocketThread extends Thread
	{
		private boolean isStart = true;
		private WeakReference<Socket> readSocketRef;

		public ReadSocketThread(Socket socket)
		{
			readSocketRef = new WeakReference<Socket>(socket);
		}

		/**
		 * Clears the loop flag and closes this thread's socket, so the loop exits at its next
		 * check.
		 */
		public void release()
		{
			isStart = false;
			releaseLastSocket(readSocketRef);
		}

		@Override
		public void run()
		{
			super.run();
			Socket socket = readSocketRef.get();

			if (socket != null)
			{
				try
				{
					InputStream in = socket.getInputStream();

					while (!socket.isClosed() && !socket.isInputShutdown() && isStart)
					{
						// 解析应答包，获取命令字
						protocol.parseResponse(readStream(in));
						// parseBody and reply read the command id and body that parseResponse just
						// stored in the shared protocol, so they must run after it.
						parseBody(protocol.getCommandId(), protocol.getBody());
						reply();
					}
				}
				catch (IOException ex)
				{
					AdvLog.d("ReadSocketThread", "IOException caught, info: " + ex.getMessage());
				}
				catch (Exception ex)
				{
					AdvLog.d("ReadSocketThread", "Exception caught, info: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Returns the device id left-padded with NUL characters to 30 characters; for example, a
	 * 15-character id gets 15 NULs. With no id it uses LLH plus the current Unix seconds. An id
	 * longer than 30 stays unpadded, because getZeroString returns an empty string for a negative
	 * count.
	 */
	private String getImeiCode()
	{
		String imei = getImei(this);

		if (TextUtils.isEmpty(imei))
		{
			imei = SYSTEM + System.currentTimeMillis() / 1000;
		}

		String zero = getZeroString(LENGTH_IMEI - imei.length());

		return zero + imei;
	}

	/**
	 * Reads the phone number from the LLH shared preferences. An empty or non-digit value becomes
	 * 11 NUL characters, matching LENGTH_MOBILE.
	 */
	private String getPhoneNumber()
	{
		String phone = getSharedPreferences(SYSTEM, Context.MODE_PRIVATE).getString("phone", "");

		if (TextUtils.isEmpty(phone) || !TextUtils.isDigitsOnly(phone))
		{
			phone = getZeroString(LENGTH_MOBILE);
		}

		return phone;
	}

	/**
	 * For command 1 the body is imei + mobile + LLH + the first 6 hex characters of an MD5 hash.
	 * The hash covers the trimmed text, and trim strips the NUL padding because NUL sorts below a
	 * space, while the body itself keeps the padding. Command 6 returns the protocol state; any
	 * other command, or a failed hash, yields null.
	 */
	private byte[] genBody(byte commandId)
	{
		byte[] content = null;

		// 1: 登陆包, 6: 推送应答包
		if (commandId == 1)
		{
			String text = imei.trim() + mobile.trim();
			String check = md5(text.getBytes());

			if (check != null && check.length() >= LENGTH_CHECK)
			{
				check = check.substring(0, LENGTH_CHECK);
				text = imei + mobile + SYSTEM + check;
				content = text.getBytes();
			}
		}
		else if (commandId == 6)
		{
			content = protocol.getState().getBytes();
		}

		return content;
	}

	/**
	 * Command 2 with body "0" marks the login as accepted. Command 5 with a 71-byte body is split
	 * into id, title and type, each decoded as GBK, trimmed and broadcast under PUSH_MSG_RECEIVED.
	 * Any other length only sets the protocol state to "5", which the following reply carries.
	 */
	private void parseBody(byte commandId, byte[] content)
	{
		if (content != null)
		{
			// 2: 登陆应答, 5: 推送消息
			if (commandId == 2)
			{
				String msg = new String(protocol.getBody());

				if (TextUtils.equals(msg, "0"))
				{
					serverLogin = true;
				}
			}
			else if (commandId == 5)
			{
				if (content.length != (LENGTH_MSGID + LENGTH_TITLE + LENGTH_TYPE))
				{
					protocol.setState("5");
				}
				else
				{
					byte[] msgId = new byte[LENGTH_MSGID];
					byte[] msgTitle = new byte[LENGTH_TITLE];
					byte[] msgType = new byte[LENGTH_TYPE];
					System.arraycopy(content, 0, msgId, 0, LENGTH_MSGID);
					System.arraycopy(content, LENGTH_MSGID, msgTitle, 0, LENGTH_TITLE);
					System.arraycopy(content, (LENGTH_MSGID + LENGTH_TITLE), msgType, 0, LENGTH_TYPE);

					Intent intent = new Intent(PUSH_MSG_RECEIVED);

					try
					{
						intent.putExtra("id", new String(msgId, "GBK").trim());
						intent.putExtra("title", new String(msgTitle, "GBK").trim());
						intent.putExtra("type", new String(msgType, "GBK").trim());
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}

					sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Opens the socket, starts its reader thread and sends a login packet at once. The socket is
	 * held only through WeakReferences in socketRef and the reader thread. Connection failures are
	 * only logged.
	 */
	private void initialSocket()
	{
		try
		{
			Socket socket = new Socket(PUSH_SERVER, PUSH_PORT);
			socket.setKeepAlive(true);

			socketRef = new WeakReference<Socket>(socket);
			readSocketThread = new ReadSocketThread(socket);
			readSocketThread.start();

			// 初始化后，马上发一个登陆包上去
			int sid = protocol.getSidClient();
			byte commandId = (byte) 1;
			byte[] content = genBody((byte) 1);
			sendMsg(protocol.genSend(commandId, sid, content));
		}
		catch (UnknownHostException ex)
		{
			AdvLog.d("initialSocket", "UnknownHostException caught, info: " + ex.getMessage());
		}
		catch (IOException ex)
		{
			AdvLog.d("initialSocket", "IOException caught, info: " + ex.getMessage());
		}
	}

	/**
	 * Stops the heartbeat, ends the reader thread and closes the current socket. A caller that
	 * wants the heartbeat back must post it again.
	 */
	private void resetSocket()
	{
		handler.removeCallbacks(heartBeatRunnable);

		if (readSocketThread != null)
		{
			readSocketThread.release();
		}

		releaseLastSocket(socketRef);
	}

	private void releaseLastSocket(WeakReference<Socket> socketRef)
	{
		if (socketRef != null)
		{
			try
			{
				Socket socket = socketRef.get();

				if (socket != null && !socket.isClosed())
				{
					socket.close();
				}
			}
			catch (IOException ex)
			{
				AdvLog.d("releaseLastSocket", "IOException caught, info: " + ex.getMessage());
			}
		}
	}

	/**
	 * Returns true only when a socket exists, is open and the whole packet is written and flushed.
	 * On success it records lastSendTime and calls protocol.sidIncrease. A null message or a
	 * missing socket returns false.
	 */
	public boolean sendMsg(byte[] msg)
	{
		boolean isSuccess = false;

		if (socketRef != null && socketRef.get() != null)
		{
			if (msg != null)
			{
				Socket socket = socketRef.get();

				try
				{
					if (!socket.isClosed() && !socket.isOutputShutdown())
					{
						OutputStream out = socket.getOutputStream();
						out.write(msg);
						out.flush();
						lastSendTime = System.currentTimeMillis();
						protocol.sidIncrease();
						isSuccess = true;
					}
				}
				catch (IOException ex)
				{
					AdvLog.d("sendMsg", "IOException caught, info: " + ex.getMessage());
				}
			}
		}

		return isSuccess;
	}

	/**
	 * Acknowledges a push (command 5) with command 6, using the server's sid and a body built from
	 * the protocol state.
	 */
	private void reply()
	{
		// 收到推送消息后回复应答包
		if (protocol.getCommandId() == 5)
		{
			int sid = protocol.getSidServer();
			byte commandId = (byte) 6;
			byte[] content = genBody((byte) 6);
			sendMsg(protocol.genSend(commandId, sid, content));
		}
	}

	/**
	 * Returns num NUL characters; a zero or negative num gives an empty string.
	 */
	public static String getZeroString(int num)
	{
		StringBuffer zero = new StringBuffer();

		for (int idx = 0; idx < num; ++idx)
		{
			zero.append("\0");
		}

		return zero.toString();
	}

	/**
	 * Returns the MD5 digest as 32 uppercase hex characters, high nibble first; for example, byte
	 * 0x3C becomes "3C". Returns null if the digest cannot be produced.
	 */
	public static String md5(byte[] source)
	{
		// 用来将字节转换成 16 进制表示的字符
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
						 'A', 'B', 'C', 'D', 'E', 'F' };
		String text = null;

		try
		{
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用 source 更新摘要
			mdInst.update(source);
			// 获得摘要
			byte[] encryptor = mdInst.digest();
			// 把摘要转换成十六进制的字符串形式
			int len = encryptor.length;
			char[] str = new char[len * 2];
			int idx = 0;

			for (int index = 0; index < len; index++)
			{
				byte byte0 = encryptor[index];
				// The mask after the shift keeps only the high nibble, so a negative byte such as
				// 0xAF still indexes 10 instead of a sign-extended value.
				str[idx++] = hexDigits[byte0 >>> 4 & 0xf];
				str[idx++] = hexDigits[byte0 & 0xf];
			}

			text = new String(str);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return text;
	}

	/**
	 * Returns true only when the context, the connectivity service and an active network all exist
	 * and that network reports itself available.
	 */
	public static boolean isConnected(Context context)
	{
		boolean isConnected = false;

		if (context != null)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null)
			{
				NetworkInfo net = cm.getActiveNetworkInfo();

				if (net != null)
				{
					isConnected = net.isAvailable();
				}
			}
		}

		return isConnected;
	}

	/**
	 * Returns the telephony device id, or null if the lookup throws, for example when the
	 * permission is missing.
	 */
	public static String getImei(Context context)
	{
		String imei = null;

		try
		{
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tel.getDeviceId();
		}
		catch (Exception ex)
		{
			AdvLog.d("getImei", "IOException caught, info: " + ex.getMessage());
		}

		return imei;
	}

	/**
	 * Spins until available() reports buffered bytes, then reads them into an array of exactly
	 * that size.
	 */
	public static byte[] readStream(InputStream in) throws Exception
	{
		int count = 0;

		while (count == 0)
		{
			count = in.available();
		}

		byte[] b = new byte[count];
		in.read(b);

		return b;
	}
}
