/*
 * Serializable view of one cluster server for administrators, filled field by field from its
 * replication node. Only isConnected derives anything, working from the local flag, the client
 * address and the status.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A server of the cluster as shown to administrators, copied from its replication node.
 */
public class ClusterServer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sysid;
	private String name;
	private String version;
	private String url;
	private boolean local;
	/**
	 * state and status are separate strings, and only status feeds isConnected.
	 */
	private String state;
	private String status;
	/**
	 * Null when no replication connection reaches this server, which makes isConnected false for a
	 * remote server.
	 */
	private String clientAddr;
	/**
	 * A primitive, so it reads 0 when it was never set.
	 */
	private int clientPort;
	private Timestamp backendStart;
	private int dboid;
	private String initFromDsn;

	/** This server, or a member replicating with it. */
	public boolean isConnected() {
		// Example: local false, clientAddr set and status "ready" gives true. Status "Ready" gives
		// false, because equals is case-sensitive. local true gives true even with a null address.
		return local || (clientAddr != null && "ready".equals(status));
	}

	public String getSysid() {
		return sysid;
	}

	public void setSysid(String sysid) {
		this.sysid = sysid;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getClientAddr() {
		return clientAddr;
	}

	public void setClientAddr(String clientAddr) {
		this.clientAddr = clientAddr;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public Timestamp getBackendStart() {
		return backendStart;
	}

	public void setBackendStart(Timestamp backendStart) {
		this.backendStart = backendStart;
	}

	public int getDboid() {
		return dboid;
	}

	public void setDboid(int dboid) {
		this.dboid = dboid;
	}

	public String getInitFromDsn() {
		return initFromDsn;
	}

	public void setInitFromDsn(String initFromDsn) {
		this.initFromDsn = initFromDsn;
	}
}
