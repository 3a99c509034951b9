package com.weldero.connectivity.etx.core.model;

/**
 * Whether a role holds a permission.
 */
public enum PermissionStatus {
    enabled, disabled
}
