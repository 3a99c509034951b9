/*
 * Request-body variant of the settings that gives duplicateProfile and viewGlobalProfile their own
 * JSON-visible fields. Each one also fills a related base setting that was left null.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public class UserSettingsV2Post extends  UserSettingsV2{

    @JsonIgnore
    private String id;

    @Override
    public Boolean getDuplicateProfile() {
        return duplicateProfile;
    }

    /**
     * Copies into copyPersonalProfile only while that is null, so an explicit non-null
     * copyPersonalProfile wins whichever setter runs first.
     */
    @Override
    public void setDuplicateProfile(Boolean duplicateProfile) {
        this.duplicateProfile = duplicateProfile;
        if (getCopyPersonalProfile() == null) {
            setCopyPersonalProfile(duplicateProfile);
        }
    }

    @ApiModelProperty(name = "duplicateProfile")
    @JsonProperty("duplicateProfile")
    private Boolean duplicateProfile;

    @Override
    public Boolean getViewGlobalProfile() {
        return viewGlobalProfile;
    }

    /**
     * Same rule as setDuplicateProfile, feeding viewGroupProfile.
     */
    @Override
    public void setViewGlobalProfile(Boolean viewGlobalProfile) {
        this.viewGlobalProfile = viewGlobalProfile;
        if (getViewGroupProfile() == null) {
            setViewGroupProfile(viewGlobalProfile);
        }

    }

    @ApiModelProperty(name = "viewGlobalProfile")
    @JsonProperty("viewGlobalProfile")
    private Boolean viewGlobalProfile;

}
