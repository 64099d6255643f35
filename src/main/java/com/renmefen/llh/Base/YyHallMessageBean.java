/*
 * Serializable holder of one hall's id, name, address and phone number.
 */
package com.renmefen.llh.Base;

import java.io.Serializable;

/**
 * 营业厅信息：编号、名称、地址、电话
 */
public class YyHallMessageBean implements Serializable {
	public String hallid;
	public String hallname;
	public String halladdress;
	public String halltel;
}
