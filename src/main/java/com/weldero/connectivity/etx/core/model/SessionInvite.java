package com.weldero.connectivity.etx.core.model;

/**
 * An invitation to a shared session, found by its token.
 */
public class SessionInvite {

    private ETXID sessionId;
    private String token;

    public ETXID getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }
}
