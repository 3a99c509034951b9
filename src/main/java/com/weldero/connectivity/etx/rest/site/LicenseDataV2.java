/*
 * Holds one license's id, type, description, version, count, start and end dates, days left, host
 * and allocation type, each through a plain getter and setter with no derived values. daysLeft is
 * stored as given, not computed from endDate.
 */
package com.weldero.connectivity.etx.rest.site;

import com.weldero.connectivity.etx.core.model.AllocationType;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * An installed license, filled from LicenseData.
 */
public class LicenseDataV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String type;
    private String description;
    private String version;
    /**
     * count and daysLeft are primitive int, so each reads as 0 when never set and can never be
     * null.
     */
    private int count;

    /**
     * Both dates keep the caller's Date object itself rather than a copy, so later changes to it
     * show here.
     */
    @ApiModelProperty(example = "1636992723597")
    private Date startDate;

    @ApiModelProperty(example = "1636992723597")
    private Date endDate;
    private int daysLeft;
    private String host;
    /**
     * AllocationType is a core model type used directly rather than a string, so its JSON form
     * follows that type's own mapping.
     */
    private AllocationType allocationType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    public void setAllocationType(AllocationType allocationType) {
        this.allocationType = allocationType;
    }
}
