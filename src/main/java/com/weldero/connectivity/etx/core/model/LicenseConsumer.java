/*
 * Mostly plain properties. Two accessors are derived from other fields: the server name in the
 * cluster is the name, and enabled is the negation of disabled. The allocation is boxed and can be
 * null, while the current allocation and usage are primitives.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * A site registered with this licence server, its allocation and its last reported usage.
 */
public class LicenseConsumer extends Entity {

	private static final long serialVersionUID = 1L;

	private String host;
	private String siteId;
	private String name;
	private String version;
	/**
	 * Set independently of host and version; nothing here derives the display forms from them.
	 */
	private String displayHost;
	private String displayVersion;
	private String clusterHosts;
	private AllocationType type;
	/**
	 * Boxed, so it can be null, unlike currentAllocated and usage, which start at 0; unboxing a
	 * null value into an int throws NullPointerException.
	 */
	private Integer allocated;
	private int currentAllocated;
	private int usage;
	/**
	 * connected, disabled and deleted start false, so a new consumer counts as enabled.
	 */
	private boolean connected;
	private boolean disabled;
	private boolean deleted;
	/**
	 * Both dates stay null until set.
	 */
	private Date updated;
	private Date lastAccessTime;

	/** The consumer's server name in its cluster, which is its name. */
	public String getServerNameInCluster() {
		return name;
	}

	/**
	 * No field of its own; it flips with setDisabled.
	 */
	public boolean isEnabled() {
		return !disabled;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDisplayHost() {
		return displayHost;
	}

	public void setDisplayHost(String displayHost) {
		this.displayHost = displayHost;
	}

	public String getDisplayVersion() {
		return displayVersion;
	}

	public void setDisplayVersion(String displayVersion) {
		this.displayVersion = displayVersion;
	}

	public String getClusterHosts() {
		return clusterHosts;
	}

	public void setClusterHosts(String clusterHosts) {
		this.clusterHosts = clusterHosts;
	}

	public AllocationType getType() {
		return type;
	}

	public void setType(AllocationType type) {
		this.type = type;
	}

	public Integer getAllocated() {
		return allocated;
	}

	public void setAllocated(Integer allocated) {
		this.allocated = allocated;
	}

	public int getCurrentAllocated() {
		return currentAllocated;
	}

	public void setCurrentAllocated(int currentAllocated) {
		this.currentAllocated = currentAllocated;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(Date lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
}
