/*
 * Holds process-wide mutable statics that screens read and write directly: the server address,
 * login and display state, client flags, and the service paths and method names that make up each
 * web-service call. Because every field is a plain static, a change made anywhere is seen by all
 * later readers; the tests, for example, point ip_addr at a closed port and restore it afterwards.
 * showToast and dip2px are thin helpers; dip2px delegates to DensityUtil.
 */
package com.renmefen.llh.util;

import android.content.Context;
import android.widget.Toast;

import com.renmefen.llh.activity.DensityUtil;

/**
 * 新版的公共变量和服务器接口名
 */
public class Util {
	/** 服务器地址：系统属性llh.server，默认本机 */
	public static String ip_addr = System.getProperty("llh.server", "127.0.0.1:8080");
	public static String first_level = "";

	/** true时使用本地测试数据 */
	public static boolean debug = false;
	/** 当前登录的手机号，未登录为"" */
	public static String phone = "";
	/** 客户端版本号 */
	public static String no = "1";
	/** 首页广告数量 */
	public static int num = 5;
	/** 客服电话 */
	public static String helpphone = "400000000000";
	/** 流量提醒开关和阀值(MB) */
	public static boolean ifwarn = false;
	/**
	 * Stored as text, so readers must parse it themselves; an empty string means no value has been
	 * set.
	 */
	public static String flowwarn = "";
	/** 是否显示广告条 */
	public static boolean ifaddshow = true;
	/** 侧边菜单是否打开，由SlidingMenu维护 */
	public static boolean blShowMenu = false;
	public static boolean order_haveData = false;
	public static boolean ifinstallApk = false;

	// 服务文件路径
	public static String second_level_Users = "/Users";
	/**
	 * Each service comes as a pair: a directory path and an .asmx file path with the same name.
	 * The letter case differs for Share (/share and /Share.asmx), and the Financial file path
	 * field is named third_Financial.
	 */
	public static String third_level_Users = "/Users.asmx";
	public static String second_level_SystemInterface = "/SystemInterface";
	public static String third_level_SystemInterface = "/SystemInterface.asmx";
	public static String second_level_Event = "/Event";
	public static String third_level_Event = "/Event.asmx";
	public static String second_level_Share = "/share";
	public static String third_level_Share = "/Share.asmx";
	public static String second_level_Financial = "/Financial";
	public static String third_Financial = "/Financial.asmx";
	public static String second_level_point = "/Point";
	public static String third_level_point = "/Point.asmx";
	public static String second_level_Flow = "/Flow";
	public static String third_level_Flow = "/Flow.asmx";
	public static String second_level_Buy = "/Buy";
	public static String third_level_Buy = "/Buy.asmx";
	public static String second_level_Download = "/Download";
	public static String third_level_Download = "/Download.asmx";
	public static String second_level_LocalHall = "/LocalHall";
	public static String third_level_LocalHall = "/LocalHall.asmx";

	// 接口方法名
	public static String login_url = "Login";
	/**
	 * Despite the _url suffix these hold bare remote method names. Several differ from their field
	 * name, for example queryUserAll_url is QueryUserAllTwo and QueryPointContent_url is
	 * QueryContent, so trace a call by its value.
	 */
	public static String getcode_url = "GetCode";
	public static String QueryUserPoint_url = "QueryUserPoint";
	public static String queryUserAll_url = "QueryUserAllTwo";
	public static String queryVersion_url = "QueryVersion";
	public static String EwmAddr_url = "EwmAddr";
	public static String querySysParam_url = "QuerySysParam";
	public static String addDownloadLog_url = "AddDownloadLog";
	public static String feedbackAdd_url = "FeedbackAdd";
	public static String queryBackForPager_url = "QueryBackForPager";
	public static String queryFAQ_url = "QueryFAQ";
	public static String queryGuangTop_url = "QueryGuangTop";
	public static String queryInfoTop_url = "QueryInfoTop";
	public static String QueryEventForPager_url = "QueryEventForPager";
	public static String queryUserEventForPager_url = "QueryUserEventForPager";
	public static String queryShareTemp_url = "QueryShareTemp";
	public static String addShare_url = "AddShare";
	public static String givePoint_url = "GivePoint";
	public static String ShareList_url = "ShareList";
	public static String QueryPointRecordForPager_url = "QueryPointRecordForPager";
	public static String HasPoint_url = "HasPoint";
	public static String SavePoint_url = "SavePoint";
	public static String queryPointForPager_url = "QueryPointForPager";
	public static String getPoint_url = "GetPoint";
	public static String queryAwardItem_url = "QueryAwardItem";
	public static String Award_url = "Award";
	public static String awardList_url = "AwardList";
	public static String QueryPointContent_url = "QueryContent";
	public static String order_url = "Order";
	public static String orderPackage_url = "OrderPackage";
	public static String orderCanner_url = "OrderCanner";
	public static String getFlowCode_url = "GetFlowCode";
	/**
	 * The orders and packages pager methods carry the Two suffix; the event, point, app and local
	 * pager methods do not.
	 */
	public static String queryOrdersForPager_url = "QueryOrdersForPagerTwo";
	public static String queryUserOrdersInfo_url = "QueryUserOrdersInfo";
	public static String lastPackage_url = "LastPackage";
	public static String queryPackagesForPager_url = "QueryPackagesForPagerTwo";
	public static String queryPackagesInfo_url = "QueryPackagesInfo";
	public static String DownloadApps_url = "DownloadApps";
	public static String QueryAppsForPager_url = "QueryAppsForPager";
	public static String queryLocalForPager_url = "QueryLocalForPager";

	/**
	 * Toast.makeText needs a thread that has a Looper, which in practice means calling this from
	 * the main thread.
	 */
	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** dp转px */
	public static int dip2px(Context context, float dpValue) {
		return DensityUtil.dip2px(context, dpValue);
	}
}
