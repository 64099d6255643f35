/*
 * Shared statics and helpers: flags, service folder and method names, and small utilities. The
 * utilities cover toasts, the network state, screenshots, files, a JSON state field, cent-to-yuan
 * prices, text wrapping, IP lookup and a login prompt.
 */
package com.renmefen.llh.pub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Toast;

import com.renmefen.llh.sys.LoginActivity;

/**
 * 旧版的公共变量、服务器接口名和工具方法
 */
public class Util {
	/** true时使用本地测试数据 */
	public static boolean debug = false;
	/** 客户端版本号 */
	public static String no = "1";
	/** 首页广告数量 */
	public static int num = 5;
	public static boolean order_haveData = false;
	/** 客服电话 */
	public static String helpphone = "400000000000";

	// 服务文件路径
	public static String second_level_Buy = "/Buy";
	/**
	 * Each service has a folder name and an .asmx file name, listed in pairs.
	 */
	public static String third_level_Buy = "/Buy.asmx";
	public static String second_level_Flow = "/Flow";
	public static String third_level_Flow = "/Flow.asmx";
	public static String second_level_Users = "/Users";
	public static String third_level_Users = "/Users.asmx";
	public static String second_level_point = "/Point";
	public static String third_level_point = "/Point.asmx";
	public static String second_level_SystemInterface = "/SystemInterface";
	public static String third_level_SystemInterface = "/SystemInterface.asmx";

	// 接口方法名
	public static String queryPackagesForPagerTow_url = "QueryPackagesForPagerTwo";
	public static String orderAddTwo_url = "OrderAddTwo";
	public static String queryOrdersForPagerTwo_url = "QueryOrdersForPagerTwo";
	public static String queryUserOrdersInfoTow_url = "QueryUserOrdersInfoTwo";
	public static String queryFAQ_url = "QueryFAQ";
	public static String feedbackAdd_url = "FeedbackAdd";
	public static String UserPointForPager_url = "UserPointForPager";
	public static String QueryUserPoint_url = "QueryUserPoint";
	public static String QueryPointContent_url = "QueryContent";

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and having no active network both count as offline, and a network must
		// be connected, not only connecting.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 截取v所在窗口的图像存为PNG，返回文件路径；失败时返回"" */
	public static String getScreen(View v) {
		// Draws the whole root view into a bitmap of its size, so the view must already be laid
		// out. A zero width or height makes createBitmap throw, and the method then returns "".
		try {
			View root = v.getRootView();
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			// The millisecond timestamp keeps names distinct, and the files go to the app's cache
			// directory.
			File file = new File(v.getContext().getCacheDir(), "screen_"
					+ System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean delFile(String path) {
		// Returns false for a null path or when the delete fails.
		return path != null && new File(path).delete();
	}

	/** 返回json中state的值，无法解析时返回0 */
	public static int getJsonState(String json) {
		try {
			// optInt also accepts numeric strings such as "1". A missing key gives 0, and invalid
			// or null JSON is caught.
			return new JSONObject(json).optInt("state", 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/** 分转换为元，去掉多余的0 */
	public static String priceConvert(String price) {
		try {
			// Example: "1250" gives 12.5, "1200" gives 12 and "5" gives 0.05. Dividing by 100 is
			// always exact, so no rounding mode is needed. A non-number or null is returned
			// unchanged.
			return new BigDecimal(price.trim()).divide(new BigDecimal(100))
					.stripTrailingZeros().toPlainString();
		} catch (Exception e) {
			return price;
		}
	}

	/** 每行len个字，最多lines行 */
	public static String readableString(String str, int len, int lines) {
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length() && i < len * lines; i += len) {
			if (i > 0)
				sb.append("\n");
			sb.append(str.substring(i, Math.min(i + len, str.length())));
		}
		return sb.toString();
	}

	public static boolean isRegular(String input, String regex) {
		// Pattern.matches requires the whole input to match, and null gives false.
		return input != null && Pattern.matches(regex, input);
	}

	/** 无WiFi时返回null */
	public static String getWifiIp(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wm == null || !wm.isWifiEnabled())
			return null;
		// 0 means the Wi-Fi connection has no address assigned.
		int ip = wm.getConnectionInfo().getIpAddress();
		if (ip == 0)
			return null;
		// The int holds the address low byte first, so 0x0100000A gives 10.0.0.1.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static String getGprsIp() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	/** 未登录时提示登录 */
	public static void CheckIfLogin(final Activity activity, final String from) {
		// Logged in means a non-blank phone key in Config. Otherwise a dialog offers the login
		// screen and passes from as the FROM extra, and cancelling only closes the dialog.
		if (!new Config(activity).getStringKey("phone").trim().equals(""))
			return;
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("请您先登录")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(activity, LoginActivity.class);
						intent.putExtra("FROM", from);
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}

	public static boolean IsImage(String filename) {
		// The extension check ignores case, and a null name throws.
		String name = filename.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg")
				|| name.endsWith(".png") || name.endsWith(".gif")
				|| name.endsWith(".bmp");
	}

	/**
	 * Reads the whole file in 1 KB chunks and returns null on any error.
	 */
	public static byte[] getBytesFromFile(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1)
				out.write(b, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
