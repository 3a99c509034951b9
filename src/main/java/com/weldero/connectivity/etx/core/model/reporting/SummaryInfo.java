package com.weldero.connectivity.etx.core.model.reporting;

import java.io.Serializable;

/**
 * Figures shown next to a report graph.
 */
public abstract class SummaryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String topUser;

	public String getTopUser() {
		return topUser;
	}

	public void setTopUser(String topUser) {
		this.topUser = topUser;
	}
}
