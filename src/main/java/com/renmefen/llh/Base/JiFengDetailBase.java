/*
 * Serializable holder for one points transaction: its description, processing time, points used
 * and transaction time, filled either through the four-argument constructor or through setters.
 */
package com.renmefen.llh.Base;

import java.io.Serializable;

public class JiFengDetailBase implements Serializable {
	/**
	 *  jfabstract:交易描述
	 *  process_time:处理时间
	 *  use:交易使用积分值
	 *  date:交易时间
	 */
    private String jfabstract;
    private String process_time;
    /**
     * Boxed Integer, so an unset value stays null and getUse can return null; unboxing that into
     * an int throws NullPointerException.
     */
    private Integer  use;
    private String date;
    
	public JiFengDetailBase() {
		super();
	}

	public JiFengDetailBase(String jfabstract, String process_time, Integer use, String date) {
		super();
		this.jfabstract = jfabstract;
		this.process_time = process_time;
		this.use = use;
		this.date = date;
	}

	public String getJfabstract() {
		return jfabstract;
	}

	public void setJfabstract(String jfabstract) {
		this.jfabstract = jfabstract;
	}

	public String getProcess_time() {
		return process_time;
	}

	public void setProcess_time(String process_time) {
		this.process_time = process_time;
	}

	public Integer getUse() {
		return use;
	}

	public void setUse(Integer use) {
		this.use = use;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public String toString() {
		// Prints every field, and a null use prints as "null".
		return "JiFengDetailBase [jfabstract=" + jfabstract + ", process_time=" + process_time + ", use=" + use
				+ ", date=" + date + "]";
	}
    
}
