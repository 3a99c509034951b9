/*
 * Serializable row of the cluster table, used both for a member and for the MASTER row that the
 * members lock in turn. Beside the current serverId and lockId it carries initial values, which
 * the stored row must still hold for an update to apply. The initial values therefore have to be
 * set from the row as read, before the current ones change. Identity in sets and maps is only the
 * host plus serverId pair.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A cluster member row, or the MASTER row that the members lock in turn. The initial values are
 * those the row must still hold for an update to apply.
 */
public class ClusterHost implements Serializable {

	private static final long serialVersionUID = 1L;

	private String host;
	private String serverId;
	/**
	 * The serverId the stored row must still hold for an update to apply. It is never copied from
	 * serverId by this class, so it has to be set through its own setter.
	 */
	private String initialServerId;
	private String lockId;
	/**
	 * The lockId counterpart of initialServerId, and likewise set only through its own setter.
	 */
	private String initialLockId;
	private String name;
	private String url;
	private String version;
	private String history;
	/**
	 * history and historyList are held apart, and neither setter updates the other.
	 */
	private List<String> historyList;
	private boolean active;
	private boolean master;
	private Date updated;
	private Date unreachableNotificationSent;
	private Date updateStopDate;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getInitialServerId() {
		return initialServerId;
	}

	public void setInitialServerId(String initialServerId) {
		this.initialServerId = initialServerId;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getInitialLockId() {
		return initialLockId;
	}

	public void setInitialLockId(String initialLockId) {
		this.initialLockId = initialLockId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHistory() {
		return history;
	}

	public void setHistory(String history) {
		this.history = history;
	}

	public List<String> getHistoryList() {
		return historyList;
	}

	public void setHistoryList(List<String> historyList) {
		this.historyList = historyList;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public Date getUnreachableNotificationSent() {
		return unreachableNotificationSent;
	}

	public void setUnreachableNotificationSent(Date unreachableNotificationSent) {
		this.unreachableNotificationSent = unreachableNotificationSent;
	}

	public Date getUpdateStopDate() {
		return updateStopDate;
	}

	public void setUpdateStopDate(Date updateStopDate) {
		this.updateStopDate = updateStopDate;
	}

	/** The same cluster member: same row (host) and same server id. */
	@Override
	public boolean equals(Object o) {
		// Objects.equals makes this null-safe, so two rows that both have a null host and a null
		// serverId are equal. lockId, active, master and the dates are ignored, so a copy with a
		// changed lock still matches the original. instanceof also lets subclasses match.
		return o instanceof ClusterHost && Objects.equals(host, ((ClusterHost) o).host)
				&& Objects.equals(serverId, ((ClusterHost) o).serverId);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, which HashMap and HashSet need.
		return Objects.hash(host, serverId);
	}
}
