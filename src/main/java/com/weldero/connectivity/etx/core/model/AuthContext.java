package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * One sign-in attempt: the credentials, where it comes from, and for two-step sign-ins the node,
 * cookie and reply of the step being continued. The authenticator reports the outcome through
 * onAuthenticate, which callers override to act on it.
 */
public class AuthContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String password;
    private String remoteIP;
    private String sessionToken;
    private String authRequestFrom;
    private long authStartTime;
    private String authCookie;
    private String authReply;
    private ETXID nodeId;
    private boolean bOTDSloginredirect;
    private String storedUserContext;
    private String userToken;

    public AuthContext(String userName, String password, String remoteIP, String sessionToken, String authRequestFrom) {
        this.userName = userName;
        this.password = password;
        this.remoteIP = remoteIP;
        this.sessionToken = sessionToken;
        this.authRequestFrom = authRequestFrom;
    }

    /** Called once authentication ends, with the user token on success or null on failure. */
    public void onAuthenticate(String userToken) {
        this.userToken = userToken;
    }

    /** The user token of a successful authentication, null otherwise or before it ends. */
    public String getUserToken() {
        return userToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getAuthRequestFrom() {
        return authRequestFrom;
    }

    public void setAuthRequestFrom(String authRequestFrom) {
        this.authRequestFrom = authRequestFrom;
    }

    public long getAuthStartTime() {
        return authStartTime;
    }

    public void setAuthStartTime(long authStartTime) {
        this.authStartTime = authStartTime;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public void setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
    }

    public String getAuthReply() {
        return authReply;
    }

    public void setAuthReply(String authReply) {
        this.authReply = authReply;
    }

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isbOTDSloginredirect() {
        return bOTDSloginredirect;
    }

    public void setBOTDSloginredirect(boolean bOTDSloginredirect) {
        this.bOTDSloginredirect = bOTDSloginredirect;
    }

    public String getStoredUserContext() {
        return storedUserContext;
    }

    public void setStoredUserContext(String storedUserContext) {
        this.storedUserContext = storedUserContext;
    }
}
