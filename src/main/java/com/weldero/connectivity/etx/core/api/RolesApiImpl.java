/*
 * Resolves roles for the security layer by reading them through the mapper and keeping the full
 * role list and single roles in CacheService. A role can be looked up by ETXID, by a string that
 * may be an id or a name, or by a Query whose filters set to "1" choose which extras are loaded.
 * The current user's role is taken from SecurityContext and reloaded through the cached lookup,
 * with a built Unknown or User role as a fallback. hasPermission combines the Unrestricted
 * permission, the ACL table in SecurityConfig and a settings switch for API key creation.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.cache.CacheService;
import com.weldero.connectivity.etx.core.config.SecurityConfig;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RolesApiImpl implements RolesApi {

    private static Logger logger = LoggerFactory.getLogger(RolesApiImpl.class);

    @Inject
    UserGroupsMapper mapper;
    
    /**
     * In the shown code, core is used only to read the API key setting in hasPermission.
     */
    @Inject
    EtxCore core;

    /**
     * @param filterRoles - "%" to return all roles.
     * @return - the cached roles; if none, will consult the db and cache the result.
     */
    public List<Role> getRoleList(String filterRoles) {
        List<Role> roles;
        // The cached list is returned only when it holds at least six roles. A missing or shorter
        // list is reloaded with permissions from the mapper and written back to the cache.
        roles = CacheService.getCachedRoles();
        if (roles != null) {
            if (roles.size() >= 6)
                return roles;
        }
        roles = mapper.getAllRoles();
        CacheService.addRolesToCache(roles);
        return roles;


    }

    @Override
    public List<Role> getRoles(boolean inclPerms) {
        List<Role> roles;
        // Goes straight to the mapper with no cache: getAllRoles when permissions are wanted,
        // getRolesOnly when they are not.
        if(inclPerms) {
            roles = mapper.getAllRoles();
        } else {
            roles = mapper.getRolesOnly();
        }
        return roles;
    }

    @Override
    public Role getRole(String role, boolean inclPerms) {

        Role r = null;
        ETXID roleId = null;
        try {
            // Any parse failure is swallowed and leaves roleId null, which sends the string to the
            // name lookups below. So a role name that is not a valid ETXID is still found by name.
            roleId = ETXID.fromString(role);
        } catch (Exception e) {}
        if (roleId != null) {
            if (inclPerms) {
                r = mapper.getRole(roleId);
            } else {
                r = mapper.getRoleOnly(roleId);
            }
        } else {
            // look up by name if the string wasn't a valid id
            if (inclPerms) {
                r = mapper.getRoleByName(role);
            } else {
                r = mapper.getRoleOnlyByName(role);
            }
        }

        return r;

    }

    @Override
    public Role getRole(ETXID roleId, Query q) {
        // A null query is treated as an empty one, so none of the filters match and only the bare
        // role is returned.
        if (q == null)
            q = new Query();
        Role r = mapper.getRoleOnly(roleId);
        if (r != null) {
            // allUsers takes precedence over totalUsers. When both are "1", only the user list is
            // loaded and the total is left unset.
            if ("1".equals(q.getFilter("allUsers")))
            {
                List<User> users = mapper.getRoleUsers(q);
                r.setUsers(users);
            } else
                if ("1".equals(q.getFilter("totalUsers"))) {
                    int totalUsers = mapper.countRoleUsers(roleId);
                    r.setTotalUsers(totalUsers);
                }

            // Loading permissions does not depend on the user filters above, so permissions and
            // users can be requested together.
            if ("1".equals(q.getFilter("allPermissions"))) {
                List<Role.IPermission> permissions = mapper.getPermissions(roleId);
                r.setPermissions(permissions);
            }
        }
        return r;
    }

    @Override
    public Role getRole(ETXID roleId) {
        // Cache-aside lookup: the cached role is returned as is, and on a miss the mapper result
        // is stored so the next lookup by the same id skips the database.
        Role role = CacheService.getCachedRole(roleId);
        if (role != null) {
            return role;
        }
        role = mapper.getRole(roleId);
        CacheService.addRoleToCache(role);
        return role;
    }

    @Override
    public Role getRole(String name) {
        // Searches the cached full role list instead of running a query by name.
        List<Role> roles = getRoleList("%");

        if (roles != null && StringUtils.isNotEmpty(name)) {
            for (Role role : roles) {
                // A role matches on its name or on its type name, both compared ignoring case, and
                // Unknown types are skipped. For example, "user" matches a role of type User even
                // when that role has a different display name.
                if (name.equalsIgnoreCase(role.getName()) ||  role.getType() != null && role.getType() != Role.Type.Unknown && name.equalsIgnoreCase(role.getType().name())) {
                    return role;
                }
            }
        }

        return null;
    }

    @Override
    public  Role getCurrentUserRole() {
        return getCurrentUserRole(true);
    }

    public Role getCurrentUserRole(boolean unknownIfNoRole) {
        Role r = SecurityContext.getCurrentUserRole();
        if (r != null) {
            // Only the id of the context role is used. The role is reloaded through the cached
            // getRole(ETXID), so the result carries the stored permissions; if that lookup finds
            // nothing, r becomes null and the fallback below applies.
            r = getRole(SecurityContext.getCurrentUserRole().getId());
        }
        if (r == null && unknownIfNoRole)
            r = new Role(Role.Type.Unknown.getId(),  Role.Type.Unknown.name(), new Role.IPermission[0]);
        return r;
    }

    @Override
    public boolean currentRoleIsUser() {
        // r is not null here, because getCurrentUserRole() asks for the Unknown fallback.
        Role r = getCurrentUserRole();
        return r.isUser();
    }

    @Override
    public Role getDefaultUserRole(boolean inclPerms) {
        // Three-step fallback: the role id from settings, then the built-in User type looked up by
        // its id as a string, then a User role built with no permissions.
        String roleId = CoreFactory.getInstance().getSettings().getDefaultUserRoleId();
        Role r = getRole(roleId, inclPerms);
        if (r == null)
            r = getRole(Role.Type.User.getId().toString(), inclPerms);
        if (r == null)
            r = new Role(Role.Type.User.getId(), Role.Type.User.name(), new Role.IPermission[0]);
        return r;
    }

    /**
     * Does this role have a given permission?
     * @param r
     * @param url
     * @return True if it is allowed or if the role is unrestricted
     */
    @Override
    public boolean hasPermission(Role r, String url) {
        if (r == null)
            return false;

        // Unrestricted is checked first and allows every URL before any ACL lookup.
        if (r.hasPermission(Permission.Unrestricted))
            return true;
        if (r.hasPermission(url, SecurityConfig.PERMISSION_ACLS)) {
            // For example, a user role allowed "post:/v2/apikeys" by the ACLs still needs
            // isAllowCreateApiKeys to be true; other roles and URLs pass on the ACL match alone.
            if(r.isUser() && "post:/v2/apikeys".equals(url)) {
                return core.getSettings().isAllowCreateApiKeys();
            }
           return true;
        }
        return false;
    }

}
