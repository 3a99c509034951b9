package com.weldero.connectivity.etx.core.model.reporting;

import java.io.Serializable;

/**
 * A user ranked by session use.
 */
public class TopUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
