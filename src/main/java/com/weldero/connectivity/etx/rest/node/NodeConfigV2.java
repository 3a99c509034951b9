/*
 * Holds a node's configuration as a serializable bean that Jackson reads and writes as JSON, with
 * a getter and setter pair for each property. Wrapper types such as Boolean and Integer let a
 * property stay null, so an omitted value can be told apart from false or zero. The uuid and
 * idProxy properties are hidden from JSON by @JsonIgnore but can still be read and set through
 * their accessors. NodeConfigV2Post extends this class, redeclaring some properties and hiding
 * more of them for request bodies.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.model.SettingsBase;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NodeConfigV2 implements Serializable {

    /**
     * The example value only shapes the Swagger documentation; nothing in this class checks the
     * format of id.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;

    /**
     * Starts as an empty map, so a fresh instance never returns null from getUndocFlags, though
     * setUndocFlags can still store null.
     */
    private Map<String, String> undocFlags = new HashMap<>();

    private Integer startingDisplay;

    private String sshCommand;
    private String kerberosLib;
    private String gssLib;

    private String hostOverrideServer;
    private String hostOverrideClient;

    private Boolean appScanAllowed;

    /**
     * Each limit flag pairs with a count field further down; this bean does not check that a count
     * is present or positive when its flag is true.
     */
    private Boolean limitTotalSessions;
    private Boolean limitSessionsPerUser;
    private Integer limitTotalSessionsNum;
    private Integer limitSessionsPerUserNum;
    private String notes;

    /**
     * The port is stored independently of this flag, and nothing here ties the two together.
     */
    private Boolean enableWebAdaptor;
    private Integer webAdaptorPort;

    /**
     * The array is stored and returned by reference, so changes made to the result of getServices
     * change this bean's state.
     */
    private SettingsBase.Service[] services;

    @JsonIgnore
    private String uuid;

    /**
     * Ignored by Jackson in the same way as uuid, so it never appears in request or response JSON.
     */
    @JsonIgnore
    private String idProxy;

    public Boolean getEnableWebAdaptor() {
        return enableWebAdaptor;
    }

    public void setEnableWebAdaptor(Boolean enableWebAdaptor) {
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

    public Boolean getLimitTotalSessions() {
        return limitTotalSessions;
    }

    public void setLimitTotalSessions(Boolean limitTotalSessions) {
        this.limitTotalSessions = limitTotalSessions;
    }

    public Boolean getLimitSessionsPerUser() {
        return limitSessionsPerUser;
    }

    public void setLimitSessionsPerUser(Boolean limitSessionsPerUser) {
        this.limitSessionsPerUser = limitSessionsPerUser;
    }

    public Integer getLimitTotalSessionsNum() {
        return limitTotalSessionsNum;
    }

    public void setLimitTotalSessionsNum(Integer limitTotalSessionsNum) {
        this.limitTotalSessionsNum = limitTotalSessionsNum;
    }

    public Integer getLimitSessionsPerUserNum() {
        return limitSessionsPerUserNum;
    }

    public void setLimitSessionsPerUserNum(Integer limitSessionsPerUserNum) {
        this.limitSessionsPerUserNum = limitSessionsPerUserNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live map rather than a copy, so callers that modify it change this bean.
     */
    public Map<String, String> getUndocFlags() {
        return undocFlags;
    }

    public void setUndocFlags(Map<String, String> undocFlags) {
        this.undocFlags = undocFlags;
    }

    public Integer getStartingDisplay() {
        return startingDisplay;
    }

    public void setStartingDisplay(Integer startingDisplay) {
        this.startingDisplay = startingDisplay;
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

    public String getHostOverrideServer() {
        return hostOverrideServer;
    }

    public void setHostOverrideServer(String hostOverrideServer) {
        this.hostOverrideServer = hostOverrideServer;
    }

    public String getHostOverrideClient() {
        return hostOverrideClient;
    }

    public void setHostOverrideClient(String hostOverrideClient) {
        this.hostOverrideClient = hostOverrideClient;
    }

    public Boolean getAppScanAllowed() {
        return appScanAllowed;
    }

    public void setAppScanAllowed(Boolean appScanAllowed) {
        this.appScanAllowed = appScanAllowed;
    }

    public SettingsBase.Service[] getServices() {
        return services;
    }

    public void setServices(SettingsBase.Service[] services) {
        this.services = services;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIdProxy() {
        return idProxy;
    }

    public void setIdProxy(String idProxy) {
        this.idProxy = idProxy;
    }

}
