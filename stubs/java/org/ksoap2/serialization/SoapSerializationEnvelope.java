// Small working replacement for ksoap2's SoapSerializationEnvelope: writes a SoapObject body, reads the reply into one.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET服务:参数元素与方法同在命名空间里 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	protected void writeBody(XmlSerializer xs) throws IOException {
		SoapObject so = (SoapObject) bodyOut;
		String ns = dotNet ? so.namespace : "";
		if (dotNet) {
			xs.setPrefix("", so.namespace);
		}
		xs.startTag(so.namespace, so.name);
		for (PropertyInfo p : so.properties) {
			xs.startTag(ns, p.getName());
			if (p.getValue() != null) {
				xs.text(p.getValue().toString());
			}
			xs.endTag(ns, p.getName());
		}
		xs.endTag(so.namespace, so.name);
	}

	/**
	 * Every child becomes a string property, with the text of deeper elements joined into it,
	 * whereas ksoap2 builds nested SoapObject and SoapPrimitive values.
	 */
	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
		SoapObject so = new SoapObject(xp.getNamespace(), xp.getName());
		int depth = xp.getDepth();
		PropertyInfo p = null;
		while (xp.next() != XmlPullParser.END_DOCUMENT && xp.getDepth() >= depth) {
			int type = xp.getEventType();
			if (type == XmlPullParser.START_TAG && xp.getDepth() == depth + 1) {
				p = new PropertyInfo();
				p.setName(xp.getName());
				p.setValue("");
				so.addProperty(p);
			} else if (type == XmlPullParser.TEXT && xp.getDepth() > depth) {
				p.setValue(p.getValue() + xp.getText());
			}
		}
		bodyIn = so;
	}
}
