/*
 * Gathers one registered node's stored record, role settings, component versions, live connection
 * state and configuration into one bean extending CoreSimpleNode. The authenticator and proxy
 * roles are kept as NodeFeature values. They are also read and written as stored codes through
 * getFeatureAuth, setFeatureAuth, getFeatureProxy and setFeatureProxy, which share the same
 * fields. Compatibility is decided by comparing pmApiLevel with a fixed level, and the path
 * delimiter follows the platform inherited from CoreSimpleNode.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;
import java.util.List;

/**
 * A registered node with everything stored about it, its configuration and its live TXPM state.
 */
public class Node extends CoreSimpleNode {

    private static final long serialVersionUID = 1L;

    /**
     * The pm API level this server speaks; nodes reporting another level are not connected.
     */
    private static final String COMPATIBLE_PM_API_LEVEL = "4";

    private Date added;
    private String addedBy;
    private Date updated;
    /** A new node takes both roles, as NodesApiImpl implies (no authenticator role under LDAP, no proxy under a Windows licence). */
    private NodeFeature auth = NodeFeature.Enabled;
    /**
     * Enabled by default, like auth.
     */
    private NodeFeature proxy = NodeFeature.Enabled;
    /**
     * Kept as the raw stored text, unlike auth and proxy, which go through NodeFeature.
     */
    private String featureRemoteApp;
    private int authCount;
    /**
     * Also returned by getVersion.
     */
    private String pmVersion;
    private String authVersion;
    private String xstartVersion;
    private String scanVersion;
    private String rdpVersion;
    /**
     * Set from the node; isPmApiLevelCompatible compares it with the fixed level.
     */
    private String pmApiLevel;
    /**
     * Kept as set; nothing in this class checks it.
     */
    private String txpmApiLevel;
    private String securityToken;
    private boolean fipsEnabled;
    /**
     * True by default, so a node built here accepts new sessions until told otherwise.
     */
    private boolean allowNewSession = true;
    /**
     * Live flags with matching time stamps in connectedDate and readyDate. This class does not
     * keep each flag and its date in step, so callers must set both.
     */
    private boolean connected;
    private boolean ready;
    private String statusString;
    private CoreConstants.NodeState substate;
    private NodeConnectionError connectionError;
    private Date connectedDate;
    private Date readyDate;
    private NodeConfig config;
    /**
     * The stored configuration rows, turned into config by the nodes API.
     */
    private List<KeyValuePair> configList;

    public Date getAdded() {
        return added;
    }

    public void setAdded(Date added) {
        this.added = added;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public NodeFeature getAuth() {
        return auth;
    }

    public void setAuth(NodeFeature auth) {
        this.auth = auth;
    }

    public NodeFeature getProxy() {
        return proxy;
    }

    public void setProxy(NodeFeature proxy) {
        this.proxy = proxy;
    }

    /**
     * Stored code of the authenticator role, see NodeFeature.
     */
    public String getFeatureAuth() {
        // A null role gives a null code rather than failing, so an unset role is stored as null.
        return auth == null ? null : auth.getCode();
    }

    public void setFeatureAuth(String code) {
        // Replaces auth with whatever NodeFeature.parse returns, so loading the stored column
        // overrides the Enabled default.
        this.auth = NodeFeature.parse(code);
    }

    /**
     * Stored code of the proxy role, see NodeFeature.
     */
    public String getFeatureProxy() {
        return proxy == null ? null : proxy.getCode();
    }

    public void setFeatureProxy(String code) {
        this.proxy = NodeFeature.parse(code);
    }

    public String getFeatureRemoteApp() {
        return featureRemoteApp;
    }

    public void setFeatureRemoteApp(String featureRemoteApp) {
        this.featureRemoteApp = featureRemoteApp;
    }

    /**
     * Number of nodes with the authenticator role.
     */
    public int getAuthCount() {
        return authCount;
    }

    public void setAuthCount(int authCount) {
        this.authCount = authCount;
    }

    /**
     * The node's version, that of its etxpm package.
     */
    public String getVersion() {
        // Same value as getPmVersion; there is no separate version field.
        return pmVersion;
    }

    public String getPmVersion() {
        return pmVersion;
    }

    public void setPmVersion(String pmVersion) {
        this.pmVersion = pmVersion;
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

    public String getCompatiblePmApiLevel() {
        return COMPATIBLE_PM_API_LEVEL;
    }

    public boolean isPmApiLevelCompatible() {
        // An exact text match with "4", so a null level, "3" or "4.0" all give false.
        return COMPATIBLE_PM_API_LEVEL.equals(pmApiLevel);
    }

    public String getTxpmApiLevel() {
        return txpmApiLevel;
    }

    public void setTxpmApiLevel(String txpmApiLevel) {
        this.txpmApiLevel = txpmApiLevel;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public boolean isFipsEnabled() {
        return fipsEnabled;
    }

    public void setFipsEnabled(boolean fipsEnabled) {
        this.fipsEnabled = fipsEnabled;
    }

    public boolean isAllowNewSession() {
        return allowNewSession;
    }

    public void setAllowNewSession(boolean allowNewSession) {
        this.allowNewSession = allowNewSession;
    }

    public boolean isUnixLike() {
        // PlatformType.parseNodeValue maps the inherited platform text. Only Linux and Unix count
        // here; any other result gives false.
        PlatformType type = PlatformType.parseNodeValue(getPlatform());
        return type == PlatformType.Linux || type == PlatformType.Unix;
    }

    public String getPathDelimiter() {
        // A Linux or Unix node gets "/", and any other platform gets a single backslash, which is
        // written escaped here.
        return isUnixLike() ? "/" : "\\";
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public CoreConstants.NodeState getSubstate() {
        return substate;
    }

    public void setSubstate(CoreConstants.NodeState substate) {
        this.substate = substate;
    }

    public NodeConnectionError getConnectionError() {
        return connectionError;
    }

    public void setConnectionError(NodeConnectionError connectionError) {
        this.connectionError = connectionError;
    }

    public Date getConnectedDate() {
        return connectedDate;
    }

    public void setConnectedDate(Date connectedDate) {
        this.connectedDate = connectedDate;
    }

    public Date getReadyDate() {
        return readyDate;
    }

    public void setReadyDate(Date readyDate) {
        this.readyDate = readyDate;
    }

    public NodeConfig getConfig() {
        return config;
    }

    public void setConfig(NodeConfig config) {
        this.config = config;
    }

    public List<KeyValuePair> getConfigList() {
        return configList;
    }

    /**
     * Only stores the list; config is not rebuilt from it here.
     */
    public void setConfigList(List<KeyValuePair> configList) {
        this.configList = configList;
    }
}
