/*
 * Holds one activity log row in two forms: the in-memory params array and the single stored
 * paramStr column. encodeParamStr folds params into paramStr before storage, and decodeParamStr
 * splits them out again after loading. Each method checks for the separator first, so calling
 * either one twice leaves the row as it was. The object kind comes from LogObjectType.parse on
 * messageId, and getSourceString turns the numeric source into a label.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Arrays;
import java.util.Date;

/**
 * One activity log row, written by the server (source 1) or reported by a node (source 2). The
 * extra text parameters are stored after paramStr, each behind a unit separator; the object names
 * come from the joined rows when loading.
 */
public class LogEvent extends Entity {

	private static final long serialVersionUID = 1L;
	/**
	 * Params must not contain this character, because decodeParamStr splits on every occurrence of
	 * it.
	 */
	private static final String SEPARATOR = "\u001f";
	/**
	 * Prefix that marks the param carrying a name for getObjectNameAlt; the text after the prefix
	 * is returned as it stands.
	 */
	private static final String ALT_OBJ_NAME = "altObjName:";

	private ETXID extId;
	/**
	 * 1 for server rows and 2 for node rows; any other value is kept and shown as the bare number.
	 */
	private int source;
	private String type;
	private int messageId;
	private String message;
	private String metaMessage;
	private Date eventTime;
	private ETXID userId;
	private String userName;
	private String ip;
	private ETXID nodeId;
	private String nodeName;
	private Integer displayNumber;
	private ETXID sessionId;
	private ETXID objectId;
	private String serverId;
	private String serverName;
	private Long paramLong;
	private String paramStr;
	/**
	 * Held only in memory; the stored row carries these inside paramStr once encodeParamStr has
	 * run.
	 */
	private String[] params;
	private String xappObjName;
	private String nodeObjName;
	private String userObjName;
	private String groupObjName;
	private String nodeGroupObjName;
	private String licenseConsumerObjName;

	public LogEvent() {
	}

	/**
	 * Server rows use source 1, which getSourceString labels "Server".
	 */
	public LogEvent(LogMessage message, ETXID userId, String ip) {
		this(1, message, userId, ip);
	}

	/**
	 * Copies the id and the severity code from the message and stamps eventTime with the current
	 * time. The message text, the names and every id other than the user stay null until set.
	 */
	public LogEvent(int source, LogMessage message, ETXID userId, String ip) {
		this.source = source;
		this.messageId = message.getMessageId();
		this.type = message.getType().getCode();
		this.userId = userId;
		this.ip = ip;
		this.eventTime = new Date();
	}

	/** Appends the params to paramStr for storage; does nothing when already done. */
	public void encodeParamStr() {
		// Skipping when paramStr already holds a separator keeps a second call from appending the
		// params again; with no params there is nothing to add.
		if (params == null || (paramStr != null && paramStr.contains(SEPARATOR))) {
			return;
		}
		StringBuilder sb = new StringBuilder(paramStr == null ? "" : paramStr);
		for (String p : params) {
			sb.append(SEPARATOR).append(p == null ? "" : p);
		}
		paramStr = sb.toString();
	}

	/** Splits a stored paramStr back into paramStr and params; does nothing when already done. */
	public void decodeParamStr() {
		// Text without a separator is a plain paramStr with no params, so it is left as is, and
		// params keeps whatever it held.
		if (paramStr == null || !paramStr.contains(SEPARATOR)) {
			return;
		}
		String[] parts = paramStr.split(SEPARATOR, -1);
		// An empty head, which is written for a null paramStr, turns back into null.
		paramStr = parts[0].isEmpty() ? null : parts[0];
		params = Arrays.copyOfRange(parts, 1, parts.length);
	}

	/** The object name given with the message, for objects that no longer exist. */
	public String getObjectNameAlt() {
		// The first param with the prefix wins, so "altObjName:Web" gives "Web". Returns null when
		// there are no params or none has the prefix. A loaded row only has params after
		// decodeParamStr.
		if (params != null) {
			for (String p : params) {
				if (p != null && p.startsWith(ALT_OBJ_NAME)) {
					return p.substring(ALT_OBJ_NAME.length());
				}
			}
		}
		return null;
	}

	public LogObjectType getLogObjectType() {
		// Server ids resolve through the type declared in LogMessage. Other ids fall to the node
		// ranges, 1100-1199 as Profile and 1200-1299 as Node; anything else gives null.
		return LogObjectType.parse(messageId);
	}

	public String getSourceString() {
		switch (source) {
			case 1:
				return "Server";
			case 2:
				return "Node";
			default:
				return String.valueOf(source);
		}
	}

	public ETXID getExtId() {
		return extId;
	}

	public void setExtId(ETXID extId) {
		this.extId = extId;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMetaMessage() {
		return metaMessage;
	}

	public void setMetaMessage(String metaMessage) {
		this.metaMessage = metaMessage;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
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

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public ETXID getNodeId() {
		return nodeId;
	}

	public void setNodeId(ETXID nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Integer getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(Integer displayNumber) {
		this.displayNumber = displayNumber;
	}

	public ETXID getSessionId() {
		return sessionId;
	}

	public void setSessionId(ETXID sessionId) {
		this.sessionId = sessionId;
	}

	public ETXID getObjectId() {
		return objectId;
	}

	public void setObjectId(ETXID objectId) {
		this.objectId = objectId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public Long getParamLong() {
		return paramLong;
	}

	public void setParamLong(Long paramLong) {
		this.paramLong = paramLong;
	}

	public String getParamStr() {
		return paramStr;
	}

	public void setParamStr(String paramStr) {
		this.paramStr = paramStr;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public String getXappObjName() {
		return xappObjName;
	}

	public void setXappObjName(String xappObjName) {
		this.xappObjName = xappObjName;
	}

	public String getNodeObjName() {
		return nodeObjName;
	}

	public void setNodeObjName(String nodeObjName) {
		this.nodeObjName = nodeObjName;
	}

	public String getUserObjName() {
		return userObjName;
	}

	public void setUserObjName(String userObjName) {
		this.userObjName = userObjName;
	}

	public String getGroupObjName() {
		return groupObjName;
	}

	public void setGroupObjName(String groupObjName) {
		this.groupObjName = groupObjName;
	}

	public String getNodeGroupObjName() {
		return nodeGroupObjName;
	}

	public void setNodeGroupObjName(String nodeGroupObjName) {
		this.nodeGroupObjName = nodeGroupObjName;
	}

	public String getLicenseConsumerObjName() {
		return licenseConsumerObjName;
	}

	public void setLicenseConsumerObjName(String licenseConsumerObjName) {
		this.licenseConsumerObjName = licenseConsumerObjName;
	}
}
