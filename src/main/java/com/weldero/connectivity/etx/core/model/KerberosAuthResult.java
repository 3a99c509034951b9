/*
 * Collects what one step of accepting a Kerberos ticket produced. type starts as Success and other
 * ResultType values mark continued negotiation or where acceptance stopped, with errormessage
 * holding any failure text and outToken the token to return. getUserName derives the short login
 * from clientName, and user holds the matching account.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The outcome of accepting a client's Kerberos ticket: the client principal, the delegated
 * credential, a token to send back while negotiating, and the matching user.
 */
public class KerberosAuthResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ResultType {
        Success, StillNegotiating, NoDelegate, GetDelegateError, GSSContextError, LoginContextError
    }

    /**
     * Starts as Success, so a result nobody changes reports success.
     */
    private ResultType type = ResultType.Success;
    private String clientName;
    /**
     * Delegated credential as raw bytes, stored by reference.
     */
    private byte[] delegate;
    private byte[] outToken;
    private String errormessage;
    private User user;

    /** The client principal without its realm: "jdoe@EXAMPLE.COM" gives "jdoe". */
    public String getUserName() {
        if (clientName == null) {
            return null;
        }
        int at = clientName.indexOf('@');
        // With no '@' the whole name is returned; only the first '@' counts, so "a@b@C" gives "a",
        // and a leading '@' gives an empty name.
        return at < 0 ? clientName : clientName.substring(0, at);
    }

    public ResultType getType() {
        return type;
    }

    public void setType(ResultType type) {
        this.type = type;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public byte[] getDelegate() {
        return delegate;
    }

    public void setDelegate(byte[] delegate) {
        this.delegate = delegate;
    }

    public byte[] getOutToken() {
        return outToken;
    }

    public void setOutToken(byte[] outToken) {
        this.outToken = outToken;
    }

    public String getErrormessage() {
        return errormessage;
    }

    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
