/*
 * Manages users, roles, per-user settings and REST API keys: it registers, updates, soft-deletes
 * and bulk-imports users, saves roles with their permission rows, and issues and checks API keys.
 * Storage goes through the injected mappers. Side effects go out through the core's audit log,
 * event service and cluster notifications. Each write first passes a private guard (canSave,
 * canDelete, canManageRoles, canSaveUserSetting) that reads the caller's role through
 * SecurityContext, so guards must run before anything is stored. Settings beans are marshalled
 * into name/value rows per user id, with a global id for defaults and an all-users pseudo id for
 * bulk updates.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.JAASConfig;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.auth.AuthLDAP;
import com.weldero.connectivity.etx.core.auth.AuthOTDS;
import com.weldero.connectivity.etx.core.auth.IAuthenticator;
import com.weldero.connectivity.etx.core.auth.kerberos.TicketDecoder;
import com.weldero.connectivity.etx.core.cache.CacheService;
import com.weldero.connectivity.etx.core.events.CoreAdminEvent;
import com.weldero.connectivity.etx.core.events.CoreSettingsChanged;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.events.UserSettingsChanged;
import com.weldero.connectivity.etx.core.mappers.LogMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreUser;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.KerberosAuthResult;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.RestAuthToken;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SessionInvite;
import com.weldero.connectivity.etx.core.model.SettingsBase;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.UndocFlagsHolder;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.UserPrefSettings;
import com.weldero.connectivity.etx.core.model.UserSetting;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.UserSettingsBase;
import com.weldero.connectivity.etx.core.model.UserToken;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.misc.UserImportError;
import com.weldero.connectivity.etx.core.model.profile.Profile;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;
import com.weldero.connectivity.etx.utils.SmtpSender;
import com.weldero.connectivity.etx.utils.csv.CsvIn;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.exceptions.TooManyResultsException;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the core field and helpers such as isNewUser, checkNotFound, checkPermission and
 * isOwner from BaseApiImpl; the code reaches services through both core and the injected _core.
 */
public class UsersApiImpl extends BaseApiImpl implements UsersApi {

    private static Logger logger = LoggerFactory.getLogger(UsersApiImpl.class);

    /**
     * Entry point to roles, audit, events, cluster notifications, settings and the other core APIs
     * used below.
     */
    @Inject
    private EtxCore _core;

    /**
     * Persistence for users, groups, roles, role permissions, user settings and REST tokens.
     */
    @Inject
    private UserGroupsMapper _userGroupsMapper;

    /**
     * Used for XApp profiles of a deleted user and for xsession invites and access rows.
     */
    @Inject
    private XMapperWrapper _xMapper;

    /**
     * Used by markAsDeleted, which passes it the old and new login of a deleted user.
     */
    @Inject
    private LogMapperWrapper _logMapper;

    /**
     * Adding a user is allowed for a role with ManageUsers. Otherwise it is allowed only when both
     * the caller's id and the target id pass isNewUser (the second call with an extra true flag).
     * A null current role is tolerated here and falls through to that check.
     */
    private void canAdd(User user) {
        Role role = _core.roles().getCurrentUserRole();
        if (role != null && role.hasPermission(Permission.ManageUsers)) {
            return;
        }

        // Both conditions must hold; a new caller cannot add a user whose id fails the isNewUser
        // check.
        if (isNewUser(SecurityContext.getCurrentUserId()) && isNewUser(user.getId(), true)) {
            return;
        }
        throw ApiErrors.PermissionDenied.throwBusiness(user.getLogin());
    }

    /**
     * A ManageUsers holder may edit anyone but may not change the role type on their own record.
     * Anyone else may edit only their own record and may never change its role type. A null id
     * skips the self/other comparison. For example, a manager who resubmits their own record with
     * a different role type gets 403 notAllowChangeSelfRole.
     */
    private void canSave(User user) {
        Role role = _core.roles().getCurrentUserRole();
        if (role.hasPermission(Permission.ManageUsers)) {
            // not allow user change self role
            if (user.getId() != null && user.getId().equals(SecurityContext.getCurrentUserId()) && user.getRole() != null && role.getType() != user.getRole().getType()) {
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowChangeSelfRole.name(), user.getRole().getName());
            }
            return;
        }

        // user can only change self
        if (user.getId() != null && !user.getId().equals(SecurityContext.getCurrentUserId())) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowUpdateUserOthers.name(), user.getLogin());
        }

        // user without ManageUsers cannot change own role
        if (user.getRole() != null && role.getType() != user.getRole().getType()) {
            // The error code depends on the caller's own role: a plain user role gets
            // notAllowChangeUserRole, any other role gets notAllowChangeSelfRole.
            if (role.isUser())
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowChangeUserRole.name(), user.getRole().getName());
            else
                throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowChangeSelfRole.name(), user.getRole().getName());
        }
    }

    /**
     * The permission check runs first, so a caller without ManageRoles gets a plain 403 before the
     * built-in role test is reached.
     */
    private void canManageRoles(Role r) {
        Role role = _core.roles().getCurrentUserRole();
        if (!role.hasPermission(Permission.ManageRoles)) {
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpError(403);
        }
        if (isBuiltInRole(r)) {
            throw ApiErrors.notAllowModifyBuiltinRole.throwBusinessWithHttpError(403);
        }
    }

    /**
     * Because it reuses canManageRoles, assigning a role that isBuiltInRole accepts is refused
     * with the same 403 as editing it.
     */
    private void canAssignRole(Role r) {
        // same permission as save role, need ROLES_MANAGE
        canManageRoles(r);
    }

    /**
     * After the permission check, an existing id must still resolve to a stored role through
     * getRoleOnly. The name is then validated together with the role's own id.
     */
    private void canSave(Role r) {
        // same permission as save role, need ROLES_MANAGE
        canManageRoles(r);

        if (r.getId() != null) {
            Role role = _userGroupsMapper.getRoleOnly(r.getId());
            checkNotFound(role, ApiErrors.notFoundRole, r.getId());
        }

        // saveRole calls validateRoleName again with the same arguments after this guard returns.
        validateRoleName(r.getName(), r.getId());
    }

    /**
     * The copy's name is validated with a null id, as for a brand-new role, because copyRole
     * clears the id before saving.
     */
    private void canCopyRole(Role r, String name) {
        // same permission as save role, need ROLES_MANAGE
        canManageRoles(r);

        if (r.getId() != null) {
            Role role = _userGroupsMapper.getRoleOnly(r.getId());
            checkNotFound(role, ApiErrors.notFoundRole, r.getId());
        }

        validateRoleName(name, null);
    }

    /**
     * A role can be deleted only while no user holds it and while the settings do not mark it as
     * the default user role.
     */
    private void canDeleteRole(Role r) {
        // same permission as save role, need ROLES_MANAGE
        canManageRoles(r);

        int totalUsers = _userGroupsMapper.countRoleUsers(r.getId());
        // Example: with 3 users on the role, this throws notEmptyRole with the role name and 3.
        if (totalUsers >= 1)
            throw ApiErrors.notEmptyRole.throwBusinessWithHttpError(403, r.getName(), totalUsers);

        if (core.getSettings().isDefualtUserRole(r))
            throw ApiErrors.defaultUserRole.throwBusinessWithHttpError(403, r.getName());
    }

    /**
     * Runs the uniqueness and invariant checks for an existing user and returns the stored record.
     * saveUser copies accepted changes onto that record, so the id must already exist.
     */
    private User availableSave(User user) {
        if (StringUtils.isNotEmpty(user.getLogin())) {
            // reserve 'etxadmin' name
            if (AuthBuiltinAccount.isEtxadminAccount(user.getLogin()) && !CoreConstants.BUILTIN_ADMIN_USER_ID.equals(user.getId()))
                throw ApiErrors.userAlreadyExist.throwBusinessWithHttpError(409, user.getLogin());

            // A different user with this login is a conflict. The same id passes, so resaving a
            // user with an unchanged login is accepted.
            User uLogin = core.users().getUser(user.getLogin());
            if (uLogin != null && !uLogin.getId().equals(user.getId())) {
                throw ApiErrors.userAlreadyExist.throwBusinessWithHttpError(409, user.getLogin());
            }
        }

        // Loaded after the login checks; the disabled-flag and login-change checks below compare
        // the request against this stored row.
        User u = _userGroupsMapper.getUserById(user.getId());
        // the built-in admin role may only belong to the built-in administrator
        if (user.getRole() != null && user.getRole().getType() == Role.Type.BuiltinAdmin
                && !CoreConstants.BUILTIN_ADMIN_USER_ID.equals(user.getId())) {
            throw ApiErrors.notAllowAssignBuildinAdminRoleToAnyUser.throwBusinessWithHttpError(403, user.getLogin());
        }

        // not allow to disable self
        if (user.getId().equals(SecurityContext.getCurrentUserId()) && user.isDisabled() != u.isDisabled()) {
            throw ApiErrors.notAllowDisableOrEnableYourSelf.throwBusinessWithHttpError(403, user.getId());
        }

        // An empty login means keep the stored one and skips this check. A different login is
        // accepted only when the user's context sets allowChangeLogin.
        if (!(user.getContext() != null && user.getContext().isAllowChangeLogin()) && StringUtils.isNotEmpty(user.getLogin()) && !user.getLogin().equals(u.getLogin()))
            throw ApiErrors.PermissionDenied.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowChangeLogin.name(), user.getLogin());

        return u;
    }

    /**
     * Roles with Unrestricted or ManageUserSettings may write any setting. Other callers writing
     * their own id may save whole beans (name null) and single settings. Single settings whose
     * name starts with "UserSettings." must also appear in PERMISSION_SELF. A caller that passes
     * isNewUser may save single named settings for another id but not whole beans. A null userId
     * always ends in the 403 at the bottom.
     */
    private void canSaveUserSetting(ETXID userId, String name) {
        Role r = _core.roles().getCurrentUserRole();
        // builtin/manager have unrestricted access and all permissions
        if (r.hasPermission(Permission.Unrestricted) || r.hasPermission(Permission.ManageUserSettings)) {
            return;
        }

        if (userId != null) {
            if (userId.equals(SecurityContext.getCurrentUserId())) {
                // allows reader/user update self user settings
                if (name != null && name.startsWith("UserSettings.") && !UserSettings.PERMISSION_SELF.contains(name)) {
                    throw ApiErrors.forbidden.throwBusinessWithHttpErrorCode(403, ApiErrors.notAllowChangeSelfSetting.name(), name);
                }
                return;
            } else if (isNewUser(SecurityContext.getCurrentUserId())) {
                // allows new user to update single named settings
                if (name != null)
                    return;
            } else if (CoreConstants.GLOBAL_SETTINGS_USER_ID.equals(userId)) {
                return;
            }
        }
        throw ApiErrors.forbidden.throwBusinessWithHttpError(403);
    }

    /**
     * ManageUsers holders may delete anyone but themselves. Every path without that permission
     * ends in an exception; the two checks before the last throw only choose a more specific error
     * for the built-in account or the caller's own record.
     */
    private void canDelete(User user) {
        Role role = _core.roles().getCurrentUserRole();
        if (role.hasPermission(Permission.ManageUsers)) {
            if (user.getId() != null && user.getId().equals(SecurityContext.getCurrentUserId()))
                throw ApiErrors.notAllowDeleteUserSelf.throwBusinessWithHttpError(403, user.getLogin());
            return;
        }

        if (AuthBuiltinAccount.isEtxadminAccount(user.getLogin()))
            throw ApiErrors.notAllowDeleteUserBuiltin.throwBusinessWithHttpError(403, user.getLogin());

        if (user.getId() != null && user.getId().equals(SecurityContext.getCurrentUserId()))
            throw ApiErrors.notAllowDeleteUserSelf.throwBusinessWithHttpError(403, user.getLogin());

        throw ApiErrors.PermissionDenied.throwBusinessWithHttpError(403);
    }

    @Override
    public List<User> getUserList() {
        return _userGroupsMapper.getUserList();
    }

    public List<Group> getGroupList(boolean loadAllUsers) {
        return _userGroupsMapper.getGroupList(loadAllUsers);
    }

    /**
     * Post-processes a loaded user before it is returned by either getUser. Failures while
     * unlocking are ignored so that a read still returns the user.
     */
    private User adjustUser(User u) {
        // try unlock user first
        try {
            // tryUnlockUser returns 0 only when the lock was just lifted, so the row is reloaded
            // to drop the stale locked time.
            if (u != null && u.getLockedTime() != null && tryUnlockUser(u) == 0)
                u = _userGroupsMapper.getUserById(u.getId());
        } catch (Exception e) {

        }

        // A BuiltinAdmin-role user is reported as disabled while the built-in account is switched
        // off. This changes only the returned object; nothing is written here.
        if (u != null && u.getRole() != null && u.getRole().getType() == Role.Type.BuiltinAdmin && !AuthBuiltinAccount.isAccountEnabled()) {
            u.setDisabled(true);
        }

        return u;
    }

    /**
     * Soft-deleted rows are returned as null; adjustUser accepts null and passes it through.
     */
    @Override
    public User getUser(ETXID id) {
        User u = _userGroupsMapper.getUserById(id);
        if (u != null && u.isDeleted())
            u = null;
        u = adjustUser(u);
        return u;
    }

    @Override
    public int countUserProfiles(ETXID userId) {
        return _userGroupsMapper.countUserProfiles(userId);
    }

    @Override
    public SimpleUser getUserInGroup(ETXID groupId, ETXID userId) {
        return _userGroupsMapper.getUserInGroup(groupId, userId);
    }

    /**
     * Returns null for a null login. The login is trimmed and passed through trimDomain before the
     * lookup, so the stored login is matched in that reduced form. More than one matching row
     * becomes a TooManyResults business error.
     */
    @Override
    public User getUser(String loginName) {
        if (loginName == null)
            return null;
        loginName = loginName.trim();
        loginName = _core.trimDomain(loginName);
        User u = null;
        try {
            u = _userGroupsMapper.getUserByLogin(loginName);
            u = adjustUser(u);

            return u;
        } catch (TooManyResultsException e) {
            throw ApiErrors.TooManyResults.throwBusiness();
        }
    }

    /**
     * The login is captured before saveUser because a delete rewrites it to "z:<id>"; the per-user
     * event topic and the cluster message still use the old login.
     */
    @Override
    public void updateUser(User user) {
        String login = user.getLogin();
        saveUser(user);
        // A deleted user gets three notices: CurrentUserDeleted on the user's topic, UserDeleted
        // on the stats topic, and a cluster message carrying "id/login". Any other save sends a
        // settings-changed event and cluster notice.
        if (user.isDeleted()) {
            _core.coreEventsService().publishEvent("/user/" + login, new CoreUserEvent(EventType.CurrentUserDeleted, user.getId()));
            _core.coreEventsService().publishEvent("/core/stats", new CoreAdminEvent(EventType.UserDeleted));
            _core.notifyCluster(CoreConstants.ClusterNotification.UserDeleted, user.getId().toString() + "/" + login);
        } else {
            _core.coreEventsService().publishEvent("/user/" + login, new CoreUserEvent(EventType.UserSettingsChanged, user.getId()));
            _core.notifyCluster(CoreConstants.ClusterNotification.UserSettingsChanged, user.getId().toString());
        }
    }

    /**
     * With checkPermission false, this writes through the mapper directly and skips the guards,
     * audit, events and cluster notices that updateUser(User) adds.
     */
    public void updateUser(User user, boolean checkPermission) {
        if (checkPermission)
            updateUser(user);
        else
            _userGroupsMapper.updateUser(user);
    }

    /**
     * Transactional save with two paths: a soft delete, or an update that copies the accepted
     * fields onto the stored record. Both paths end by clearing tokens for users that are not
     * active.
     */
    @Transactional
    protected void saveUser(User user) {
        if (user.isDeleted()) {
            canDelete(user);
            markAsDeleted(user);
        } else {
            // The role is resolved by roleId first and then by the name of the supplied role. If
            // neither resolves, user.getRole() is left as sent.
            Role newRole = getRole(user.getRoleId());
            if (newRole == null && user.getRole() != null) {
                // try by name
                newRole = core.roles().getRole(user.getRole().getName());
            }
            if (newRole != null)
                user.setRole(newRole);

            // Validation and canSave run after role resolution, so canSave compares role types of
            // the resolved role.
            validateUser(user);
            canSave(user);

            User u = availableSave(user);

            // A changed login clears the stored external key; an unchanged login keeps it.
            if (StringUtils.isNotEmpty(user.getLogin())) {
                if (!user.getLogin().equals(u.getLogin())) {
                    u.setExternalKey(null);
                }
                u.setLogin(user.getLogin());
            }
            // Empty name, email or locale mean unchanged, so these fields cannot be cleared
            // through this method.
            if (StringUtils.isNotEmpty(user.getName())) {
                u.setName(user.getName());
            }
            if (StringUtils.isNotEmpty(user.getEmail())) {
                u.setEmail(user.getEmail());
            }
            if (StringUtils.isNotEmpty(user.getLocale())) {
                u.setLocale(user.getLocale());
            }

            // user role type cannot be changed without audit
            if (user.getRole() != null && !u.getRole().getId().equals(user.getRole().getId())) {
                // A role change writes the new role id and an audit entry whose parameter reads
                // "Old > New", for example "User > Manager". With no change, user.setRole copies
                // the stored role back so the caller's object matches the record.
                String param = u.getRole().getName() + " > " + user.getRole().getName();
                u.setRoleId(user.getRole().getId());
                _core.audit().logEvent(LogMessage.USER_ROLE_CHANGED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), param, user.getId());
            } else {
                user.setRole(u.getRole());
            }

            // not allow to disable etxadmin
            if (u.isDisabled() != user.isDisabled() && !CoreConstants.BUILTIN_ADMIN_USER_ID.equals(user.getId())) {
                // The built-in admin's disabled flag is never changed here; a request to change it
                // is dropped without an error.
                u.setDisabled(user.isDisabled());
                _core.audit().logEvent(user.isDisabled() ? LogMessage.USER_DISABLED : LogMessage.USER_ENABLED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), user.getId());
            }

            _userGroupsMapper.updateUserById(u);
        }
        // Runs after both the delete and the update path. For a user that is not active, it
        // removes the user's UserToken rows and nulls the stored security token and token series.
        if (!user.isActive()) {
            UserToken userToken = new UserToken();
            userToken.setUserId(user.getId());
            _userGroupsMapper.deleteUserToken(userToken);

            CoreUser who = new CoreUser();
            who.setId(user.getId());
            who.setSecurityToken(null);
            who.setTokenSeries(null);
            _userGroupsMapper.updateUserSecurityToken(who);
        }
    }

    /**
     * Soft delete. The login becomes "z:<id>" unless it already starts with that prefix, so
     * deleting twice does not stack prefixes. Lookups by the original login then find no row, so
     * registerRegularUser accepts that login again. Sessions, profiles and messages are removed
     * before the row is rewritten and the LDAP group links dropped.
     */
    @Transactional
    @AllowOnlyWith(Permission.ManageUsers)
    private void markAsDeleted(User user) {
        String oldLogin = user.getLogin();
        // Example: id 42 with login "alice" becomes "z:42".
        String prefix = "z:" + user.getId();
        if (!user.getLogin().startsWith(prefix)) {
            user.setLogin(prefix);
        }
        terminateSessions(user.getId());
        // delete user's profiles, type 0 first
        List<XAppProfile> profiles = _xMapper.getXAppForUser(user.getId());
        for (XAppProfile profile : profiles) {
            if (profile.getType() == Profile.TYPE_PROFILE)
                _core.xAppProfiles().removeXAppProfile(profile, false);
        }
        // then type 1
        for (XAppProfile profile : profiles) {
            if (profile.getType() == Profile.TYPE_TEMPLATE)
                _core.xAppProfiles().removeXAppProfile(profile, false);
        }
        // delete user messages
        _core.messages().deleteUserMessages(user.getId());

        // Called with the login from before the rename and the new "z:<id>" login.
        _logMapper.updateLogEventParamStr(oldLogin, user.getLogin());

        // Name and email are cleared on the object before updateDeletedUser stores it.
        user.setEmail(null);
        user.setName(null);
        _userGroupsMapper.updateDeletedUser(user);

        _userGroupsMapper.removeGroupLdapUser(user.getId());

        _core.audit().logEvent(LogMessage.USER_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), user.getId());
    }

    /**
     * Lists the user's sessions through core.xSessions() with false as the second argument, then
     * terminates each one with every flag set. A log line is written only when at least one
     * session was found.
     */
    private void terminateSessions(ETXID userId) {
        // get active sessions
        List<XSession> sessions = core.xSessions().getXSessions(userId, false);
        if (sessions != null && sessions.size() > 0) {
            for (XSession session : sessions) {
                core.xSession().terminateSession(session.getId(), true, true, true, true, true);
            }
            logger.info("Total {} session(s) for user {} are terminated.", sessions.size(), userId);
        }
    }

    /**
     * Registers a user who has just signed in. The context is marked authenticated, so
     * registerRegularUser skips canAdd and audits NEW_USER_REGISTERED. It is also marked
     * silent-error, so registerBuiltinAdmin returns an existing built-in admin instead of
     * throwing.
     */
    public User insertLoggedInUser(User user, String fromIP) {
        user.getContext().setAuthenticated(true);
        user.getContext().setSilentError(true);
        logger.debug("insertLoggedInUser role:{}", user.getRoleId());
        registerUser(user, fromIP, true);
        try {
            // registerRegularUser has already tried the raw token as an invite token. This step
            // reads the same token as an invite id, and acts only when that invite carries a
            // session id. Any failure is logged and sign-in continues.
            if (StringUtils.isNotEmpty(user.getToken())) {
                ETXID inviteId = ETXID.fromString(user.getToken());
                SessionInvite sessionInvite = _core.sharing().getSessionInvite(inviteId);
                // is xsession share
                if (sessionInvite != null && sessionInvite.getSessionId() != null)
                    _core.users().acceptInvite(user.getId(), sessionInvite.getToken());
            }
        } catch (Exception e) {
            logger.error("error", e);
        }
        return user;
    }

    /**
     * Forces the fixed id, login, display name and a BuiltinAdmin role with an empty permission
     * array onto the given or a new user.
     */
    private User registerBuiltinAdmin(User u, String fromIP, boolean sentEvent) {
        if (u == null)
            u = new User();
        u.setId(CoreConstants.BUILTIN_ADMIN_USER_ID);
        u.setLogin("etxadmin");
        u.setName("Built-in Administrator");
        u.setCurrentLoginFrom(fromIP);
        u.setRole(new Role(Role.Type.BuiltinAdmin.getId(), Role.Type.BuiltinAdmin.name(), new Role.IPermission[0]));
        User etxadmin = _userGroupsMapper.getUserById(CoreConstants.BUILTIN_ADMIN_USER_ID);
        if (etxadmin != null) {
            // A deleted stored row is overwritten with the forced values; the etxadmin object
            // returned next is the one read before that write.
            if (etxadmin.isDeleted()) {
                // restore deleted built-in admin
                _userGroupsMapper.updateUserById(u);
            }
            // etxadmin already exist
            if (u.getContext().isSilentError())
                return etxadmin;
            // Without silent-error, an existing built-in admin is reported as 403
            // userAlreadyExist, even when it was just restored.
            throw ApiErrors.userAlreadyExist.throwBusinessWithHttpErrorCode(403, ApiErrors.userAlreadyExist.name());
        } else {
            try {
                // Insert and group-membership failures are logged and swallowed, so the method
                // still audits and returns the user.
                _userGroupsMapper.insertUserWithId(u);
            } catch (Exception e) {
                logger.error("error", e);
            }
            try {
                // Adds the user to the all-users group only if getUserInGroup finds no membership,
                // so repeated calls do not add it twice.
                Group allUsers = getAllUsersGroup();
                SimpleUser su = _userGroupsMapper.getUserInGroup(allUsers.getId(), u.getId());
                if (su == null)
                    _userGroupsMapper.addUserToGroup(u.getId(), allUsers.getId());
            } catch (Exception e) {
                logger.error("error", e);
            }

            // Self-registration is audited with a null actor, while an admin-created account
            // records the current user as actor.
            if (u.getContext().isAuthenticated())
                _core.audit().logEvent(LogMessage.NEW_USER_REGISTERED, null, fromIP, u.getId());
            else
                _core.audit().logEvent(LogMessage.NEW_USER_ADDED, SecurityContext.getCurrentUserId(), fromIP, u.getId());
            if (sentEvent)
                _core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.NewUserRegistered, u.getId()));
            return u;
        }
    }

    @Override
    public User registerUser(User user, String fromIP, boolean sentEvent) {
        // Default role: the settings' default role id string when set, otherwise the plain User
        // role type id. Example: with no role id and an empty default, the user gets
        // Role.Type.User's id.
        if (user.getRoleId() == null) {
            String roleId = core.getSettings().getDefaultUserRoleId();
            if (StringUtils.isNotEmpty(roleId))
                user.setRoleId(ETXID.fromString(roleId));
            else
                user.setRoleId(Role.Type.User.getId());
        }
        // Default locale: the site default when set, otherwise "en".
        if (StringUtils.isEmpty(user.getLocale())) {
            if (StringUtils.isNotEmpty(core.getSettings().getDefaultSiteLocale()))
                user.setLocale(core.getSettings().getDefaultSiteLocale());
            else
                user.setLocale("en");
        }

        // The built-in login or the built-in id both go to registerBuiltinAdmin, which publishes
        // its own event. The regular path publishes here after registerRegularUser returns.
        if (AuthBuiltinAccount.isEtxadminAccount(user.getLogin()) || CoreConstants.BUILTIN_ADMIN_USER_ID.equals(user.getId()))
            return registerBuiltinAdmin(user, fromIP, sentEvent);
        else {
            registerRegularUser(user, fromIP);
            if (sentEvent)
                _core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.NewUserRegistered, user.getId()));
            return user;
        }
    }

    /**
     * Transactional: validates and inserts the user, joins the all-users and LDAP groups, writes
     * initial settings, then records login data, audit and invite acceptance.
     */
    @Transactional
    private void registerRegularUser(User user, String fromIP) {
        // The domain is trimmed before validation and the uniqueness check, so the stored login
        // matches the form that getUser(String) looks up.
        user.setLogin(_core.trimDomain(user.getLogin()));

        validateUser(user);
        // check permission for new user add to ETX
        if (!user.getContext().isAuthenticated())
            canAdd(user);
        // login must be unique
        User u = core.users().getUser(user.getLogin());
        // A pre-check for a readable 409. The insert below still maps an integrity violation,
        // raised when a concurrent insert wins, to DuplicateUserLogin 409.
        if (u != null)
            throw ApiErrors.userAlreadyExist.throwBusinessWithHttpError(409, user.getLogin());

        try {
            _userGroupsMapper.insertUser(user);
        } catch (Exception e) {
            if (ExceptionHelper.isIntegrity(e)) {
                throw ApiErrors.DuplicateUserLogin.throwBusinessWithHttpError(409, user.getLogin());
            }
            throw e;
        }

        Group allUsers = getAllUsersGroup();
        _userGroupsMapper.addUserToGroup(user.getId(), allUsers.getId());

        registerLdapGroups(user);

        // init new user settings, set forNewUser
        UserSettings settings = getUserSettings(user.getId());
        // forNewUser makes saveUserSettingsImpl return null instead of an audit diff.
        settings.setForNewUser(true);
        // Passing null as the old settings makes every marshalled field get written, each through
        // its own canSaveUserSetting check.
        saveUserSettings(user.getId(), settings, null);

        // initial notification settings if there is no related value
        UserNtfSettings ntfSettings = getUserNtfSettings(user.getId());
        // Also written with null old data, so every notification field is stored for the new id.
        saveUserSettings(user.getId(), ntfSettings, null);

        // Only an authenticated sign-up with a known IP records a last login. The row is re-read
        // to copy the timestamp and source that the mapper stored.
        if (fromIP != null && user.getContext().isAuthenticated()) {
            _userGroupsMapper.updateUserLastLogin(user.getId(), fromIP);
            User tmp = _userGroupsMapper.getUserById(user.getId());
            user.setLastLoginTime(tmp.getLastLoginTime());
            user.setLastLoginFrom(tmp.getLastLoginFrom());
        }
        if (!user.getContext().isAuthenticated())
            _core.audit().logEvent(LogMessage.NEW_USER_ADDED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), user.getId());
        else
            _core.audit().logEvent(LogMessage.NEW_USER_REGISTERED, null, SecurityContext.getCurrentUserIP(), user.getId());

        // handle xsession invite
        try {
            // Invite failures are caught and logged, so they neither abort the transaction nor
            // fail registration.
            if (!StringUtils.isEmpty(user.getToken())) {
                acceptInvite(user.getId(), user.getToken());
            }
        } catch (Exception e) {
            logger.error("error:", e);
        }
    }

    /**
     * Runs only under LDAP authentication and skips a null user. The group DNs for the login are
     * stored through registerUserLdapGroups. A null DN array writes nothing, and any error is
     * logged without being rethrown.
     */
    private void registerLdapGroups(User user) {
        if (user != null && core.getSettings().getAuthType() == CoreSettings.AuthTypes.LDAP) {
            AuthLDAP authLDAP = new AuthLDAP();
            String[] ldapGroupDNs2Register = new String[0];
            try {
                ldapGroupDNs2Register = authLDAP.getLdapGroupDNs(user.getLogin());
                if (ldapGroupDNs2Register != null) {
                    core.users().registerUserLdapGroups(user.getId(), ldapGroupDNs2Register);
                }
            } catch (Exception e) {
                logger.error("error", e);
            }
        }
    }

    /**
     * Turns a pending xsession invite into an access row for userId with state INVITED, then
     * deletes the invite. A later call with the same token finds nothing and does nothing.
     */
    @Override
    public void acceptInvite(ETXID userId, String inviteToken) {
        ShareUser shareUser = _xMapper.getXSessionInvite(inviteToken);
        if (shareUser != null) {
            logger.debug("updateXSessionAccess {} from XSessionInvite", userId);
            shareUser.setId(userId);
            shareUser.setToken(shareUser.getToken());
            shareUser.setState(ShareUser.State.INVITED);
            _xMapper.upsertXSessionAccess(shareUser);
            _xMapper.deleteXSessionInvite(shareUser);
        }
    }

    @Override
    public SimpleUser getSimpleUser(ETXID id) {
        return _userGroupsMapper.getSimpleUser(id);
    }

    @Override
    public List<User> getInvalidDeletedUsers() {
        return _userGroupsMapper.getInvalidDeletedUsers();
    }

    @Override
    public int updateDeletedUser(User user) {
        return _userGroupsMapper.updateDeletedUser(user);
    }

    /**
     * Disables plain-user accounts whose last login is older than the cutoff. daysInactive is
     * clamped to at least 1, so 0 gives a cutoff 24 hours back.
     */
    @Override
    public int disableUsers(int daysInactive, boolean batch) {
        daysInactive = daysInactive < 1 ? 1 : daysInactive;
        // set a time to move back
        ZonedDateTime lastDateActive = ZonedDateTime.now();
        lastDateActive = lastDateActive.minus(Duration.ofDays(daysInactive));
        // Batch mode is one mapper call that returns its own count and writes no per-user audit.
        // The other mode disables and audits users one by one.
        if (batch)
            return _userGroupsMapper.disableUsers(Date.from(lastDateActive.toInstant()), Role.Type.User.getId());
        else {
            Query q = new Query();
            q.getDq().put("lastLoginTime", Date.from(lastDateActive.toInstant()));
            q.setETXUUIDFilter("role", Role.Type.User.getId());
            q.setFilter("disabled", "0");
            List<User> users = _userGroupsMapper.getUsers(q);
            int total = 0;
            if (users != null) {
                for (User u : users) {
                    try {
                        // Each user is re-checked before disabling; exceptions for a single user
                        // are ignored so the rest of the list is still processed.
                        if (u.isActive() && u.getRole().isUser()) { // avoid concurrent
                            ++total;
                            u.setDisabled(true);
                            _userGroupsMapper.updateUser(u);
                            _core.audit().logEvent(LogMessage.DISABLE_INACTIVE_ACCOUNT, null, null, String.valueOf(daysInactive), u.getId());
                        }
                    } catch (Exception e) {
                        // just ignore exception here
                    }
                }
            }
            return total;
        }
    }

    public List<SimpleUser> getAllUsers(boolean hideDisabled, boolean includeBuiltin) {
        return _userGroupsMapper.getAllUsers(hideDisabled, includeBuiltin);
    }

    @Override
    public List<SimpleUser> getUsersInGroup(ETXID groupId, boolean hideDisabled, boolean includeBuiltin) {
        return _userGroupsMapper.getUsersInGroup(groupId, hideDisabled, includeBuiltin);
    }

    @Override
    public List<SimpleUser> getUsersInGroupWithLdap(ETXID groupId, boolean hideDisabled, boolean includeBuiltin) {
        return _userGroupsMapper.getUsersInGroupWithLdap(groupId, hideDisabled, includeBuiltin);
    }

    public List<SimpleUser> getUsersOutGroup(ETXID groupId, boolean hideDisabled, boolean includeBuiltin) {
        return _userGroupsMapper.getUsersOutGroup(groupId, hideDisabled, includeBuiltin);
    }

    @Override
    public QueryResult<User> getUsers(Query query) {
        // Text filters and constants are applied to the same query object that countUsers receives
        // below, so the total matches the filtered list.
        processTextFilters(query, USER_TEXT_SEARCH, GROUP_TEXT_SEARCH, PROFILE_TEXT_SEARCH);
        addConstants(query);
        List<User> users = _userGroupsMapper.getUsers(query);
        // Each user's setting rows are flattened into one map, where a later row with the same
        // name overwrites an earlier one. That same map is unmarshalled into both a UserSettings
        // and a UserNtfSettings bean.
        for (User user : users) {
            Map<String, String> tmp = new HashMap<String, String>();
            for (UserSetting pair : user.getUserSettingsList()) {
                tmp.put(pair.getName(), pair.getValue());
            }
            UserSettings userSettings = new UserSettings();
            BeanUtils.unMarshal(userSettings, tmp);
            user.setUserSettings(userSettings);

            UserNtfSettings userNtfSettings = new UserNtfSettings();
            BeanUtils.unMarshal(userNtfSettings, tmp);
            user.setUserNotificationSettings(userNtfSettings);
        }
        return new QueryResult<User>(_userGroupsMapper.countUsers(query), users);
    }

    /**
     * Removes the user from groups through removeUserFromGroups, then adds each listed group. The
     * all-users group is skipped by id comparison, and a duplicate id in the collection is added
     * twice.
     */
    @Override
    @Transactional
    @AllowOnlyWith(Permission.ManageUserGroups)
    public void saveUserGroups(ETXID userId, Collection<ETXID> groupIds) {
        _userGroupsMapper.removeUserFromGroups(userId);
        for (ETXID groupId : groupIds) {
            if (getAllUsersGroup().getId().compareTo(groupId) != 0)
                _userGroupsMapper.addUserToGroup(userId, groupId);
        }
    }

    @Override
    public Role getRole(ETXID roleId) {
        return _core.roles().getRole(roleId);
    }

    @Override
    public Role getRoleByUserId(ETXID userId) {
        return _userGroupsMapper.getRoleByUserId(userId);
    }

    @Override
    public void insertRole(ETXID roleId, String roleName) {
        _userGroupsMapper.insertRoleWithId(roleId, roleName);
    }

    @Override
    public void insertRolePermission(ETXID roleId, String permissionName, String value) {
        _userGroupsMapper.insertRolePermission(roleId, permissionName, value);
    }

    /**
     * Updates first and inserts only when no row was updated. An insert failure is logged and
     * returns 0 instead of throwing, so saveRole keeps going through the remaining permissions.
     */
    public int upsertRolePermission(ETXID roleId, String permissionName, String value) {
        int updated = _userGroupsMapper.updateRolePermission(roleId, permissionName, value);
        if (updated > 0)
            return updated;
        try {
            return _userGroupsMapper.insertRolePermission(roleId, permissionName, value);
        } catch (Exception ex) {
            logger.error("error", ex);
            return 0;
        }
    }

    @Override
    public void deleteRolePermission(ETXID roleId, String permissionName) {
        _userGroupsMapper.deleteRolePermission(roleId, permissionName);
    }

    private Group getAllUsersGroup() {
        return _core.groups().getAllUsersGroup();
    }

    /**
     * For an id that passes isNewUser, the global settings rows are read instead, and the bean's
     * userId becomes the global id rather than the requested one.
     */
    @Override
    public UserSettings getUserSettings(ETXID userId) {
        UserSettings userSettings = new UserSettings();
        if (isNewUser(userId)) {
            // read global settings
            userId = CoreConstants.GLOBAL_SETTINGS_USER_ID;
        }
        userSettings.setUserId(userId);
        Map<String, String> tmp = getUserSettingsMap(userId);
        BeanUtils.unMarshal(userSettings, tmp);
        return userSettings;
    }

    private Map<String, String> getUserSettingsMap(ETXID userId) {
        List<UserSetting> settings;
        // A null id reads through readGlobalUserSettings. GLOBAL_SETTINGS_USER_ID goes through
        // readUserSettings, so the two inputs use different queries.
        if (userId == null)
            settings = _userGroupsMapper.readGlobalUserSettings();
        else
            settings = _userGroupsMapper.readUserSettings(userId);

        Map<String, String> tmp = new HashMap<String, String>();
        for (UserSetting pair : settings) {
            tmp.put(pair.getName(), pair.getValue());
        }
        return tmp;
    }

    /**
     * Builds a UserPrefSettings bean from private-only rows. The id is set after unmarshalling.
     */
    private UserPrefSettings readUserPrivateSettingsOnly(ETXID userId) {
        UserPrefSettings userSettings = new UserPrefSettings();
        Map<String, String> tmp = readUserPrivateSettings(userId);
        BeanUtils.unMarshal(userSettings, tmp);
        userSettings.setUserId(userId);
        return userSettings;
    }

    /**
     * Flattens the private-only rows to a map; saveUserPrefSettings uses it as the old data for
     * change detection.
     */
    private Map<String, String> readUserPrivateSettings(ETXID userId) {
        List<UserSetting> settings;
        settings = _userGroupsMapper.readUserPrivateSettingsOnly(userId);
        Map<String, String> tmp = new HashMap<String, String>();
        for (UserSetting pair : settings) {
            tmp.put(pair.getName(), pair.getValue());
        }
        return tmp;
    }

    /**
     * Stored values of these two keys are kept encoded, so the five-argument saveUserSetting
     * compares them with equalEncryptedValue instead of plain string equality.
     */
    private boolean isEncodedProperty(String key) {
        return "CoreSettings.ldapProxyUserPwd".equals(key)
                || "CoreSettings.smtpPwd".equals(key);
    }

    /**
     * Writes one row directly, without canSaveUserSetting, audit, events or cluster notices.
     */
    public void migrateUserSetting(ETXID userId, String name, String value, boolean locked) {
        saveUserSetting(new UserSetting(userId, name, value, locked));
    }

    /**
     * Case-sensitive exact-name scan over the id's settings map; returns an unlocked UserSetting
     * or null. A null id reads the global rows.
     */
    public UserSetting migrateLookupOneUserSetting(ETXID userId, String name) {
        Map<String, String> settings = getUserSettingsMap(userId);
        for (Map.Entry<String, String> pair : settings.entrySet()) {
            if (pair.getKey().compareTo(name) == 0) {
                return new UserSetting(userId, name, pair.getValue(), false);
            }
        }
        return null;
    }

    /**
     * Low-level upsert of one setting. A null value is skipped, so a null bean field never
     * overwrites a stored row. Values over 20000 characters are cut to 20000 first.
     */
    private void saveUserSetting(UserSetting tmp) {

        try {
            if (tmp.getValue() != null) {
                if (tmp.getValue().length() > 20000) {
                    tmp.setValue(tmp.getValue().substring(0, 20000));
                    logger.warn("Setting " + tmp.getName() + " too long and was truncated. Original value is " + tmp.getValue());
                }
                // When the setting has an associated parent and the value is "1", the same object
                // is renamed to the parent and written again. Example: X with parent P and value
                // "1" stores X=1 and P=1; value "0" leaves P untouched.
                String parent = UserSettings.AssociatedSettings.getParent(tmp.getName());

                // The all-users pseudo id is routed to saveUserSettingForAll; any other id is
                // updated in place and inserted when no row was updated.
                if (CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID.equals(tmp.getUserId())) {
                    saveUserSettingForAll(tmp);
                    if (parent != null && "1".equalsIgnoreCase(tmp.getValue())) {
                        tmp.setName(parent);
                        saveUserSettingForAll(tmp);
                    }
                } else {
                    // An update count of 0 means no row exists yet for this user and name.
                    if (_userGroupsMapper.updateUserSettings(tmp) == 0) {
                        _userGroupsMapper.insertUserSettings(tmp);
                    }
                    if (parent != null && "1".equalsIgnoreCase(tmp.getValue())) {
                        tmp.setName(parent);
                        if (_userGroupsMapper.updateUserSettings(tmp) == 0) {
                            _userGroupsMapper.insertUserSettings(tmp);
                        }
                    }
                }
            } else {
                logger.debug("ignore user setting name {} value {}", tmp.getName(), tmp.getValue());
            }
        } catch (Exception e) {
            // concurrent insert of the same setting
            if (!ExceptionHelper.isIntegrity(e))
                throw e;
            else
                logger.warn("Thread races conditions on storeUserSettings");
        }
    }

    /**
     * Upserts the row under the global id, then runs an update with a null userId that has no
     * insert fallback. This mutates tmp's userId, so the caller's second pass for the parent
     * starts with a null id.
     */
    private void saveUserSettingForAll(UserSetting tmp) {

        tmp.setUserId(CoreConstants.GLOBAL_SETTINGS_USER_ID);
        if (_userGroupsMapper.updateUserSettings(tmp) == 0) {
            _userGroupsMapper.insertUserSettings(tmp);
        }

        tmp.setUserId(null);
        _userGroupsMapper.updateUserSettings(tmp);
    }

    public void populateUserSettings() {
        _userGroupsMapper.populateUserSettings();
    }

    /**
     * Global rows are read first. The user's own rows are layered on top only when the global
     * settings allow override, and the flag is forced true again afterwards because user rows may
     * carry their own value. Example: global userCanOverride false means the user's rows are
     * ignored entirely.
     */
    @Override
    public UserNtfSettings getUserNtfSettings(ETXID userId) {
        UserNtfSettings userSettings = new UserNtfSettings();
        userSettings.setUserId(userId);
        Map<String, String> tmp = getUserSettingsMap(null);
        BeanUtils.unMarshal(userSettings, tmp);
        if (userSettings.isUserCanOverride()) {
            tmp = getUserSettingsMap(userId);
            BeanUtils.unMarshal(userSettings, tmp);
            userSettings.setUserCanOverride(true);
        }

        // Display fields are derived through convertStyleAttrsToClasses only when the matching
        // show flag is on; otherwise they stay unset.
        if (userSettings.isShowSiteBanner())
            userSettings.setSiteBannerTextDisplay(convertStyleAttrsToClasses(userSettings.getSiteBannerText()));
        if (userSettings.isShowLoginMessage())
            userSettings.setLoginMessageBodyDisplay(convertStyleAttrsToClasses(userSettings.getLoginMessageBody()));
        if (userSettings.isShowRegistrationMessage()) {
            userSettings.setRegistrationMessageBodyDisplay(convertStyleAttrsToClasses(userSettings.getRegistrationMessageBody()));
            userSettings.setRegistrationMessageTitleDisplay(convertStyleAttrsToClasses(userSettings.getRegistrationMessageTitle()));
        }

        return userSettings;
    }

    @Override
    public UserPrefSettings getUserPrefSettings(ETXID userId) {
        UserPrefSettings userSettings = new UserPrefSettings();
        // A null id returns an empty bean with no user id. An id that passes isNewUser reads the
        // global rows, as in getUserSettings.
        if (userId == null)
            return userSettings;
        if (isNewUser(userId)) {
            // read global settings
            userId = CoreConstants.GLOBAL_SETTINGS_USER_ID;
        }

        userSettings.setUserId(userId);
        Map<String, String> tmp = getUserSettingsMap(userId);
        BeanUtils.unMarshal(userSettings, tmp);
        return userSettings;
    }

    /**
     * Stores the site-wide notification defaults under the global settings id.
     */
    @AllowOnlyWith({Permission.Unrestricted, Permission.ManageUserSettings})
    public void saveSystemUserNtfSettings(UserNtfSettings userSettings) {
        saveUserNtfSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID, userSettings);
    }

    /**
     * Returns whether the setting was written. With old data, unchanged values are skipped with no
     * permission check: encoded keys are compared through equalEncryptedValue because the old
     * value is encoded and the new one is not, and other keys through null-safe
     * StringUtils.equals. Without old data, every entry is written. The permission check runs per
     * changed name, so a rejection can come after earlier settings in the same call were written.
     */
    private boolean saveUserSetting(ETXID userId, Map<String, String> data, Map<String, String> oldData, Map.Entry<String, String> entry, boolean lock) {
        String name = entry.getKey();
        String value = data.get(name);
        if (oldData != null) {
            if (isEncodedProperty(entry.getKey())) {
                // for encoded property, we know old one is encoded, new data must be decoded, so ignore update if decoded value equals
                String oldValue = oldData.get(name);
                if (!BeanUtils.equalEncryptedValue(name, value, oldValue)) {
                    canSaveUserSetting(userId, name);
                    saveUserSetting(new UserSetting(userId, name, value, lock));
                    return true;
                }
            } else if (!StringUtils.equals(data.get(entry.getKey()), oldData.get(entry.getKey()))) {
                canSaveUserSetting(userId, name);
                saveUserSetting(new UserSetting(userId, name, value, lock));
                return true;
            }
            return false;
        } else {
            canSaveUserSetting(userId, name);
            saveUserSetting(new UserSetting(userId, name, value, lock));
            return true;
        }
    }

    @Transactional
    public List<String> saveUserSettings(ETXID userId, UserSettingsBase userSettings, UserSettingsBase oldSettings) {
        // compare old and new data
        Map<String, String> oldData = oldSettings != null ? BeanUtils.marshal(oldSettings) : null;
        // The returned list holds audit diff entries, or null for a forNewUser bean.
        List<String> changes = saveUserSettingsImpl(userId, userSettings, oldData);
        // For UndocFlagsHolder beans, the undoc flag diff is appended, with null maps treated as
        // empty. oldSettings is expected to be an UndocFlagsHolder too.
        if (userSettings instanceof UndocFlagsHolder) {
            Map<String, String> undocData = ((UndocFlagsHolder) userSettings).getUndocFlags();
            Map<String, String> oldUndocData = ((UndocFlagsHolder) oldSettings).getUndocFlags();
            changes.addAll(BeanUtils.getUndocDiffForAudit(undocData == null ? new HashMap<String, String>() : undocData,
                    oldUndocData == null ? new HashMap<String, String>() : oldUndocData));
        }
        return changes;
    }

    private List<String> saveUserSettingsImpl(ETXID userId, UserSettingsBase userSettings, Map<String, String> oldData) {
        Map<String, String> data = BeanUtils.marshal(userSettings);
        // Lock rule: notification settings are locked when written for the global or all-users id
        // and override is not allowed; pref settings are locked only for a null id; anything else
        // is unlocked. Example: a global notification save with userCanOverride false stores
        // locked rows.
        boolean lock = false;
        if (userSettings instanceof UserNtfSettings) {
            lock = (CoreConstants.GLOBAL_SETTINGS_USER_ID.equals(userId) || CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID.equals(userId)) && !((UserNtfSettings) userSettings).isUserCanOverride();
        } else if (userSettings instanceof UserPrefSettings) {
            lock = userId == null;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            saveUserSetting(userId, data, oldData, entry, lock);
        }
        // Audit entries compare prefix-stripped maps; containSetting later looks for entries that
        // start with "name=".
        return userSettings.isForNewUser() ? null : BeanUtils.getDiffForAudit(removeUserSettingsPrefix(data), removeUserSettingsPrefix(oldData));
    }

    /**
     * Drops everything up to and including the first "Settings." when it starts after position 0.
     * Example: "UserSettings.dashboardSortBy" becomes "dashboardSortBy", while a key that begins
     * with "Settings." is kept as it is. A null map gives an empty result.
     */
    private Map<String, String> removeUserSettingsPrefix(Map<String, String> settings) {
        Map<String, String> result = new HashMap<String, String>();
        if (settings != null) {
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                int idx = entry.getKey().indexOf("Settings.");
                if (idx > 0) {
                    String key = entry.getKey().substring(idx + "Settings.".length());
                    result.put(key, entry.getValue());
                } else {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public void saveUserSettings(ETXID userId, UserSettings userSettings) {

        // A single check with a null name; saveUserSetting still checks each changed name later.
        if (!userSettings.getContext().isIgnorePermissionCheck())
            canSaveUserSetting(userId, null);
        ETXID groupId = userSettings.getApplyToGroupID();
        List<String> changedUserSettings = null;
        // Targeting the all-users group becomes a save on the pseudo id with no group. Any other
        // group writes the global rows first and then every member (LDAP members included). A
        // single id is saved alone, and a null id only logs a warning.
        if (groupId != null && CoreConstants.ALL_USERS_GROUP_ID.equals(groupId)) {
            userId = CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID;
            groupId = null;
        }
        if (groupId != null) {
            saveUserSettingsImpl(CoreConstants.GLOBAL_SETTINGS_USER_ID, userSettings);
            List<SimpleUser> users = getUsersInGroupWithLdap(groupId, false, false);
            if (users != null && users.size() > 0) {
                for (SimpleUser u : users) {
                    changedUserSettings = saveUserSettingsImpl(u.getId(), userSettings);
                }
            }
        } else if (userId != null) {
            changedUserSettings = saveUserSettingsImpl(userId, userSettings);
        } else {
            logger.warn("saveUserSettings call ignored userId={}", userId);
        }

        // A changed dashboard sort order is mirrored into the pref setting sortAZ: "true" when the
        // order is dashboardSortByAZ, otherwise "false".
        if (containSetting(changedUserSettings, "dashboardSortBy")) {
            String sortByZA = UserSettings.DashboardSort.dashboardSortByAZ.equals(userSettings.getDashboardSortBy()) ? "true" : "false";
            saveUserPrefSettings(userId, groupId, "sortAZ", sortByZA);
        }

    }

    /**
     * Matches the "name=" prefix, so "dashboardSortBy" matches "dashboardSortBy=AZ" but not a
     * longer setting name that shares the start. A null list gives false.
     */
    private boolean containSetting(List<String> changedUserSettings, String name) {
        if (changedUserSettings != null) {
            for (String setting : changedUserSettings) {
                if (setting.startsWith(name + "=")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the current prefs and overrides sortAZ only; any other name returns the bean
     * unchanged. Boolean.valueOf gives true only for "true" in any letter case.
     */
    private UserPrefSettings prepareUserPrefSettings(ETXID userId, String name, String value) {
        UserPrefSettings prefSettings = getUserPrefSettings(userId);
        if ("sortAZ".equalsIgnoreCase(name)) {
            prefSettings.setSortAZ(Boolean.valueOf(value));
        }
        return prefSettings;
    }

    private void saveUserPrefSettings(ETXID userId, ETXID groupId, String name, String value) {
        // Uses the same all-users routing as saveUserSettings, so a mirrored preference reaches
        // the same set of users.
        if (groupId != null && CoreConstants.ALL_USERS_GROUP_ID.equals(groupId)) {
            userId = CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID;
            groupId = null;
        }
        // A single real user gets one save, and a null user without a group gets nothing. Group
        // and all-users saves write the global prefs first, then each member. The all-users case
        // lists users with hideDisabled true and includeBuiltin false.
        if (groupId == null && !CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID.equals(userId)) {
            if (userId != null) {
                UserPrefSettings prefSettings = prepareUserPrefSettings(userId, name, value);
                saveUserPrefSettings(userId, prefSettings);
            }
        } else {
            UserPrefSettings prefSettings = prepareUserPrefSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID, name, value);
            saveUserPrefSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID, prefSettings);
            List<SimpleUser> users = null;
            if (groupId != null) {
                users = getUsersInGroupWithLdap(groupId, false, false);
            } else {
                users = getAllUsers(true, false);
            }
            if (users != null && users.size() > 0) {
                for (SimpleUser u : users) {
                    prefSettings = prepareUserPrefSettings(u.getId(), name, value);
                    saveUserPrefSettings(u.getId(), prefSettings);
                }
            }
        }
    }

    @Override
    public void saveUserNtfSettings(ETXID userId, UserNtfSettings userSettings) {

        // Text length limits are checked before any routing or writes. There is no upfront
        // permission check here; saveUserNtfSettingsImpl decides per user.
        validate(userSettings);
        ETXID groupId = userSettings.getApplyToGroupID();
        if (groupId != null && CoreConstants.ALL_USERS_GROUP_ID.equals(groupId)) {
            userId = CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID;
            groupId = null;
        }
        // Same routing as saveUserSettings: a group save writes the global rows, then each member
        // including LDAP members.
        if (groupId != null) {
            saveUserNtfSettingsImpl(CoreConstants.GLOBAL_SETTINGS_USER_ID, userSettings);
            List<SimpleUser> users = getUsersInGroupWithLdap(groupId, false, false);
            if (users != null && users.size() > 0) {
                for (SimpleUser u : users) {
                    saveUserNtfSettingsImpl(u.getId(), userSettings);
                }
            }
        } else if (userId != null) {
            saveUserNtfSettingsImpl(userId, userSettings);
        } else {
            logger.warn("saveUserNtfSettings call ignored userId={}", userId);
        }
    }

    /**
     * Saves against the currently stored settings and returns the audit diff. Notices go out only
     * when something changed. userId must not be null because it is compared with equals.
     */
    public List<String> saveUserSettingsImpl(ETXID userId, UserSettings userSettings) {
        // For an id that passes isNewUser, getUserSettings returns the global rows, so changes are
        // diffed against those.
        UserSettings oldUserSettings = getUserSettings(userId);
        List<String> changedUserSettings = saveUserSettings(userId, userSettings, oldUserSettings);
        if (changedUserSettings != null && changedUserSettings.size() > 0) {
            // The all-users save audits each change with 0L and rewrites the bean's id to the
            // pseudo id before publishing. A global save only audits. A single user is reloaded to
            // get the login for the per-user topic.
            if (userId.equals(CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID)) {
                _core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.UserSettingsChanged, userId));
                for (String changed : changedUserSettings)
                    _core.audit().logEvent(LogMessage.USER_SETTINGS_CHANGED_ALL, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), 0L, changed);
                userSettings.setUserId(CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID);
                _core.coreEventsService().publishEvent("/core/settings", new UserSettingsChanged(EventType.UserSettingsSaved, oldUserSettings, userSettings));
            } else if (userId.equals(CoreConstants.GLOBAL_SETTINGS_USER_ID)) {
                for (String changed : changedUserSettings)
                    _core.audit().logEvent(LogMessage.USER_SETTINGS_CHANGED_GLOBAL, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), 0L, changed);
            } else {
                SimpleUser u = _userGroupsMapper.getUserById(userId);
                _core.audit().logEvent(LogMessage.USER_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), userId);
                _core.coreEventsService().publishEvent("/core/settings", new UserSettingsChanged(EventType.UserSettingsSaved, oldUserSettings, userSettings));
                _core.coreEventsService().publishEvent("/user/" + u.getLogin(), new CoreUserEvent(EventType.UserSettingsChanged, userId));
            }
            // Sent for every changed save regardless of branch.
            _core.notifyCluster(CoreConstants.ClusterNotification.UserSettingsChanged, userId.toString());
        }
        return changedUserSettings;
    }

    private void saveUserNtfSettingsImpl(ETXID userId, UserNtfSettings userSettings) {
        UserNtfSettings oldUserSettings = getUserNtfSettings(userId);
        // A caller with a plain user role is refused when the effective settings for this id do
        // not allow override. Example: global userCanOverride false makes any user-role save here
        // throw PermissionDenied.
        if (core.roles().currentRoleIsUser() && !oldUserSettings.isUserCanOverride()) {
            logger.warn("not allow to override notification settings,saveUserNtfSettings call ignored userId={}", userId);
            throw ApiErrors.PermissionDenied.throwBusiness();
        }
        // Each change is audited as SITE_SETTINGS_CHANGED. The core settings event goes out only
        // for the global id.
        List<String> changedUserSettings = saveUserSettings(userId, userSettings, oldUserSettings);
        if (changedUserSettings != null && changedUserSettings.size() > 0) {
            for (String changed : changedUserSettings)
                _core.audit().logEvent(LogMessage.SITE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), 0L, changed);
            _core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.UserSettingsChanged, userId));
            if (userId.equals(CoreConstants.GLOBAL_SETTINGS_USER_ID))
                _core.coreEventsService().publishEvent("/core/settings", new CoreSettingsChanged(EventType.CoreSettingsSaved, SettingsBase.Service.UserNotification));
            _core.notifyCluster(CoreConstants.ClusterNotification.UserNtfSettingsChanged, userId.toString());
        }
    }

    /**
     * Caps the sign-in message, registration message and banner at 20000 characters. The error
     * argument is formatted with US grouping as "20,000". Other bean types pass unchecked.
     */
    private void validate(UserSettingsBase settings) {
        if (settings instanceof UserNtfSettings) {
            if (((UserNtfSettings) settings).getLoginMessageBody() != null && ((UserNtfSettings) settings).getLoginMessageBody().length() > 20000)
                throw ApiErrors.MaxSignInMessageLength.throwBusiness(NumberFormat.getNumberInstance(Locale.US).format(20000));
            if (((UserNtfSettings) settings).getRegistrationMessageBody() != null && ((UserNtfSettings) settings).getRegistrationMessageBody().length() > 20000)
                throw ApiErrors.MaxRegistrationMessageLength.throwBusiness(NumberFormat.getNumberInstance(Locale.US).format(20000));
            if (((UserNtfSettings) settings).getSiteBannerText() != null && ((UserNtfSettings) settings).getSiteBannerText().length() > 20000)
                throw ApiErrors.MaxSiteBannerTextLength.throwBusiness(NumberFormat.getNumberInstance(Locale.US).format(20000));
        }
    }

    @Override
    public void saveUserPrefSettings(ETXID userId, UserPrefSettings userSettings) {
        if (userId != null) {
            Map<String, String> oldData = null;
            // The all-users pseudo id is compared against the global private rows, since the
            // pseudo id has no rows of its own.
            if (CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID.equals(userId))
                oldData = readUserPrivateSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
            else
                oldData = readUserPrivateSettings(userId);
            // Passing old data means only changed fields are written, and events go out only if
            // the diff is not empty.
            List<String> changedUserSettings = saveUserSettingsImpl(userId, userSettings, oldData);
            if (changedUserSettings != null && changedUserSettings.size() > 0) {
                _core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.UserSettingsChanged, userId));
                _core.notifyCluster(CoreConstants.ClusterNotification.UserPrefSettingsChanged, userId.toString());
            }
        } else {
            logger.warn("saveUserPrefSettings call ignored userId={}", userId);
        }
    }

    /**
     * Decodes the Kerberos token with the given or configured principal; the test flag picks the
     * login entry name and the config principal.
     */
    public KerberosAuthResult kerberosAuth(String token, String principal, boolean spnego, boolean test) {
        principal = (principal == null) ? JAASConfig.getPrincipal(test) : principal;
        TicketDecoder decoder = new TicketDecoder(token, principal, spnego, true);
        KerberosAuthResult result = decoder.auth(test ? "ETXKerberosLoginTest" : "ETXKerberosLogin");
        if (result != null) {
            // Only Success and NoDelegate attach a user. Other results, or null, are returned
            // without one.
            if (result.getType() == KerberosAuthResult.ResultType.Success
                    || result.getType() == KerberosAuthResult.ResultType.NoDelegate) {
                if (test) {
                    JAASConfig.markTestSuccess();
                }
                String userName = result.getUserName();
                // getUser(String) trims the domain from the principal's user name. The user may be
                // null, which registerLdapGroups accepts.
                User user = getUser(userName);
                registerLdapGroups(user);
                result.setUser(user);
            }
        }
        return result;
    }

    @Override
    public void registerUserLdapGroups(ETXID userId, String[] ldapGroupDNs) {
        updateUserLdapGroups(userId, ldapGroupDNs);
    }

    /**
     * Syncs LDAP group links by set difference between the stored link ids and the ids of groups
     * matching the given DNs. Example: old {A,B} and new {B,C} inserts C and removes A. groups
     * must not be null, and errors are logged at debug level only.
     */
    @Transactional
    protected void updateUserLdapGroups(ETXID userId, String[] groups) {
        if (isNewUser(userId))
            return;
        List<ETXID> groupLdapIdsOld = _userGroupsMapper.selectUserLdapGroups(userId);
        List<ETXID> groupLdapIdsNew = _userGroupsMapper.selectGroupLdaps(Arrays.asList(groups));
        if (groupLdapIdsOld == null)
            groupLdapIdsOld = new ArrayList<ETXID>();
        if (groupLdapIdsNew == null)
            groupLdapIdsNew = new ArrayList<ETXID>();
        try {
            for (ETXID newOne : groupLdapIdsNew) {
                if (!groupLdapIdsOld.contains(newOne)) {
                    _userGroupsMapper.insertUserLdapGroup(userId, newOne);
                }
            }
            for (ETXID oldOne : groupLdapIdsOld) {
                if (!groupLdapIdsNew.contains(oldOne))
                    _userGroupsMapper.removeUserLdapGroup(userId, oldOne);
            }
        } catch (Exception e) {
            logger.debug("error", e);
        }
    }

    /**
     * Issues a key for the signed-in user; with no current user, generateUserRestToken returns
     * null.
     */
    @Override
    @Transactional
    public RestAuthToken generateRestToken(RestAuthToken.RestAuthTokenType type, Date expiry) {
        ETXID userId = SecurityContext.getCurrentUserId();
        return generateUserRestToken(userId, type, expiry);
    }

    @Override
    public Integer removeRestToken(ETXID id) {
        ETXID userId = SecurityContext.getCurrentUserId();
        if (userId == null)
            return null;
        // Deletion is limited to keys owned by the current user. The audit entry is written even
        // when the count is 0.
        int count = _userGroupsMapper.deleteRestAuthToken(id, userId, false, new Date());
        logger.debug("{} API key id={} for user id={} from {} deleted", count, id, userId, SecurityContext.getCurrentUserIP());
        _core.audit().logEvent(LogMessage.API_KEY_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), id.toString(), userId);
        return count;
    }

    @Override
    public RestAuthToken getRestAuthTokenById(ETXID id) {
        RestAuthToken token = _userGroupsMapper.getUserRestAuthTokenById(id);
        if (token != null) {
            // Expiry is computed at read time: an expiry at or before now is expired, and a null
            // expiry never expires.
            if (token.getExpiry() != null && token.getExpiry().compareTo(new Date()) <= 0)
                token.setExpired(true);
            else
                token.setExpired(false);
            // Reading another user's key needs APIApiKeysRead. A missing key returns null without
            // that check.
            if (!isOwner(token.getUserId()))
                checkPermission(Permission.APIApiKeysRead, ApiErrors.notAllowReadApiKeyOthers);
        }
        return token;
    }

    public void removeAllUsersRestTokens(boolean usedAndExpiredOnly) {
        ETXID userId = SecurityContext.getCurrentUserId();
        if (userId == null)
            return;
        // usedAndExpiredOnly narrows the delete for the current user's keys, and the audit entry
        // differs by mode.
        int count = _userGroupsMapper.deleteRestAuthToken(null, userId, usedAndExpiredOnly, new Date());
        logger.debug("{} RestAuthToken(s) for user id={} from {} deleted", count, userId, SecurityContext.getCurrentUserIP());
        if (usedAndExpiredOnly)
            _core.audit().logEvent(LogMessage.EXPIRED_API_KEYS_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), "", userId);
        else
            _core.audit().logEvent(LogMessage.ALL_API_KEYS_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), "", userId);
    }

    /**
     * Validates a presented key and stamps its use. Callers must handle both a null result and
     * available false.
     */
    @Transactional
    public RestAuthToken accessRestToken(String token, String accessSource) {
        // The client value is mapped to the stored form through Crypto before the lookup.
        String serverToken = Crypto.serverTokenFromUserToken(token);
        RestAuthToken storedToken = _userGroupsMapper.getRestAuthToken(serverToken);
        if (storedToken != null) {
            if (storedToken.getExpiry() != null && storedToken.getExpiry().compareTo(new Date()) <= 0)
                storedToken.setExpired(true);
            else
                storedToken.setExpired(false);
        }
        if (storedToken != null) {
            // Order matters: expiry is checked before single use. Example: a single-use key is
            // accepted and stamped on its first call while lastAccess is null, then refused on the
            // second.
            if (storedToken.isExpired()) {
                // token expired
                _core.audit().logEvent(LogMessage.REST_TOKEN_USE_FAIL, storedToken.getUserId(), accessSource, storedToken.getId(), "KEY_EXPIRED");
                logger.warn("RestAuthToken for userId={} from {} expired", storedToken.getUserId(), accessSource);
                storedToken.setAvailable(false);
                return storedToken;
            } else if (storedToken.getUsageType() == RestAuthToken.RestAuthTokenType.Single && storedToken.getLastAccess() != null) {
                // single use already used
                _core.audit().logEvent(LogMessage.REST_TOKEN_USE_FAIL, storedToken.getUserId(), accessSource, storedToken.getId(), "ONE-TIME_KEY_ALREADY_USED");
                logger.warn("Single use RestAuthToken for userId={} from {} already used", storedToken.getUserId().toString(), accessSource);
                storedToken.setAvailable(false);
                return storedToken;
            } else {
                // Successful use records the source and time and persists them, which makes a
                // single-use key unusable afterwards.
                storedToken.setAccessSource(accessSource);
                storedToken.setLastAccess(new Date());
                storedToken.setAvailable(true);
                _userGroupsMapper.updateRestAuthToken(storedToken);
                _core.audit().logEvent(LogMessage.REST_TOKEN_USED, storedToken.getUserId(), accessSource, storedToken.getId().toString(), storedToken.getUserId());
                logger.debug("RestAuthToken accessed by userId={} from {}", storedToken.getUserId(), accessSource);
            }
        } else {
            // An unknown key is audited with a null user and null is returned.
            _core.audit().logEvent(LogMessage.REST_TOKEN_USE_FAIL, null, accessSource, null, "KEY_DOES_NOT_EXIST");
            logger.warn("RestAuthToken accessed from {} doesn't exists or expired", accessSource);
        }
        return storedToken;
    }

    public QueryResult<RestAuthToken> getRestAuthTokens(Query query) {
        ETXID userId = SecurityContext.getCurrentUserId();
        if (userId == null)
            return new QueryResult<RestAuthToken>(0, new ArrayList<RestAuthToken>());
        // Results are always limited to the current user's keys.
        query.setETXUUIDFilter("userId", userId);
        String name = query.getFilter("name");
        // A blank name filter is removed, and any other is lowercased and wrapped for a LIKE
        // match. Example: "Build" becomes "%build%".
        if (name != null && name.trim().length() == 0)
            query.removeFilter("name");
        else if (name != null)
            query.setFilter("name", "%" + name.toLowerCase() + "%");
        // The current time goes into the query's dq map.
        query.getDq().put("currentTime", new Date());
        return new QueryResult<RestAuthToken>(_userGroupsMapper.countUsersRestAuthTokens(query), _userGroupsMapper.getUsersRestAuthTokens(query));
    }

    /**
     * Per-import state: the current line and its number for error records, accepted users with
     * their groups, collected errors, and a group list loaded on first use. Reading stops once
     * MAX_ERRORS errors exist.
     */
    private class UserImportContext {
        private static final int MAX_ERRORS = 10;

        private class UserHolder {
            User user;
            List<Group> groups;

            /**
             * A null group list becomes empty, so saveUsers can loop without a null check.
             */
            public UserHolder(User user, List<Group> groups) {
                this.user = user;
                this.groups = groups == null ? new ArrayList<Group>() : groups;
            }
        }

        private int lineNum = 0;
        private String line = null;
        private List<UserHolder> users = new ArrayList<UserHolder>();
        private List<UserImportError> errors = new ArrayList<UserImportError>();
        private List<Group> groups;

        private void add(User user) {
            add(user, new String[0]);
        }

        /**
         * Errors are recorded but the user is still queued; importUsers saves nothing when any
         * error exists. The duplicate check is case-insensitive within the file and records one
         * error per earlier match. Existing logins are checked through getUser(String).
         */
        private void add(User user, String... groups) {
            for (UserHolder holder : users) {
                if (holder.user.getLogin().equalsIgnoreCase(user.getLogin())) {
                    add(UserImportError.Error.DuplicateUserName, user.getLogin());
                }
            }
            if (_core.users().getUser(user.getLogin()) != null)
                add(UserImportError.Error.UserAlreadyExists, user.getLogin());

            List<Group> userGroups = new ArrayList<Group>();
            if (groups != null && groups.length > 0) {
                // Each group name is trimmed and resolved; an unknown name adds GroupNotFound.
                for (String name : groups) {
                    name = name.trim();
                    Group group = findGroup(name);
                    if (group == null)
                        add(UserImportError.Error.GroupNotFound, name);
                    else
                        userGroups.add(group);
                }
            }
            users.add(new UserHolder(user, userGroups));
        }

        /**
         * Each error carries the current line number and text.
         */
        private void add(UserImportError.Error error, String data) {
            errors.add(new UserImportError(error, lineNum, line, data));
        }

        /**
         * Loads the group list once per import and matches uniqueName case-insensitively.
         */
        private Group findGroup(String name) {
            if (groups == null)
                groups = _core.groups().getGroupList(false);
            for (Group group : groups) {
                if (name.equalsIgnoreCase(group.getUniqueName()))
                    return group;
            }
            return null;
        }
    }

    /**
     * Imports users from a CSV file named by csvText. Nothing is saved unless every line parses
     * without error. The source file is deleted once reading starts, whatever the outcome; the
     * early returns before that leave it in place.
     */
    @AllowOnlyWith(Permission.ManageUsers)
    public List<UserImportError> importUsers(String csvText) {
        UserImportContext ctx = new UserImportContext();
        if (csvText == null || csvText.trim().isEmpty()) {
            logger.error("Empty user import file name");
            ctx.errors.add(new UserImportError(UserImportError.Error.UploadError));
            return ctx.errors;
        }
        File f = null;
        Path base = Paths.get(ServerDir.getWebappPath(), "incoming").toAbsolutePath().normalize();
        // A name with the upload prefix lies in the incoming folder; any other name must point there too.
        Path path = (csvText.startsWith("usrImp-") ? base.resolve(csvText) : Paths.get(csvText).toAbsolutePath()).normalize();
        // After normalization, the path must lie strictly inside the incoming folder; the folder
        // itself is refused. Example: "usrImp-../x" normalizes to a sibling of that folder and is
        // rejected.
        if (!path.startsWith(base) || path.equals(base)) {
            logger.error("User import file is outside of the incoming folder");
            ctx.errors.add(new UserImportError(UserImportError.Error.UploadError));
            return ctx.errors;
        }
        f = path.toFile();

        // Only an existing, readable regular file is accepted.
        if (!f.exists() || !f.canRead() || !f.isFile()) {
            logger.error("Can't read user import file, exists={} canRead={} isFile={}", f.exists(), f.canRead(), f.isFile());
            ctx.errors.add(new UserImportError(UserImportError.Error.UploadError));
            return ctx.errors;
        }

        try {
            FileReader in = new FileReader(f);
            LineNumberReader lnr = new LineNumberReader(in);

            // The error limit is checked before each line. Blank lines are counted but not parsed,
            // so error line numbers match the file.
            while ((ctx.line = lnr.readLine()) != null && ctx.errors.size() < UserImportContext.MAX_ERRORS) {
                ctx.lineNum++;
                if (ctx.line.trim().isEmpty())
                    continue;
                createUser(ctx);
            }
            in.close();

            // && binds tighter than ||. Example: a file of blank lines has lineNum above 0 but no
            // users and no errors, so it reports EmptyFile.
            if (ctx.lineNum == 0 || ctx.errors.size() == 0 && ctx.users.size() == 0)
                ctx.errors.add(new UserImportError(UserImportError.Error.EmptyFile));

            // Users are saved only when no line produced an error.
            if (ctx.errors.size() == 0)
                saveUsers(ctx);

        } catch (Exception e) {
            // An exception during save adds one error using its message, which for a duplicate
            // carries the login set by saveUsers.
            if (ExceptionHelper.isIntegrity(e))
                ctx.add(UserImportError.Error.UserAlreadyExists, e.getMessage());
            else
                ctx.add(UserImportError.Error.GeneralError, e.getMessage());
        } finally {
            // Runs after success or failure.
            try {
                logger.debug("Users import ended. source file deleted = {}", f.delete());
            } catch (Exception e) {
            }
        }
        return ctx.errors;
    }

    /**
     * Columns are login, full name and email (required), then role, language and groups
     * (optional). Each optional column is read only when the line has not ended. The role starts
     * as the default user role. Checks add errors but parsing continues, so one line can yield
     * several errors.
     */
    private void createUser(UserImportContext ctx) {
        CsvIn in = new CsvIn(ctx.line);
        User user = new User();
        user.setRoleId(core.roles().getDefaultUserRole(false).getId());
        String tmp;

        try {
            // login name
            tmp = in.readNoNull();
            if (isBlank(tmp))
                ctx.add(UserImportError.Error.EmptyUserName, null);
            // Removes Unicode control characters and CR, LF and tab from the login before
            // trimming.
            tmp = tmp.replaceAll("[\\p{C}\\r\\n\\t]", "");
            user.setLogin(tmp.trim());

            // full name
            tmp = in.readNoNull();
            if (isBlank(tmp))
                ctx.add(UserImportError.Error.EmptyFullName, null);
            user.setName(tmp.trim());

            // Email
            tmp = in.readNoNull();
            if (isBlank(tmp))
                ctx.add(UserImportError.Error.EmptyEmail, null);
            tmp = tmp.trim();
            if (!SmtpSender.isValidEmail(tmp))
                ctx.add(UserImportError.Error.IncorrectEmail, tmp);
            user.setEmail(tmp);

            // optional role name
            if (in.isEol()) {
                ctx.add(user);
                return;
            }
            tmp = in.readNoNull();
            if (!isBlank(tmp)) {
                // An unassignable or Unknown role type adds WrongRole, but its id is still set on
                // the user.
                Role.Type type = Role.Type.parse(tmp.trim());
                if (!type.isAssignable() || type == Role.Type.Unknown)
                    ctx.add(UserImportError.Error.WrongRole, tmp);
                user.setRoleId(type.getId());
            }

            // optional language
            if (in.isEol()) {
                ctx.add(user);
                return;
            }
            tmp = in.readNoNull();
            if (!isBlank(tmp)) {
                String newLocale = tmp.trim().toLowerCase();
                // The lowercased value must equal a CoreConstants.Locale constant name; a match
                // sets the locale, otherwise UnsupportedLanguage is recorded.
                for (CoreConstants.Locale locale : CoreConstants.Locale.values()) {
                    if (locale.name().equals(newLocale)) {
                        user.setLocale(newLocale);
                        break;
                    }
                }
                if (!newLocale.equals(user.getLocale()))
                    ctx.add(UserImportError.Error.UnsupportedLanguage, tmp);
            }

            // optional groups
            if (in.isEol()) {
                ctx.add(user);
                return;
            }
            tmp = in.readNoNull();
            // Groups are separated by "|".
            if (!isBlank(tmp))
                ctx.add(user, tmp.trim().split("\\|"));
            else
                ctx.add(user);

        } catch (Exception e) {
            // A read failure records ParseError with the character position and last token that
            // CsvIn reports.
            ctx.errors.add(new UserImportError(UserImportError.Error.ParseError, ctx.lineNum, in.getCharNum(), ctx.line, in.getLastToken()));
        }
    }

    /**
     * Null-safe; whitespace-only counts as blank.
     */
    private boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Inserts each queued user and adds the all-users and listed groups, then LDAP groups and
     * initial settings. The audit entry names the new user as actor.
     */
    @Transactional
    private void saveUsers(UserImportContext ctx) {
        for (UserImportContext.UserHolder holder : ctx.users) {
            if (ctx.errors.size() >= UserImportContext.MAX_ERRORS)
                break;
            try {
                _userGroupsMapper.insertUser(holder.user);
            } catch (Exception e) {
                if (ExceptionHelper.isIntegrity(e)) {
                    // An integrity violation is rethrown carrying the login as its message, which
                    // importUsers places in its error record.
                    throw new RuntimeException(holder.user.getLogin(), e);
                }
                throw e;
            }
            Group allUsers = getAllUsersGroup();
            _userGroupsMapper.addUserToGroup(holder.user.getId(), allUsers.getId());

            for (Group group : holder.groups)
                _userGroupsMapper.addUserToGroup(holder.user.getId(), group.getId());

            registerLdapGroups(holder.user);

            UserSettings settings = getUserSettings(holder.user.getId());
            // Goes through the public saveUserSettings, so its permission check, events and
            // cluster notices apply to each imported user.
            saveUserSettings(holder.user.getId(), settings);

            _core.audit().logEvent(LogMessage.NEW_USER_IMPORTED, holder.user.getId(), SecurityContext.getCurrentUserIP(), holder.user.getId());
        }
    }

    @Override
    public int removeUserRestToken(ETXID tokenId) {
        // get token and check user info
        RestAuthToken restAuthToken = _userGroupsMapper.getRestAuthTokenById(tokenId);
        // A missing key and a soft-deleted key (deleted date set) both go through checkNotFound
        // with notFoundApiKey.
        checkNotFound(restAuthToken,  ApiErrors.notFoundApiKey, tokenId);
        if (restAuthToken.getDeleted() != null) {
            checkNotFound(null, ApiErrors.notFoundApiKey, tokenId);
        }

        // Deleting another user's key needs APIApiKeysDelete.
        if (!isOwner(restAuthToken.getUserId())) {
            checkPermission(Permission.APIApiKeysDelete, ApiErrors.notAllowDeleteApiKeyOthers);
        }
        // Delete by id with a null user, so the key is removed whichever user owns it.
        int count = _userGroupsMapper.deleteRestAuthToken(tokenId, null, false, new Date());
        logger.debug("{} API key id={} for user id={} from {} deleted", count, tokenId, restAuthToken.getUserId(), SecurityContext.getCurrentUserIP());
        _core.audit().logEvent(LogMessage.API_KEY_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), tokenId.toString(), restAuthToken.getUserId());
        return count;
    }

    /**
     * Creates a key for userId after canCreateApiKey checks the expiry, and returns it with the
     * clear part set. A null userId returns null.
     */
    @Override
    public RestAuthToken generateUserRestToken(ETXID userId, RestAuthToken.RestAuthTokenType type, Date expiry) {
        if (userId == null)
            return null;

        canCreateApiKey(expiry);


        Query q = new Query();
        q.setPageSize(0); // count only
        q.setETXUUIDFilter("userId", userId);
        q.getDq().put("currentTime", new Date());
        // limit number of tokens per user
        int count = _userGroupsMapper.countUsersRestAuthTokens(q);

        // The cap depends on the caller's role, not the target user's: 50 live keys for a plain
        // user role, 1000 otherwise. Example: a user-role caller requesting the 51st key gets
        // MaxAllowedApiKeyReached.
        if ((core.roles().currentRoleIsUser() && count >= 50) || ((!core.roles().currentRoleIsUser() && count >= 1000))) {
            throw ApiErrors.MaxAllowedApiKeyReached.throwBusiness();
        }

        RestAuthToken token = new RestAuthToken();
        token.setCreated(new Date());
        token.setUserId(userId);
        token.setExpiry(expiry);
        token.setUsageType(type);
        token.setCreateSource(SecurityContext.getCurrentUserIP());
        // Only a uniqueness violation retries with a fresh value; any other failure is rethrown,
        // and a successful insert leaves the loop through the return.
        while (true) { // regenerate until a unique token is stored, very-very unlikely to repeat
            try {
                String encodedToken = Crypto.buildRestToken();
                // The generated string is split at its last ':' into the clear part and the stored
                // token. Example: "abc:def" gives clear "abc" and token "def".
                token.setClearToken(encodedToken.substring(0, encodedToken.lastIndexOf(":")));
                token.setToken(encodedToken.substring(encodedToken.lastIndexOf(":") + 1));
                _userGroupsMapper.insertRestAuthToken(token);
            } catch (Exception e) {
                if (ExceptionHelper.isIntegrity(e)) {
                    logger.warn("Non unique REST user token generated");
                    continue;
                }
                throw e;
            }
            // The notification type and audit message depend on single or multiple use, and on
            // whether the key is for the caller or another user.
            if (token.getUsageType() == RestAuthToken.RestAuthTokenType.Single) {
                // notify the user about the single use key
                String notification_param = token.getId().toString();

                _core.getCoreMessagesApi().sendNotification(userId, SecurityContext.getCurrentUserLogin(), NotificationType.SingleUseApiKeyGenerated, notification_param, SecurityContext.getCurrentUserLogin(), SecurityContext.getCurrentUserIP());
                logger.debug("Single use API key {}, generated for user id={} from {}.", notification_param, userId, SecurityContext.getCurrentUserIP());
                if (userId.equals(SecurityContext.getCurrentUserId()))
                    _core.audit().logEvent(LogMessage.SINGLE_USE_API_KEY_CREATED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), token.getId().toString(), userId);
                else
                    _core.audit().logEvent(LogMessage.SINGLE_USE_API_KEY_CREATED_FOR_USER, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), token.getId().toString(), userId);
            } else {
                String notification_param = token.getId().toString();
                _core.getCoreMessagesApi().sendNotification(userId, SecurityContext.getCurrentUserLogin(), NotificationType.MultipleUseApiKeyGenerated, notification_param, SecurityContext.getCurrentUserLogin(), SecurityContext.getCurrentUserIP());
                logger.debug("Multiple use API key {} generated for user id={} from {}.", notification_param, userId, SecurityContext.getCurrentUserIP());
                if (userId.equals(SecurityContext.getCurrentUserId()))
                    _core.audit().logEvent(LogMessage.MULTIPLE_USE_API_KEY_CREATED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), token.getId().toString(), userId);
                else
                    _core.audit().logEvent(LogMessage.MULTIPLE_USE_API_KEY_CREATED_FOR_USER, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), token.getId().toString(), userId);
            }
            return token;
        }

    }

    /**
     * Uses the same name-filter handling as getRestAuthTokens but is not limited to the current
     * user; any user filter comes from the query.
     */
    @Override
    public QueryResult<RestAuthToken> findRestAuthTokens(Query query) {
        String name = query.getFilter("name");
        if (name != null && name.trim().length() == 0)
            query.removeFilter("name");
        else if (name != null)
            query.setFilter("name", "%" + name.toLowerCase() + "%");
        query.getDq().put("currentTime", new Date());
        return new QueryResult<RestAuthToken>(_userGroupsMapper.countUsersRestAuthTokens(query), _userGroupsMapper.getUsersRestAuthTokens(query));
    }

    @Override
    public int lockUser(ETXID userId) {
        return _userGroupsMapper.lockUser(userId);
    }

    @Override
    public int unlockUser(ETXID userId) {
        return _userGroupsMapper.unlockUser(userId);
    }

    /**
     * @return seconds remaining until unlock if time not passed, 0 if unlocked now, -1 if not locked.
     */
    public long tryUnlockUser(User user) {
        // Reloads the stored row, since the passed user may be stale. A lock is lifted only while
        // automatic unlock is enabled; otherwise a locked user also returns -1.
        int unlockAfterSeconds = -1;
        if (user != null) {
            user = _userGroupsMapper.getUserById(user.getId());
            if (user.getLockedTime() != null && _core.getSettings().isAutomaticallyUnlock()) {
                // Example: 15 minutes gives 900000 ms. A lock held 600000 ms gives (900000 -
                // 600000) / 1000 = 300 seconds left; one held 1000000 ms is unlocked and returns
                // 0.
                long unlockAfterMs = _core.getSettings().getAutomaticallyUnlockAfterMinutes() * 60L * 1000L;
                long lockedMs = System.currentTimeMillis() - user.getLockedTime().getTime();
                if (lockedMs <= unlockAfterMs) {
                    // locked and need signInAfter in seconds
                    unlockAfterSeconds = (int) ( ( unlockAfterMs - lockedMs ) / 1000L );
                } else {
                    // automatically unlock
                    _core.users().unlockUser(user.getId());
                    unlockAfterSeconds = 0;
                }


            }
        }
        return unlockAfterSeconds;
    }

    @Override
    public void tryUnlockBuiltinAccount() {
        // getUser already tries the automatic unlock through adjustUser; any lock still present is
        // then removed here unconditionally.
        User etxAdmin = getUser("etxadmin");
        if (etxAdmin != null && etxAdmin.getLockedTime() != null) {
            unlockUser(etxAdmin.getId());
        }
    }

    /**
     * Only an AuthLDAP authenticator returns data. Its errors print a stack trace and give null,
     * and any other authenticator gives null.
     */
    @Override
    public User searchUserInfo(String username) {
        IAuthenticator auth = _core.getAuthenticator();
        if (auth instanceof AuthLDAP) {
            AuthLDAP theAuth = (AuthLDAP) auth;
            try {
                return theAuth.getUserInfo(username);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (auth instanceof AuthOTDS) {
        }
        // ldap only
        return null;
    }

    /**
     * An unknown or deleted user gives false. A user whose role is missing or not a plain user
     * role gives true, and only plain users are checked against their settings' isAllowed.
     */
    @Override
    public boolean hasUserSettingsPermission(ETXID userId, UserSettings.Permission permission) {

        User u = this.getUser(userId);
        if (u != null) {
            Role r = u.getRole();
            if (r == null || !r.isUser())
                // for non user we assume permission is always true
                return true;

            UserSettings settings = getUserSettings(userId);
            if (settings != null)
                return settings.isAllowed(permission);
        }
        return false;
    }

    @Override
    public List<UserSetting> searchUserSettings(Query q) {
        return _userGroupsMapper.searchUserSettings(q);
    }

    @Override
    public int deleteUserSettings(Query q) {
        return _userGroupsMapper.removeUserSettings(q);
    }

    /**
     * Raw upsert of each row with no permission check, truncation, parent handling, events or
     * audit. Returns the number of rows processed, not the number changed.
     */
    @Override
    public int saveUserSettings(ETXID userId, List<UserSetting> userSettings) {
        int total = 0;
        if (userSettings != null) {
            for (UserSetting userSetting : userSettings) {
                if (_userGroupsMapper.updateUserSettings(userSetting) <= 0) {
                    _userGroupsMapper.insertUserSettings(userSetting);
                }
                total += 1;
            }
        }
        return total;
    }

    /**
     * @return deleted users, up to midnight of the day {@code daysAgao} days ago.
     */
    @Override
    public List<User> getDeletedUsers(int daysAgao) {
        // The cutoff is midnight at the start of the day daysAgao days back, in the system zone.
        // Example: on Wednesday with daysAgao 2, the cutoff is Monday 00:00.
        LocalDate localDate = LocalDate.now().minusDays(daysAgao);
        LocalTime localTime = LocalTime.MIDNIGHT;
        LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);
        Date toDate = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());

        return _userGroupsMapper.getDeletedUsers(null, toDate);
    }

    /**
     * Purges first, then audits with the purger, their IP and the day count.
     */
    @Override
    public void purgeUser(ETXID userId, int daysAgo, ETXID purgerId, String purgerIP) {
        purgeUser(userId);
        _core.audit().logEvent(LogMessage.USER_PURGED, purgerId, purgerIP, String.valueOf(daysAgo), userId);
    }

    /**
     * Purges with no audit entry.
     */
    public void purgeUser(ETXID userId) {
        _userGroupsMapper.purgeUser(userId);
    }

    /**
     * Checks the role guard, then validates every user before any write, so a built-in or missing
     * user aborts with nothing changed. Only users whose role differs are updated, and their count
     * is logged and returned. Example: 3 users, one already on the role, returns 2.
     */
    public int assignRoleToUsers(ETXID roleId, List<User> users) {
        Role r = _userGroupsMapper.getRole(roleId);
        canAssignRole(r);

        List<User> savingUsers = new ArrayList<User>();
        for (User u : users) {
            if (isBuiltInUser(u)) {
                throw ApiErrors.notAllowUpdateUserBuiltin.throwBusinessWithHttpError(403, u.getName());
            }
            User user = getUser(u.getId());
            checkNotFound(user, ApiErrors.notFoundUser);
            savingUsers.add(user);
        }
        List<User> savedUsers = new ArrayList<User>();
        for (User u : savingUsers) {
            if (!u.getRoleId().equals(roleId)) {
                u.setRoleId(roleId);
                _userGroupsMapper.updateUserById(u);
                savedUsers.add(u);
            }
        }
        LogEventHelper.init(Long.valueOf(savedUsers.size()), null, r.getName(), r.getId(), null, null).logEvent(LogMessage.USERS_ROLE_CHANGED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP());

        // Events go to every passed user, including those left unchanged.
        publishEventToUsers(users, EventType.UserSettingsChanged, CoreConstants.ClusterNotification.UserSettingsChanged);

        return savedUsers.size();
    }

    @Override
    public QueryResult<Role> getRoles(final Query query) {
        processTextFilters(query, ROLE_TEXT_SEARCH);
        addConstants(query);

        int pageSize = query.getPageSize();
        boolean sortAgain = false;
        // Permission and user counts are sorted in memory. The query's page size is set to 0 for
        // the fetch, and the saved page size and offset cut the page afterwards.
        if ("permissions".equalsIgnoreCase(query.getSortColumn()) || "users".equalsIgnoreCase(query.getSortColumn())) {
            query.setPageSize(0);
            sortAgain = true;
        }

        populateTempMapForRoleNames(query);

        List<Role> roles = _userGroupsMapper.getRoles(query);
        if (sortAgain) {
            // Compares by subtracting counts, in ascending or descending order depending on the
            // query.
            Collections.sort(roles, new Comparator<Role>() {
                @Override
                public int compare(Role r1, Role r2) {
                    if ("permissions".equalsIgnoreCase(query.getSortColumn())) {
                        if (query.isAscending())
                            return r1.getTotalActivePermissions() - r2.getTotalActivePermissions();
                        else
                            return r2.getTotalActivePermissions() - r1.getTotalActivePermissions();
                    } else if ("users".equalsIgnoreCase(query.getSortColumn())) {
                        if (query.isAscending())
                            return r1.getTotalUsers() - r2.getTotalUsers();
                        else
                            return r2.getTotalUsers() - r1.getTotalUsers();
                    }
                    return 0;
                }
            });
            // Example: offset 20, page size 10 and 35 roles give subList(20, 30); end is clamped
            // to the list size.
            if (roles.size() > pageSize) {
                int from = query.getOffset();
                int end = from + pageSize;
                end = end > roles.size() ? roles.size() : end;
                roles = new ArrayList<Role>(roles.subList(from, end));
            }
        }

        return new QueryResult<Role>(_userGroupsMapper.countRoles(query), roles);
    }

    @Override
    @Transactional
    public ETXID saveRole(Role role) {

        // Runs the permission, built-in, existence and name checks before any write.
        canSave(role);

        validateRoleName(role.getName(), role.getId());

        // Permissions that resolve to Unknown are refused with 400 before anything is written.
        for (Role.IPermission p : role.getPermissions()) {
            if (Permission.Unknown.name().equals(p.get().name())) {
                throw ApiErrors.unknownRolePermission.throwBusinessWithHttpError(400, p.get().name());
            }
        }

        List<Role.IPermission> oldPermissions = null;
        try {
            // A null id inserts a new role, whose generated id is read from the role afterwards.
            // An existing role has its old permissions captured before the update so that dropped
            // ones can be deleted. A duplicate name maps to 409.
            if (role.getId() == null) {
                _userGroupsMapper.insertRole(role);
                LogEventHelper.init(null, null, role.getName(), role.getId(), null, null).logEvent(LogMessage.USERS_ROLE_CREATED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP());
            } else {
                oldPermissions = _userGroupsMapper.getPermissions(role.getId());
                _userGroupsMapper.updateRole(role);
                LogEventHelper.init(null, null, role.getName(), role.getId(), null, null).logEvent(LogMessage.USERS_ROLE_UPDATED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP());
            }
        } catch (Exception e) {
            if (ExceptionHelper.isIntegrity(e))
                throw ApiErrors.DuplicateRoleName.throwBusinessWithHttpError(409, role.getName());
            throw e;
        }

        // Each permission is upserted as "1" or "0", and stored ones absent from the new list are
        // deleted. Example: old {A,B} and new {B active, C inactive} store B=1 and C=0 and delete
        // A.
        HashSet<String> savedPermissions = new HashSet<String>();
        for (Role.IPermission p : role.getPermissions()) {
            upsertRolePermission(role.getId(), p.get().name(), p.isActive() ? "1" : "0");
            savedPermissions.add(p.get().name());
        }
        if (oldPermissions != null) {
            for (Role.IPermission p : oldPermissions) {
                if (!savedPermissions.contains(p.get().name())) {
                    _userGroupsMapper.deleteRolePermission(role.getId(), p.get().name());
                }
            }
        }

        // Clears the local role cache and tells other cluster nodes to clear theirs.
        CacheService.clearCachedRoes();
        core.notifyCluster(CoreConstants.ClusterNotification.ClearCachedRoes, null);
        return role.getId();
    }

    public Role copyRole(ETXID roleId, String roleName) {

        Role role = _userGroupsMapper.getRole(roleId);
        checkNotFound(role, ApiErrors.notFoundRole, roleId);
        canCopyRole(role, roleName);

        // Clearing the id makes saveRole insert a new role, carrying the permissions loaded with
        // the source role; saveRole runs canSave again for the copy.
        role.setId(null);
        role.setName(roleName);

        saveRole(role);

        return role;
    }

    @Override
    @Transactional
    public void deleteRole(ETXID roleId) {
        Role role = _userGroupsMapper.getRole(roleId);
        checkNotFound(role, ApiErrors.notFoundRole, roleId);

        // Refused while users hold the role or while it is the default user role.
        canDeleteRole(role);

        // Permission rows are deleted before the role row they belong to.
        _userGroupsMapper.deleteRolePermissions(roleId);
        _userGroupsMapper.deleteRole(roleId);
        LogEventHelper.init(null, null, role.getName(), role.getId(), null, null).logEvent(LogMessage.USERS_ROLE_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP());
        CacheService.clearCachedRoes();
        core.notifyCluster(CoreConstants.ClusterNotification.ClearCachedRoes, null);
    }


}
