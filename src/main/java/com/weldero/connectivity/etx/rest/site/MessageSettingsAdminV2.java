/*
 * Holds the administrator notification options as Boolean switches, most followed by one or two
 * Integer values whose names share the switch's stem, plus a recipient string and a user override
 * flag. The bean has no logic: each setter stores what it receives and each getter returns it.
 * Because the copy to and from NtfSettings goes by property name, every accessor name here has to
 * match its NtfSettings counterpart, and a renamed accessor stops that value from being copied.
 */
package com.weldero.connectivity.etx.rest.site;

import java.io.Serializable;

/**
 * Administrator notifications of the site settings, copied to and from NtfSettings by property
 * name. A key absent from a request stays null and leaves the stored value as it is.
 */
public class MessageSettingsAdminV2 implements Serializable {

    /**
     * cpuUsage leads the first entry: it is the switch, and cpuUsageLimit and cpuUsageDuration
     * below belong to it by name. serverCpuUsage repeats the same three-part shape for its own
     * values.
     */
    private Boolean cpuUsage;
    /**
     * No range check is made, so zero, a negative number or a very large Integer is stored exactly
     * as sent.
     */
    private Integer cpuUsageLimit;
    private Integer cpuUsageDuration;
    private Boolean serverCpuUsage;
    private Integer serverCpuUsageLimit;
    private Integer serverCpuUsageDuration;
    /**
     * The free memory and free space entries carry their unit in the Integer's name, MB or GB.
     * Nothing here converts one to the other, so a value sent in the wrong unit is stored
     * unchanged.
     */
    private Boolean serverFreeMemory;
    private Integer serverFreeMemoryBelowMB;
    private Boolean serverFreeSpace;
    private Integer serverFreeSpaceBelowGB;
    /**
     * nodeFreeSpace is its own entry, separate from serverFreeSpace, with its own switch and its
     * own GB value.
     */
    private Boolean nodeFreeSpace;
    private Integer nodeFreeSpaceBelowGB;
    /**
     * serverUnreachable, nodeUnreachable, userSessions, licenseUsage, licenseServerUnreachable and
     * messageExpires each pair a switch with a single Limit Integer.
     */
    private Boolean serverUnreachable;
    private Integer serverUnreachableLimit;
    /**
     * serverConnected and etxServerRestarted have no Integer partner. The same holds for
     * nodeReconnected, the two proxy crash flags, userAccountLocked and the license connection,
     * registration and init error flags; each is only a Boolean.
     */
    private Boolean serverConnected;
    private Boolean etxServerRestarted;
    private Boolean nodeUnreachable;
    private Integer nodeUnreachableLimit;
    private Boolean nodeReconnected;
    /**
     * proxyCrash and proxyManagerCrash are separate switches; setting one leaves the other as it
     * was.
     */
    private Boolean proxyCrash;
    private Boolean proxyManagerCrash;
    private Boolean userSessions;
    private Integer userSessionsLimit;
    private Boolean userAccountLocked;
    private Boolean licenseUsage;
    private Integer licenseUsageLimit;
    private Boolean licenseServerUnreachable;
    private Integer licenseServerUnreachableLimit;
    /**
     * These three license flags are plain switches, unlike licenseUsage and
     * licenseServerUnreachable above them, which each have a limit.
     */
    private Boolean licenseServerConnectionEstablished;
    private Boolean licenseMemberRegistered;
    private Boolean licenseInitError;
    private Boolean messageExpires;
    /**
     * No serialVersionUID is declared, so Java serialization computes one from the class shape,
     * and adding or removing a field here changes it.
     */
    private Integer messageExpiresLimit;

    /** Semicolon-separated email addresses. */
    private String recipients;

    /** From the global user notification settings, not from NtfSettings. */
    private Boolean userCanOverride;

    /**
     * The Boolean getters use the get prefix. Jackson applies its is-prefix rule only to primitive
     * boolean, so these get names are what expose each flag as a property.
     */
    public Boolean getCpuUsage() {
        return cpuUsage;
    }

    /**
     * A null argument is stored as null, not turned into false.
     */
    public void setCpuUsage(Boolean cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    /**
     * Returns the Integer object, so a caller unboxing it to int gets a NullPointerException when
     * the value is null.
     */
    public Integer getCpuUsageLimit() {
        return cpuUsageLimit;
    }

    public void setCpuUsageLimit(Integer cpuUsageLimit) {
        this.cpuUsageLimit = cpuUsageLimit;
    }

    public Integer getCpuUsageDuration() {
        return cpuUsageDuration;
    }

    public void setCpuUsageDuration(Integer cpuUsageDuration) {
        this.cpuUsageDuration = cpuUsageDuration;
    }

    public Boolean getServerCpuUsage() {
        return serverCpuUsage;
    }

    public void setServerCpuUsage(Boolean serverCpuUsage) {
        this.serverCpuUsage = serverCpuUsage;
    }

    public Integer getServerCpuUsageLimit() {
        return serverCpuUsageLimit;
    }

    public void setServerCpuUsageLimit(Integer serverCpuUsageLimit) {
        this.serverCpuUsageLimit = serverCpuUsageLimit;
    }

    public Integer getServerCpuUsageDuration() {
        return serverCpuUsageDuration;
    }

    public void setServerCpuUsageDuration(Integer serverCpuUsageDuration) {
        this.serverCpuUsageDuration = serverCpuUsageDuration;
    }

    public Boolean getServerFreeMemory() {
        return serverFreeMemory;
    }

    public void setServerFreeMemory(Boolean serverFreeMemory) {
        this.serverFreeMemory = serverFreeMemory;
    }

    public Integer getServerFreeMemoryBelowMB() {
        return serverFreeMemoryBelowMB;
    }

    public void setServerFreeMemoryBelowMB(Integer serverFreeMemoryBelowMB) {
        this.serverFreeMemoryBelowMB = serverFreeMemoryBelowMB;
    }

    public Boolean getServerFreeSpace() {
        return serverFreeSpace;
    }

    public void setServerFreeSpace(Boolean serverFreeSpace) {
        this.serverFreeSpace = serverFreeSpace;
    }

    public Integer getServerFreeSpaceBelowGB() {
        return serverFreeSpaceBelowGB;
    }

    public void setServerFreeSpaceBelowGB(Integer serverFreeSpaceBelowGB) {
        this.serverFreeSpaceBelowGB = serverFreeSpaceBelowGB;
    }

    public Boolean getNodeFreeSpace() {
        return nodeFreeSpace;
    }

    public void setNodeFreeSpace(Boolean nodeFreeSpace) {
        this.nodeFreeSpace = nodeFreeSpace;
    }

    public Integer getNodeFreeSpaceBelowGB() {
        return nodeFreeSpaceBelowGB;
    }

    public void setNodeFreeSpaceBelowGB(Integer nodeFreeSpaceBelowGB) {
        this.nodeFreeSpaceBelowGB = nodeFreeSpaceBelowGB;
    }

    public Boolean getServerUnreachable() {
        return serverUnreachable;
    }

    public void setServerUnreachable(Boolean serverUnreachable) {
        this.serverUnreachable = serverUnreachable;
    }

    public Integer getServerUnreachableLimit() {
        return serverUnreachableLimit;
    }

    public void setServerUnreachableLimit(Integer serverUnreachableLimit) {
        this.serverUnreachableLimit = serverUnreachableLimit;
    }

    public Boolean getServerConnected() {
        return serverConnected;
    }

    public void setServerConnected(Boolean serverConnected) {
        this.serverConnected = serverConnected;
    }

    public Boolean getEtxServerRestarted() {
        return etxServerRestarted;
    }

    public void setEtxServerRestarted(Boolean etxServerRestarted) {
        this.etxServerRestarted = etxServerRestarted;
    }

    public Boolean getNodeUnreachable() {
        return nodeUnreachable;
    }

    public void setNodeUnreachable(Boolean nodeUnreachable) {
        this.nodeUnreachable = nodeUnreachable;
    }

    public Integer getNodeUnreachableLimit() {
        return nodeUnreachableLimit;
    }

    public void setNodeUnreachableLimit(Integer nodeUnreachableLimit) {
        this.nodeUnreachableLimit = nodeUnreachableLimit;
    }

    public Boolean getNodeReconnected() {
        return nodeReconnected;
    }

    public void setNodeReconnected(Boolean nodeReconnected) {
        this.nodeReconnected = nodeReconnected;
    }

    public Boolean getProxyCrash() {
        return proxyCrash;
    }

    public void setProxyCrash(Boolean proxyCrash) {
        this.proxyCrash = proxyCrash;
    }

    public Boolean getProxyManagerCrash() {
        return proxyManagerCrash;
    }

    public void setProxyManagerCrash(Boolean proxyManagerCrash) {
        this.proxyManagerCrash = proxyManagerCrash;
    }

    public Boolean getUserSessions() {
        return userSessions;
    }

    public void setUserSessions(Boolean userSessions) {
        this.userSessions = userSessions;
    }

    public Integer getUserSessionsLimit() {
        return userSessionsLimit;
    }

    public void setUserSessionsLimit(Integer userSessionsLimit) {
        this.userSessionsLimit = userSessionsLimit;
    }

    public Boolean getUserAccountLocked() {
        return userAccountLocked;
    }

    public void setUserAccountLocked(Boolean userAccountLocked) {
        this.userAccountLocked = userAccountLocked;
    }

    public Boolean getLicenseUsage() {
        return licenseUsage;
    }

    public void setLicenseUsage(Boolean licenseUsage) {
        this.licenseUsage = licenseUsage;
    }

    public Integer getLicenseUsageLimit() {
        return licenseUsageLimit;
    }

    public void setLicenseUsageLimit(Integer licenseUsageLimit) {
        this.licenseUsageLimit = licenseUsageLimit;
    }

    public Boolean getLicenseServerUnreachable() {
        return licenseServerUnreachable;
    }

    public void setLicenseServerUnreachable(Boolean licenseServerUnreachable) {
        this.licenseServerUnreachable = licenseServerUnreachable;
    }

    public Integer getLicenseServerUnreachableLimit() {
        return licenseServerUnreachableLimit;
    }

    public void setLicenseServerUnreachableLimit(Integer licenseServerUnreachableLimit) {
        this.licenseServerUnreachableLimit = licenseServerUnreachableLimit;
    }

    public Boolean getLicenseServerConnectionEstablished() {
        return licenseServerConnectionEstablished;
    }

    public void setLicenseServerConnectionEstablished(Boolean licenseServerConnectionEstablished) {
        this.licenseServerConnectionEstablished = licenseServerConnectionEstablished;
    }

    public Boolean getLicenseMemberRegistered() {
        return licenseMemberRegistered;
    }

    public void setLicenseMemberRegistered(Boolean licenseMemberRegistered) {
        this.licenseMemberRegistered = licenseMemberRegistered;
    }

    public Boolean getLicenseInitError() {
        return licenseInitError;
    }

    public void setLicenseInitError(Boolean licenseInitError) {
        this.licenseInitError = licenseInitError;
    }

    public Boolean getMessageExpires() {
        return messageExpires;
    }

    public void setMessageExpires(Boolean messageExpires) {
        this.messageExpires = messageExpires;
    }

    public Integer getMessageExpiresLimit() {
        return messageExpiresLimit;
    }

    public void setMessageExpiresLimit(Integer messageExpiresLimit) {
        this.messageExpiresLimit = messageExpiresLimit;
    }

    /**
     * The recipient list stays one string; this bean neither splits it nor checks any address, so
     * an empty string and null are both kept as given.
     */
    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    /**
     * userCanOverride sits in this bean next to the admin switches and uses the same plain
     * accessors, but nothing ties its value to any switch here.
     */
    public Boolean getUserCanOverride() {
        return userCanOverride;
    }

    public void setUserCanOverride(Boolean userCanOverride) {
        this.userCanOverride = userCanOverride;
    }
}
