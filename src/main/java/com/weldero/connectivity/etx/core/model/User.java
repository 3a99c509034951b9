/*
 * Extends SimpleUser with a role, sign-in and failure history, lock time, group membership and
 * settings. It also carries a Context that tells the save or creation code how to treat the user.
 * The role can be held as a full Role object or only as its id, and getRoleId picks between the
 * two. Settings appear both as raw UserSetting rows and as built UserSettings and UserNtfSettings
 * objects. This class does not convert between those forms, so whoever fills one keeps the others
 * in step.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A user with its role, sign-in history, lock state, groups and settings. userSettingsList holds
 * the raw settings rows a query returns.
 */
public class User extends SimpleUser {

    private static final long serialVersionUID = 1L;

    /** How a save or creation of the user is done. */
    public static class Context implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The three flags are false in a new Context, so by default a save is done as if the user
         * has not signed in and errors are thrown.
         */
        private boolean authenticated;
        private boolean silentError;
        private boolean allowChangeLogin;

        /** The user has signed in (as opposed to being created by an administrator). */
        public boolean isAuthenticated() {
            return authenticated;
        }

        public void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        /** Errors are only logged instead of thrown. */
        public boolean isSilentError() {
            return silentError;
        }

        public void setSilentError(boolean silentError) {
            this.silentError = silentError;
        }

        public boolean isAllowChangeLogin() {
            return allowChangeLogin;
        }

        public void setAllowChangeLogin(boolean allowChangeLogin) {
            this.allowChangeLogin = allowChangeLogin;
        }
    }

    private String uniqueName;
    private String externalKey;
    private Role role;
    private String token;
    private Date created;
    private Date lastLoginTime;
    private String lastLoginFrom;
    private Date currentLoginTime;
    private String currentLoginFrom;
    /**
     * A boxed Integer that starts at 0 for a new user. setLoginFailedCount accepts null, and
     * unboxing a null value throws NullPointerException.
     */
    private Integer loginFailedCount = 0;
    private String lastLoginFailedFrom;
    private Date lastLoginFailedTime;
    private Date lockedTime;
    private int profiles;
    /**
     * Stays null until set, unlike userSettingsList, which starts as an empty list.
     */
    private List<Group> groups;
    /**
     * Starts empty so rows can be added to a new user directly. The setter may still replace the
     * list with null.
     */
    private List<UserSetting> userSettingsList = new ArrayList<>();
    private UserSettings userSettings;
    private UserNtfSettings userNotificationSettings;
    private ETXID roleId;
    /**
     * Each User gets its own Context. There is no setter, so callers change the flags on the
     * object that getContext returns.
     */
    private Context context = new Context();

    public User() {
    }

    /**
     * Sets only the inherited login, name and email. The id, role and all other fields keep their
     * defaults.
     */
    public User(String login, String name, String email) {
        setLogin(login);
        setName(name);
        setEmail(email);
    }

    /**
     * Jackson leaves the Context out of the JSON it writes.
     */
    @JsonIgnore
    public Context getContext() {
        return context;
    }

    /** The role id set, else the id of the role. */
    public ETXID getRoleId() {
        // An explicit roleId wins even when role names another. For example, roleId A with role B
        // gives A, a null roleId with role B gives B's id, and both null give null.
        return roleId != null ? roleId : role != null ? role.getId() : null;
    }

    public void setRoleId(ETXID roleId) {
        this.roleId = roleId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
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

    public int getProfiles() {
        return profiles;
    }

    public void setProfiles(int profiles) {
        this.profiles = profiles;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public List<UserSetting> getUserSettingsList() {
        return userSettingsList;
    }

    public void setUserSettingsList(List<UserSetting> userSettingsList) {
        this.userSettingsList = userSettingsList;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public UserNtfSettings getUserNotificationSettings() {
        return userNotificationSettings;
    }

    public void setUserNotificationSettings(UserNtfSettings userNotificationSettings) {
        this.userNotificationSettings = userNotificationSettings;
    }
}
