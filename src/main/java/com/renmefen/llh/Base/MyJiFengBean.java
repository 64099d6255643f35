/*
 * Serializable snapshot of a points summary: a state string plus five int counters for total,
 * usable, today, earned today and used today. The no-argument constructor leaves every counter at
 * 0 and state null.
 */
package com.renmefen.llh.Base;

import java.io.Serializable;

public class MyJiFengBean implements Serializable {

	/**
	 *  state:状态标示
	 *  point:累积总积分
	 *  userpoint:可用积分
	 *  todaypoint:今日积分 
	 *  income:今日获取积分 
	 *  use:今日使用积分
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a String, so compare it with equals, not ==.
	 */
	private String state;
	private int point;
	private int userpoint;
	private int todaypoint;
	private int income;
	private int use;
	
	public MyJiFengBean() {
		super();
	}

	/**
	 * All five counters are int, so passing two of them in the wrong order still compiles; the
	 * order must match point, userpoint, todaypoint, income, use.
	 */
	public MyJiFengBean(String state, int point, int userpoint, int todaypoint, int income, int use) {
		super();
		this.state = state;
		this.point = point;
		this.userpoint = userpoint;
		this.todaypoint = todaypoint;
		this.income = income;
		this.use = use;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getUserpoint() {
		return userpoint;
	}

	public void setUserpoint(int userpoint) {
		this.userpoint = userpoint;
	}

	public int getTodaypoint() {
		return todaypoint;
	}

	public void setTodaypoint(int todaypoint) {
		this.todaypoint = todaypoint;
	}

	public int getIncome() {
		return income;
	}

	public void setIncome(int income) {
		this.income = income;
	}

	public int getUse() {
		return use;
	}

	public void setUse(int use) {
		this.use = use;
	}

	@Override
	public String toString() {
		return "MyJiFengBean [state=" + state + ", point=" + point + ", userpoint=" + userpoint + ", todaypoint="
				+ todaypoint + ", income=" + income + ", use=" + use + "]";
	}
	
}
