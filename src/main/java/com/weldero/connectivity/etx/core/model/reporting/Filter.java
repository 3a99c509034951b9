package com.weldero.connectivity.etx.core.model.reporting;

import java.io.Serializable;

/**
 * A report filter: an id of the given type, or a SessionsType name for Sessions.
 */
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	private FilterType type;
	private Object value;

	public Filter(FilterType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public FilterType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
