/*
 * Request-body form of a user for updates. Its getters narrow role, userSettings and
 * userNotificationSettings to RoleV2Put, UserSettingsV2Put and UserNtfSettingsV2Put through
 * covariant overrides, so JSON under those names binds to the Put types. Bookkeeping fields are
 * declared here with @JsonIgnore, as in UserV2Post but without favoriteProfiles.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class UserV2Put extends UserV2 {

    @JsonIgnore
    private String id;
    @JsonIgnore
    private Boolean deleted;

    @JsonProperty("role")
    private RoleV2Put role;

    @JsonIgnore
    private Date created;

    @JsonIgnore
    private String token;

    @JsonIgnore
    private String externalKey;

    @JsonIgnore
    private Date lastLoginTime;

    @JsonIgnore
    private String lastLoginFrom;

    @JsonIgnore
    private Date currentLoginTime;

    @JsonIgnore
    private String currentLoginFrom;

    @JsonIgnore
    private Integer loginFailedCount;

    @JsonIgnore
    private String lastLoginFailedFrom;

    @JsonIgnore
    private Date lastLoginFailedTime;

    @JsonIgnore
    private Date lockedTime;

    @JsonIgnore
    List<GroupV2> groups;

    @JsonIgnore
    private int profiles;

    @JsonProperty("userSettings")
    private UserSettingsV2Put userSettings;

    @JsonProperty("userNotificationSettings")
    private UserNtfSettingsV2Put userNotificationSettings;

    //================GETTER SETTER=========================================================================//

    @Override
    public RoleV2Put getRole() {
        return role;
    }

    @Override
    @JsonIgnore
    public Date getCreated() {
        return created;
    }

    public void setRole(RoleV2Put role) {
        this.role = role;
    }

    /**
     * Covariant override returning the Put settings, whose duplicateProfile and viewGlobalProfile
     * setters fill missing copyPersonalProfile and viewGroupProfile values.
     */
    @Override
    public UserSettingsV2Put getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettingsV2Put userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    public UserNtfSettingsV2Put getUserNotificationSettings() {
        return userNotificationSettings;
    }

    public void setUserNotificationSettings(UserNtfSettingsV2Put userNotificationSettings) {
        this.userNotificationSettings = userNotificationSettings;
    }


}
