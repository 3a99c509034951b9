package com.weldero.connectivity.etx.core.model.reporting;

/**
 * Which sessions a session report counts.
 */
public enum SessionsType {
	Total, Active, Suspended, Joined;

	/** The type named, ignoring case. */
	public static SessionsType parse(String name) {
		for (SessionsType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown sessions type: " + name);
	}
}
