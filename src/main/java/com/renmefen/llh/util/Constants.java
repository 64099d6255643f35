package com.renmefen.llh.util;

/**
 * 常量类
 * 
 */
public class Constants {

	/** 腾讯广告API平台应用ID */
	public static final String APPId = "YOUR_APP_ID";
	/** 闪屏广告位ID */
	public static final String SplashPosId = "YOUR_SPLASH_POS_ID";
	/** 插屏广告位ID */
	public static final String InterteristalPosId = "YOUR_INTERSTITIAL_POS_ID";
	/** 横幅广告位ID */
	public static final String BannerPosId = "YOUR_BANNER_POS_ID";
	/** Native模板广告位ID */
	public static final String FeedsPosId = "YOUR_FEEDS_POS_ID";
	/** appWall列表的广告位ID */
	public static final String APPWallPosId = "YOUR_APPWALL_POS_ID";
	/** appWall方格的广告位ID */
	public static final String GridAppWallPosId = "YOUR_GRID_APPWALL_POS_ID";
	
}
