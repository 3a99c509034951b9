package com.weldero.connectivity.etx.core.model;

import java.util.ArrayList;

/**
 * The kind of object an activity log message refers to. Server messages declare theirs; node
 * messages 1100-1199 are session events, whose object is the profile of the session, and node
 * messages 1200-1299 refer to the node.
 */
public enum LogObjectType {
	Profile(1100, 1199), Node(1200, 1299), User, Group, NodeGroup, LicenseConsumer;

	private final int nodeFirstId;
	private final int nodeLastId;

	LogObjectType() {
		this(0, -1);
	}

	LogObjectType(int nodeFirstId, int nodeLastId) {
		this.nodeFirstId = nodeFirstId;
		this.nodeLastId = nodeLastId;
	}

	/** The type of the objects of a message, or null when it refers to none. */
	public static LogObjectType parse(int messageId) {
		LogMessage message = LogMessage.parse(messageId);
		if (message != null) {
			return message.getObjectType();
		}
		for (LogObjectType t : values()) {
			if (messageId >= t.nodeFirstId && messageId <= t.nodeLastId) {
				return t;
			}
		}
		return null;
	}

	/** The ids of all messages referring to this kind of object. */
	public ArrayList<Integer> getObjectIds() {
		ArrayList<Integer> ids = new ArrayList<>();
		for (LogMessage m : LogMessage.values()) {
			if (m.getObjectType() == this) {
				ids.add(m.getMessageId());
			}
		}
		for (int id = nodeFirstId; id <= nodeLastId; id++) {
			ids.add(id);
		}
		return ids;
	}
}
