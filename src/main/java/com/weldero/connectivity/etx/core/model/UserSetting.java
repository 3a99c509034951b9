/*
 * Carries one stored user setting row: the owning user, the key name, its text value and a locked
 * flag. The three-argument constructor delegates to the four-argument one with locked false.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * One row of user_settings; a locked row cannot be overridden by the user.
 */
public class UserSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID userId;
    private String name;
    private String value;
    /**
     * When true the user cannot override this row; rows built without the flag start unlocked.
     */
    private boolean locked;

    /**
     * Leaves every reference field null and locked false; callers fill it through the setters.
     */
    public UserSetting() {
    }

    public UserSetting(ETXID userId, String name, String value) {
        this(userId, name, value, false);
    }

    public UserSetting(ETXID userId, String name, String value, boolean locked) {
        this.userId = userId;
        this.name = name;
        this.value = value;
        this.locked = locked;
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
