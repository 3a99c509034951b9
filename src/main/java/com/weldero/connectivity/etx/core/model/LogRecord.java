/*
 * Plain holder for one log row converted for display or export. Apart from the date and the object
 * kind, every field is text, including the ids and the display number, so each value is already
 * formatted when it is set.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * An activity log row as shown and exported: texts ready for display, "-" for empty values.
 */
public class LogRecord extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a Date rather than text, so callers can format or sort it themselves.
	 */
	private Date date;
	private String type;
	private String typeCode;
	private String source;
	/**
	 * An enum rather than text. It may be null, as for messages that LogObjectType.parse maps to
	 * no object.
	 */
	private LogObjectType objectType;
	/**
	 * Held as text, unlike the int messageId of LogEvent.
	 */
	private String messageId;
	private String message;
	private String sessionId;
	private String userId;
	private String userName;
	private String serverName;
	private String nodeName;
	private String ip;
	/**
	 * Text rather than the Integer used in LogEvent, so an absent number can be shown the same way
	 * as the other empty fields.
	 */
	private String displayNumber;
	private String objectId;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public LogObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(LogObjectType objectType) {
		this.objectType = objectType;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
}
