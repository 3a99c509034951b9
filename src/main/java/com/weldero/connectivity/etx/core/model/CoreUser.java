package com.weldero.connectivity.etx.core.model;

/**
 * A user with the "keep me signed in" data: the encrypted password kept for it and the token
 * series its stored tokens belong to.
 */
public class CoreUser extends User {

    private static final long serialVersionUID = 1L;

    private String securityToken;
    private String tokenSeries;

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getTokenSeries() {
        return tokenSeries;
    }

    public void setTokenSeries(String tokenSeries) {
        this.tokenSeries = tokenSeries;
    }
}
