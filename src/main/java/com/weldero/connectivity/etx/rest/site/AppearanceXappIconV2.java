/*
 * Holds one icon's id, two file URIs, the name of whoever added it, a numeric status and an update
 * time as a plain bean.
 */
package com.weldero.connectivity.etx.rest.site;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A profile icon of the site appearance; the file URIs carry the depot URL prefix.
 */
public class AppearanceXappIconV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    /**
     * The prefix is part of the stored string; nothing here adds or strips it.
     */
    private String fileuribig;
    private String fileurismall;
    private String addedby;
    /**
     * status is a primitive int, so it is never null and reads as 0 when never set.
     */
    private int status;

    @ApiModelProperty(example = "1636992723597")
    private Date updated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileuribig() {
        return fileuribig;
    }

    public void setFileuribig(String fileuribig) {
        this.fileuribig = fileuribig;
    }

    public String getFileurismall() {
        return fileurismall;
    }

    public void setFileurismall(String fileurismall) {
        this.fileurismall = fileurismall;
    }

    public String getAddedby() {
        return addedby;
    }

    public void setAddedby(String addedby) {
        this.addedby = addedby;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getUpdated() {
        return updated;
    }

    /**
     * setUpdated keeps the caller's Date object itself, so later changes to that object show here.
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
