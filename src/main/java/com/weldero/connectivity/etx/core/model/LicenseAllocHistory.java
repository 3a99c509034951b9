/*
 * columns picks one of two fixed column arrays by viewer type. header, toRow and fromRow all walk
 * that same array, so a row reads back correctly only with the viewer it was written for.
 * userGroupId and nodeGroupId appear in neither array, so they are never written to a row or read
 * from one. Each id column goes out as the id's text or null, and comes back through readETXUUID.
 */
package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.utils.csv.CsvIn;
import com.weldero.connectivity.etx.utils.csv.CsvOut;

import java.util.Date;

/**
 * One licence taken or given back by a session user, kept for the licence server's usage
 * history. Rows are CSV: every column for Viewer.all (the upload from a site to the licence
 * server), the readable columns for the other viewers.
 */
public class LicenseAllocHistory extends Entity {

	private static final long serialVersionUID = 1L;
	/**
	 * The order of this array is the column order for writing and for reading alike, so any change
	 * to it changes the row layout both ways.
	 */
	private static final String[] ALL_COLUMNS = { "siteId", "siteName", "userId", "userName", "ipAddress", "sessionId",
			"nodeId", "profileId", "allocated", "dateTime" };
	/**
	 * Holds no id columns, so fromRow with this list leaves every id field as it was.
	 */
	private static final String[] VIEW_COLUMNS = { "dateTime", "siteName", "userName", "ipAddress", "allocated" };

	private ETXID siteId;
	private String siteName;
	private ETXID userId;
	private String userName;
	private ETXID userGroupId;
	private String ipAddress;
	private ETXID sessionId;
	private ETXID nodeId;
	private ETXID nodeGroupId;
	private ETXID profileId;
	private int allocated;
	private Date dateTime;

	private static String[] columns(String viewerType) {
		// Any viewer other than the exact name of Viewer.all, null included, gets the view
		// columns.
		return IDataColumnAware.Viewer.all.name().equals(viewerType) ? ALL_COLUMNS : VIEW_COLUMNS;
	}

	@Override
	public String header(String viewerType, String splitor) {
		// The header gives the column names in array order and ends in CRLF, like every row.
		return new CsvOut().writeFields(columns(viewerType)) + "\r\n";
	}

	@Override
	public String toRow(String viewerType, String splitor) {
		CsvOut out = new CsvOut();
		for (String column : columns(viewerType)) {
			// Each case writes one field; an id is written as its toString text, or as null when
			// it is absent.
			switch (column) {
				case "siteId": out.writeField(siteId == null ? null : siteId.toString()); break;
				case "siteName": out.writeField(siteName); break;
				case "userId": out.writeField(userId == null ? null : userId.toString()); break;
				case "userName": out.writeField(userName); break;
				case "ipAddress": out.writeField(ipAddress); break;
				case "sessionId": out.writeField(sessionId == null ? null : sessionId.toString()); break;
				case "nodeId": out.writeField(nodeId == null ? null : nodeId.toString()); break;
				case "profileId": out.writeField(profileId == null ? null : profileId.toString()); break;
				case "allocated": out.writeField(allocated); break;
				// dateTime is the only column without its own case, so a column added to an array
				// without a matching case would be written as dateTime.
				default: out.writeField(dateTime);
			}
		}
		// String concatenation calls out's toString and then adds CRLF.
		return out + "\r\n";
	}

	/** Reads a row written by toRow for the same viewer. */
	public void fromRow(String row, String viewerType, String splitor) {
		// Reads the fields in column order, so the row has to match the column list of this viewer
		// type.
		CsvIn in = new CsvIn(row);
		for (String column : columns(viewerType)) {
			switch (column) {
				case "siteId": siteId = in.readETXUUID(); break;
				case "siteName": siteName = in.read(); break;
				case "userId": userId = in.readETXUUID(); break;
				case "userName": userName = in.read(); break;
				case "ipAddress": ipAddress = in.read(); break;
				case "sessionId": sessionId = in.readETXUUID(); break;
				case "nodeId": nodeId = in.readETXUUID(); break;
				case "profileId": profileId = in.readETXUUID(); break;
				case "allocated": allocated = in.readInt(); break;
				// Mirrors toRow: every column without its own case is read as the date.
				default: dateTime = in.readDate();
			}
		}
	}

	public ETXID getSiteId() {
		return siteId;
	}

	public void setSiteId(ETXID siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public ETXID getUserId() {
		return userId;
	}

	public void setUserId(ETXID userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ETXID getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(ETXID userGroupId) {
		this.userGroupId = userGroupId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public ETXID getSessionId() {
		return sessionId;
	}

	public void setSessionId(ETXID sessionId) {
		this.sessionId = sessionId;
	}

	public ETXID getNodeId() {
		return nodeId;
	}

	public void setNodeId(ETXID nodeId) {
		this.nodeId = nodeId;
	}

	public ETXID getNodeGroupId() {
		return nodeGroupId;
	}

	public void setNodeGroupId(ETXID nodeGroupId) {
		this.nodeGroupId = nodeGroupId;
	}

	public ETXID getProfileId() {
		return profileId;
	}

	public void setProfileId(ETXID profileId) {
		this.profileId = profileId;
	}

	public int getAllocated() {
		return allocated;
	}

	public void setAllocated(int allocated) {
		this.allocated = allocated;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
}
