package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * Licences in use on this site, and how many of them the given user holds.
 */
public class LicenseUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int cnt;
	private int userCnt;

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}

	public int getUserCnt() {
		return userCnt;
	}

	public void setUserCnt(int userCnt) {
		this.userCnt = userCnt;
	}
}
