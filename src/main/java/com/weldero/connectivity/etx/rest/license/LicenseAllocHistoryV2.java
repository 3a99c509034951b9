/*
 * REST form of one license allocation history record, holding the site, user, node and profile
 * ids, the site and user names, the IP address, the allocated count and a timestamp.
 * LicenseServerRestApi fills it with BeanUtils.copyProperties from a core LicenseAllocHistory, and
 * the Swagger annotations give the id fields an example value.
 */
package com.weldero.connectivity.etx.rest.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.model.ETXID;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Because the class is Serializable, every field type, ETXID included, must also be serializable
 * for Java serialization to succeed.
 */
public class LicenseAllocHistoryV2 implements Serializable {
    @ApiModelProperty(example="12345678-1234-5678-1234-567812345678" )
    private ETXID siteId;
    @ApiModelProperty(example="12345678-1234-5678-1234-567812345678" )
    private ETXID userId;
    @JsonIgnore
    private ETXID userGroupId;
    @ApiModelProperty(example="12345678-1234-5678-1234-567812345678" )
    private ETXID nodeId;
    @JsonIgnore
    private ETXID nodeGroupId;
    @ApiModelProperty(example="12345678-1234-5678-1234-567812345678" )
    private ETXID profileId;

    private String siteName;
    private String userName;
    private String ipAddress;
    private int allocated;

    /**
     * Written and read as a string in this pattern: four-digit year, month and day, then 24-hour
     * time with milliseconds.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date dateTime;

    public ETXID getSiteId() {
        return siteId;
    }

    public void setSiteId(ETXID siteId) {
        this.siteId = siteId;
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public ETXID getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(ETXID userGroupId) {
        this.userGroupId = userGroupId;
    }

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    public ETXID getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(ETXID nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public ETXID getProfileId() {
        return profileId;
    }

    public void setProfileId(ETXID profileId) {
        this.profileId = profileId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getAllocated() {
        return allocated;
    }

    public void setAllocated(int allocated) {
        this.allocated = allocated;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
}
