/*
 * Serializable holder for one license client site as the REST layer reports it. Every field is a
 * plain getter/setter pair with no logic. Unset object fields read back as null. The two primitive
 * fields default to 0 and false.
 */
package com.weldero.connectivity.etx.rest.license;

import com.weldero.connectivity.etx.core.model.AllocationType;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A license client site as the master license server sees it, filled from LicenseConsumer.
 */
public class LicenseConsumerV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;

    /**
     * Documented as a UUID like id, but the two identifiers are held separately and can differ.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String siteId;
    private String name;
    private String host;
    private String ipAddress;
    private String version;
    private AllocationType type;
    /**
     * Boxed Integer, so an allocation that was never set stays null, unlike usage, which reads 0
     * when unset.
     */
    private Integer allocated;
    private int usage;
    /**
     * Defaults to false until setConnected is called, so an unfilled bean reports the site as
     * disconnected.
     */
    private boolean connected;

    /**
     * The example documents the time as epoch milliseconds; the field stays null when no access
     * time was set.
     */
    @ApiModelProperty(example = "1636992723597")
    private Date lastAccessTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AllocationType getType() {
        return type;
    }

    public void setType(AllocationType type) {
        this.type = type;
    }

    public Integer getAllocated() {
        return allocated;
    }

    public void setAllocated(Integer allocated) {
        this.allocated = allocated;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    /**
     * Named getConnected rather than isConnected. Bean introspection still derives the property
     * name "connected" from it.
     */
    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Date getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(Date lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }
}
