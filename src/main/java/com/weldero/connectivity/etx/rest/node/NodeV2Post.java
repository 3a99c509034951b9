/*
 * Holds a node's data for use as a request body. It overrides NodeV2's getters and setters so that
 * each one reads and writes a private field declared here instead. Every field here except config
 * carries Jackson's @JsonIgnore, which makes Jackson treat the matching property as ignored. As a
 * result, among the properties declared in this class, only config is bound from or written to
 * JSON by default. The accessors contain no logic: each getter returns exactly what the last
 * setter stored, with no validation, copying or defaulting beyond the initial securityToken value.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.NodeConnectionError;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.PlatformType;

public class NodeV2Post extends NodeV2  {

	@JsonIgnore
	private String id;
	@JsonIgnore
	private String proxyApiLevel;
	@JsonIgnore
	private Boolean deleted;
	@JsonIgnore
	private String txpmApiLevel;
	@JsonIgnore
	private String platform;
	@JsonIgnore
	private PlatformType platformType;
	@JsonIgnore
	private Boolean started;
	@JsonIgnore
	private String featureWindowsServer;
	@JsonIgnore
	private String featureRemoteApp;
	@JsonIgnore
	private String featureProxy;
	@JsonIgnore
	private String featureAuth;
	@JsonIgnore
	private java.util.Date added;
	@JsonIgnore
	private java.util.Date updated;
	@JsonIgnore
	private NodeFeature windowsServer;
	@JsonIgnore
	private NodeFeature remoteApp;
	@JsonIgnore
	private String homeDir;
	@JsonIgnore
	private String addedBy;
	@JsonIgnore
	private Boolean fipsEnabled;
	@JsonIgnore
	private String securityToken = "";
	@JsonIgnore
	private String version;
	@JsonIgnore
	private String authVersion;
	@JsonIgnore
	private String xstartVersion;
	@JsonIgnore
	private String pmVersion;
	@JsonIgnore
	private String scanVersion;
	@JsonIgnore
	private String rdpVersion;
	@JsonIgnore
	private String pmApiLevel;
	@JsonIgnore
	private String registrationToken;
	@JsonIgnore
	private NodeRegistration registrationState;
	@JsonIgnore
	private Boolean connected;
	@JsonIgnore
	private Boolean trusted;
	private NodeConfigV2Post config;
	@JsonIgnore
	private Integer authCount;
	@JsonIgnore
	private java.util.Date serverTime;
	@JsonIgnore
	private Boolean dbDisconnected;
	@JsonIgnore
	private java.util.Date lastHealth;
	@JsonIgnore
	private String statusString;
	@JsonIgnore
	private java.util.Date lastScan;
	@JsonIgnore
	private Boolean rdpDisabled;
	@JsonIgnore
	private NodeConnectionError connectionError;
	@JsonIgnore
	private String pathDelimiter;
	@JsonIgnore
	private String compatiblePmApiLevel;
	@JsonIgnore
	private Boolean pmApiLevelCompatible;
	@JsonIgnore
	private String nameAndPort;
	@JsonIgnore
	private Boolean unixLike;
	@JsonIgnore
	private Integer total;
	@JsonIgnore
	private Integer active;
	@JsonIgnore
	private Integer suspended;
	@JsonIgnore
	private Integer users;
	@JsonIgnore
	private Integer cpu;
	@JsonIgnore
	private Integer mem;
	@JsonIgnore
	private Boolean ready;
	@JsonIgnore
	private CoreConstants.NodeState substate;
	/**
	 * Like every override here, this reads this class's own field rather than delegating to
	 * NodeV2. A value set through a NodeV2 reference lands in this field too, because the call
	 * dispatches to this override.
	 */
	@Override
	public Integer getTotal() {
		return total;
	}
	@Override
	public void setTotal( Integer total ) {
		this.total = total;
	}
	@Override
	public Integer getActive() {
		return active;
	}
	@Override
	public void setActive( Integer active ) {
		this.active = active;
	}
	@Override
	public Integer getSuspended() {
		return suspended;
	}
	@Override
	public void setSuspended( Integer suspended ) {
		this.suspended = suspended;
	}
	@Override
	public Integer getUsers() {
		return users;
	}
	@Override
	public void setUsers( Integer users ) {
		this.users = users;
	}
	@Override
	public Integer getCpu() {
		return cpu;
	}
	@Override
	public void setCpu( Integer cpu ) {
		this.cpu = cpu;
	}
	@Override
	public Integer getMem() {
		return mem;
	}
	@Override
	public void setMem( Integer mem ) {
		this.mem = mem;
	}

	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId( String id ) {
		this.id = id;
	}
	@Override
	public String getProxyApiLevel() {
		return proxyApiLevel;
	}
	@Override
	public void setProxyApiLevel( String proxyApiLevel ) {
		this.proxyApiLevel = proxyApiLevel;
	}
	@Override
	public Boolean getDeleted() {
		return deleted;
	}
	@Override
	public void setDeleted( Boolean deleted ) {
		this.deleted = deleted;
	}
	@Override
	public String getTxpmApiLevel() {
		return txpmApiLevel;
	}
	@Override
	public void setTxpmApiLevel( String txpmApiLevel ) {
		this.txpmApiLevel = txpmApiLevel;
	}
	@Override
	public String getPlatform() {
		return platform;
	}
	@Override
	public void setPlatform( String platform ) {
		this.platform = platform;
	}
	@Override
	public Boolean getStarted() {
		return started;
	}
	@Override
	public void setStarted( Boolean started ) {
		this.started = started;
	}
	@Override
	public String getFeatureWindowsServer() {
		return featureWindowsServer;
	}
	@Override
	public void setFeatureWindowsServer( String featureWindowsServer ) {
		this.featureWindowsServer = featureWindowsServer;
	}
	@Override
	public String getFeatureRemoteApp() {
		return featureRemoteApp;
	}
	@Override
	public void setFeatureRemoteApp( String featureRemoteApp ) {
		this.featureRemoteApp = featureRemoteApp;
	}
	@Override
	public String getFeatureProxy() {
		return featureProxy;
	}
	@Override
	public void setFeatureProxy( String featureProxy ) {
		this.featureProxy = featureProxy;
	}
	@Override
	public String getFeatureAuth() {
		return featureAuth;
	}
	@Override
	public void setFeatureAuth( String featureAuth ) {
		this.featureAuth = featureAuth;
	}
	@Override
	public java.util.Date getAdded() {
		return added;
	}
	@Override
	public void setAdded( java.util.Date added ) {
		this.added = added;
	}
	@Override
	public java.util.Date getUpdated() {
		return updated;
	}
	@Override
	public void setUpdated( java.util.Date updated ) {
		this.updated = updated;
	}
	@Override
	public NodeFeature getWindowsServer() {
		return windowsServer;
	}
	@Override
	public void setWindowsServer( NodeFeature windowsServer ) {
		this.windowsServer = windowsServer;
	}
	@Override
	public NodeFeature getRemoteApp() {
		return remoteApp;
	}
	@Override
	public void setRemoteApp( NodeFeature remoteApp ) {
		this.remoteApp = remoteApp;
	}
	@Override
	public String getHomeDir() {
		return homeDir;
	}
	@Override
	public void setHomeDir( String homeDir ) {
		this.homeDir = homeDir;
	}
	@Override
	public String getAddedBy() {
		return addedBy;
	}
	@Override
	public void setAddedBy( String addedBy ) {
		this.addedBy = addedBy;
	}
	@Override
	public Boolean getFipsEnabled() {
		return fipsEnabled;
	}
	@Override
	public void setFipsEnabled( Boolean fipsEnabled ) {
		this.fipsEnabled = fipsEnabled;
	}
	@Override
	public String getSecurityToken() {
		return securityToken;
	}
	@Override
	public void setSecurityToken( String securityToken ) {
		this.securityToken = securityToken;
	}
	@Override
	public String getAuthVersion() {
		return authVersion;
	}
	@Override
	public void setAuthVersion( String authVersion ) {
		this.authVersion = authVersion;
	}
	@Override
	public String getXstartVersion() {
		return xstartVersion;
	}
	@Override
	public void setXstartVersion( String xstartVersion ) {
		this.xstartVersion = xstartVersion;
	}
	@Override
	public String getPmVersion() {
		return pmVersion;
	}
	@Override
	public void setPmVersion( String pmVersion ) {
		this.pmVersion = pmVersion;
	}
	@Override
	public String getScanVersion() {
		return scanVersion;
	}
	@Override
	public void setScanVersion( String scanVersion ) {
		this.scanVersion = scanVersion;
	}
	@Override
	public String getRdpVersion() {
		return rdpVersion;
	}
	@Override
	public void setRdpVersion( String rdpVersion ) {
		this.rdpVersion = rdpVersion;
	}

	@Override
	public String getPmApiLevel() {
		return pmApiLevel;
	}
	@Override
	public void setPmApiLevel( String pmApiLevel ) {
		this.pmApiLevel = pmApiLevel;
	}
	@Override
	public String getRegistrationToken() {
		return registrationToken;
	}
	@Override
	public void setRegistrationToken( String registrationToken ) {
		this.registrationToken = registrationToken;
	}
	@Override
	public NodeRegistration getRegistrationState() {
		return registrationState;
	}
	@Override
	public void setRegistrationState( NodeRegistration registrationState ) {
		this.registrationState = registrationState;
	}
	public Boolean getConnected() {
		return connected;
	}
	public void setConnected( Boolean connected ) {
		this.connected = connected;
	}
	public Boolean getTrusted() {
		return trusted;
	}
	public void setTrusted( Boolean trusted ) {
		this.trusted = trusted;
	}

	/**
	 * Declared to return NodeConfigV2Post, so code holding this type gets the config as that type
	 * without a cast.
	 */
	@Override
	public NodeConfigV2Post getConfig() {
		return config;
	}
	/**
	 * Accepts only a NodeConfigV2Post and stores it as given, so getConfig returns the very same
	 * reference.
	 */
	public void setConfig( NodeConfigV2Post config ) {
		this.config = config;
	}
	@Override
	public Integer getAuthCount() {
		return authCount;
	}
	@Override
	public void setAuthCount( Integer authCount ) {
		this.authCount = authCount;
	}
	@Override
	public java.util.Date getServerTime() {
		return serverTime;
	}
	@Override
	public void setServerTime( java.util.Date serverTime ) {
		this.serverTime = serverTime;
	}
	@Override
	public Boolean getDbDisconnected() {
		return dbDisconnected;
	}
	@Override
	public void setDbDisconnected( Boolean dbDisconnected ) {
		this.dbDisconnected = dbDisconnected;
	}
	@Override
	public java.util.Date getLastHealth() {
		return lastHealth;
	}
	@Override
	public void setLastHealth( java.util.Date lastHealth ) {
		this.lastHealth = lastHealth;
	}
	/**
	 * The status text is stored as given. No code here derives it from connected, started or
	 * connectionError.
	 */
	@Override
	public String getStatusString() {
		return statusString;
	}
	@Override
	public void setStatusString( String statusString ) {
		this.statusString = statusString;
	}
	@Override
	public java.util.Date getLastScan() {
		return lastScan;
	}
	@Override
	public void setLastScan( java.util.Date lastScan ) {
		this.lastScan = lastScan;
	}
	public Boolean getRdpDisabled() {
		return rdpDisabled;
	}
	public void setRdpDisabled( Boolean rdpDisabled ) {
		this.rdpDisabled = rdpDisabled;
	}
	@Override
	public NodeConnectionError getConnectionError() {
		return connectionError;
	}
	@Override
	public void setConnectionError( NodeConnectionError connectionError ) {
		this.connectionError = connectionError;
	}
	@Override
	public String getPathDelimiter() {
		return pathDelimiter;
	}
	@Override
	public void setPathDelimiter( String pathDelimiter ) {
		this.pathDelimiter = pathDelimiter;
	}
	@Override
	public String getCompatiblePmApiLevel() {
		return compatiblePmApiLevel;
	}
	@Override
	public void setCompatiblePmApiLevel( String compatiblePmApiLevel ) {
		this.compatiblePmApiLevel = compatiblePmApiLevel;
	}
	/**
	 * The compatibility flag is stored independently of pmApiLevel and compatiblePmApiLevel. No
	 * code here compares the two levels to set it.
	 */
	@Override
	public Boolean getPmApiLevelCompatible() {
		return pmApiLevelCompatible;
	}
	@Override
	public void setPmApiLevelCompatible( Boolean pmApiLevelCompatible ) {
		this.pmApiLevelCompatible = pmApiLevelCompatible;
	}
	/**
	 * Held as a single string; it is not built from any other field here.
	 */
	@Override
	public String getNameAndPort() {
		return nameAndPort;
	}
	@Override
	public void setNameAndPort( String nameAndPort ) {
		this.nameAndPort = nameAndPort;
	}
	/**
	 * Returns the stored Boolean, which is null until setUnixLike runs. Nothing here derives it
	 * from platform or pathDelimiter.
	 */
	@Override
	public Boolean getUnixLike() {
		return unixLike;
	}
	@Override
	public void setUnixLike( Boolean unixLike ) {
		this.unixLike = unixLike;
	}

}
