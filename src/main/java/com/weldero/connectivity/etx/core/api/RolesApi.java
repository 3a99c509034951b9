/*
 * Declares role lookups by name or ETXID, optionally with permissions, the current user's role,
 * the default user role, and a check of a role against a URL string.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;

import java.util.List;

/**
 * Roles and permissions.
 */
public interface RolesApi {

    List<Role> getRoles(boolean inclPerms);

    Role getRole(String role, boolean inclPerms);

    Role getRole(ETXID roleId, Query q);

    Role getRole(ETXID roleId);

    Role getRole(String name);

    Role getCurrentUserRole();

    boolean currentRoleIsUser();

    Role getDefaultUserRole(boolean inclPerms);

    boolean hasPermission(Role r, String url);
}
