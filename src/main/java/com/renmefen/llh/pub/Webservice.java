/*
 * Wraps the parent's four-argument connectLLH, filling its second argument with an empty string;
 * getInStance builds a new instance on every call.
 */
package com.renmefen.llh.pub;

import java.util.List;

import org.ksoap2.serialization.PropertyInfo;

import com.renmefen.llh.net.ConnectWebservice2;

/**
 * 旧版的服务器连接类：即net.ConnectWebservice2，服务文件路径一次传入
 */
public class Webservice extends ConnectWebservice2 {

	public static Webservice getInStance() {
		return new Webservice();
	}

	public String connectLLH(String serviceFile, String methodname,
			List<PropertyInfo> pils) {
		return connectLLH(serviceFile, "", methodname, pils);
	}
}
