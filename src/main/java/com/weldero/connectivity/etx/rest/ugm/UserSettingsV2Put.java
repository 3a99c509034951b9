/*
 * Update-body variant of the settings with the same duplicateProfile and viewGlobalProfile
 * handling as the Post variant. Each flag fills its related base setting only when that setting is
 * null.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public class UserSettingsV2Put extends UserSettingsV2 {

    @JsonIgnore
    private String id;

    @Override
    public Boolean getDuplicateProfile() {
        return duplicateProfile;
    }

    /**
     * The fallback copy runs only while copyPersonalProfile is null. A copyPersonalProfile value
     * set before this call is kept, and one set after it overwrites the copy.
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
     * Feeds viewGroupProfile under the same null-only rule.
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
