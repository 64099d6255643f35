// 后台服务器替身：一个服务文件(.asmx)的接口，每个服务文件一个实现类，在Server里登记
package llh.server;

import java.util.Map;

public interface Service {
	/**
	 * 执行一个方法
	 * @param method 方法名(SOAPAction里LLHService/后面的部分)
	 * @param params 参数名到值(DES参数仍是密文，用Server.des解密)
	 * @return JSON串；不认识的方法返回null(服务器回复{"state":0})
	 */
	String call(String method, Map<String, String> params) throws Exception;
}
