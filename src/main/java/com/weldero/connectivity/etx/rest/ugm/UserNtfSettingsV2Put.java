/*
 * Notification settings for update requests. They redeclare userCanOverride as a @JsonIgnore
 * field, and the overridden accessors read and write that field instead of the parent's annotated
 * one.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * User notification properties used for updating.
 */
public class UserNtfSettingsV2Put extends UserNtfSettingsV2 {
    //userCanOverride
    @JsonIgnore
    private Boolean userCanOverride;

    @Override
    public Boolean getUserCanOverride() {
        return userCanOverride;
    }

    @Override
    public void setUserCanOverride(Boolean userCanOverride) {
        this.userCanOverride = userCanOverride;
    }
}
