/*
 * Sends SOAP requests to a server whose address joins Util.ip_addr, Util.first_level and two
 * caller-supplied path parts, and returns the reply text, meant to be a JSON string. connectWeb
 * builds the request with ksoap2, adds a header with Admin and Password children, and returns the
 * first property of the response body. connectLLH writes the envelope by hand, adding a
 * time-stamped MD5 key in the header, posts it through HttpURLConnection and pulls the text out
 * with parser. connectLLH keeps its open connection in the instance field con, which disconnect
 * closes. Both methods return null when the call throws.
 */
package com.renmefen.llh.net;

import android.util.Log;
import android.util.Xml;

import com.renmefen.llh.util.MD5;
import com.renmefen.llh.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 与服务器进行数据交互的公共工具类
 */
public class ConnectWebservice2 {

	/**
	 * Holds the instance most recently made by getInStance; nothing else in this class reads it.
	 */
	private static ConnectWebservice2 connectWebservice = null;

	protected ConnectWebservice2() {

	}

	/**
	 * 获得连接网络的实例
	 * 
	 */
	public static ConnectWebservice2 getInStance() {
		// Makes a new object on every call rather than reusing the static one, so each caller gets
		// its own con field.
		connectWebservice = new ConnectWebservice2();
		return connectWebservice;
	}

	/**
	 * 采用SoapObject方式来调用webservice方法
	 * 
	 * @param second_level
	 *            第二层根
	 * @param third_level
	 *            第三层根
	 * @param methodname
	 *            方法名
	 * @param pils
	 *            方法参数和参数值
	 * @return 返回数据json格式字符串
	 */
	public String connectWeb(String second_level, String third_level,
			String methodname, List<PropertyInfo> pils) {
		String result = "";
		// 命名空间
		String nameSpace = "http://wsService.wsi.renmefen.com";
		// 调用的方法名称
		String methodName = methodname;
		// WebService服务地址
		String endPoint = "http://" + Util.ip_addr + Util.first_level
				+ second_level + third_level;
		// SOAP Action
		String soapAction = third_level + "/" + methodname;
		// 创建SoapObject对象
		SoapObject soapObject = new SoapObject(nameSpace, methodName);
		// Properties are added in list order, and ksoap2 writes them as children of the method
		// element in that same order.
		for (int i = 0; i < pils.size(); i++) {
			soapObject.addProperty(pils.get(i));
		}
		
		// 要先创建一个Element
		
		Element[] headers = new Element[1];
		// The Header element and its Admin and Password children all use the service namespace; it
		// is sent only because headerOut points at this array.
		headers[0] = new Element().createElement(nameSpace, "Header");
		
		Element admin = new Element().createElement(nameSpace,"Admin");
		admin.addChild(Node.TEXT,"administrator");
		
		headers[0].addChild(Node.ELEMENT,admin);
		
		Element pass = new Element().createElement(nameSpace, "Password");
		pass.addChild(Node.TEXT, "YOUR_PASSWORD");
		
		headers[0].addChild(Node.ELEMENT, pass);

		// 创建一个soap信封.并设置好它的各种版本参数
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		
		envelope.headerOut = headers;  
		// 把SoapObject对象设置 为SoapSerializationEnvelope对象的传出SOAP消息
		envelope.bodyOut = soapObject;
		// Makes ksoap2 encode the request for compatibility with .NET-style services.
		envelope.dotNet = true;
		// 设置bodyOut属性
		envelope.setOutputSoapObject(soapObject);
		HttpTransportSE transport = null;
		// The 5000 ms timeout keeps the call from hanging on an unreachable server; any transport
		// failure returns null before the response is read.
		try {
			// 连接超时设置5秒.如果不设置的话.如果服务器不可用.应用程序就会停止在那里.
			transport = new HttpTransportSE(endPoint,5000);
			// 确实发送SOAP请求
			transport.call(soapAction, envelope);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("webservice", "exception=" + e.toString());
			return null;
		}
		// If bodyIn is not a SoapObject, as with a fault, or it has no properties, the cast or
		// getProperty throws and the result becomes null.
		try {
			// 确实调用成功,我们就来解析体body里面的传回的SOAP消息了
			SoapObject object = (SoapObject) envelope.bodyIn;
			Log.d("webservice", "SoapObject=" + object.toString());
			result = object.getProperty(0).toString();
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Connection used by connectLLH; it is set back to null whenever it is closed, so disconnect
	 * is safe to call repeatedly.
	 */
	private HttpURLConnection con = null;

	/**
	 * 采用XML方式来调用WebService的方法
	 * 
	 * @return 返回数据json格式字符串
	 */
	public String connectLLH(String second_level, String third_level,
			String methodname, List<PropertyInfo> pils) {
		// Closes any connection still held in con from an earlier call on this object before
		// opening a new one.
		disconnect();
		// WebService服务地址
		String ServerUrl = "http://" + Util.ip_addr + Util.first_level
				+ second_level + third_level;
		// SOAP Action
		String soapAction = "LLHService" + "/" + methodname;
		SimpleDateFormat df = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
		String nowtime = df.format(new java.util.Date());
		// nowtime has 14 digits; substring(0, 8) is the date part and substring(8) the six time
		// digits, so the hash covers the secret, the date, "1.0" and the time, in that order, and
		// the plain timestamp is sent before the "#".
		String kw = nowtime + "#"
				+ MD5.GetMD5Code("YOUR_KW_SECRET" + nowtime.substring(0, 8)
						+ "1.0" + nowtime.substring(8));
		String requestData = "";
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
			sb.append("<soap:Header>\r\n" +
					"<MySoapHeader xmlns=\"LLHService\">\r\n" +
					"<KW>");
			sb.append(kw);
			sb.append("</KW>\r\n" +
					"</MySoapHeader>\r\n" +
					"</soap:Header>\r\n");
			sb.append("<soap:Body>\r\n" +
					"<");
			sb.append(methodname);
			sb.append(" xmlns=\"LLHService\">\r\n");
			// Each parameter becomes a child element named after it; "&" is replaced first so the
			// entities made next are not escaped again, e.g. a<b&c becomes a&lt;b&amp;c.
			for (int i = 0; i < pils.size(); i++) {
				String pName = pils.get(i).getName();
				// 转义XML特殊字符
				String pValue = pils.get(i).getValue().toString()
						.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				sb.append("<");
				sb.append(pName);
				sb.append(">");
				sb.append(pValue);
				sb.append("</");
				sb.append(pName);
				sb.append(">\r\n");
			}
			sb.append("</");
			sb.append(methodname);
			sb.append(">\r\n" +
					"</soap:Body>\r\n");
			sb.append("</soap:Envelope>");
			requestData = sb.toString();
			URL url = new URL(ServerUrl);
			con = (HttpURLConnection) url.openConnection();
			// Content-Length uses the UTF-8 byte count rather than the string length, because
			// non-ASCII characters take more than one byte.
			byte[] bytes = requestData.getBytes("utf-8");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			con.setRequestProperty("SOAPAction", soapAction);
			con.setRequestProperty("Content-Length", "" + bytes.length);
			con.setConnectTimeout(5000);// 连接超时
			// 把客户端数据传给 Web服务
			OutputStream outStream = con.getOutputStream();
			outStream.write(bytes);
			outStream.flush();
			outStream.close();
			
			// The reply envelope is read here and reduced by parser to a single text string.
			String data = parser(con.getInputStream());
			return data;
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit path, so the connection is always closed and con cleared by the
			// time the method returns.
			if (con != null) {
				con.disconnect();
				con = null;
			}
		}
		// Reached only when an OutOfMemoryError was caught; every other path has already returned
		// inside the try or catch.
		return "{state:0}";
	}

	/**
	 * 对从服务器获取到的XML文件进行解析提取json串
	 */
	private static String parser(InputStream in) {
		// Steps through every event to the end of the document, overwriting mTextContent at each
		// TEXT event, so the result is the last text node read; on a parse or I/O error it returns
		// the text captured so far, or "" if there was none.
		XmlPullParser parser = Xml.newPullParser();
		String mTextContent = "";
		try {
			parser.setInput(in, "utf-8");
			int evenType = parser.getEventType();

			while (evenType != XmlPullParser.END_DOCUMENT) {
				switch (evenType) {
				case XmlPullParser.TEXT:
					mTextContent = parser.getText();
					break;
				default:
					break;
				}
				parser.next();
				evenType = parser.getEventType();
			}
			return mTextContent;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mTextContent;
	}

	public void disconnect() {
		if (con != null) {
			con.disconnect();
			con = null;
		}
	}
}
