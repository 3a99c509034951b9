/*
 * Immutable snapshot of uptime, users and licence figures, filled once through the constructor;
 * with no setters, a changed figure needs a new instance.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Uptime, active users and licence use of this server, for the status page. Uptime is in
 * milliseconds.
 */
public class ServerStats implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Date timeOfLaunch;
	/**
	 * Passed in separately from timeOfLaunch; the constructor does not derive one from the other,
	 * so the caller keeps them consistent.
	 */
	private final long uptime;
	private final int activeUsers;
	/**
	 * The three licence counts are taken as given, and none is checked against the others.
	 */
	private final int licensesAvailable;
	private final int licensesMax;
	private final LicenseData.Type licenseType;
	private final AllocationType allocationType;
	private final int licensesInUse;
	private final String serverHome;
	private final boolean cluster;

	public ServerStats(Date timeOfLaunch, long uptime, int activeUsers, int licensesAvailable, int licensesMax,
			LicenseData.Type licenseType, AllocationType allocationType, int licensesInUse, String serverHome, boolean cluster) {
		// The Date is stored as passed and returned by the getter, so changing that Date object
		// changes this snapshot too.
		this.timeOfLaunch = timeOfLaunch;
		this.uptime = uptime;
		this.activeUsers = activeUsers;
		this.licensesAvailable = licensesAvailable;
		this.licensesMax = licensesMax;
		this.licenseType = licenseType;
		this.allocationType = allocationType;
		this.licensesInUse = licensesInUse;
		this.serverHome = serverHome;
		this.cluster = cluster;
	}

	public Date getTimeOfLaunch() {
		return timeOfLaunch;
	}

	public long getUptime() {
		return uptime;
	}

	public int getActiveUsers() {
		return activeUsers;
	}

	public int getLicensesAvailable() {
		return licensesAvailable;
	}

	public int getLicensesMax() {
		return licensesMax;
	}

	public LicenseData.Type getLicenseType() {
		return licenseType;
	}

	public AllocationType getAllocationType() {
		return allocationType;
	}

	public int getLicensesInUse() {
		return licensesInUse;
	}

	public String getServerHome() {
		return serverHome;
	}

	public boolean isCluster() {
		return cluster;
	}
}
