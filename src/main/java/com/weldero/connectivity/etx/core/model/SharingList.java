/*
 * Adds an owner id and a creation date to the inherited id and name. Both are plain fields with no
 * checks, so either may be null until set.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * A user's saved list of people to share sessions with.
 */
public class SharingList extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private ETXID ownerId;
    /**
     * The getter returns this same mutable Date object rather than a copy, so changes to it show
     * up here.
     */
    private Date created;

    public ETXID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(ETXID ownerId) {
        this.ownerId = ownerId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
