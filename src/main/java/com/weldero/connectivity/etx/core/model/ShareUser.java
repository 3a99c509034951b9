package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A participant of a shared session: a registered user (id and login) or only an email address.
 */
public class ShareUser implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Participation state; val() is the stored code.
     */
    public enum State {
        NONE(0),
        INVITED(1),
        JOINED(2),
        DEPARTED(3),
        OWNER(4);

        private final int val;

        State(int val) {
            this.val = val;
        }

        public int val() {
            return val;
        }
    }

    /** Stored permission code of a participant who may only watch. */
    private static final String VIEW_ONLY = "V";
    /** Stored permission code of a participant who may take control. */
    private static final String FULL_CONTROL = "F";

    private ETXID id;
    private String login;
    private String name;
    private String email;
    private ETXID sessionId;
    private String token;
    private State state;
    private boolean viewOnly;
    private String permission;
    private boolean inControl;
    private boolean deleted;

    public ShareUser() {
    }

    public ShareUser(SimpleUser user, XSession session, State state) {
        this.id = user.getId();
        this.login = user.getLogin();
        this.name = user.getName();
        this.email = user.getEmail();
        this.sessionId = session.getId();
        this.state = state;
    }

    /**
     * Sets viewOnly from the stored permission code, when one was read.
     */
    public void applyViewOnly() {
        if (permission != null) {
            viewOnly = VIEW_ONLY.equals(permission);
        }
    }

    /**
     * Sets the stored permission code from viewOnly before saving; the sharing user himself always
     * keeps control.
     */
    public void applyPermission(ETXID currentUserId) {
        if (id != null && id.equals(currentUserId)) {
            viewOnly = false;
        }
        permission = viewOnly ? VIEW_ONLY : FULL_CONTROL;
    }

    public ETXID getId() {
        return id;
    }

    public void setId(ETXID id) {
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

    public ETXID getSessionId() {
        return sessionId;
    }

    public void setSessionId(ETXID sessionId) {
        this.sessionId = sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    /**
     * Null keeps the current value.
     */
    public void setViewOnly(Boolean viewOnly) {
        if (viewOnly != null) {
            this.viewOnly = viewOnly;
        }
    }

    /**
     * Stored permission code: "V" view only, "F" may take control.
     */
    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * True for the participant currently in control of the session.
     */
    public boolean isInControl() {
        return inControl;
    }

    public void setInControl(boolean inControl) {
        this.inControl = inControl;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
