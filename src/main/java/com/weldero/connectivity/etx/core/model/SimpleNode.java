/*
 * Carries a registered node's address, platform, feature flags, and enabled and deleted state,
 * plus an in-memory last launch reply. The static nameAndPort formatter builds the address text
 * for getNameAndPort, toString and getEncodedTargetNode, so an IPv6 host gets the same brackets on
 * all three paths. Identity rests on the inherited id alone, so the mutable fields can change
 * while the node stays in hash sets and maps.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A registered node as the launch and balancing code sees it. Two nodes are equal when their ids
 * are.
 */
public class SimpleNode extends Entity implements NodeId {

    private static final long serialVersionUID = 1L;

    private String hostname;
    private int port;
    private String platform;
    private String friendlyName;
    private String homeDir;
    private String proxyApiLevel;
    private String featureWindowsServer;
    private String featureWebAdaptor;
    private Boolean enableWebAdaptor;
    private boolean enabled;
    private boolean deleted;
    /**
     * Kept in memory only, to steer balancing away from nodes whose last launch failed.
     */
    @JsonIgnore
    private transient LaunchReply lastLaunchReply;

    /**
     * "host:port", with an IPv6 literal put in brackets: "[fe80::1]:5510".
     */
    static String nameAndPort(String hostname, int port) {
        // A colon with no closing bracket marks a bare IPv6 literal. "fe80::1" with port 5510
        // becomes "[fe80::1]:5510", while an already bracketed "[fe80::1]" or a plain "db1" is
        // left as is ("db1:5510").
        if (hostname != null && hostname.indexOf(':') >= 0 && hostname.indexOf(']') < 0) {
            return "[" + hostname + "]:" + port;
        }
        // A null hostname gets no special case and yields "null:5510".
        return hostname + ":" + port;
    }

    public static String getEncodedTargetNode(TargetNode.Type type, String hostname, int port) {
        // Builds a throwaway TargetNode of the given type around the formatted address and returns
        // its encoded form, so callers need no SimpleNode instance.
        return new TargetNode(type, nameAndPort(hostname, port)).getEncoded();
    }

    @Override
    public String getNameAndPort() {
        return nameAndPort(hostname, port);
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    public String getProxyApiLevel() {
        return proxyApiLevel;
    }

    public void setProxyApiLevel(String proxyApiLevel) {
        this.proxyApiLevel = proxyApiLevel;
    }

    /**
     * "1" when the node reports it can run Windows applications.
     */
    public String getFeatureWindowsServer() {
        return featureWindowsServer;
    }

    public void setFeatureWindowsServer(String featureWindowsServer) {
        this.featureWindowsServer = featureWindowsServer;
    }

    /**
     * "1" when the node has the web adaptor installed.
     */
    public String getFeatureWebAdaptor() {
        return featureWebAdaptor;
    }

    public void setFeatureWebAdaptor(String featureWebAdaptor) {
        this.featureWebAdaptor = featureWebAdaptor;
    }

    /**
     * The node's WebAdaptor setting; null when never configured.
     */
    public Boolean isEnableWebAdaptor() {
        return enableWebAdaptor;
    }

    public void setEnableWebAdaptor(Boolean enableWebAdaptor) {
        this.enableWebAdaptor = enableWebAdaptor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public LaunchReply getLastLaunchReply() {
        return lastLaunchReply;
    }

    public void setLastLaunchReply(LaunchReply lastLaunchReply) {
        this.lastLaunchReply = lastLaunchReply;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires a non-null id on this side, so a node without an id equals only itself. Because
        // of instanceof, a subclass such as NodeRecord equals a SimpleNode with the same id.
        return o instanceof SimpleNode && getId() != null && getId().equals(((SimpleNode) o).getId());
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which matches equals: equals never pairs two distinct nodes that
        // both lack an id.
        return getId() == null ? 0 : getId().hashCode();
    }

    @Override
    public String toString() {
        // Logs and string joins show "host:port" rather than the id.
        return getNameAndPort();
    }
}
