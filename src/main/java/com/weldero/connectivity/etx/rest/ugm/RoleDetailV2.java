package com.weldero.connectivity.etx.rest.ugm;

import java.util.List;

/**
 * Role with every active permission and its status for this role.
 */
public class RoleDetailV2 extends RoleV2 {

    private List<PermissionV2> permissions;

    public List<PermissionV2> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<PermissionV2> permissions) {
        this.permissions = permissions;
    }
}
