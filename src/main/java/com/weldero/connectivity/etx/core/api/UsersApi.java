/*
 * Declares user management: lookup by ETXID or login name, registration, invites, disabling and
 * purging of users, group and LDAP group membership, roles and their permissions, three kinds of
 * user settings plus generic UserSetting rows, Kerberos sign-in, and REST API tokens for the
 * current user or a given user. Most reads come in both an id-based form and a Query-based form.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KerberosAuthResult;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.RestAuthToken;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.UserPrefSettings;
import com.weldero.connectivity.etx.core.model.UserSetting;
import com.weldero.connectivity.etx.core.model.UserSettings;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Users, their settings, roles and REST tokens.
 */
public interface UsersApi {

    List<User> getUserList();

    /**
     * getUser is overloaded: by ETXID here and by login name below.
     */
    User getUser(ETXID id);

    int countUserProfiles(ETXID userId);

    SimpleUser getUserInGroup(ETXID groupId, ETXID userId);

    User getUser(String loginName);

    void updateUser(User user);

    /**
     * Takes the caller's IP address and a flag named sentEvent alongside the user.
     */
    User registerUser(User user, String fromIP, boolean sentEvent);

    void acceptInvite(ETXID userId, String inviteToken);

    SimpleUser getSimpleUser(ETXID id);

    List<User> getInvalidDeletedUsers();

    int updateDeletedUser(User user);

    int disableUsers(int daysInactive, boolean batch);

    /**
     * getUsersInGroup and getUsersInGroupWithLdap take the same three arguments: the group id,
     * whether to hide disabled users and whether to include builtin ones.
     */
    List<SimpleUser> getUsersInGroup(ETXID groupId, boolean hideDisabled, boolean includeBuiltin);

    List<SimpleUser> getUsersInGroupWithLdap(ETXID groupId, boolean hideDisabled, boolean includeBuiltin);

    QueryResult<User> getUsers(Query query);

    void saveUserGroups(ETXID userId, Collection<ETXID> groupIds);

    Role getRole(ETXID roleId);

    Role getRoleByUserId(ETXID userId);

    void insertRole(ETXID roleId, String roleName);

    void insertRolePermission(ETXID roleId, String permissionName, String value);

    void deleteRolePermission(ETXID roleId, String permissionName);

    /**
     * Settings come in three kinds, UserSettings, UserNtfSettings and UserPrefSettings, each with
     * its own get and save by user id.
     */
    UserSettings getUserSettings(ETXID userId);

    UserNtfSettings getUserNtfSettings(ETXID userId);

    UserPrefSettings getUserPrefSettings(ETXID userId);

    void saveUserSettings(ETXID userId, UserSettings userSettings);

    void saveUserNtfSettings(ETXID userId, UserNtfSettings userSettings);

    void saveUserPrefSettings(ETXID userId, UserPrefSettings userSettings);

    void registerUserLdapGroups(ETXID userId, String[] ldapGroupDNs);

    /** Accepts a client's Kerberos service ticket (base64) with the service login of the JAAS configuration. */
    KerberosAuthResult kerberosAuth(String token, String principal, boolean spnego, boolean test);

    /**
     * generateRestToken takes no user id; generateUserRestToken below adds one for a given user.
     */
    RestAuthToken generateRestToken(RestAuthToken.RestAuthTokenType type, Date expiry);

    Integer removeRestToken(ETXID id);

    /** Deletes the current user's API keys: all of them, or only the used and expired ones. */
    void removeAllUsersRestTokens(boolean usedAndExpiredOnly);

    RestAuthToken getRestAuthTokenById(ETXID id);

    /** The API key whose clear key is token, marked available when it may be used now; null if none. */
    RestAuthToken accessRestToken(String token, String accessSource);

    /**
     * removeUserRestToken and removeRestToken both take a token id; one returns int, the other
     * Integer.
     */
    int removeUserRestToken(ETXID tokenId);

    RestAuthToken generateUserRestToken(ETXID userId, RestAuthToken.RestAuthTokenType type, Date expiry);

    QueryResult<RestAuthToken> findRestAuthTokens(Query query);

    int lockUser(ETXID userId);

    int unlockUser(ETXID userId);

    void tryUnlockBuiltinAccount();

    User searchUserInfo(String username);

    boolean hasUserSettingsPermission(ETXID userId, UserSettings.Permission permission);

    List<UserSetting> searchUserSettings(Query q);

    /**
     * searchUserSettings, deleteUserSettings and the list form of saveUserSettings work on generic
     * UserSetting rows; the delete is selected by a Query and returns an int.
     */
    int deleteUserSettings(Query q);

    int saveUserSettings(ETXID userId, List<UserSetting> userSettings);

    /**
     * Pairs with purgeUser: both take a day count, and purgeUser also takes the purging user's id
     * and IP address.
     */
    List<User> getDeletedUsers(int daysAgao);

    void purgeUser(ETXID userId, int daysAgo, ETXID purgerId, String purgerIP);

    QueryResult<Role> getRoles(Query query);

    ETXID saveRole(Role role);

    void deleteRole(ETXID roleId);
}
