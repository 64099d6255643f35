/*
 * Serializable description of an APK package: file name, path, size as text, versionCode and
 * versionName. With no constructor taking arguments, unset strings stay null and versionCode stays
 * 0 until setters run.
 */
package com.renmefen.llh.Base;

import java.io.Serializable;

public class VersionInfo implements Serializable{
	/**
	 * A fixed value keeps the serialized form readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String apkFileName;//apk包名称
	private String apkFilePath;//apk包路径
	/**
	 * Size is held as text, so arithmetic on it requires parsing first.
	 */
	private String apkFileSize;//apk文件大小
	private int versionCode;//versionCode
	private String versionName;//versionName

	public String getApkFileName() {
		return apkFileName;
	}

	public void setApkFileName(String apkFileName) {
		this.apkFileName = apkFileName;
	}

	public String getApkFilePath() {
		return apkFilePath;
	}

	public void setApkFilePath(String apkFilePath) {
		this.apkFilePath = apkFilePath;
	}

	public String getApkFileSize() {
		return apkFileSize;
	}

	public void setApkFileSize(String apkFileSize) {
		this.apkFileSize = apkFileSize;
	}


	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
    public void setVersionName(String versionName){
    	this.versionName=versionName;
    }
    public String getVersionName(){
    	return versionName;
    }
}
