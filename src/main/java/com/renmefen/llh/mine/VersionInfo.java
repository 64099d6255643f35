/*
 * Serializable holder for an APK update's file name, path, size (kept as text), integer version
 * code and version name, with a plain getter and setter for each field and no checks or defaults
 * beyond Java's null and 0.
 */
package com.renmefen.llh.mine;

import java.io.Serializable;

public class VersionInfo implements Serializable {
	private String apkFileName;
	private String apkFilePath;
	private String apkFileSize;
	private int versionCode;
	private String versionName;

	
	/**
	 * Fixed at 1 so serialized instances stay readable as long as the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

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
	
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	
	public String getVersionName() {
		return versionName;
	} 
}
