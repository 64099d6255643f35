/*
 * Holds one product record as plain fields, filled either all at once through the seven-argument
 * constructor or one field at a time through the setters, and read back through the matching
 * getters. Because it is Serializable, an instance can be put into a Bundle or an Intent extra or
 * any Java serialization stream, and toString lists every field for logging.
 */
package com.renmefen.llh.Base;

import java.io.Serializable;

/**
 * 
 * <p>
 * Title: AppStoreBean.java
 * </p>
 * <p>
 * Description:产品对应的实体类
 * </p>
 */
public class AppStoreBean implements Serializable {
	/**
	 * Fixed at 1, so serialized forms stay readable while the field set keeps its shape; a stream
	 * written with a different value is rejected on reading.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * appid and app_point are ints and read as 0 after the no-argument constructor, while the
	 * String fields read as null until set.
	 */
	private int appid;
	private String apptype;
	private String appname;
	private String apppicpath;
	private String appsize;
	private String app_addr;
	private int app_point;

	public AppStoreBean() {
		super();
	}

	/**
	 * 构造函数，给全值
	 */
	public AppStoreBean(int appid, String apptype, String appname,
			String apppicpath, String appsize, String app_addr, int app_point) {
		super();
		this.appid = appid;
		this.apptype = apptype;
		this.appname = appname;
		this.apppicpath = apppicpath;
		this.appsize = appsize;
		this.app_addr = app_addr;
		this.app_point = app_point;
	}

	public String getApptype() {
		return apptype;
	}

	public void setApptype(String apptype) {
		this.apptype = apptype;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getApppicpath() {
		return apppicpath;
	}

	public void setApppicpath(String apppicpath) {
		this.apppicpath = apppicpath;
	}

	public String getAppsize() {
		return appsize;
	}

	public void setAppsize(String appsize) {
		this.appsize = appsize;
	}

	public String getApp_addr() {
		return app_addr;
	}

	public void setApp_addr(String app_addr) {
		this.app_addr = app_addr;
	}

	public int getApp_point() {
		return app_point;
	}

	public void setApp_point(int app_point) {
		this.app_point = app_point;
	}

	public int getAppid() {
		return appid;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	@Override
	public String toString() {
		return "AppStoreBean [appid=" + appid + ", apptype=" + apptype
				+ ", appname=" + appname + ", apppicpath=" + apppicpath
				+ ", appsize=" + appsize + ", app_addr=" + app_addr
				+ ", app_point=" + app_point + "]";
	}

}
