package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A stored "keep me signed in" token of a user; oldToken is the value a refresh replaces.
 */
public class UserToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID userId;
    private String token;
    private String oldToken;

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOldToken() {
        return oldToken;
    }

    public void setOldToken(String oldToken) {
        this.oldToken = oldToken;
    }
}
