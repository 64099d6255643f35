/*
 * Plain bean for one group-buy offer: start and end times, id, name, counts, prices and a
 * remaining-time text. Every value is a String, including counts and prices, so any arithmetic
 * needs parsing first.
 */
package com.renmefen.llh.group;

/**
 * 团购商品
 */
public class GroupBase {
	private String endTime;// 结束时间
	private String startTime;// 开始时间
	private String buyflowId;// 团购id
	private String buyflowName;// 名称
	private String usernum;// 数量
	private String cynum;// 已参与人数
	private String price;// 原价
	private String buyzl;// 折扣
	private String scaleprice;// 折后价
	/**
	 * Starts as "", while every other field stays null until it is set.
	 */
	private String raminTime = "";// 剩余时间

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getBuyflowId() {
		return buyflowId;
	}

	public void setBuyflowId(String buyflowId) {
		this.buyflowId = buyflowId;
	}

	public String getBuyflowName() {
		return buyflowName;
	}

	public void setBuyflowName(String buyflowName) {
		this.buyflowName = buyflowName;
	}

	public String getUsernum() {
		return usernum;
	}

	public void setUsernum(String usernum) {
		this.usernum = usernum;
	}

	public String getCynum() {
		return cynum;
	}

	public void setCynum(String cynum) {
		this.cynum = cynum;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBuyzl() {
		return buyzl;
	}

	public void setBuyzl(String buyzl) {
		this.buyzl = buyzl;
	}

	public String getScaleprice() {
		return scaleprice;
	}

	public void setScaleprice(String scaleprice) {
		this.scaleprice = scaleprice;
	}

	public String getRaminTime() {
		return raminTime;
	}

	public void setRaminTime(String raminTime) {
		this.raminTime = raminTime;
	}
}
