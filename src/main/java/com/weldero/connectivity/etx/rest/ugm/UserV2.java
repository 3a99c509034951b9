/*
 * Holds the full user record: identity and contact fields, disabled and deleted flags, a nested
 * role, account timing and lockout values, a group list, a profile count, favorite profile ids and
 * two nested settings objects. Every property is a private field behind one plain getter and
 * setter, with no checks or derived values. Nested objects, lists and Dates are held by reference,
 * so the caller's object is the one stored. Jackson takes the JSON names from these accessors, so
 * renaming one renames its key.
 */
package com.weldero.connectivity.etx.rest.ugm;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Full user view, filled from User by ObjectConverter.toUserV2; role, groups and both settings
 * objects are converted separately. The Post and Put subclasses hide the read-only fields by
 * redeclaring them with @JsonIgnore, so no field here may carry @JsonProperty.
 */
public class UserV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String login;
    private String name;
    private String email;
    private String locale;
    private Boolean disabled;
    /**
     * deleted is stored separately from disabled, and the two flags are independent here.
     */
    private Boolean deleted;
    /**
     * role is the short RoleV2 view with only an id and a name, not the role with its permissions.
     */
    private RoleV2 role;

    /**
     * Each Date field keeps the caller's object; the example number only shapes the generated
     * docs.
     */
    @ApiModelProperty(example = "1636992723597")
    private Date created;

    @ApiModelProperty(example = "1636992723597")
    private Date lastLoginTime;
    /**
     * The "from" fields are plain strings with no format check, stored as given.
     */
    private String lastLoginFrom;

    @ApiModelProperty(example = "1636992723597")
    private Date currentLoginTime;
    private String currentLoginFrom;
    /**
     * loginFailedCount is an Integer, so it can be null when no count was set. profiles below, by
     * contrast, is a primitive int and reads 0 when unset.
     */
    private Integer loginFailedCount;
    private String lastLoginFailedFrom;

    @ApiModelProperty(example = "1636992723597")
    private Date lastLoginFailedTime;

    @ApiModelProperty(example = "1636992723597")
    private Date lockedTime;
    /**
     * accountLockedOut and lockedTime are set independently, and nothing here keeps them
     * consistent, so a true flag with a null time is possible.
     */
    private Boolean accountLockedOut;
    /**
     * groups uses the full GroupV2 type, while UserSimpleV2 lists GroupSimpleV2 references.
     */
    private List<GroupV2> groups;
    /**
     * profiles holds a number, not profile ids; the favorite ids are a separate string below and
     * are not checked against this count.
     */
    private int profiles;

    /** Comma-separated ids of the user's favorite profiles. */
    private String favoriteProfiles;
    /**
     * Both settings objects may be null, and their getters return the stored object itself.
     */
    private UserSettingsV2 userSettings;
    private UserNtfSettingsV2 userNotificationSettings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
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

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public RoleV2 getRole() {
        return role;
    }

    public void setRole(RoleV2 role) {
        this.role = role;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getLastLoginFrom() {
        return lastLoginFrom;
    }

    public void setLastLoginFrom(String lastLoginFrom) {
        this.lastLoginFrom = lastLoginFrom;
    }

    public Date getCurrentLoginTime() {
        return currentLoginTime;
    }

    public void setCurrentLoginTime(Date currentLoginTime) {
        this.currentLoginTime = currentLoginTime;
    }

    public String getCurrentLoginFrom() {
        return currentLoginFrom;
    }

    public void setCurrentLoginFrom(String currentLoginFrom) {
        this.currentLoginFrom = currentLoginFrom;
    }

    public Integer getLoginFailedCount() {
        return loginFailedCount;
    }

    public void setLoginFailedCount(Integer loginFailedCount) {
        this.loginFailedCount = loginFailedCount;
    }

    public String getLastLoginFailedFrom() {
        return lastLoginFailedFrom;
    }

    public void setLastLoginFailedFrom(String lastLoginFailedFrom) {
        this.lastLoginFailedFrom = lastLoginFailedFrom;
    }

    public Date getLastLoginFailedTime() {
        return lastLoginFailedTime;
    }

    public void setLastLoginFailedTime(Date lastLoginFailedTime) {
        this.lastLoginFailedTime = lastLoginFailedTime;
    }

    public Date getLockedTime() {
        return lockedTime;
    }

    public void setLockedTime(Date lockedTime) {
        this.lockedTime = lockedTime;
    }

    /**
     * A Boolean wrapper getter uses get, not is, because Jackson's is-prefix rule covers only
     * primitive boolean.
     */
    public Boolean getAccountLockedOut() {
        return accountLockedOut;
    }

    public void setAccountLockedOut(Boolean accountLockedOut) {
        this.accountLockedOut = accountLockedOut;
    }

    public List<GroupV2> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupV2> groups) {
        this.groups = groups;
    }

    public int getProfiles() {
        return profiles;
    }

    public void setProfiles(int profiles) {
        this.profiles = profiles;
    }

    public String getFavoriteProfiles() {
        return favoriteProfiles;
    }

    public void setFavoriteProfiles(String favoriteProfiles) {
        this.favoriteProfiles = favoriteProfiles;
    }

    public UserSettingsV2 getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettingsV2 userSettings) {
        this.userSettings = userSettings;
    }

    public UserNtfSettingsV2 getUserNotificationSettings() {
        return userNotificationSettings;
    }

    public void setUserNotificationSettings(UserNtfSettingsV2 userNotificationSettings) {
        this.userNotificationSettings = userNotificationSettings;
    }
}
