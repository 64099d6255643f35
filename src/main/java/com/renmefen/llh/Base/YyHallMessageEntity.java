/*
 * Groups a total count, a state string and a list of YyHallMessageBean items, filled either
 * through the three-argument constructor or through setters.
 */
package com.renmefen.llh.Base;

import java.util.ArrayList;

public class YyHallMessageEntity {
	private int total;
	private String state;
	private ArrayList<YyHallMessageBean> data;
	
	public YyHallMessageEntity() {
		super();
	}


	/**
	 * Stores the given list by reference, so later changes to it show through getData.
	 */
	public YyHallMessageEntity(int total, String state, ArrayList<YyHallMessageBean> data) {
		super();
		this.total = total;
		this.state = state;
		this.data = data;
	}


	public int getTotal() {
		return total;
	}


	public void setTotal(int total) {
		this.total = total;
	}


	public String getState() {
		return state;
	}


	public void setState(String state) {
		this.state = state;
	}


	public ArrayList<YyHallMessageBean> getData() {
		return data;
	}


	public void setData(ArrayList<YyHallMessageBean> data) {
		this.data = data;
	}


	@Override
	public String toString() {
		// The data part prints via ArrayList.toString, which calls each YyHallMessageBean's
		// toString.
		return "YyHallMessageEntity [total=" + total + ", state=" + state + ", data=" + data + "]";
	}
}
