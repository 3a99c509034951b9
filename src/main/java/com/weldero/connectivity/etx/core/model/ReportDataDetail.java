/*
 * Serializable detail row tied to a parent report through reportDataId, with one dataHour stamp
 * and the same first six counters as ReportData but none of its availability or allocation
 * figures. Unlike ReportData it stores the user name as text and has no day, week or month
 * buckets. All members are plain accessors with no derivation.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.Date;

public class ReportDataDetail implements Serializable {

	private ETXID id;// report detail id
	private ETXID reportDataId;// report id
	private ETXID nodeId;
	private ETXID userId;
	/**
	 * Text name kept beside userId; the two setters assign each on its own.
	 */
	private String username;
	private ETXID profileId;
	/**
	 * Stored as given; no hour rounding is applied here, unlike ReportData.setDate.
	 */
	private Date dataHour;
	private int total;
	private int active;
	private int suspended;
	private int joined;
	private int licenses;
	private int users;

	public Date getDataHour() {
		return dataHour;
	}

	public void setDataHour(Date dataHour) {
		this.dataHour = dataHour;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public ETXID getId() {
		return id;
	}

	public void setId(ETXID id) {
		this.id = id;
	}

	public ETXID getReportDataId() {
		return reportDataId;
	}

	public void setReportDataId(ETXID reportDataId) {
		this.reportDataId = reportDataId;
	}

	public ETXID getNodeId() {
		return nodeId;
	}

	public void setNodeId(ETXID nodeId) {
		this.nodeId = nodeId;
	}

	public ETXID getUserId() {
		return userId;
	}

	public void setUserId(ETXID userId) {
		this.userId = userId;
	}

	public ETXID getProfileId() {
		return profileId;
	}

	public void setProfileId(ETXID profileId) {
		this.profileId = profileId;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getSuspended() {
		return suspended;
	}

	public void setSuspended(int suspended) {
		this.suspended = suspended;
	}

	public int getJoined() {
		return joined;
	}

	public void setJoined(int joined) {
		this.joined = joined;
	}

	public int getLicenses() {
		return licenses;
	}

	public void setLicenses(int licenses) {
		this.licenses = licenses;
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

}
