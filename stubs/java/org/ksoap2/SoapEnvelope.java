// Small working replacement for ksoap2's SoapEnvelope: a SOAP 1.1 envelope with header elements and a body.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Element[] headerOut;
	public Object bodyOut;
	public Object bodyIn;

	/**
	 * The version is ignored and the SOAP 1.1 namespace is always used, whereas ksoap2 picks its
	 * envelope namespaces from the version.
	 */
	public SoapEnvelope(int version) {
	}

	/** 写出整个信封 */
	public void write(XmlSerializer xs) throws IOException {
		xs.setPrefix("soap", ENV);
		xs.startTag(ENV, "Envelope");
		if (headerOut != null) {
			xs.startTag(ENV, "Header");
			for (Element e : headerOut) {
				e.write(xs);
			}
			xs.endTag(ENV, "Header");
		}
		xs.startTag(ENV, "Body");
		writeBody(xs);
		xs.endTag(ENV, "Body");
		xs.endTag(ENV, "Envelope");
	}

	protected void writeBody(XmlSerializer xs) throws IOException {
	}

	/** 读入回复,解析器位于Body的第一个子元素上 */
	public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
		while (xp.next() != XmlPullParser.END_DOCUMENT) {
			if (xp.getEventType() == XmlPullParser.START_TAG && "Body".equals(xp.getName())) {
				if (xp.nextTag() == XmlPullParser.START_TAG) {
					parseBody(xp);
				}
				return;
			}
		}
	}

	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
	}
}
