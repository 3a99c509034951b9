/*
 * There are two constructors, one for each use. The three-argument one fills a server link, and
 * the six-argument one fills an installed licence. The count, end date and days left are not set
 * by either constructor and are left to the setters. getTypeId exposes the type's ordinal, and
 * getLocalHost reads the description. The master and local cache fields are plain flags and dates.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * An installed licence, or the link to a licence server. For a licence the XML and its signature
 * are stored; count, end date and days left are read from the XML. For a link (server types) host
 * is the licence server and description this site's host.
 */
public class LicenseData extends Entity {

	private static final long serialVersionUID = 1L;

	public enum Type {
		/**
		 * getTypeId returns these ordinals, so reordering the constants changes those codes and
		 * the sort order built on them.
		 */
		Evaluation_Standard, Evaluation_Premium, Standard, Premium, Windows, LicenseServer, LicenseServerRequest;

		/**
		 * Windows, LicenseServer and LicenseServerRequest are neither standard nor premium.
		 */
		public boolean isStandard() {
			return this == Standard || this == Evaluation_Standard;
		}

		public boolean isPremium() {
			return this == Premium || this == Evaluation_Premium;
		}

		/** Whether the licences come from a licence server. */
		public boolean isServer() {
			// False for every evaluation, standard, premium and Windows type.
			return this == LicenseServer || this == LicenseServerRequest;
		}
	}

	private Type type;
	private String host;
	private String description;
	private String license;
	private String signature;
	private String version;
	private Date startDate;
	private Date endDate;
	/**
	 * count and daysLeft are primitives and read 0 until set.
	 */
	private int count;
	private int daysLeft;
	private AllocationType allocationType;
	/**
	 * masterOnline and localCacheUsed start false; the dates below stay null until set.
	 */
	private boolean masterOnline;
	private Date masterAvailable;
	private boolean localCacheUsed;
	private Date localCacheEndDate;
	private Date insertDate;

	public LicenseData() {
	}

	/**
	 * Sets only the link fields; licence text, signature, version and dates stay null, and count
	 * stays 0.
	 */
	public LicenseData(Type type, String host, String description) {
		this.type = type;
		this.host = host;
		this.description = description;
	}

	/**
	 * Sets the stored fields of an installed licence; host stays null, and the count, end date and
	 * days left are left for the setters.
	 */
	public LicenseData(Type type, String version, String license, String description, Date startDate, String signature) {
		this.type = type;
		this.version = version;
		this.license = license;
		this.description = description;
		this.startDate = startDate;
		this.signature = signature;
	}

	/** The type's code, by which the licence grid sorts. */
	public Integer getTypeId() {
		// A null type gives null rather than a code; Standard gives 2, for example, and
		// LicenseServerRequest gives 6.
		return type == null ? null : type.ordinal();
	}

	/** This site's host, for a licence server link. */
	public String getLocalHost() {
		// Reads description, so setDescription also changes the value returned here.
		return description;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getDaysLeft() {
		return daysLeft;
	}

	public void setDaysLeft(int daysLeft) {
		this.daysLeft = daysLeft;
	}

	public AllocationType getAllocationType() {
		return allocationType;
	}

	public void setAllocationType(AllocationType allocationType) {
		this.allocationType = allocationType;
	}

	public boolean isMasterOnline() {
		return masterOnline;
	}

	public void setMasterOnline(boolean masterOnline) {
		this.masterOnline = masterOnline;
	}

	public Date getMasterAvailable() {
		return masterAvailable;
	}

	public void setMasterAvailable(Date masterAvailable) {
		this.masterAvailable = masterAvailable;
	}

	public boolean isLocalCacheUsed() {
		return localCacheUsed;
	}

	public void setLocalCacheUsed(boolean localCacheUsed) {
		this.localCacheUsed = localCacheUsed;
	}

	public Date getLocalCacheEndDate() {
		return localCacheEndDate;
	}

	public void setLocalCacheEndDate(Date localCacheEndDate) {
		this.localCacheEndDate = localCacheEndDate;
	}

	public Date getInsertDate() {
		return insertDate;
	}

	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}
}
