/*
 * Names the permissions a role can hold and turns stored names back into constants. Role runs each
 * stored row through parse and counts only the constants that getActivePermissions returns. Both
 * methods walk values() in declaration order, and neither caches its result.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * What a role allows. Roles store permissions by name; Unknown stands for a stored name that is no
 * longer a permission.
 */
public enum Permission {
    Broadcast, BuiltinAdmin, DashboardAccess, ProfileExpImp, ReadXApps, ReceiveAdmNotification,
    RestApiAccess, SMAccess, Unknown, Unrestricted,
    XDetails, XLaunch, XReassign, XShadow, XSuspend, XTerminate,
    ManageApiKeys, ManageAppearance, ManageApplications, ManageCoreSettings, ManageDataRetention,
    ManageDatabase, ManageGeneralSiteSettings, ManageLicenses, ManageLogEvents, ManageNode,
    ManageNotifications, ManageRoles, ManageRuntimes, ManageServer, ManageUserGroups,
    ManageUserSettings, ManageUsers, ManageXApps,
    APIApiKeysCreate, APIApiKeysCreateOwned, APIApiKeysDelete, APIApiKeysDeleteOwned,
    APIApiKeysRead, APIApiKeysReadOwned, APIAppearanceCreate, APIAppearanceIconCreate,
    APIAppearanceIconDelete, APIAppearanceIconRead, APIAppearanceIconUpdate, APIAppearanceRead,
    APICoreSettingRead, APICoreSettingUpdate, APILogsRead, APIMessageCreate, APIMessageDeleteOwned,
    APIMessageReadOwned, APINodeGroupCreate, APINodeGroupDelete, APINodeGroupRead,
    APINodeGroupUpdate, APINodeSessionsUpdate, APINodesCreate, APINodesDelete, APINodesRead,
    APINodesUpdate, APIProfilesCreate, APIProfilesDelete, APIProfilesDeleteOwned,
    APIProfilesDistribute, APIProfilesRead, APIProfilesReadOwned, APIProfilesUpdate,
    APIProfilesUpdateOwned, APIReportsRead, APIRolesCreate, APIRolesDelete, APIRolesRead,
    APIRolesUpdate, APIRuntimesRead, APIRuntimesUpdate, APISessionsLaunch, APISessionsLaunchOwned,
    APISessionsRead, APISessionsReadOwned, APISessionsResume, APISessionsResumeOwned,
    APISessionsShare, APISessionsShareOwned, APISessionsSuspend, APISessionsSuspendOwned,
    APISessionsTerminate, APISessionsTerminateOwned, APIUserGroupCreate, APIUserGroupDelete,
    APIUserGroupRead, APIUserGroupUpdate, APIUsersCreate, APIUsersDelete, APIUsersRead,
    APIUsersReadOwned, APIUsersUpdate, APIUsersUpdateOwned;

    /**
     * These markers are left out of getActivePermissions. Unknown is what parse gives for an
     * unmatched name, and BuiltinAdmin is excluded as well, so neither can appear among assignable
     * permissions.
     */
    private static final EnumSet<Permission> INTERNAL = EnumSet.of(Unknown, BuiltinAdmin);

    /** The permissions a role can be given (all but the internal markers). */
    public static List<Permission> getActivePermissions() {
        // A new list is built on each call, so a caller may change it without affecting later
        // calls. Its order follows the declaration order of the constants.
        List<Permission> result = new ArrayList<>();
        for (Permission p : values()) {
            if (!INTERNAL.contains(p)) {
                result.add(p);
            }
        }
        return result;
    }

    /** The permission of a stored name, Unknown when there is none. */
    public static Permission parse(String name) {
        // Case is ignored, so "xlaunch" and "XLAUNCH" both give XLaunch. A null name matches
        // nothing, because equalsIgnoreCase(null) is false.
        for (Permission p : values()) {
            if (p.name().equalsIgnoreCase(name)) {
                return p;
            }
        }
        // Reached for a null, empty or unmatched name. The literal "unknown" also ends up as
        // Unknown, through the loop itself.
        return Unknown;
    }
}
