/*
 * Identifies a site by host and site id, which getAllocationKey joins with an ampersand and
 * decodeHost splits again. The remaining fields are plain properties that are filled through
 * setters.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A site talking to the licence server, as identified in its requests.
 */
public class LicenseClient implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by getAllocationKey and decodeHost, so changing it changes both the keys that are
	 * written and the keys that are parsed.
	 */
	private static final String KEY_SEPARATOR = "&";

	private ETXID licenseConsumerId;
	private ETXID licenseDataId;
	private String host;
	private String siteId;
	private String nameInCluster;
	private String coreVersion;
	private String clusterHosts;
	private String licenseServer;
	private String requestType;

	public LicenseClient() {
	}

	public LicenseClient(ETXID licenseConsumerId, String host, String siteId) {
		this.licenseConsumerId = licenseConsumerId;
		this.host = host;
		this.siteId = siteId;
	}

	/** The client named by an allocation key or a plain host, as "host&siteId" or "host". */
	public static LicenseClient decodeHost(String host) {
		// A null input gives a client whose consumer id, host and site id are all null, instead of
		// throwing.
		if (host == null) {
			return new LicenseClient(null, null, null);
		}
		// Splits at the last ampersand, so "a&b&s1" gives host "a&b" and site "s1".
		int i = host.lastIndexOf(KEY_SEPARATOR);
		// With no ampersand the whole string is the host; a trailing ampersand, as in "h&", gives
		// a null site, matching what getAllocationKey writes for a null site id.
		return i < 0 ? new LicenseClient(null, host, null)
				: new LicenseClient(null, host.substring(0, i), host.substring(i + 1).isEmpty() ? null : host.substring(i + 1));
	}

	/** Key of this client's allocation on the licence server: "host&siteId". */
	public String getAllocationKey() {
		// A null site id leaves nothing after the separator, so host "h" gives "h&"; a null host
		// becomes "null&" through string concatenation.
		return host + KEY_SEPARATOR + (siteId == null ? "" : siteId);
	}

	public ETXID getLicenseConsumerId() {
		return licenseConsumerId;
	}

	public void setLicenseConsumerId(ETXID licenseConsumerId) {
		this.licenseConsumerId = licenseConsumerId;
	}

	public ETXID getLicenseDataId() {
		return licenseDataId;
	}

	public void setLicenseDataId(ETXID licenseDataId) {
		this.licenseDataId = licenseDataId;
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

	public String getNameInCluster() {
		return nameInCluster;
	}

	public void setNameInCluster(String nameInCluster) {
		this.nameInCluster = nameInCluster;
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	public void setCoreVersion(String coreVersion) {
		this.coreVersion = coreVersion;
	}

	public String getClusterHosts() {
		return clusterHosts;
	}

	public void setClusterHosts(String clusterHosts) {
		this.clusterHosts = clusterHosts;
	}

	public String getLicenseServer() {
		return licenseServer;
	}

	public void setLicenseServer(String licenseServer) {
		this.licenseServer = licenseServer;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
}
