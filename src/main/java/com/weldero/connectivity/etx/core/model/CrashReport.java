package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.core.model.node.NmCrashReport;

/**
 * A crash report as listed, with the name and port of its node. The id is the crash id.
 */
public class CrashReport extends NmCrashReport {

	private String nameAndPort;

	public String getNameAndPort() {
		return nameAndPort;
	}

	public void setNameAndPort(String nameAndPort) {
		this.nameAndPort = nameAndPort;
	}
}
