/*
 * Serializable record of one replication group node. It holds the node's ids (sysid, timeline,
 * dboid), its configuration (DSNs, address, port, read-only flag) and, when a replication
 * connection exists, the live connection and lag figures. Every value arrives through a setter,
 * and nothing is derived or validated. Many fields share their names with ClusterServer, which
 * carries the subset shown to administrators.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A node of the database replication group, with its replication state when connected.
 */
public class BdrNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sysid;
	private int timeline;
	private int dboid;
	private String name;
	/**
	 * status and state are separate strings. ClusterServer.isConnected compares status with the
	 * lowercase "ready", so the case stored here matters once a value is copied over.
	 */
	private String status;
	private String state;
	private String localDsn;
	private String initFromDsn;
	private String localAddr;
	/**
	 * Integer, unlike the other numbers, so an unknown port stays null instead of reading as 0.
	 */
	private Integer localPort;
	private boolean readOnly;
	private int seqId;
	private int retained;
	/**
	 * The connection fields from here down to totalLag are primitives. On a node with no
	 * replication connection they read 0, false or null, and that cannot be told apart from a real
	 * zero.
	 */
	private boolean active;
	private int pid;
	private Timestamp backendStart;
	private String clientAddr;
	private int clientPort;
	/**
	 * pending, write, flush, replay and totalLag are whole numbers with no unit recorded here.
	 * Being int, each one caps at 2147483647.
	 */
	private int pending;
	private int write;
	private int flush;
	private int replay;
	private int totalLag;
	private Timestamp updated;
	private String url;
	private String version;
	/**
	 * local marks this server's own node. ClusterServer.isConnected counts a local server as
	 * connected whatever its status.
	 */
	private boolean local;
	/**
	 * master is set apart from readOnly, and nothing here keeps the two flags consistent.
	 */
	private boolean master;

	public String getSysid() {
		return sysid;
	}

	public void setSysid(String sysid) {
		this.sysid = sysid;
	}

	public int getTimeline() {
		return timeline;
	}

	public void setTimeline(int timeline) {
		this.timeline = timeline;
	}

	public int getDboid() {
		return dboid;
	}

	public void setDboid(int dboid) {
		this.dboid = dboid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getLocalDsn() {
		return localDsn;
	}

	public void setLocalDsn(String localDsn) {
		this.localDsn = localDsn;
	}

	public String getInitFromDsn() {
		return initFromDsn;
	}

	public void setInitFromDsn(String initFromDsn) {
		this.initFromDsn = initFromDsn;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public void setLocalAddr(String localAddr) {
		this.localAddr = localAddr;
	}

	/**
	 * Can return null, and unboxing that into an int throws NullPointerException.
	 */
	public Integer getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getSeqId() {
		return seqId;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public int getRetained() {
		return retained;
	}

	public void setRetained(int retained) {
		this.retained = retained;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public Timestamp getBackendStart() {
		return backendStart;
	}

	public void setBackendStart(Timestamp backendStart) {
		this.backendStart = backendStart;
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

	public int getPending() {
		return pending;
	}

	public void setPending(int pending) {
		this.pending = pending;
	}

	public int getWrite() {
		return write;
	}

	public void setWrite(int write) {
		this.write = write;
	}

	public int getFlush() {
		return flush;
	}

	public void setFlush(int flush) {
		this.flush = flush;
	}

	public int getReplay() {
		return replay;
	}

	public void setReplay(int replay) {
		this.replay = replay;
	}

	public int getTotalLag() {
		return totalLag;
	}

	public void setTotalLag(int totalLag) {
		this.totalLag = totalLag;
	}

	public Timestamp getUpdated() {
		return updated;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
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

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}
}
