/*
 * Describes one user a session is shared with. Jackson fills and writes it, renames state to
 * status in JSON and hides permission.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.weldero.connectivity.etx.core.model.ShareUser;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * DTO for managing users that can share the session
 */
public class ShareUserV2 implements Serializable {

    private String name;
    private String email;
    private Boolean viewOnly;

    /**
     * Excluded from JSON; it is set and read only through its Java accessors.
     */
    @JsonIgnore
    private String permission;

    @JsonProperty("status")
    @ApiModelProperty(name = "status")
    private ShareUser.State state;

    /**
     * The no-argument constructor lets Jackson create the object before calling setters.
     */
    public ShareUserV2() {
        // Empty Constructor
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    /**
     * A null state passes the DEPARTED check and comes back as null. The stored value is left
     * untouched, so getState can differ from what setState last received.
     */
    public ShareUser.State getState() {
        // A "DEPARTED" user is reported as "INVITED"
        return state != ShareUser.State.DEPARTED ? state : ShareUser.State.INVITED;
    }
    public void setState(ShareUser.State state) {
        this.state = state;
    }
    public Boolean isViewOnly() {
        return viewOnly;
    }
    public void setViewOnly(Boolean viewOnly) {
        this.viewOnly = viewOnly;
    }
    public String getPermission() {
        return permission;
    }
    public void setPermission(String permission) {
        this.permission = permission;
    }
}
