/*
 * Holds shared constants. These are the server root URL, a debug switch, phone and e-mail
 * validation patterns, and a page size. There are also integer codes for request results (0 to 21)
 * and update-flow events (22 to 28). Every int code has its own value, so the codes can share one
 * switch. VersionUpdate uses NETWORK_CONNECT_FAIL, FILE_EMPTY, NO_SD_CARD, DOWNLOADING_FILE,
 * UPDATE_PROGRESS and UPGRADE_SUCCESS as Message.what values in its handler.
 */
package com.renmefen.llh.util;

/**
 * 常用 int 0通用失败;1通用成功
 * 
 */
public class Const {
	/** rooturl正式版本 */
	public static final String RootUrl = "http://203.0.113.6/api/";	

	/**
	 * 客户端debug状态
	 */
	public static final boolean DEBUG_ENABLE = true;
	/**
	 * Accepts exactly 11 digits: a three-digit prefix from the 13x, listed 15x or listed 18x
	 * groups, followed by eight more digits.
	 */
	public static final String MOBILE_PHONENUMBERREGULAR = "^(13[0-9]|15[0|1|2|3|5|6|7|8|9]|18[0|5|6|7|8|9])\\d{8}$";
	/**
	 * The local part and each domain label allow letters, digits, underscore and hyphen. At least
	 * one dot-separated label must follow the first domain label.
	 */
	public static final String EMAIL_EMAILNUMBERREGULAR = "^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";

	public static final int GET_ITEM_COUNT = 20;
	/**
	 * This value lies inside the 22 to 28 block of update-flow codes, not the result codes.
	 * VersionUpdate shows it for connect failures, IO errors and signature mismatches.
	 */
	public static final int NETWORK_CONNECT_FAIL = 23;
	
	// 临时判断参数
	/** 失败 生效标志 通用 */
	public static final int RET_FAIL = 0;
	/** 成功 生效标志 通用 */
	public static final int RET_SUCCESS = 1;

	/** 参数为null */
	public static final int RET_PARAM_NULL = 2;

	/** 参数错误 */
	public static final int RET_PARAM_ERROR = 3;

	/** 返回空值 */
	public static final int RET_NO_RESULT = 4;
	/** 参数非法 */
	public static final int RET_PARAM_illegal = 5;

	/** 手机号为空 */
	public static final int RET_PHONE_NULL = 6;

	/** 手机号格式错误 */
	public static final int RET_PHONE_ERROR = 7;

	/** 手机号不存在 */
	public static final int RET_PHONE_NOTEXIST = 8;
	/** 手机号已存在 */
	public static final int RET_PHONE_EXIST = 9;

	/** 密码错误 */
	public static final int RET_PWD_ERROR = 10;

	/** 可用积分不足 */
	public static final int RET_SCORE_NOTENOUGH = 11;

	/** 可兑换积分不足 */
	public static final int RET_USESCORE_NOTENOUGH = 12;

	/** 移动硬件错误 */
	public static final int RET_MOVE_ERROR = 13;

	/** 超出最大积分 返回code */
	public static final int RET_SCORE_OUT = 14;

	/** 超出最大积分返回message */
	public static final int RET_SCORE_OVERDUE = 15;

	/** sessionmanager中 登陆过期 */
	public static final int RET_CODE_OVERDUE = 16;

	/** 参数错误 */
	public static final int RET_CODE_ERROR = 17;

	/** 机器码改变 */
	public static final int RET_IMEI_CHANGE = 18;

	/** 卡码改变 */
	public static final int RET_IMSI_CHANGE = 19;

	/** 禁止的购买,(购买达到上限等情况) */
	public static final int RET_ORDER_CANNOT = 20;

	public static final int RET_CODE_MAX = 21;

	public static final int UPGRADE_APPLICATION = 22;// 升级应用标识

	public static final int FILE_EMPTY = 24;// 文件大小为空标识

	public static final int NO_SD_CARD = 25;// 没有sd卡

	public static final int UPGRADE_SUCCESS = 26;// 升级成功

	public static final int DOWNLOADING_FILE = 27;// 下载最新版本文件

	public static final int UPDATE_PROGRESS = 28;// 更新进度条

	public static final String DOWNLOAD_APK_FILE_NAME = "llt.apk";
}
