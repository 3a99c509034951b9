package com.weldero.connectivity.etx.core.model;

/**
 * Base of the per-user settings, stored as "Class.field" rows of user_settings. applyToGroupID,
 * when set, saves the settings for every member of that group; forNewUser saves them without an
 * audit record.
 */
public class UserSettingsBase extends SettingsBase {

    private static final long serialVersionUID = 1L;

    private ETXID userId;
    private ETXID applyToGroupID;
    private boolean forNewUser;

    public UserSettingsBase() {
    }

    protected UserSettingsBase(Service... services) {
        super(services);
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public ETXID getApplyToGroupID() {
        return applyToGroupID;
    }

    public void setApplyToGroupID(ETXID applyToGroupID) {
        this.applyToGroupID = applyToGroupID;
    }

    public boolean isForNewUser() {
        return forNewUser;
    }

    public void setForNewUser(boolean forNewUser) {
        this.forNewUser = forNewUser;
    }
}
