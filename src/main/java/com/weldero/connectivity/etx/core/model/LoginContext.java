/*
 * Carries the sign-in details of one user session as a plain serializable bean. It holds two
 * time-and-origin pairs, one for the sign-in in progress and one for the sign-in before it, plus
 * the stay-signed-in flag.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The sign-in of a user session: who signed in, whether to stay signed in, and the current and previous sign-in time and origin.
 */
public class LoginContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userLogin;
    /**
     * Starts false, so a new context does not keep the user signed in until it is set.
     */
    private boolean keepSigned;
    private Date currentLoginTime;
    private String currentLoginFrom;
    /**
     * Null until set. Nothing in this class moves the current pair into the last pair; callers
     * fill each pair themselves.
     */
    private Date lastLoginTime;
    private String lastLoginFrom;

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public boolean isKeepSigned() {
        return keepSigned;
    }

    public void setKeepSigned(boolean keepSigned) {
        this.keepSigned = keepSigned;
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
}
