/*
 * Request-body form of a user for creation. Its getters override those of UserV2 with covariant
 * return types, narrowing role, userSettings and userNotificationSettings to RoleV2Post,
 * UserSettingsV2Post and UserNtfSettingsV2Post. JSON under those names therefore binds to the Post
 * types. Login history, token, lock time, groups and counters are declared here with @JsonIgnore.
 * This class also declares favoriteProfiles, which UserV2Put lacks.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class UserV2Post extends UserV2 {

    @JsonIgnore
    private String id;
    @JsonIgnore
    private Boolean deleted;

    @JsonProperty("role")
    private RoleV2Post role;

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

    @JsonIgnore
    private String favoriteProfiles;

    @JsonProperty("userSettings")
    private UserSettingsV2Post userSettings;

    @JsonProperty("userNotificationSettings")
    private UserNtfSettingsV2Post userNotificationSettings;


    //================GETTER SETTER=========================================================================

    @Override
    @JsonIgnore
    public Date getCreated() {
        // Returns the created field declared in this class, and @JsonIgnore on the getter keeps
        // the creation date out of this type's JSON.
        return created;
    }

    @Override
    public RoleV2Post getRole() {
        return role;
    }

    public void setRole(RoleV2Post role) {
        this.role = role;
    }

    /**
     * Covariant override, so callers holding a UserV2Post get settings whose setters fill
     * copyPersonalProfile and viewGroupProfile from duplicateProfile and viewGlobalProfile.
     */
    @Override
    public UserSettingsV2Post getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettingsV2Post userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    public UserNtfSettingsV2Post getUserNotificationSettings() {
        return userNotificationSettings;
    }

    public void setUserNotificationSettings(UserNtfSettingsV2Post userNotificationSettings) {
        this.userNotificationSettings = userNotificationSettings;
    }
}
