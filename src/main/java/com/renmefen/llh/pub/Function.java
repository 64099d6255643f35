/*
 * Builds the LLH folder path under external storage and creates the folder.
 */
package com.renmefen.llh.pub;

import java.io.File;

import android.os.Environment;

/**
 * 本地文件目录(图片缓存、头像)
 */
public class Function {

	public String getLLHPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/LLH";
	}

	/** 创建目录 */
	public void initFile() {
		// mkdirs also creates missing parents and does nothing when the folder already exists.
		new File(getLLHPath()).mkdirs();
	}
}
