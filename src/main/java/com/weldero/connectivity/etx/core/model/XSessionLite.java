/*
 * Carries a session's id, display string, active and suspended flags and owner id as plain
 * properties with no logic between them. The two flags are set separately, and nothing here
 * derives one from the other or keeps them consistent.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The short form of a session in the simple session list.
 */
public class XSessionLite implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID id;
    private String display;
    private boolean active;
    private boolean suspended;
    private ETXID ownerId;

    public ETXID getId() {
        return id;
    }

    public void setId(ETXID id) {
        this.id = id;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public ETXID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(ETXID ownerId) {
        this.ownerId = ownerId;
    }
}
