// Small working replacement for ksoap2's HttpTransportSE: POSTs a SOAP 1.1 envelope over HttpURLConnection and reads the reply.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		KXmlSerializer xs = new KXmlSerializer();
		xs.setOutput(bos, "utf-8");
		xs.startDocument("utf-8", null);
		envelope.write(xs);
		xs.endDocument();
		byte[] body = bos.toByteArray();

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			con.setRequestProperty("SOAPAction", soapAction);
			con.setFixedLengthStreamingMode(body.length);
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();
			// On an error status such as 500 this throws an IOException, whereas ksoap2 reads the
			// error stream so that a SOAP fault in it is parsed.
			InputStream in = con.getInputStream();
			KXmlParser xp = new KXmlParser();
			xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			xp.setInput(in, null);
			envelope.parse(xp);
			in.close();
		} finally {
			con.disconnect();
		}
	}
}
