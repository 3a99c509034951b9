/*
 * Carries the parts read from a login token together with a State verdict on it; the constructor
 * sets all five values, and setters let each be changed later.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A decoded login token "&lt;version&gt;:&lt;expiry ms&gt;:&lt;user login&gt;:&lt;endpoint or domain&gt;" and whether
 * it can be used.
 */
public class DecodedLoginToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * State is kept beside the parsed parts, so a token whose parts were read can still be marked
     * expired, of a wrong version or otherwise unusable.
     */
    public enum State {
        UNKNOWN, VALID, INVALID_TOKEN, INVALID_VERSION, EXPIRED_TOKEN
    }

    private State state;
    private String version;
    /**
     * Expiry in milliseconds, taken from the token's second part; as a primitive long it is never
     * null, so an absent expiry cannot be told apart from 0.
     */
    private long expiry;
    private String userLogin;
    /**
     * Holds the token's last part, which may be an endpoint rather than a domain.
     */
    private String domain;

    public DecodedLoginToken(State state, String version, long expiry, String userLogin, String domain) {
        this.state = state;
        this.version = version;
        this.expiry = expiry;
        this.userLogin = userLogin;
        this.domain = domain;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
