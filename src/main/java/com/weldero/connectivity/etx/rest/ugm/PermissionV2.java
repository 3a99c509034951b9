/*
 * Pairs a permission name string with a PermissionStatus value, each stored and returned as given.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.weldero.connectivity.etx.core.model.PermissionStatus;

import java.io.Serializable;

/**
 * A permission name with its status in a role.
 */
public class PermissionV2 implements Serializable {

    private String name;
    /**
     * Uses the core PermissionStatus type directly, and the status can be null when none is set.
     */
    private PermissionStatus status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PermissionStatus getStatus() {
        return status;
    }

    public void setStatus(PermissionStatus status) {
        this.status = status;
    }
}
