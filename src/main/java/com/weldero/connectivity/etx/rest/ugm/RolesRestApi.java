/*
 * Wraps role lookups and changes for the REST layer. Each method is guarded by AllowOnlyWith,
 * listing an API role permission alongside ManageRoles. Reads go through core.roles() or a
 * filtered Query on core.users().getRoles. Writes build a Role from the v2 request with
 * ObjectConverter.toRole, set its id and save it through core.users().saveRole. Detail results are
 * converted with ObjectConverter.toRoleDetailV2.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RolesRestApi extends RestApi
{
    @AllowOnlyWith({Permission.APIRolesRead, Permission.ManageRoles})
    public List<Role> getRoles()
    {
        // The no-argument form passes false, the same as calling getRoles(false).
        return core.roles().getRoles(false);
    }

    @AllowOnlyWith({Permission.APIRolesRead, Permission.ManageRoles})
    public List<Role> getRoles(boolean inclPerm)
    {
        return core.roles().getRoles(inclPerm);
    }

    @AllowOnlyWith({Permission.APIRolesRead, Permission.ManageRoles})
    public List<Role> getRoles(String name, String permission)
    {
        Query q = new Query();
        // The same page size of 0 is used by GroupsRestApi.createGroupQuery.
        q.setPageSize(0);

        // A null or empty name adds no filter, so with neither argument the query has no filters.
        if (StringUtils.isNotEmpty(name))
        {
            q.setFilter("roleName",name);
        }

        if (StringUtils.isNotEmpty(permission))
        {
            q.setFilter("permission",permission);
        }

        QueryResult<Role> res = core.users().getRoles(q);

        return res.getData();
    }

    @AllowOnlyWith({Permission.APIRolesRead, Permission.ManageRoles})
    public Role getRoles( ETXID id )
    {
        return core.roles().getRole(id);
    }

    @AllowOnlyWith({Permission.APIRolesRead, Permission.ManageRoles})
    public RoleDetailV2 getRole( String id, boolean inclPerm )
    {
        return ObjectConverter.toRoleDetailV2( core.roles().getRole( id, inclPerm ) );
    }

    @AllowOnlyWith({Permission.APIRolesRead, Permission.ManageRoles})
    public RoleDetailV2 getRole( String id, Query q )
    {
        // Converts with ETXID.fromString rather than toETXID, unlike deleteRole.
        return ObjectConverter.toRoleDetailV2( core.roles().getRole( ETXID.fromString( id ), q) ) ;
    }

    @AllowOnlyWith({Permission.APIRolesCreate, Permission.ManageRoles})
    public RoleDetailV2 createRole( RoleV2Post create )
    {
        Role r = new Role();
        ObjectConverter.toRole( r, create, false );
        // Clears any id before saveRole, so the request cannot set the role id on create.
        r.setId( null );
        core.users().saveRole( r );
        // Converts the same Role instance that was passed to saveRole.
        return ObjectConverter.toRoleDetailV2( r );
    }

    @AllowOnlyWith({Permission.APIRolesUpdate, Permission.ManageRoles})
    public RoleDetailV2 updateRole( String id, RoleV2Put update )
    {
        Role r = new Role();
        ObjectConverter.toRole( r, update, false );
        // The id comes from the path string, converted by ETXID.fromString.
        r.setId( ETXID.fromString( id ) );
        core.users().saveRole( r );
        return ObjectConverter.toRoleDetailV2( r );
    }

    @AllowOnlyWith({Permission.APIRolesDelete, Permission.ManageRoles})
    public int deleteRole( String id )
    {
        ETXID roleId = toETXID( id, ApiErrors.invalidETXID );
        core.users().deleteRole( roleId );
        // Always returns 1 once deleteRole returns; deleteRole's own outcome is not used.
        return 1;
    }

}
