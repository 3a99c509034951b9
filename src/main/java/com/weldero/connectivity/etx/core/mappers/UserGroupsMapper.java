/*
 * Declares the MyBatis mapper for users, groups and membership, LDAP groups and their links to
 * users and groups, roles and role permissions, per-user and global settings, user tokens and REST
 * auth tokens. Single-argument methods pass their argument straight to the statement, while
 * multi-argument methods name each value with @Param. Several paged listings have a count method
 * that takes the same Query (getUsers and countUsers, getGroups and countGroups,
 * getUsersRestAuthTokens and countUsersRestAuthTokens), so a page and its total can be built from
 * one criteria object.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.CoreUser;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.LdapGroup;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.RestAuthToken;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserSetting;
import com.weldero.connectivity.etx.core.model.UserToken;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UserGroupsMapper {

    List<User> getUserList();
    /**
     * With MyBatis, a single-object return such as this one gives null when no row matches and
     * raises an error when the statement returns more than one row.
     */
    User getUserByLogin(String login);
    ETXID getUserIdByExternalKey(String externalKey);
    List<User> getUsersByRole(@Param("roleId") ETXID roleId, @Param("all") boolean all, @Param("limit") int limit);
    User getUserById(ETXID id);
    SimpleUser getUserInGroup(@Param("groupId") ETXID groupId, @Param("userId") ETXID userId);
    int insertUser(User user);
    /**
     * Differs from insertUser only by name in this interface; how the id is set is decided by each
     * mapped statement.
     */
    int insertUserWithId(User user);
    int updateUser(User user);
    int updateUserById(User user);
    int setUserExternalKey(User user);
    int wipeExternalKeys();
    void updateUserLastLogin(@Param("userId") ETXID userId, @Param("ip") String ip);
    void updateUserLastLoginTime(@Param("userId") ETXID userId, @Param("lastLoginTime") Date lastLoginTime);
    /**
     * loginFailedCount is a primitive long, so a caller cannot pass null and must supply an
     * explicit count.
     */
    void updateUserLastFailedLogin(@Param("userId") ETXID userId, @Param("ip") String ip, @Param("loginFailedCount")long loginFailedCount);
    int lockUser(@Param("userId") ETXID userId);
    int unlockUser(@Param("userId") ETXID userId);
    int updateDeletedUser(User user);
    int updateUserForMasking(User user);
    int disableUsers(@Param("lastDateActive")Date lastDateActive, @Param("roleId")ETXID roleId);
    /**
     * Returns a list, so callers must handle zero or several users for one email.
     */
    List<User> getUserByEmail(String email);
    List<User> getSysNotificationRecipients();

    List<User> getInvalidDeletedUsers();
    List<User> getDeletedUsers(@Param("fromDate") Date fromDate, @Param("toDate") Date toDate);

    List<Group> getGroupList(@Param("all") boolean all);
    List<Group> getGroups(Query q);
    int countGroups(Query q);
    int countGroupMemberLdap(Query q);
    int countUserProfiles(@Param("userId") ETXID userId);
    SimpleUser getSimpleUser(ETXID id);
    /**
     * The hideDisabled and includeBuiltin flags are bound the same way in this method and in the
     * three group-scoped listings that follow.
     */
    List<SimpleUser> getAllUsers(@Param("hideDisabled") boolean hideDisabled, @Param("includeBuiltin") boolean includeBuiltin);
    List<SimpleUser> getUsersInGroup(@Param("groupId") ETXID groupId, @Param("hideDisabled") boolean hideDisabled, @Param("includeBuiltin") boolean includeBuiltin);
    List<SimpleUser> getUsersInGroupWithLdap(@Param("groupId") ETXID groupId, @Param("hideDisabled") boolean hideDisabled, @Param("includeBuiltin") boolean includeBuiltin);
    List<SimpleUser> getUsersOutGroup(@Param("groupId") ETXID groupId, @Param("hideDisabled") boolean hideDisabled, @Param("includeBuiltin") boolean includeBuiltin);
    List<User> getUsers(Query q);
    int countUsers(Query q);
    int countRoles(Query q);
    int countRoleUsers(@Param("id") ETXID id);
    void addUserToGroup(@Param("userId") ETXID userId, @Param("groupId") ETXID groupId);
    /**
     * Nested group links take an LDAP group id and a local group id, unlike the user links above,
     * which take a user id.
     */
    void addGroupToGroup(@Param("ldapGroupId") ETXID ldapGroupId, @Param("groupId") ETXID groupId);
    void removeUserFromGroup(@Param("userId") ETXID userId, @Param("groupId") ETXID groupId);
    void removeGroupFromGroup(@Param("ldapGroupId") ETXID ldapGroupId, @Param("groupId") ETXID groupId);
    void removeUserFromGroups(@Param("userId") ETXID userId);
    Group getGroupById(ETXID id);
    Group getGroupByName(String name);
    List<Group> getUserGroups(@Param("userId") ETXID userId, @Param("all") boolean all);
    void insertGroup(Group group);
    int removeGroup(ETXID id);
    int insertLdapGroup(LdapGroup ldapGroup);
    LdapGroup getLdapGroup(String key);
    LdapGroup getLdapGroupByDN(String dn);
    int removeLdapGroup(Group group);
    List<LdapGroup> getGroupsInGroup(ETXID groupId);
    List<LdapGroup> getGroupsOutGroup(ETXID groupId);
    Role getRoleByUserId(ETXID userId);
    Role getRole(ETXID roleId);
    Role getRoleOnly(ETXID roleId);
    Role getRoleByName(String name);
    Role getRoleOnlyByName(String name);
    int updateGroup(Group group);
    void removeAllUsersFromGroup(ETXID groupId);
    void removeAllGroupsFromGroup(ETXID groupId);
    List<Role> getAllRoles();
    List<Role> getRolesOnly();
    List<Role> getRoles(Query q);
    void insertRoleWithId(@Param("roleId") ETXID roleId, @Param("roleName") String roleName);
    void insertRole(Role role);
    void updateRole(Role role);
    void deleteRole(@Param("roleId") ETXID roleId);
    void deleteRolePermissions(@Param("roleId") ETXID roleId);
    int insertRolePermission(@Param("roleId") ETXID roleId, @Param("permissionName") String permissionName, @Param("value") String value);
    int updateRolePermission(@Param("roleId") ETXID roleId, @Param("permissionName") String permissionName, @Param("value") String value);
    void deleteRolePermission(@Param("roleId") ETXID roleId, @Param("permissionName") String permissionName);
    List<Role.IPermission> getPermissions(@Param("id") ETXID id);
    void removeGroupLdapUser(ETXID userId);
    int insertGroupLdapUser(@Param("userId") ETXID userId, @Param("groupDn") String groupDn);
    int insertUserLdapGroup(@Param("userId") ETXID userId, @Param("groupLdapId") ETXID groupLdapId);
    void removeUserLdapGroup(@Param("userId") ETXID userId, @Param("groupLdapId") ETXID groupLdapId);
    List<ETXID> selectUserLdapGroups(@Param("userId") ETXID userId);
    List<ETXID> selectGroupLdap(@Param("groupDn") String groupDn);
    List<ETXID> selectGroupLdaps(List groupDns);

    List<UserSetting> searchUserSettings(Query q);
    int removeUserSettings(Query q);
    List<UserSetting> readUserSettings(ETXID userId);
    List<UserSetting> readGlobalUserSettings();
    List<UserSetting> readUserPrivateSettingsOnly(@Param("userId") ETXID userId);
    int updateUserSettings(UserSetting userSetting);
    void insertUserSettings(UserSetting userSetting);
    void deleteUserSettings(@Param("userId") ETXID userId);
    void populateUserSettings();

    CoreUser getCoreUserByLogin(String login);

    void insertUserToken(UserToken userToken);
    void updateUserToken(UserToken userToken);
    void updateUserSecurityToken(CoreUser user);
    /**
     * Returns a list even though it is keyed by a single series string, so callers must expect
     * zero or several users.
     */
    List<CoreUser> getUserByTokenSeries(String series);
    void deleteUserToken(UserToken userToken);
    int countUserToken(ETXID userId);

    void insertRestAuthToken(RestAuthToken userToken);
    void updateRestAuthToken(RestAuthToken userToken);
    /**
     * currentTime is supplied by the caller, so any time comparison in the statement uses the
     * application clock rather than the database clock.
     */
    int deleteRestAuthToken(@Param("id") ETXID id, @Param("userId") ETXID userId, @Param("deleteUsedAndExpiredOnly") boolean deleteUsedAndExpiredOnly, @Param("currentTime") Date currentTime);
    List<RestAuthToken> getUsersRestAuthTokens(Query q);
    int countUsersRestAuthTokens(Query q);
    RestAuthToken getRestAuthToken(String token);
    RestAuthToken getUserRestAuthTokenById(ETXID userId);
    RestAuthToken getRestAuthTokenById(ETXID id);

	void purgeUser(@Param("userId") ETXID userId);
    /**
     * Takes a Query like the other paged listings, but no matching count method is declared for
     * it.
     */
    List<User> getRoleUsers(Query query);
}
