// Small working replacement for ksoap2's SoapObject: a named element with a list of named properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.add(info);
		return this;
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(name).append("{");
		for (PropertyInfo p : properties) {
			sb.append(p).append("; ");
		}
		return sb.append("}").toString();
	}
}
