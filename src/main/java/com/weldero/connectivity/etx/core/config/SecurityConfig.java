/*
 * Holds the REST API access rules as fixed string collections: sets that lift specific checks, a
 * set hidden from documentation, a map from keys to the user-setting permission each needs, and a
 * map from each role Permission to the keys it grants. All of them are built once during static
 * initialization and wrapped unmodifiable, so callers can only read them and any write throws
 * UnsupportedOperationException. Entries are plain strings in hash sets, so a key matches only
 * when its verb case, slashes and brace names equal those written here.
 */
package com.weldero.connectivity.etx.core.config;

import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.UserSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Access lists of the REST API. Entries are keys of the form "verb:/path" with the class and
 * method @Path templates, braces kept (e.g. "get:/v2/users/{id}"), as RestApiAccessBlocker and the
 * Swagger filter build them.
 */
public final class SecurityConfig {

    /** Open to anyone: no sign-in, role or settings checks. */
    public static final Set<String> PUBLIC_ACL = set(
            "get:/v1/site/compatibility/api", "get:/v1/site/compatibility/core", "get:/v1/site/compatibility/json",
            "get:/v1/site/compatibility/license", "get:/v2/site/compatibility/api", "get:/v2/site/compatibility/core",
            "get:/v2/site/compatibility/json", "get:/v2/site/compatibility/launcherversion",
            "get:/v2/site/compatibility/license", "post:/v1/site/compatibility/ios", "post:/v2/site/compatibility/ios",
            "get:/v1/user", "post:/v1/user");

    /** Calls between servers (under "/internals/"): no site-setting checks and not documented. */
    public static final Set<String> INTERNALS_ACL = set(
            "get:/v1/log/internals/stats", "get:/v2/log/internals/server/alllogfilesaszip",
            "get:/v2/log/internals/server/logfiles", "get:/v2/log/internals/server/logfiles/{fileName}",
            "get:/v2/licenseServer/internals/{siteId}/getLastUploadedLicenseAllocHistory",
            "post:/v2/licenseServer/internals/{siteId}/allocate/{number}",
            "post:/v2/licenseServer/internals/{siteId}/uploadLicenseAllocHistory",
            "get:/v2/sessions/internals/crashreports", "post:/v2/site/internals/cleanDataStore/{options}");

    /** Sign-in calls, allowed from outside the REST API subnets. */
    public static final Set<String> INTERNALS_NO_SUBNET_CHECK_ACL = set(
            "get:/v2/users/current", "post:/v2/users/login", "post:/v2/users/logout");

    /** Allowed with basic authentication even when basic authentication of API calls is off. */
    public static final Set<String> INTERNALS_NO_BASIC_AUTH_CHECK_ACL = set(
            "post:/v2/apikeys", "get:/v2/users/current", "post:/v2/users/login", "post:/v2/users/logout");

    /** Allowed to programs of users whose settings deny REST API access. */
    public static final Set<String> INTERNALS_NO_ACCESS_REST_API_CHECK_ACL = set(
            "get:/v2/users/current", "post:/v2/users/login", "post:/v2/users/logout");

    /** All that a signed-in user who is not registered yet may call. */
    public static final Set<String> INTERNALS_PSEUDO_NEW_UNREGISTERED_USER_ACL = set(
            "get:/v2/users/current", "post:/v2/users/login", "post:/v2/users/logout", "get:/v1/user", "post:/v1/user");

    /** Left out of the API documentation. */
    public static final Set<String> HIDDEN_URLS = set(
            "post:/v1/site/util/encrypt", "post:/v2/site/util/encrypt", "post:/v1/events/{login}/{id}",
            "post:/v1/site/compatibility/ios", "post:/v2/site/compatibility/ios",
            "get:/v2/site/util/chooser/dashboard/{profileId}/{login}/{authid}",
            "get:/v2/site/util/choosergroup/dashboard/{profileId}/{login}/{authid}");

    /** Calls that users may make only when their user settings allow the profile action. */
    public static final Map<String, UserSettings.Permission> USERSETTING_OPERATIONS;

    /** The calls each role permission gives access to. */
    public static final Map<Permission, Set<String>> PERMISSION_ACLS;

    /**
     * Filled during static initialization and exposed only through PERMISSION_ACLS as an
     * unmodifiable view. It must stay declared above the static block: field initializers and
     * static blocks run in text order, so if it were moved below, ACLS would still be null when
     * acl first runs and class loading would fail with an ExceptionInInitializerError. EnumMap
     * keeps entries in Permission declaration order and rejects null keys.
     */
    private static final Map<Permission, Set<String>> ACLS = new EnumMap<>(Permission.class);

    static {
        // This mutable scratch map is used only here; just its unmodifiable wrapper escapes into
        // USERSETTING_OPERATIONS.
        Map<String, UserSettings.Permission> ops = new HashMap<>();
        // These three create keys are the same three that APIProfilesCreate grants, so each such
        // call is listed both under a role permission and under the createProfile user setting.
        ops.put("post:/v2/profiles", UserSettings.Permission.createProfile);
        ops.put("post:/v1/xapps/profiles/{xAppId}/{profileName}", UserSettings.Permission.createProfile);
        ops.put("post:/v1/xapps/profiles/{xAppId}/{userLogin}/{profileName}", UserSettings.Permission.createProfile);
        // The edit keys match those of APIProfilesUpdate and APIProfilesUpdateOwned. Deleting one
        // collection of a profile, delete:/v2/profiles/{id}/{collectionId}, counts as an edit
        // here, while both delete permissions also grant it.
        ops.put("put:/v2/profiles/{id}", UserSettings.Permission.editProfile);
        ops.put("post:/v1/xapps/profiles", UserSettings.Permission.editProfile);
        ops.put("delete:/v2/profiles/{id}/{collectionId}", UserSettings.Permission.editProfile);
        // Deleting a whole profile, by v2 id or by v1 xAppId, maps to deleteProfile.
        ops.put("delete:/v2/profiles/{id}", UserSettings.Permission.deleteProfile);
        ops.put("delete:/v1/xapps/profiles/{xAppId}", UserSettings.Permission.deleteProfile);
        // Assigned here rather than at its declaration, which Java allows for a static final field
        // as long as the static block assigns it exactly once.
        USERSETTING_OPERATIONS = Collections.unmodifiableMap(ops);

        // Each acl call stores one Permission's keys, and a second call for the same Permission
        // would replace the first set rather than merge with it. Create and CreateOwned differ in
        // their second key: a v2 path with {userId} versus the plain v2 path, while the v1 token
        // key is shared.
        acl(Permission.APIApiKeysCreate,
                "post:/v1/user/token/{name}", "post:/v2/apikeys/user/{userId}");
        acl(Permission.APIApiKeysCreateOwned,
                "post:/v1/user/token/{name}", "post:/v2/apikeys");
        // Delete and DeleteOwned grant identical keys, as does the Read pair below, so the key
        // sets alone do not separate owned access from full access.
        acl(Permission.APIApiKeysDelete,
                "delete:/v1/user/token", "delete:/v1/user/token/{name}", "delete:/v2/apikeys/{id}");
        acl(Permission.APIApiKeysDeleteOwned,
                "delete:/v1/user/token", "delete:/v1/user/token/{name}", "delete:/v2/apikeys/{id}");
        acl(Permission.APIApiKeysRead,
                "get:/v2/apikeys", "get:/v2/apikeys/user/{userId}", "get:/v2/apikeys/{id}");
        acl(Permission.APIApiKeysReadOwned,
                "get:/v2/apikeys", "get:/v2/apikeys/user/{userId}", "get:/v2/apikeys/{id}");
        acl(Permission.APIAppearanceCreate,
                "put:/v2/site/appearance");
        acl(Permission.APIAppearanceIconCreate,
                "post:/v2/site/appearance/icons");
        acl(Permission.APIAppearanceIconDelete,
                "delete:/v2/site/appearance/icons/{id}");
        acl(Permission.APIAppearanceIconRead,
                "get:/v2/site/appearance/icons");
        acl(Permission.APIAppearanceIconUpdate,
                "put:/v2/site/appearance/icons/{id}", "put:/v2/site/appearance/icons/{id}/large",
                "put:/v2/site/appearance/icons/{id}/small");
        acl(Permission.APIAppearanceRead,
                "get:/v2/site/appearance");
        // The license-allocation internals key here also sits in INTERNALS_ACL, as do the allocate
        // and upload internals keys under APICoreSettingUpdate below.
        acl(Permission.APICoreSettingRead,
                "get:/v1/licenseServer", "get:/v1/licenseServer/{hostname}", "get:/v2/licenseServer/connectedsites",
                "get:/v2/licenseServer/internals/{siteId}/getLastUploadedLicenseAllocHistory",
                "get:/v2/licenseServer/stats", "get:/v2/site/licensekeys", "get:/v2/site/settings");
        acl(Permission.APICoreSettingUpdate,
                "delete:/v1/licenseServer/{hostname}", "delete:/v2/licenseServer/{siteId}",
                "delete:/v2/site/licensekeys/{id}", "post:/v1/licenseServer/{hostname}",
                "post:/v2/licenseServer/internals/{siteId}/allocate/{number}",
                "post:/v2/licenseServer/internals/{siteId}/uploadLicenseAllocHistory",
                "post:/v2/licenseServer/{siteId}", "post:/v2/licenseServer/{siteId}/allocate/{number}",
                "post:/v2/site/licensekeys", "put:/v1/licenseServer/{hostname}", "put:/v2/site/settings");
        // Mixes v1 and v2 paths and includes the three log internals keys from INTERNALS_ACL; v1
        // node logs are addressed by {host}/{port}, v2 node logs by {nodeId}.
        acl(Permission.APILogsRead,
                "get:/v1/audit", "get:/v1/log/files", "get:/v1/log/files/{fileName}", "get:/v1/log/internals/stats",
                "get:/v1/log/stats", "get:/v1/lognode/{host}/{port}/crashreports",
                "get:/v1/lognode/{host}/{port}/crashreports/{fileName}", "get:/v1/lognode/{host}/{port}/logs",
                "get:/v1/lognode/{host}/{port}/logs/{fileName}", "get:/v2/log/internals/server/alllogfilesaszip",
                "get:/v2/log/internals/server/logfiles", "get:/v2/log/internals/server/logfiles/{fileName}",
                "get:/v2/log/node/{nodeId}/crashreports", "get:/v2/log/node/{nodeId}/crashreports/{fileName}",
                "get:/v2/log/node/{nodeId}/logfiles", "get:/v2/log/node/{nodeId}/logfiles/{fileName}",
                "get:/v2/log/server/activity", "get:/v2/log/server/alllogfilesaszip", "get:/v2/log/server/logfiles",
                "get:/v2/log/server/logfiles/{fileName}", "get:/v2/log/server/stats");
        acl(Permission.APIMessageCreate,
                "post:/v2/messages/node/{nodeId}", "post:/v2/messages/nodegroup/{nodeGroupId}",
                "post:/v2/messages/session/{sessionId}", "post:/v2/messages/user/{userId}",
                "post:/v2/messages/usergroup/{userGroupId}");
        acl(Permission.APIMessageDeleteOwned,
                "delete:/v2/messages", "delete:/v2/messages/{id}");
        acl(Permission.APIMessageReadOwned,
                "get:/v2/messages");
        acl(Permission.APINodeGroupCreate,
                "post:/v2/nodegroups");
        acl(Permission.APINodeGroupDelete,
                "delete:/v2/nodegroups/{id}");
        // Only the template form is stored, so get:/v2/nodegroups/{id} stands for every group id,
        // while a literal get:/v2/nodegroups/42 is not in the set.
        acl(Permission.APINodeGroupRead,
                "get:/v2/nodegroups", "get:/v2/nodegroups/{id}");
        acl(Permission.APINodeGroupUpdate,
                "post:/v2/nodegroups/{nodeGroupId}/members/addbyid/{nodeId}",
                "post:/v2/nodegroups/{nodeGroupId}/members/removebyid/{nodeId}", "put:/v2/nodegroups/{id}");
        // APINodeSessionsUpdate and APINodesUpdate both grant post:/v2/nodes/{id}, so that key
        // sits in both sets.
        acl(Permission.APINodeSessionsUpdate,
                "post:/v2/nodes/{id}");
        acl(Permission.APINodesCreate,
                "post:/v1/nodes/{host}/{port}", "post:/v2/nodes");
        acl(Permission.APINodesDelete,
                "delete:/v2/nodes/{id}");
        acl(Permission.APINodesRead,
                "get:/v1/node/publish/packages/{Node}", "get:/v1/nodes", "get:/v1/nodes/{host}/{port}",
                "get:/v2/nodes", "get:/v2/nodes/{id}");
        acl(Permission.APINodesUpdate,
                "get:/v1/node/publish/update/{Node}/to/{Version}", "post:/v2/nodes/{id}",
                "put:/v1/nodes/{host}/{port}", "put:/v2/nodes/{id}");
        acl(Permission.APIProfilesCreate,
                "post:/v1/xapps/profiles/{xAppId}/{profileName}",
                "post:/v1/xapps/profiles/{xAppId}/{userLogin}/{profileName}", "post:/v2/profiles");
        acl(Permission.APIProfilesDelete,
                "delete:/v1/xapps/profiles/{xAppId}", "delete:/v2/profiles/{id}",
                "delete:/v2/profiles/{id}/{collectionId}");
        acl(Permission.APIProfilesDeleteOwned,
                "delete:/v1/xapps/profiles/{xAppId}", "delete:/v2/profiles/{id}",
                "delete:/v2/profiles/{id}/{collectionId}");
        // Distribution is post:/v2/profiles/{id}, distinct from creation at post:/v2/profiles,
        // which has no id.
        acl(Permission.APIProfilesDistribute,
                "post:/v2/profiles/{id}");
        // Read and ReadOwned list the same eleven keys.
        acl(Permission.APIProfilesRead,
                "get:/v1/xapps", "get:/v1/xapps/profiles/dashboard", "get:/v1/xapps/profiles/dashboard/{filter}",
                "get:/v1/xapps/profiles/{id}", "get:/v1/xapps/profiles/{id}/xstarts",
                "get:/v1/xapps/profiles/{id}/xstarts/{sid}", "get:/v1/xapps/templates/{filter}",
                "get:/v1/xapps/{id}", "get:/v2/profiles", "get:/v2/profiles/{id}", "get:/v2/profiles/{id}/icons");
        acl(Permission.APIProfilesReadOwned,
                "get:/v1/xapps", "get:/v1/xapps/profiles/dashboard", "get:/v1/xapps/profiles/dashboard/{filter}",
                "get:/v1/xapps/profiles/{id}", "get:/v1/xapps/profiles/{id}/xstarts",
                "get:/v1/xapps/profiles/{id}/xstarts/{sid}", "get:/v1/xapps/templates/{filter}",
                "get:/v1/xapps/{id}", "get:/v2/profiles", "get:/v2/profiles/{id}", "get:/v2/profiles/{id}/icons");
        acl(Permission.APIProfilesUpdate,
                "delete:/v2/profiles/{id}/{collectionId}", "post:/v1/xapps/profiles", "put:/v2/profiles/{id}");
        acl(Permission.APIProfilesUpdateOwned,
                "delete:/v2/profiles/{id}/{collectionId}", "post:/v1/xapps/profiles", "put:/v2/profiles/{id}");
        acl(Permission.APIReportsRead,
                "get:/v1/reports/raw", "get:/v2/licenseServer/usages", "get:/v2/reports/licenses",
                "get:/v2/reports/licenses/totals", "get:/v2/reports/sessions", "get:/v2/reports/sessions/totals",
                "get:/v2/reports/topusers");
        acl(Permission.APIRolesCreate,
                "post:/v2/site/roles");
        acl(Permission.APIRolesDelete,
                "delete:/v2/site/roles/{id}");
        acl(Permission.APIRolesRead,
                "get:/v1/roles", "get:/v1/roles/{id}", "get:/v2/site/roles", "get:/v2/site/roles/{id}");
        acl(Permission.APIRolesUpdate,
                "put:/v2/site/roles/{id}");
        // Seventeen keys: v1 package and runtime reads, several with hash, match or xml variants,
        // plus three v2 runtime reads.
        acl(Permission.APIRuntimesRead,
                "get:/v1/packages", "get:/v1/packages/launcher", "get:/v1/packages/{RuntimePackage}/hash",
                "get:/v1/packages/{ZipPackageName}", "get:/v1/runtime/available",
                "get:/v1/runtime/available/{RuntimeType}", "get:/v1/runtime/client/{Platform}",
                "get:/v1/runtime/hash/{RuntimeType}/{TargetVersion}",
                "get:/v1/runtime/match/{RuntimeType}/{TargetVersion}", "get:/v1/runtime/package/gui/{TargetVersion}",
                "get:/v1/runtime/package/{RuntimePackage}", "get:/v1/runtime/xml/{RuntimeType}/{TargetVersion}",
                "get:/v1/runtime/{RuntimePackage}", "get:/v1/runtime/{RuntimePackage}/hash", "get:/v2/runtime",
                "get:/v2/runtime/default", "get:/v2/runtime/{runtime_version}");
        acl(Permission.APIRuntimesUpdate,
                "delete:/v2/runtime/{runtime_version}", "post:/v2/runtime/add",
                "post:/v2/runtime/default/{runtime_version}", "post:/v2/runtime/{runtime_version}");
        // Launch and LaunchOwned grant the same eight keys; the two dashboard chooser keys and
        // post:/v1/events/{login}/{id} are also in HIDDEN_URLS.
        acl(Permission.APISessionsLaunch,
                "get:/v2/site/util/chooser/dashboard/{profileId}/{login}/{authid}",
                "get:/v2/site/util/chooser/{profileId}",
                "get:/v2/site/util/choosergroup/dashboard/{profileId}/{login}/{authid}",
                "get:/v2/site/util/choosergroup/{profileId}", "post:/v1/events/{login}/{id}",
                "post:/v1/xsessions/{xAppId}", "post:/v1/xsessions/{xAppId}/v2",
                "post:/v2/sessions/launch/{profileId}");
        acl(Permission.APISessionsLaunchOwned,
                "get:/v2/site/util/chooser/dashboard/{profileId}/{login}/{authid}",
                "get:/v2/site/util/chooser/{profileId}",
                "get:/v2/site/util/choosergroup/dashboard/{profileId}/{login}/{authid}",
                "get:/v2/site/util/choosergroup/{profileId}", "post:/v1/events/{login}/{id}",
                "post:/v1/xsessions/{xAppId}", "post:/v1/xsessions/{xAppId}/v2",
                "post:/v2/sessions/launch/{profileId}");
        // Includes post:/v2/sessions/launch/{profileId}, a POST among the reads, which
        // APISessionsReadOwned also lists; ReadOwned leaves out the all/{type}, users/{users},
        // poll and internals keys.
        acl(Permission.APISessionsRead,
                "get:/v1/xsessions", "get:/v1/xsessions/all/{type}", "get:/v1/xsessions/users/{users}",
                "get:/v1/xsessions/{id}", "get:/v2/sessions", "get:/v2/sessions/crashreports/{id}",
                "get:/v2/sessions/internals/crashreports", "get:/v2/sessions/poll", "get:/v2/sessions/{id}",
                "get:/v2/sessions/{id}/share/users", "post:/v2/sessions/launch/{profileId}");
        acl(Permission.APISessionsReadOwned,
                "get:/v1/xsessions", "get:/v1/xsessions/{id}", "get:/v2/sessions",
                "get:/v2/sessions/crashreports/{id}", "get:/v2/sessions/{id}", "get:/v2/sessions/{id}/share/users",
                "post:/v2/sessions/launch/{profileId}");
        // post:/v2/sessions/{id} and put:/v1/xsessions/{id} appear under resume and suspend alike,
        // so holding either permission puts those keys in the grants; only the v1 /resume path is
        // specific to resuming.
        acl(Permission.APISessionsResume,
                "post:/v2/sessions/{id}", "put:/v1/xsessions/{id}", "put:/v1/xsessions/{id}/resume");
        acl(Permission.APISessionsResumeOwned,
                "post:/v2/sessions/{id}", "put:/v1/xsessions/{id}", "put:/v1/xsessions/{id}/resume");
        acl(Permission.APISessionsShare,
                "get:/v2/sessions/{id}/share/settings", "post:/v2/sessions/{id}/share",
                "post:/v2/sessions/{id}/share/users", "put:/v2/sessions/{id}/share/settings");
        acl(Permission.APISessionsShareOwned,
                "get:/v2/sessions/{id}/share/settings", "post:/v2/sessions/{id}/share",
                "post:/v2/sessions/{id}/share/users", "put:/v2/sessions/{id}/share/settings");
        acl(Permission.APISessionsSuspend,
                "post:/v2/sessions/{id}", "put:/v1/xsessions/{id}");
        acl(Permission.APISessionsSuspendOwned,
                "post:/v2/sessions/{id}", "put:/v1/xsessions/{id}");
        // Unlike most owned pairs, these two differ: only APISessionsTerminate grants
        // delete:/v2/sessions, the call without an id.
        acl(Permission.APISessionsTerminate,
                "delete:/v1/xsessions/{id}", "delete:/v2/sessions", "delete:/v2/sessions/{id}");
        acl(Permission.APISessionsTerminateOwned,
                "delete:/v1/xsessions/{id}", "delete:/v2/sessions/{id}");
        acl(Permission.APIUserGroupCreate,
                "post:/v2/usergroups");
        acl(Permission.APIUserGroupDelete,
                "delete:/v2/usergroups/{id}");
        acl(Permission.APIUserGroupRead,
                "get:/v1/groups", "get:/v1/groups/{id}", "get:/v1/groups/{id}/users", "get:/v2/usergroups",
                "get:/v2/usergroups/{id}");
        acl(Permission.APIUserGroupUpdate,
                "post:/v2/usergroups/{groupId}/members/addbyid/{userId}",
                "post:/v2/usergroups/{groupId}/members/removebyid/{userId}", "put:/v2/usergroups/{id}");
        acl(Permission.APIUsersCreate,
                "post:/v1/users", "post:/v2/users");
        acl(Permission.APIUsersDelete,
                "delete:/v2/users/{id}");
        // get:/v2/users/current is granted here and also appears in the three sign-in internals
        // sets above.
        acl(Permission.APIUsersRead,
                "get:/v1/users", "get:/v1/users/{login}", "get:/v2/users", "get:/v2/users/current",
                "get:/v2/users/{id}");
        // APIUsersReadOwned grants exactly the three keys of
        // INTERNALS_NO_ACCESS_REST_API_CHECK_ACL.
        acl(Permission.APIUsersReadOwned,
                "get:/v2/users/current", "post:/v2/users/login", "post:/v2/users/logout");
        acl(Permission.APIUsersUpdate,
                "put:/v1/users", "put:/v2/users/{id}");
        // The owned update also grants get:/v1/users/{login}, which APIUsersUpdate does not.
        acl(Permission.APIUsersUpdateOwned,
                "get:/v1/users/{login}", "put:/v1/users", "put:/v2/users/{id}");
        acl(Permission.DashboardAccess,
                "get:/v1/events", "get:/v1/namedlists", "get:/v1/namedlists/{NamedList}");
        // Covers the create and update keys of nodes and node groups, plus
        // get:/v1/node/publish/packages/{Node}, which is also listed under APINodesRead; it has no
        // delete key.
        acl(Permission.ManageNode,
                "get:/v1/node/publish/packages/{Node}", "get:/v1/node/publish/update/{Node}/to/{Version}",
                "post:/v1/nodes/{host}/{port}", "post:/v2/nodegroups",
                "post:/v2/nodegroups/{nodeGroupId}/members/addbyid/{nodeId}",
                "post:/v2/nodegroups/{nodeGroupId}/members/removebyid/{nodeId}", "post:/v2/nodes",
                "put:/v1/nodes/{host}/{port}", "put:/v2/nodegroups/{id}", "put:/v2/nodes/{id}");
        // ManageRoles is the union of the keys of the four APIRoles permissions, seven keys in
        // all.
        acl(Permission.ManageRoles,
                "delete:/v2/site/roles/{id}", "get:/v1/roles", "get:/v1/roles/{id}", "get:/v2/site/roles",
                "get:/v2/site/roles/{id}", "post:/v2/site/roles", "put:/v2/site/roles/{id}");
        // Both encrypt keys are in HIDDEN_URLS, and the cleanDataStore key is in INTERNALS_ACL.
        acl(Permission.ManageServer,
                "post:/v1/site/util/encrypt", "post:/v2/site/internals/cleanDataStore/{options}",
                "post:/v2/site/util/encrypt");
        // Shares get:/v1/events and both namedlists keys with DashboardAccess and adds
        // get:/v1/appdiscovery.
        acl(Permission.SMAccess,
                "get:/v1/appdiscovery", "get:/v1/events", "get:/v1/namedlists", "get:/v1/namedlists/{NamedList}");
        // This is the last statement of the block. An acl call placed after it would still change
        // the map behind PERMISSION_ACLS, because the wrapper is a view and not a copy.
        PERMISSION_ACLS = Collections.unmodifiableMap(ACLS);
    }

    /**
     * The private constructor means no instance can be made outside the class; it carries only
     * static data.
     */
    private SecurityConfig() {
    }

    /**
     * Copies the varargs into a HashSet, so duplicate keys collapse and iteration order is
     * unspecified, then wraps the set unmodifiable; with no arguments it yields an empty set.
     */
    private static Set<String> set(String... keys) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(keys)));
    }

    /**
     * Stores the permission's keys in ACLS, replacing any earlier set for that permission; for
     * example, a second acl(Permission.ManageServer, "x") would leave ManageServer with just
     * {"x"}.
     */
    private static void acl(Permission permission, String... keys) {
        ACLS.put(permission, set(keys));
    }
}
