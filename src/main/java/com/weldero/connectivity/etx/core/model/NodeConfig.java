/*
 * Holds one node's settings as plain fields, each marked @PropertyMapOp, next to the undocumented
 * flags inherited from ExtendedSettings. A new node's values come from init(), and the fields
 * init() leaves alone (host overrides, SSH command, libraries, notes) stay null until a setter
 * fills them. Each session limit is a switch plus a count, and the count is kept while the switch
 * is off. equals compares the id from the superclass, every field and getUndocFlags(). hashCode
 * mixes only the id and four fields, so two configs that differ only in, say, notes share a hash
 * code but are not equal.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Objects;

/**
 * Settings of one node, stored as key/value rows of the node, with the node's undocumented flags.
 * Two configs are equal when every setting and flag is.
 */
public class NodeConfig extends ExtendedSettings {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed fields such as this Integer read null until init() or a setter fills them, while
     * primitive fields like appScanAllowed read false until set.
     */
    @PropertyMapOp
    private Integer startingDisplay;
    @PropertyMapOp
    private String hostOverrideServer;
    @PropertyMapOp
    private String hostOverrideClient;
    @PropertyMapOp
    private String sshCommand;
    @PropertyMapOp
    private String kerberosLib;
    @PropertyMapOp
    private String gssLib;
    @PropertyMapOp
    private boolean appScanAllowed;
    /**
     * The switch and its count are separate fields, and nothing in this class checks the count
     * against the switch or keeps it positive.
     */
    @PropertyMapOp
    private Boolean limitTotalSessions;
    @PropertyMapOp
    private Integer limitTotalSessionsNum;
    @PropertyMapOp
    private Boolean limitSessionsPerUser;
    @PropertyMapOp
    private Integer limitSessionsPerUserNum;
    @PropertyMapOp
    private boolean enableWebAdaptor;
    @PropertyMapOp
    private Integer webAdaptorPort;
    @PropertyMapOp
    private String notes;

    /**
     * Sets the defaults of a new node: X displays from 1, no session limits (limits of 1 when
     * switched on), web adaptor off on its default port, no application scanning.
     */
    public void init() {
        // Only these eight fields get defaults, and calling init() again resets them while leaving
        // the string fields untouched.
        startingDisplay = 1;
        appScanAllowed = false;
        limitTotalSessions = false;
        limitTotalSessionsNum = 1;
        limitSessionsPerUser = false;
        limitSessionsPerUserNum = 1;
        enableWebAdaptor = false;
        webAdaptorPort = 0;
    }

    /**
     * Start of the undoc flag keys of a group, e.g. "auth." gives "undoc.auth.".
     */
    public String getKeyPrefix(String prefix) {
        // The prefix is joined by plain concatenation, so a null prefix yields UNDOC_PREFIX
        // followed by the text "null".
        return UNDOC_PREFIX + prefix;
    }

    /**
     * First X display number the node hands out.
     */
    public Integer getStartingDisplay() {
        return startingDisplay;
    }

    public void setStartingDisplay(Integer startingDisplay) {
        this.startingDisplay = startingDisplay;
    }

    /**
     * Host the server connects to instead of the node's hostname.
     */
    public String getHostOverrideServer() {
        return hostOverrideServer;
    }

    public void setHostOverrideServer(String hostOverrideServer) {
        this.hostOverrideServer = hostOverrideServer;
    }

    /**
     * Host the clients connect to instead of the node's hostname.
     */
    public String getHostOverrideClient() {
        return hostOverrideClient;
    }

    public void setHostOverrideClient(String hostOverrideClient) {
        this.hostOverrideClient = hostOverrideClient;
    }

    public String getSshCommand() {
        return sshCommand;
    }

    public void setSshCommand(String sshCommand) {
        this.sshCommand = sshCommand;
    }

    public String getKerberosLib() {
        return kerberosLib;
    }

    public void setKerberosLib(String kerberosLib) {
        this.kerberosLib = kerberosLib;
    }

    public String getGssLib() {
        return gssLib;
    }

    public void setGssLib(String gssLib) {
        this.gssLib = gssLib;
    }

    public boolean isAppScanAllowed() {
        return appScanAllowed;
    }

    public void setAppScanAllowed(boolean appScanAllowed) {
        this.appScanAllowed = appScanAllowed;
    }

    /**
     * Returns the boxed value as stored, so unboxing it in a condition throws NullPointerException
     * when init() was never called and nothing set it.
     */
    public Boolean getLimitTotalSessions() {
        return limitTotalSessions;
    }

    public void setLimitTotalSessions(Boolean limitTotalSessions) {
        this.limitTotalSessions = limitTotalSessions;
    }

    public Integer getLimitTotalSessionsNum() {
        return limitTotalSessionsNum;
    }

    public void setLimitTotalSessionsNum(Integer limitTotalSessionsNum) {
        this.limitTotalSessionsNum = limitTotalSessionsNum;
    }

    public Boolean getLimitSessionsPerUser() {
        return limitSessionsPerUser;
    }

    public void setLimitSessionsPerUser(Boolean limitSessionsPerUser) {
        this.limitSessionsPerUser = limitSessionsPerUser;
    }

    public Integer getLimitSessionsPerUserNum() {
        return limitSessionsPerUserNum;
    }

    public void setLimitSessionsPerUserNum(Integer limitSessionsPerUserNum) {
        this.limitSessionsPerUserNum = limitSessionsPerUserNum;
    }

    public boolean isEnableWebAdaptor() {
        return enableWebAdaptor;
    }

    public void setEnableWebAdaptor(boolean enableWebAdaptor) {
        this.enableWebAdaptor = enableWebAdaptor;
    }

    public Integer getWebAdaptorPort() {
        return webAdaptorPort;
    }

    public void setWebAdaptorPort(Integer webAdaptorPort) {
        this.webAdaptorPort = webAdaptorPort;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check uses instanceof rather than comparing classes, so an instance of a NodeConfig
        // subclass passes it.
        if (!(o instanceof NodeConfig)) {
            return false;
        }
        NodeConfig c = (NodeConfig) o;
        // Objects.equals lets two null values match, the two primitive switches use ==, and the id
        // comes from getId() of the superclass, so two configs with null ids and the same settings
        // are equal.
        return Objects.equals(getId(), c.getId()) && Objects.equals(startingDisplay, c.startingDisplay)
                && Objects.equals(hostOverrideServer, c.hostOverrideServer)
                && Objects.equals(hostOverrideClient, c.hostOverrideClient)
                && Objects.equals(sshCommand, c.sshCommand) && Objects.equals(kerberosLib, c.kerberosLib)
                && Objects.equals(gssLib, c.gssLib) && appScanAllowed == c.appScanAllowed
                && Objects.equals(limitTotalSessions, c.limitTotalSessions)
                && Objects.equals(limitTotalSessionsNum, c.limitTotalSessionsNum)
                && Objects.equals(limitSessionsPerUser, c.limitSessionsPerUser)
                && Objects.equals(limitSessionsPerUserNum, c.limitSessionsPerUserNum)
                && enableWebAdaptor == c.enableWebAdaptor && Objects.equals(webAdaptorPort, c.webAdaptorPort)
                && Objects.equals(notes, c.notes) && Objects.equals(getUndocFlags(), c.getUndocFlags());
    }

    @Override
    public int hashCode() {
        // Every value hashed here is also compared in equals, so equal configs always get the same
        // hash, while the other settings and the undoc flags leave the hash unchanged.
        return Objects.hash(getId(), startingDisplay, hostOverrideServer, hostOverrideClient, webAdaptorPort);
    }
}
