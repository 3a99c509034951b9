/*
 * Carries the full JSON view of a node. It holds identity and address, feature settings in both
 * raw text and parsed NodeFeature form, and component versions. It also holds registration and
 * connection state, health timestamps, load counters and a nested NodeConfigV2. Nearly every value
 * is a boxed type that stays null until its setter runs, so an unset value is kept apart from
 * false or zero. Most accessors only store and return fields, but getPlatformType parses the
 * stored platform string on every call and getVersion returns the PM version.
 */
package com.weldero.connectivity.etx.rest.node;

import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.NodeConnectionError;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.PlatformType;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Implements Serializable, and no field below is transient, so Java serialization writes every one
 * of them.
 */
public class NodeV2 implements Serializable{

	@ApiModelProperty(example="12345678-1234-5678-1234-567812345678")
	private String id;
	private String hostname;
	/**
	 * Boxed, so it may be null, and unboxing it into an int while it is unset throws
	 * NullPointerException.
	 */
	private Integer port;
	/**
	 * Stored as given, not computed from hostname and port as in NodeRecordV2, so keeping the
	 * three in step is the caller's job.
	 */
	private String nameAndPort;
	private String proxyApiLevel;
	private Boolean enabled;
	private Boolean deleted;
	private String txpmApiLevel;
	private String platform;
	private PlatformType platformType;
	private Boolean started;
	/**
	 * Raw feature text fields. The parsed NodeFeature values in proxy, auth, windowsServer and
	 * remoteApp are set separately, and nothing here parses one into the other.
	 */
	private String featureWindowsServer;
	private String featureRemoteApp;
	private String featureProxy;
	private String featureAuth;
	private NodeFeature proxy;
	private NodeFeature auth;
	private NodeFeature windowsServer;
	private NodeFeature remoteApp;
	private String homeDir;
	private String addedBy;
	@ApiModelProperty(example="1636992723597")
	private Date added;
	@ApiModelProperty(example="1636992723597")
	private Date updated;
	private Boolean fipsEnabled;
	/**
	 * Starts non-null, unlike the other strings, so getSecurityToken returns a string even before
	 * setSecurityToken runs.
	 */
	private String securityToken = "";
	private String version;
	private String authVersion;
	private String xstartVersion;
	private String pmVersion;
	private String scanVersion;
	private String rdpVersion;
	private String pmApiLevel;
	private String registrationToken;
	private NodeRegistration registrationState;
	private Boolean connected;
	private Boolean ready;
	private Integer authCount;
	@ApiModelProperty(example="1636992723597")
	private Date serverTime;
	private Boolean dbDisconnected;
	@ApiModelProperty(example="1636992723597")
	private Date lastHealth;
	private String statusString;
	@ApiModelProperty(example="1636992723597")
	private Date lastScan;
	/**
	 * A primitive boolean, so it reads false until it is set, unlike the boxed flags around it.
	 */
	private boolean rdpDisabled;
	private NodeConnectionError connectionError;
	private String pathDelimiter;
	private String compatiblePmApiLevel;
	private Boolean pmApiLevelCompatible;
	private Boolean unixLike;
	private Boolean allowNewSession;
	/**
	 * Boxed counterparts of the int counters in NodeRecordV2, which read null until set rather
	 * than 0.
	 */
	private Integer total;
	private Integer active;
	private Integer suspended;
	private Integer users;
	private Integer cpu;
	private Integer mem;
	private NodeConfigV2 config;


	public CoreConstants.NodeState getSubstate() {
		return null;
	}
    /**
     * Parses platform afresh on every call instead of caching, so the result always reflects the
     * current platform string.
     */
    public PlatformType getPlatformType(){
    	return PlatformType.parseNodeValue(platform);
    }
    /**
     * Returns pmVersion, so a caller asking this object for its version receives the PM version.
     */
    public String getVersion(){
    	return pmVersion;
    }
	public Boolean getReady() {
		return ready;
	}

	public void setReady(Boolean ready) {
		this.ready = ready;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getActive() {
		return active;
	}

	public void setActive(Integer active) {
		this.active = active;
	}

	public Integer getSuspended() {
		return suspended;
	}

	public void setSuspended(Integer suspended) {
		this.suspended = suspended;
	}

	public Integer getUsers() {
		return users;
	}

	public void setUsers(Integer users) {
		this.users = users;
	}

	public Integer getCpu() {
		return cpu;
	}

	public void setCpu(Integer cpu) {
		this.cpu = cpu;
	}

	public Integer getMem() {
		return mem;
	}

	public void setMem(Integer mem) {
		this.mem = mem;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHostname() {
		return hostname;
	}

	/**
	 * Changing hostname leaves nameAndPort as it was.
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getNameAndPort() {
		return nameAndPort;
	}

	/**
	 * Replaces the text as a whole; it is not parsed back into hostname or port.
	 */
	public void setNameAndPort(String nameAndPort) {
		this.nameAndPort = nameAndPort;
	}

	public String getProxyApiLevel() {
		return proxyApiLevel;
	}

	public void setProxyApiLevel(String proxyApiLevel) {
		this.proxyApiLevel = proxyApiLevel;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getTxpmApiLevel() {
		return txpmApiLevel;
	}

	public void setTxpmApiLevel(String txpmApiLevel) {
		this.txpmApiLevel = txpmApiLevel;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public Boolean getStarted() {
		return started;
	}

	public void setStarted(Boolean started) {
		this.started = started;
	}

	public String getFeatureWindowsServer() {
		return featureWindowsServer;
	}

	public void setFeatureWindowsServer(String featureWindowsServer) {
		this.featureWindowsServer = featureWindowsServer;
	}

	public String getFeatureRemoteApp() {
		return featureRemoteApp;
	}

	public void setFeatureRemoteApp(String featureRemoteApp) {
		this.featureRemoteApp = featureRemoteApp;
	}

	public String getFeatureProxy() {
		return featureProxy;
	}

	public void setFeatureProxy(String featureProxy) {
		this.featureProxy = featureProxy;
	}

	public String getFeatureAuth() {
		return featureAuth;
	}

	public void setFeatureAuth(String featureAuth) {
		this.featureAuth = featureAuth;
	}

	public NodeFeature getProxy() {
		return proxy;
	}

	/**
	 * Takes only an already parsed NodeFeature and has no text overload as NodeRecordV2 does, and
	 * featureProxy is not touched.
	 */
	public void setProxy(NodeFeature proxy) {
		this.proxy = proxy;
	}

	public NodeFeature getAuth() {
		return auth;
	}

	public void setAuth(NodeFeature auth) {
		this.auth = auth;
	}

	public NodeFeature getWindowsServer() {
		return windowsServer;
	}

	public void setWindowsServer(NodeFeature windowsServer) {
		this.windowsServer = windowsServer;
	}

	public NodeFeature getRemoteApp() {
		return remoteApp;
	}

	public void setRemoteApp(NodeFeature remoteApp) {
		this.remoteApp = remoteApp;
	}

	public String getHomeDir() {
		return homeDir;
	}

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	public String getAddedBy() {
		return addedBy;
	}

	public void setAddedBy(String addedBy) {
		this.addedBy = addedBy;
	}

	public Date getAdded() {
		return added;
	}

	public void setAdded(Date added) {
		this.added = added;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public Boolean getFipsEnabled() {
		return fipsEnabled;
	}

	public void setFipsEnabled(Boolean fipsEnabled) {
		this.fipsEnabled = fipsEnabled;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	/**
	 * Accepts null, which replaces the non-null starting value.
	 */
	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	public String getAuthVersion() {
		return authVersion;
	}

	public void setAuthVersion(String authVersion) {
		this.authVersion = authVersion;
	}

	public String getXstartVersion() {
		return xstartVersion;
	}

	public void setXstartVersion(String xstartVersion) {
		this.xstartVersion = xstartVersion;
	}

	public String getPmVersion() {
		return pmVersion;
	}

	public void setPmVersion(String pmVersion) {
		this.pmVersion = pmVersion;
	}

	public String getScanVersion() {
		return scanVersion;
	}

	public void setScanVersion(String scanVersion) {
		this.scanVersion = scanVersion;
	}

	public String getRdpVersion() {
		return rdpVersion;
	}

	public void setRdpVersion(String rdpVersion) {
		this.rdpVersion = rdpVersion;
	}

	public String getPmApiLevel() {
		return pmApiLevel;
	}

	public void setPmApiLevel(String pmApiLevel) {
		this.pmApiLevel = pmApiLevel;
	}

	public String getRegistrationToken() {
		return registrationToken;
	}

	public void setRegistrationToken(String registrationToken) {
		this.registrationToken = registrationToken;
	}

	public NodeRegistration getRegistrationState() {
		return registrationState;
	}

	public void setRegistrationState(NodeRegistration registrationState) {
		this.registrationState = registrationState;
	}

	public Boolean isConnected() {
		return connected;
	}

	/**
	 * The field is a Boolean but this setter takes a primitive boolean, so it cannot put null
	 * back. isConnected returns null only before the first call.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public Integer getAuthCount() {
		return authCount;
	}
	
	public void setAuthCount(Integer authCount) {
		this.authCount = authCount;
	}
	
	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public Boolean getDbDisconnected() {
		return dbDisconnected;
	}

	public void setDbDisconnected(Boolean dbDisconnected) {
		this.dbDisconnected = dbDisconnected;
	}

	public Date getLastHealth() {
		return lastHealth;
	}

	public void setLastHealth(Date lastHealth) {
		this.lastHealth = lastHealth;
	}

	/**
	 * Free-form status text stored as given. Nothing here derives it from connected, ready or
	 * dbDisconnected.
	 */
	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

	public Date getLastScan() {
		return lastScan;
	}

	public void setLastScan(Date lastScan) {
		this.lastScan = lastScan;
	}

	public boolean isRdpDisabled() {
		return rdpDisabled;
	}

	public void setRdpDisabled(boolean rdpDisabled) {
		this.rdpDisabled = rdpDisabled;
	}

	public NodeConnectionError getConnectionError() {
		return connectionError;
	}

	public void setConnectionError(NodeConnectionError connectionError) {
		this.connectionError = connectionError;
	}

	public String getPathDelimiter() {
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter) {
		this.pathDelimiter = pathDelimiter;
	}
	
	public String getCompatiblePmApiLevel(){
		return compatiblePmApiLevel;
	}
	
	public void setCompatiblePmApiLevel(String compatiblePmApiLevel){
		this.compatiblePmApiLevel = compatiblePmApiLevel;
	}
	
	public Boolean getPmApiLevelCompatible(){
		return pmApiLevelCompatible;
	}
	
	/**
	 * Set independently of pmApiLevel and compatiblePmApiLevel, unlike NodeRecordV2, which
	 * computes the check. Keeping this flag consistent with those two values is up to whoever
	 * fills the object.
	 */
	public void setPmApiLevelCompatible(Boolean pmApiLevelCompatible){
		this.pmApiLevelCompatible = pmApiLevelCompatible;
	}

	public Boolean getUnixLike() {
		return unixLike;
	}
	
	/**
	 * Stored independently of platform and not computed from the platform type.
	 */
	public void setUnixLike(Boolean unixLike) {
		this.unixLike = unixLike;
	}

	public Boolean getAllowNewSession() {
		return allowNewSession;
	}

	public void setAllowNewSession(Boolean allowNewSession) {
		this.allowNewSession = allowNewSession;
	}
	
	public NodeConfigV2 getConfig() {
		return config;
	}
	
	/**
	 * Stores the reference it is given, so later changes made to that NodeConfigV2 show through
	 * getConfig.
	 */
	public void setConfig(NodeConfigV2 config) {
		this.config = config;
	}
}
