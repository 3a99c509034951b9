package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * A message to users, shown in the dashboard and pushed to their sessions. A body may end with
 * encoded data after the marker "@@@===".
 */
public class Message extends Entity {

	private static final long serialVersionUID = 1L;

	private String title;
	private String body;
	private String sender;
	private int notificationType;
	private Date timeSent;
	private Date timeRead;

	private static final String DATA_MARKER = "@@@===";

	public Message() {
	}

	public Message(String title, String body, String sender, int notificationType) {
		this.title = title;
		this.body = body;
		this.sender = sender;
		this.notificationType = notificationType;
	}

	/** The text a node shows: the title, then the body without its encoded data. */
	public String encodeBody() {
		String text = body == null ? "" : body;
		int i = text.indexOf(DATA_MARKER);
		if (i >= 0) {
			text = text.substring(0, i);
		}
		return title == null ? text : title + "\n" + text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public Date getTimeSent() {
		return timeSent;
	}

	public void setTimeSent(Date timeSent) {
		this.timeSent = timeSent;
	}

	public Date getTimeRead() {
		return timeRead;
	}

	public void setTimeRead(Date timeRead) {
		this.timeRead = timeRead;
	}
}
