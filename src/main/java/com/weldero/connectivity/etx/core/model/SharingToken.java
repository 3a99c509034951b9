/*
 * Carries the parts of a decoded join token as plain settable values. Nothing here decodes, checks
 * or combines them, so every field stays null until a caller sets it. Unlike the neighbouring
 * model classes, it does not implement Serializable.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * The parts of a decoded join token: session compact id, reason, owner, joining user and the
 * joiner's IP address.
 */
public class SharingToken {

    private String compactId;
    private String reason;
    private ETXID ownerId;
    private ETXID userId;
    /**
     * Kept as free text; no address format is enforced, and one form is not converted to another.
     */
    private String ipAddress;

    public String getCompactId() {
        return compactId;
    }

    public void setCompactId(String compactId) {
        this.compactId = compactId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public ETXID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(ETXID ownerId) {
        this.ownerId = ownerId;
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
