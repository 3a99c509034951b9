/*
 * Simple bean describing a suspended session: session and user ids, host and display number, app
 * name, last suspension time, hours, time limit and two version strings. Apart from getDisplay it
 * only stores and returns values.
 */
package com.weldero.connectivity.etx.core.model.notification;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.util.Date;

public class SuspendedSession {
	
	private ETXID xsessionId;
	
	private ETXID userId;
	
	private String hostname;
	
	private int displayNum;
	
	private String xappName;
	
	private Date lastSuspended;
	
	private int hours;
	
	private Date timeLimit;

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	private String clientVersion;

	private String version;
	
	/**
	 * All fields start as null or zero until set.
	 */
	public SuspendedSession() {
		
	}

	public ETXID getXsessionId() {
		return xsessionId;
	}

	public void setXsessionId(ETXID xsessionId) {
		this.xsessionId = xsessionId;
	}

	public ETXID getUserId() {
		return userId;
	}

	public void setUserId(ETXID userId) {
		this.userId = userId;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getDisplayNum() {
		return displayNum;
	}

	public void setDisplayNum(int displayNum) {
		this.displayNum = displayNum;
	}

	public String getXappName() {
		return xappName;
	}

	public void setXappName(String xappName) {
		this.xappName = xappName;
	}

	public Date getLastSuspended() {
		return lastSuspended;
	}

	public void setLastSuspended(Date lastSuspended) {
		this.lastSuspended = lastSuspended;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public Date getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(Date timeLimit) {
		this.timeLimit = timeLimit;
	}

	/**
	 * Formats the value as host:number. For example, hostname "srv1" and display 3 give "srv1:3",
	 * while an unset hostname gives "null:3".
	 */
	public String getDisplay() {
		return getHostname() + ":" + getDisplayNum();
	}

}
