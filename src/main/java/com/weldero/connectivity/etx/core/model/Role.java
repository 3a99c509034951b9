package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named set of permissions given to users. The built-in roles have fixed ids; other roles are
 * of type Unknown.
 */
public class Role extends NamedEntity {

    private static final long serialVersionUID = 1L;

    /** The built-in roles. */
    public enum Type {
        User("User", "c0000000001"),
        AdminReadOnly("Administrator Read-Only", "c0000000002"),
        SessionManager("Session Manager", "c0000000003"),
        TechnicalSupport("Technical Support", "c0000000004"),
        AdminFullAccess("Administrator Full Access", "c0000000005"),
        BuiltinAdmin("Built-in Administrator", "c0000000006"),
        Unknown("Unknown", "c0000000000");

        private final String name;
        private final ETXID id;

        Type(String name, String idSuffix) {
            this.name = name;
            this.id = ETXID.fromString("1e8dc82a-596f-623c-8bc5-" + idSuffix + "0");
        }

        public ETXID getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** Whether users may be given this role. */
        public boolean isAssignable() {
            return this != BuiltinAdmin && this != Unknown;
        }

        /** The type named (by type or display name, ignoring case), Unknown when none is. */
        public static Type parse(String name) {
            for (Type t : values()) {
                if (t.name().equalsIgnoreCase(name) || t.name.equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return Unknown;
        }

        /** The built-in role with this id, Unknown for any other id. */
        public static Type fromId(ETXID id) {
            for (Type t : values()) {
                if (t.id.equals(id)) {
                    return t;
                }
            }
            return Unknown;
        }
    }

    /** A permission of a role and whether it is on. */
    public interface IPermission {

        Permission get();

        boolean isActive();
    }

    /** A stored permission row: its name and whether it is on. */
    public static class PermissionEntity implements IPermission, Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private boolean active;

        public PermissionEntity() {
        }

        public PermissionEntity(String name, boolean active) {
            this.name = name;
            this.active = active;
        }

        @Override
        public Permission get() {
            return Permission.parse(name);
        }

        @Override
        public boolean isActive() {
            return active;
        }

        public String getName() {
            return name;
        }
    }

    private Type type;
    private List<IPermission> permissions = new ArrayList<>();
    private int totalUsers;
    private List<User> users;

    public Role() {
    }

    public Role(ETXID id, String name, IPermission[] permissions) {
        setId(id);
        setName(name);
        this.permissions = new ArrayList<>(Arrays.asList(permissions));
    }

    /** The type set on this role, else the built-in type of its id. */
    public Type getType() {
        return type != null ? type : Type.fromId(getId());
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<IPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<IPermission> permissions) {
        this.permissions = permissions;
    }

    /** Whether the role holds the permission itself, turned on. */
    public boolean hasExactPermission(Permission permission) {
        if (permissions != null) {
            for (IPermission p : permissions) {
                if (p.isActive() && p.get() == permission) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the role holds the permission, or Unrestricted, which covers all but BuiltinAdmin. */
    public boolean hasPermission(Permission permission) {
        return hasExactPermission(permission) || (permission != Permission.BuiltinAdmin
                && permission != Permission.Unknown && hasExactPermission(Permission.Unrestricted));
    }

    /** Whether a permission the role holds lets it call the REST operation {@code url} ("get:/v2/users/{id}"). */
    public boolean hasPermission(String url, Map<Permission, Set<String>> acls) {
        for (Map.Entry<Permission, Set<String>> acl : acls.entrySet()) {
            if (acl.getValue().contains(url) && hasPermission(acl.getKey())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyPermission(Permission... wanted) {
        for (Permission p : wanted) {
            if (hasPermission(p)) {
                return true;
            }
        }
        return false;
    }

    /** The number of permissions turned on that a role can be given. */
    public int getTotalActivePermissions() {
        List<Permission> active = Permission.getActivePermissions();
        int count = 0;
        if (permissions != null) {
            for (IPermission p : permissions) {
                if (p.isActive() && active.contains(p.get())) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A role without access to the server manager is an end-user role. */
    public boolean isUser() {
        return !hasPermission(Permission.SMAccess);
    }

    public boolean isBuiltinAdmin() {
        return getType() == Type.BuiltinAdmin;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(int totalUsers) {
        this.totalUsers = totalUsers;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
