/*
 * Read model for one session row, serialized to JSON by Jackson. Most values are stored and
 * returned unchanged, but several properties are computed in their getters. created comes from the
 * profile ID, node comes from the attached SimpleNode, and sharingState comes from
 * sharingStateValue. Each *Timestamp property writes its sibling date field again through
 * CustomDefaultTZDateSerializer. So one setter, such as setStart, feeds two JSON properties, start
 * and startTimestamp.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.rest.CustomDefaultTZDateSerializer;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * This model is used for help to compose the list of sessions
 */
public class SessionRecordV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String userId;

    private String userName;

    private String login;

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String profileId;

    private String profileName;

    /**
     * getCreated does not read this field and there is no setter; the created property is derived
     * from profileId instead.
     */
    @ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date created;
    private int display;
    private int status;

    // The sharingState property is served from sharingStateValue; this field is never read
    @SuppressWarnings("unused")
    private int sharingState;
    /**
     * Hidden from JSON; its value reaches clients only under the sharingState name.
     */
    @JsonIgnore
    private int sharingStateValue;
    private boolean connected;

    private String suspendDescription;
    private String ip;
    private String clientVersion;
    private String version;
    /**
     * getNode does not read this field and there is no setter; the node property comes from
     * simpleNode.
     */
    private String node;
    /**
     * Kept out of JSON as a whole; only its hostname is exposed, through getNode.
     */
    @JsonIgnore
    private SimpleNode simpleNode;
    /**
     * A primitive int reads 0 when never set. bandWidth and responseTime are boxed and stay null,
     * so a missing measurement can be told apart from zero.
     */
    private int cpu;
    private Double bandWidth;
    private Integer responseTime;

    @ApiModelProperty(example = "1636992723597")
    private Date currentTime;

    /**
     * The *Timestamp fields below have no setters, and their getters do not read them. Each getter
     * returns the matching plain field; for example, getCurrentTimestamp returns currentTime.
     */
    @ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date currentTimestamp;

    @ApiModelProperty(example = "1636992723597")
    private Date start;

    @ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date startTimestamp;

    @ApiModelProperty(example = "1636992723597")
    private Date lastSuspended;

    @ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date lastSuspendedTimestamp;

    @ApiModelProperty(example = "1636992723597")
    private Date timeIdleStarted;

    @ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date timeIdleStartedTimestamp;

    @ApiModelProperty(example = "1636992723597")
    private Date lastResume;

    @ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date lastResumeTimestamp;

    @ApiModelProperty(example = "1636992723597")
    private Date lastHang;

    @ApiModelProperty(example = "2021-11-15T16:21:11.148Z")
    private Date lastHangTimestamp;

    public String getSuspendDescription() {
        return suspendDescription;
    }

    public void setSuspendDescription(String suspendDescription) {
        this.suspendDescription = suspendDescription;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Computed from profileId, not from the created field. The ID string is parsed with
     * ETXID.fromString and converted with toDate, then written as text in yyyy-MM-dd HH:mm. A null
     * profileId gives null.
     */
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd HH:mm")
    public Date getCreated() {
        return profileId != null ? ETXID.fromString(profileId).toDate() : null;
    }

    public Integer getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Integer responseTime) {
        this.responseTime = responseTime;
    }

    public Date getTimeIdleStarted() {
        return timeIdleStarted;
    }

    public void setTimeIdleStarted(Date timeIdleStarted) {
        this.timeIdleStarted = timeIdleStarted;
    }

    /**
     * Same instant as timeIdleStarted; only the serializer differs, so setTimeIdleStarted changes
     * both properties.
     */
    @JsonSerialize(using = CustomDefaultTZDateSerializer.class)
    public Date getTimeIdleStartedTimestamp() {
        return timeIdleStarted;
    }

    @JsonSerialize(using = CustomDefaultTZDateSerializer.class)
    public Date getStartTimestamp() {
        return start;
    }

    @JsonSerialize(using = CustomDefaultTZDateSerializer.class)
    public Date getCurrentTimestamp() {
        return currentTime;
    }

    @JsonSerialize(using = CustomDefaultTZDateSerializer.class)
    public Date getLastSuspendedTimestamp() {
        return lastSuspended;
    }

    @JsonSerialize(using = CustomDefaultTZDateSerializer.class)
    public Date getLastHangTimestamp() {
        return lastHang;
    }

    @JsonSerialize(using = CustomDefaultTZDateSerializer.class)
    public Date getLastResumeTimestamp() {
        return lastResume;
    }

    public Date getLastResume() {
        return lastResume;
    }

    public void setLastResume(Date lastResume) {
        this.lastResume = lastResume;
    }

    public Date getLastHang() {
        return lastHang;
    }

    public void setLastHang(Date lastHang) {
        this.lastHang = lastHang;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the hostname of simpleNode, or an empty string when no node is attached;
     * setSimpleNode is how this value changes.
     */
    public String getNode() {
        return simpleNode != null ? simpleNode.getHostname() : "";
    }

    public SimpleNode getSimpleNode() {
        return simpleNode;
    }

    /**
     * Takes a SimpleNode, not the node string; it replaces the object whose hostname getNode
     * reports.
     */
    public void setSimpleNode(SimpleNode node) {
        simpleNode = node;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public int getCpu() {
        return cpu;
    }

    public void setCpu(int cpu) {
        this.cpu = cpu;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Also backs startTimestamp through getStartTimestamp.
     */
    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    public Date getLastSuspended() {
        return lastSuspended;
    }

    public void setLastSuspended(Date lastSuspended) {
        this.lastSuspended = lastSuspended;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Reports sharingStateValue, so JSON carries that value under the sharingState name.
     */
    public int getSharingState() {
        return sharingStateValue;
    }

    /**
     * Discards its argument, so a sharingState value arriving in JSON is dropped; only
     * setSharingStateValue changes what getSharingState returns.
     */
    public void setSharingState(int sharingState) {
        //Nothing to do
    }

    public int getSharingStateValue() {
        return sharingStateValue;
    }

    public void setSharingStateValue(int sharingStateValue) {
        this.sharingStateValue = sharingStateValue;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Double getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(Double bandWidth) {
        this.bandWidth = bandWidth;
    }
}
