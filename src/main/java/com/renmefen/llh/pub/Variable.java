/*
 * Process-wide mutable strings for the current session, each starting empty.
 */
package com.renmefen.llh.pub;

/**
 * 全局变量
 */
public class Variable {
	/** 当前登录的手机号，""为未登录 */
	public static String SYS_MOBILE = "";
	public static String SYS_UID = "";
	public static String SYS_FLOW_BALANCE = "";
	public static String HELPHOME = "";
}
