/*
 * Process-wide static holders for account and usage values; in this code only action is written,
 * set to "login" by LoginActivity.
 */
package com.renmefen.llh.sys;

public class LoginBase
{
	public static String Point;
	public static String UsedFlow;
	public static String RestFlow;
	public static String TotalFlow;
	public static String Ranking;
	public static String Userpoint;
	public static String TodayPoint;
	public static String Orders;
	public static String Phone;
	public static String Pwd;
	public static String Iscm;

	public static String action;
}
