/*
 * Access row bean whose user, session, token and state are fixed by the constructor; the two
 * update flags are set afterwards to choose which columns an update writes.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * A user's access row for a shared session. The update flags choose which of state and token an
 * update writes.
 */
public class SessionAccess {

    private ETXID userId;
    private ETXID sessionId;
    private String token;
    private ShareUser.State state;
    private boolean updateState;
    private boolean updateToken;

    /**
     * Leaves every field null and both flags false; there are no setters for the ids, token and
     * state, so such an instance can only carry flags.
     */
    public SessionAccess() {
    }

    /**
     * Both update flags start false, so an update writes neither state nor token until
     * setUpdateState or setUpdateToken is called.
     */
    public SessionAccess(ETXID userId, ETXID sessionId, String token, ShareUser.State state) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.token = token;
        this.state = state;
    }

    public ETXID getUserId() {
        return userId;
    }

    public ETXID getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public ShareUser.State getState() {
        return state;
    }

    public boolean isUpdateState() {
        return updateState;
    }

    public void setUpdateState(boolean updateState) {
        this.updateState = updateState;
    }

    public boolean isUpdateToken() {
        return updateToken;
    }

    public void setUpdateToken(boolean updateToken) {
        this.updateToken = updateToken;
    }
}
