package com.weldero.connectivity.etx.core.model;

/**
 * The value one session holds for a dynamic attribute, with the session and its owner.
 */
public class XSessionDynamicAttribute {

    private XSession session;
    private User user;
    private int intValue;

    public XSession getSession() {
        return session;
    }

    public User getUser() {
        return user;
    }

    public int getIntValue() {
        return intValue;
    }
}
