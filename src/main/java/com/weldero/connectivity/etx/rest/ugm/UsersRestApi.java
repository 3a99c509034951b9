/*
 * Exposes user management to the REST layer: listing and filtered search, creation, update, soft
 * deletion, self-registration on first sign-in, and logout. Every operation delegates to the core
 * services reached through the inherited core field, such as users, roles, groups, admin, audit
 * and authenticate. Several private helpers are shared. populateUser copies the basic fields,
 * saveUserGroups resolves comma-separated group names, createQuery turns optional filters into a
 * Query, getUser loads a non-deleted user, and getUserV2 assembles the full V2 view. Write paths
 * run their id, ownership and built-in-account checks before anything is persisted, and they save
 * settings only after the user record itself.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.weldero.connectivity.etx.core.CoreEventsContext;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.ApiError;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.UserPrefSettings;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.grids.UserRecord;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.RestUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UsersRestApi class contains all core logic/processing to handle API requests 
 * 
 */
public class UsersRestApi extends RestApi {

	private static Logger logger =  LoggerFactory.getLogger(UsersRestApi.class);
	 
	/**
	 * Retrieve a list of all user profiles
	 * @return
	 */
	@AllowOnlyWith(Permission.APIUsersRead)
	public List<User> getProfiles() {
    	// Hands back the core list as is; unlike getUser and getUserDetail, nothing here filters
    	// out users flagged as deleted.
    	return core.users().getUserList();
	}

	/**
	 * Create user profile
	 * Only Full Administrator can create any user profiles. Other users can populate own profile only
	 * @param login
	 * @param name
	 * @param email
	 * @param locale
	 * @param role
	 * @param groups
	 * @return
	 */
	public User registerUser(String login, String name, String email, String locale, String role, String groups) {
		// Passing null for disabled leaves the flag at whatever a new User starts with.
		return registerUser(login, name, email, locale, role, groups, null);
	}
	
	public User registerUser(String login, String name, String email, String locale, String role, String groups, Boolean disabled) {
		User u = new User();
		// populateUser drops a role name that matches no role, so the check below is what turns an
		// unknown name into an error.
		populateUser(u, login, name, email, locale, role);
		
		// An empty or null role skips the check and the user is created without a role; for
		// example, role "Auditor" with no matching role leaves getRole() null and raises
		// notFoundRole with "Auditor".
		if (StringUtils.isNotEmpty(role)) {
			// If no role match being found, raise business exception.
			checkNotFound(u.getRole(), ApiErrors.notFoundRole, role);
		}
		
		if(disabled != null) {
			u.setDisabled(disabled);
		}
		
		core.users().registerUser(u, SecurityContext.getCurrentUserIP(), true);
		
		// Groups are saved after registerUser, using the id of the user just registered.
		saveUserGroups(u, groups);
		
		return u;
	}
	
	/**
	 * Update existing user profile, looked up by id or, failing that, by login
	 * Only Full Administrator can edit any user profiles. Other users can change own profile only
	 * @param userId
	 * @param login
	 * @param name
	 * @param email
	 * @param locale
	 * @param role
	 * @param groups
	 * @return
	 */
	@AllowOnlyWith(value = {Permission.APIUsersUpdate, Permission.APIUsersUpdateOwned})
	public User updateUser(ETXID userId, String login, String name, String email, String locale, String role, String groups) {
		// The id lookup comes first and login is only a fallback; the not-found error still
		// reports userId even when the login lookup was the one that failed.
		User u = core.users().getUser(userId);
		if (u == null) {
			u = core.users().getUser(login);
		}
		
		// If no user entity could be found, raise business exception.
		checkNotFound(u, ApiErrors.notFoundUser, userId);
		
		// The ownership check runs before populateUser, so a rejected call leaves the loaded user
		// unchanged.
		checkUserId(u.getId(), ApiErrors.notAllowUpdateUserOthers);
		
		// login, name, email and locale are overwritten even with null values, but an unknown role
		// name silently keeps the current role, unlike registerUser which rejects it.
		populateUser(u, login, name, email, locale, role);
			
		core.users().updateUser(u);
		
		// A null groups string leaves membership untouched.
		saveUserGroups(u, groups);
		
		return u;
	}

	/**
	 * Each comma-separated name is trimmed and matched case-insensitively against every group;
	 * names with no match are ignored and repeats collapse in the Set, so "Admins, admins ,Ops"
	 * with groups "ADMINS" and "Ops" yields two ids.
	 */
	private void saveUserGroups(User u, String groups) {
		if (groups != null) {
			List<Group> allGroups = core.groups().getGroupList(false);
			Set<ETXID> groupIds = new HashSet<ETXID>();
			for (String groupName : groups.split(",")) {
				for (Group group : allGroups) {
					if (group.getName().equalsIgnoreCase(groupName.trim())) {
						groupIds.add(group.getId());
						break;
					}
				}
			}
			// When nothing matches, including an empty string, no save happens, so membership
			// cannot be emptied through this helper.
			if (groupIds.size() > 0)
				core.users().saveUserGroups(u.getId(), groupIds);
		}
	}

	private void populateUser(User u, String login, String name, String email, String locale, String role) {
		u.setLogin(login);
		u.setName(name);
		u.setEmail(email);
		u.setLocale(locale);
		
		if (role != null) {
			// The role is looked up by name whenever it is non-null, so an empty string is still
			// passed to getRole.
			Role r = core.roles().getRole(role);
			// Role is only set when a matching role entity exists
			if (r != null)
				u.setRole(r);
		}
		
		// Both context flags are reset on every populate, for new and existing users alike, before
		// the core save is called.
		u.getContext().setSilentError(false);
		u.getContext().setAuthenticated(false);
	}

	/**
	 * Retrieve user profile by login name
	 * Only Full Administrator can retrieve any user profiles. Other users can get own profile only
	 * @param login name
	 * @return
	 */
	@AllowOnlyWith(value = {Permission.APIUsersRead, Permission.APIUsersUpdateOwned})
    public User getUserDetail(String login) {
		User user = core.users().getUser(login);
		// Deleted users are handled exactly like missing ones: checkNotFound gets null and raises
		// notFoundUser with the login.
		if (user == null || user.isDeleted()) {
			checkNotFound(null, ApiErrors.notFoundUser, login);
		}
		// The ownership check runs only after the user is known to exist, so a missing login gives
		// not-found rather than not-allowed.
		checkUserId(user.getId(), ApiErrors.notAllowReadUserOthers);
    	return user;
	}
	
	/**
	 * Delete user profile
	 * @param id
	 * @return
	 */
	@AllowOnlyWith(Permission.APIUsersDelete)
    public int deleteUser(String id) {		
		// A malformed id fails here with invalidUserId before any lookup.
		ETXID userId = toETXID(id, ApiErrors.invalidUserId);

		// getUser rejects users already flagged as deleted, so deleting the same id twice gives
		// notFoundUser the second time.
		User user = getUser(userId);
		
		checkBuitlinAccountId(userId, ApiErrors.notAllowDeleteUserBuiltin);
		
		checkUserId(userId, ApiErrors.notAllowDeleteUserOthers);
		
		// This is a soft delete: the record stays, and later lookups through getUser or
		// getUserDetail report it as not found; the method returns 1 whenever it gets this far.
		user.setDeleted(true);
		core.users().updateUser(user);
		return 1;
	}
	
	/**
	 * Retrieve list of users based on search criteria, minimum user information will be returned as response
	 * Only Full Administrator can retrieve any user profiles
	 * @param id [optional]
	 * @param login [optional]
	 * @param status [optional] filter on the disabled flag
	 * @return
	 */
	@AllowOnlyWith(Permission.APIUsersRead)
	public List<UserSimpleV2> getSimpleUsers(String roleName, String locale, String id, String login, String status) {
		// Here id is a group id, not a user id: it is validated with invalidUserGroupId and
		// becomes the groupId sub-filter.
		ETXID userGroupId = toETXID(id, ApiErrors.invalidUserGroupId);		
		
		Query query = createQuery(roleName, locale, login, userGroupId, status);		
		
		QueryResult<UserRecord> queryResult = core.admin().getUsers(query);

		List<UserRecord> users = queryResult.getData();
		// results stays null when the query returns nothing, so checkNotFound raises
		// notFoundAnyUser instead of returning an empty list.
		List<UserSimpleV2> results = null; 
		if (users != null && users.size() > 0) {
			results = new ArrayList<UserSimpleV2>();		
			for (UserRecord user : users) {	
				// Group membership is fetched with one core call per returned user record.
				List<Group> groups = core.groups().getUserGroups(user.getId(), false);	
				results.add(ObjectConverter.toUserSimpleV2(user, groups));
			}
		}			
		// If no user entity could be found, raise business exception.
		checkNotFound(results, ApiErrors.notFoundAnyUser);
		
		return results;
	}

	/**
	 * Retrieve list of users based on search criteria
	 * Only Full Administrator can retrieve any user profiles
	 * @param id [optional]
	 * @param login [optional]
	 * @param status [optional] filter on the disabled flag
	 * @return
	 */
	@AllowOnlyWith(Permission.APIUsersRead)
	public List<UserV2> getUsers(String roleName, String locale, String id, String login, String status) {
		ETXID userGroupId = toETXID(id, ApiErrors.invalidUserGroupId);	

		Query query = createQuery(roleName, locale, login, userGroupId, status);
		
		QueryResult<User> queryResult = core.users().getUsers(query);
		
		List<User> users = queryResult.getData();
		List<UserV2> results = null; 
		if (users != null && users.size() > 0) {
			results = new ArrayList<UserV2>();		
			for (User user : users) {		
				results.add(ObjectConverter.toUserV2(user));
			}
		}			
		// If no user entity could be found, raise business exception.
		checkNotFound(results, ApiErrors.notFoundAnyUser);
		
		return results;
	}
	
	private Query createQuery(String roleName, String locale, String login, ETXID userGroupId, String status) {
		// Build the query and apply the given filters
		Query query = new Query();
		
		query.setPageSize(0);
		
		// Each non-null argument adds one filter; empty strings are not null, so they still add a
		// filter.
		if (roleName != null) {
			
			Role role = core.roles().getRole(roleName);
			// An unknown role name fails the whole search with notFoundRole instead of returning
			// no users.
			checkNotFound(role, ApiErrors.notFoundRole, roleName);
			
			query.setETXUUIDFilter("role", role.getId());
		}	
		
		if (locale != null) {
			query.setFilter("locale", locale, null);
		}	
		
		if (login != null) {
			query.setFilter("login", login, null);
		}
		
		if (userGroupId != null) {
			query.setETXUUIDSubFilter("groupId", userGroupId);
		}
		
		if (status!= null) {
			// status is passed as the raw string to the disabled filter through the two-argument
			// setFilter.
			query.setFilter("disabled", status);
		}
		return query;
	}

	public User updateUser(String id, String json) {
		User userFromJson = null;
		// A null, empty or whitespace-only body leaves userFromJson null, and that null goes on to
		// validateRequestBody.
		if (json != null && json.trim().length() != 0) {
			userFromJson = readJsonValue(json, User.class);
		}
		
		return updateUser(id, userFromJson);
	}

	/**
	 * Only login, name, email, locale and the role name are taken from newUser; groups is passed
	 * as null, so membership is not changed.
	 */
	public User updateUser(User user, User newUser) {
		String login = newUser.getLogin();
		String name = newUser.getName();
		String email = newUser.getEmail();
		String locale = newUser.getLocale();
		String role = null;
		if (newUser.getRole() != null) {
			role = newUser.getRole().getName();
		}
		
		// The target is found by id through the seven-argument updateUser, which repeats the
		// existence and ownership checks.
		return updateUser(user.getId(), login, name, email, locale, role, null);
	}

	@AllowOnlyWith(value = {Permission.APIUsersUpdate, Permission.APIUsersUpdateOwned})
	public User updateUser(String id, User newUser) {
		validateRequestBody(newUser, "");
		
		ETXID userId = toETXID(id, ApiErrors.invalidUserId);
		
		User user = getUser(userId);
		
		// The ownership check runs on the parsed id before the update, after getUser has confirmed
		// that the user exists and is not deleted.
		checkUserId(userId, ApiErrors.notAllowUpdateUserOthers);
		
		user = updateUser(user, newUser);
		return user;
	}

	@AllowOnlyWith(Permission.APIUsersRead)
	public UserV2 getUserV2(String id) {
		ETXID userId = toETXID(id, ApiErrors.invalidUserId);
		
		User user = getUser(userId);
		
		checkUserId(userId, ApiErrors.notAllowReadUserOthers);
		
		// The reserved-account test is applied to the user's name, and a match is answered with a
		// conflict error rather than not-found.
		if (AuthBuiltinAccount.isEtxadminAccount(user.getName())) {
			throwConflictException("Reserved user id");
		}
		
		return getUserV2(user);
	}

	@AllowOnlyWith(value = {Permission.APIUsersRead, Permission.APIUsersReadOwned})
	public UserV2 getCurrentUserV2() {
		// The id comes from the security context, so no ownership check is made, and the
		// reserved-account test used in getUserV2(String) is not applied here.
		User user = getUser(SecurityContext.getCurrentUserId());
		return getUserV2(user);
	}

	private User getUser(ETXID userId) {
		User user = core.users().getUser(userId);
		if (user == null || user.isDeleted()) {
			// Deleted users are reported as not found
			checkNotFound(null, ApiErrors.notFoundUser, userId);
		}
		return user;
	}

	private UserV2 getUserV2(User user) {
		// The view is built from six core reads: the base user, groups, settings, preference
		// favorites, notification settings and the profile count.
		UserV2 userV2 = ObjectConverter.toUserV2(user);
		
		List<Group> groups = core.groups().getUserGroups(user.getId(), false);
		List<GroupV2> groupV2List = ObjectConverter.toGroupV2List(groups);
		userV2.setGroups(groupV2List);
		
		UserSettings userSettings = core.users().getUserSettings(user.getId());
		UserSettingsV2 userSettingsV2 = ObjectConverter.toUserSettingV2(userSettings);
		userV2.setUserSettings(userSettingsV2);
		
		UserPrefSettings userPrefSettings = core.users().getUserPrefSettings(user.getId());
		userV2.setFavoriteProfiles(userPrefSettings.getFavorites());
		
		UserNtfSettings userNtfSettings = core.users().getUserNtfSettings(user.getId());
		UserNtfSettingsV2 userNtfSettingsV2 = ObjectConverter.toUserNtfSettingV2(userNtfSettings);
		userV2.setUserNotificationSettings(userNtfSettingsV2);
		
		userV2.setProfiles(core.users().countUserProfiles(user.getId()));
		return userV2;
	}

	@AllowOnlyWith(value = {Permission.APIUsersUpdate, Permission.APIUsersUpdateOwned})
	public UserV2 updateUser(String id, UserV2Put userPut) {
		validateRequestBody(userPut, "");
		
		ETXID userId = toETXID(id, ApiErrors.invalidUserId);
		
		User user = getUser(userId);
		
		// The checks run in order: built-in target id, then ownership, then whether the requested
		// new login is a built-in account name.
		checkBuitlinAccountId(userId, ApiErrors.notAllowUpdateUserBuiltin);
		
		checkUserId(userId, ApiErrors.notAllowUpdateUserOthers);
		
		checkBuitlinAccountName(userPut.getLogin(), ApiErrors.notAllowUseBuiltinAccount);
		
		if (userPut.getAccountLockedOut() != null) {
			if (userPut.getAccountLockedOut()) {
				core.users().lockUser(userId);
			} else {
				core.users().unlockUser(userId);
			}
			// The user is reloaded after locking or unlocking, so the object merged with userPut
			// below reflects the new lock state and not the copy loaded earlier.
			user = getUser(userId);
		}
		
		// The settings sub-objects are read before conversion and applied separately after the
		// user record is saved.
		UserSettingsV2Put userSettingsV2 = userPut.getUserSettings();
		UserNtfSettingsV2Put userNtfSettingsV2 = userPut.getUserNotificationSettings();
		
		user = ObjectConverter.toUser(user, userPut);
		// Login changes are allowed only on this path; the other update methods never set this
		// flag.
		user.getContext().setAllowChangeLogin(true);
		core.users().updateUser(user);
		
		if (userSettingsV2 != null) {
			// Stored settings are loaded and passed to the converter together with the request
			// values, and the result is saved.
			UserSettings userSettings = core.users().getUserSettings(userId);
			userSettings = ObjectConverter.toUserSettings(userSettings, userSettingsV2);
			core.users().saveUserSettings(userId, userSettings);
		}
		
		if (userNtfSettingsV2 != null) {
			UserNtfSettings userNtfSettings = core.users().getUserNtfSettings(userId);
			userNtfSettings = ObjectConverter.toUserNtfSettings(userNtfSettings, userNtfSettingsV2);
			core.users().saveUserNtfSettings(userId, userNtfSettings);
		}
		
		if (userPut.getFavoriteProfiles() != null) {
			String[] favorites = userPut.getFavoriteProfiles().split(",");
			if (favorites != null) {
				// Validate that every favorite is a well-formed id
				for (String profileId : favorites) {
					// The parsed value is thrown away: fromString serves only to reject a
					// malformed id. By this point the user and settings have already been saved,
					// so a bad favorite fails after those writes.
					ETXID.fromString(profileId);
				}
			}
			UserPrefSettings userPrefSettings = core.users().getUserPrefSettings(user.getId());
			// The favorites string is stored exactly as sent, not rebuilt from the parsed ids.
			userPrefSettings.setFavorites(userPut.getFavoriteProfiles());
			core.users().saveUserPrefSettings(user.getId(), userPrefSettings);
		}
		
		return getUserV2(user);
	}

	@AllowOnlyWith(Permission.APIUsersCreate)
	public UserV2 registerUser(UserV2Post userPost) {
		validateRequestBody(userPost, "");
		
		String login = userPost.getLogin();
		String name = userPost.getName();
		String email = userPost.getEmail();
		String locale = userPost.getLocale();
		String role = null;
		if (userPost.getRole() != null) {
			role = userPost.getRole().getName();
		}
		
		// Groups are passed as null, so a user created through this path starts with no group
		// membership from this call.
		User user = registerUser(login, name, email, locale, role, null, userPost.getDisabled());
		UserV2 userV2 = ObjectConverter.toUserV2(user);
		
		if (user != null) {
			UserSettingsV2Post userSettingsV2 = userPost.getUserSettings();
			if (userSettingsV2 != null) {
				UserSettings userSettings = core.users().getUserSettings(user.getId());
				userSettings = ObjectConverter.toUserSettings(userSettings, userSettingsV2);
				core.users().saveUserSettings(user.getId(), userSettings);
				// This intermediate view is replaced below by a fresh getUserV2, so the response
				// reflects what was saved rather than these set calls.
				userV2.setUserSettings(ObjectConverter.toUserSettingV2(userSettings));
			}
			
			UserNtfSettingsV2Post userNtfSettingsV2 = userPost.getUserNotificationSettings();
			if (userNtfSettingsV2 != null) {
				UserNtfSettings userNtfSettings = core.users().getUserNtfSettings(user.getId());
				userNtfSettings = ObjectConverter.toUserNtfSettings(userNtfSettings, userNtfSettingsV2);
				core.users().saveUserNtfSettings(user.getId(), userNtfSettings);
				userV2.setUserNotificationSettings(ObjectConverter.toUserNtfSettingV2(userNtfSettings));
			}
		}
		
		// Reloading after the settings saves makes the returned view show the stored state,
		// including groups and profile count.
		user = core.users().getUser(user.getId());
		userV2 = getUserV2(user);
		return userV2;
	}

	// Allows self-registration of new users using the login from the current security context
	public UserV2 registerUserAuto(HttpServletRequest httpRequest, UserRegisterV2Post userCreate) {
		
		String clientIP = RestUtils.getClientIP(httpRequest);
				
		// The login comes only from the security context; the request body is used later as a
		// fallback for name and email.
		String username = SecurityContext.getCurrentUserLogin();
		User u = core.users().getUser(username);
		// The ACL check runs before any audit entry or registration is written.
		checkInternalACLsPermission(httpRequest);
		if(u != null) {
			// An existing user only gets a logged-in audit entry; neither the record nor the
			// session is changed.
			core.audit().logEvent(LogMessage.USER_LOGGEDIN, u.getId(), clientIP, null, u.getId(), username);
		} else {
			if (!core.getSettings().isUserAutoRegister()) {
				// When auto-registration is turned off in settings, an unknown login is refused
				// with HTTP 403.
				throw ApiErrors.notAllowNewUserSignIn.throwBusinessWithHttpError(HttpServletResponse.SC_FORBIDDEN);				
			}
			core.audit().logEvent(LogMessage.NEW_USER_LOGGEDIN, null, clientIP, null, username);
			u = new User();
			u.setLocale(core.getSettings().getDefaultSiteLocale());
			u.setLogin(username);
			// A new user gets the default site locale, the default user role and an authenticated
			// context before any lookup of name and email.
			u.setRoleId(core.roles().getDefaultUserRole(false).getId());			
			u.getContext().setAuthenticated(true);
			
			// Name and email are filled from four sources in turn, and each stage fills only
			// fields that are still empty, so earlier sources win. For example, if
			// populateUserInfo supplies only the email and searchUserInfo the name, the request
			// body is never consulted.
			if (StringUtils.isEmpty(u.getName()) || StringUtils.isEmpty(u.getEmail())) {
				User userInfo = core.authenticate().populateUserInfo(username, u.getEmail(), u.getName());
				if (userInfo != null) {
					if (StringUtils.isEmpty(u.getEmail()) && StringUtils.isNotEmpty(userInfo.getEmail())) {
						u.setEmail(userInfo.getEmail());
					}
					if (StringUtils.isEmpty(u.getName()) && StringUtils.isNotEmpty(userInfo.getName())) {
						u.setName(userInfo.getName());
					}
				}
			}
			
			if (StringUtils.isEmpty(u.getName()) || StringUtils.isEmpty(u.getEmail())) {
				User externalUserInfo = core.users().searchUserInfo(username);
				if (externalUserInfo != null) {
					if (StringUtils.isEmpty(u.getEmail()) && !StringUtils.isEmpty(externalUserInfo.getEmail())) {
						u.setEmail(externalUserInfo.getEmail());
					}
					if (StringUtils.isEmpty(u.getName()) && !StringUtils.isEmpty(externalUserInfo.getName())) {
						u.setName(externalUserInfo.getName());
					}
				}
			}			
			
			// This is the last fallback: values from the request body first, then the email and
			// username held in the security context.
			if (StringUtils.isEmpty(u.getName()) || StringUtils.isEmpty(u.getEmail())) {
				if (userCreate != null) {
					if (StringUtils.isEmpty(u.getEmail())) {
						u.setEmail(userCreate.getEmail());
					}
					if (StringUtils.isEmpty(u.getName())) {
						u.setName(userCreate.getFullName());
					}
				}
				if (StringUtils.isEmpty(u.getEmail())) {
					u.setEmail(SecurityContext.getCurrentUserEmail());
				}
				if (StringUtils.isEmpty(u.getName())) {
					u.setName(SecurityContext.getCurrentUsername());
				}
			}
			
			// If either field is still empty, the attempt is audited as left unregistered and
			// rejected with HTTP 400.
			if (StringUtils.isEmpty(u.getName()) || StringUtils.isEmpty(u.getEmail())) {
				core.audit().logEvent(LogMessage.NEW_USER_LEFT_UNREGISTERED, null, clientIP, null, username);				
				throw ApiErrors.emptyAutoRegisterUserInfo.throwBusinessWithHttpError(HttpServletResponse.SC_BAD_REQUEST);
			}
			
			// Validation failures are audited the same way, and the returned parameter is passed
			// into the 400 error.
			ApiError error = validateUser(u, true);
			if (error != null) {				
				core.audit().logEvent(LogMessage.NEW_USER_LEFT_UNREGISTERED, null, clientIP, null, username);
				throw error.getError().throwBusinessWithHttpError(HttpServletResponse.SC_BAD_REQUEST, error.getParam());				
			}
			
			u = core.users().registerUser(u, clientIP, true);
			
			// The stored user is reloaded before the session is updated, so the session holds the
			// persisted record.
			u = core.users().getUser(u.getId());
			Utils.updateSession(httpRequest.getSession(false), u);
		
		}
		
		// The session is marked stateful for both new and existing users.
		markAsStatefulSession(httpRequest);
		
		return getUserV2(u);		
	}

	
	public void logout(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		// The ACL check runs before any event is committed or the session is touched.
		checkInternalACLsPermission(httpRequest);
		
		HttpSession session = httpRequest.getSession(false);
		CoreEventsContext ec = CoreEventsContext.getCurrentEventsContext(httpRequest);
		if (ec != null) {
			// The current-user logout event is committed to this request's events context only
			// when one exists; the broadcast below is published in every case.
			ec.commitEvent(new CoreEvent[] {new CoreUserEvent(EventType.CurrentUserLoggedOut)});
		}
		
		// The logout event is published on a topic built from the current login, for example
		// "/user/jdoe".
		core.coreEventsService().publishEvent("/user/" + SecurityContext.getCurrentUserLogin(), new CoreUserEvent(EventType.UserLoggedOut));
		
		Utils.cleanSession(session, CoreConstants.CleanSessionReason.logout);
		Utils.clearCookies(httpRequest, httpResponse, true);
		
		// The logoff record is written last, with id, login and IP read from the security context
		// after the session and cookies have been cleared.
		core.authenticate().userLoggedOff(SecurityContext.getCurrentUserId(), 
				SecurityContext.getCurrentUserLogin(), SecurityContext.getCurrentUserIP(), CoreConstants.CleanSessionReason.logout);
	}
}
