package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.auth.AuthLDAP;
import com.weldero.connectivity.etx.core.auth.AuthService;
import com.weldero.connectivity.etx.core.auth.IAuthenticator;
import com.weldero.connectivity.etx.core.auth.StoredUser;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreUser;
import com.weldero.connectivity.etx.core.model.DecodedLoginToken;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.LoginContext;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserToken;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.ScriptExecutor;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles password login, "keep signed" stored-user tokens, success and failure processing with
 * lockout, user info lookup, login token decoding and authenticator test runs.
 */
public class AuthenticateApiImpl implements AuthenticateApi {
    private static Logger logger = LoggerFactory.getLogger(AuthenticateApiImpl.class);

    @Inject
    private UserGroupsMapper _userGroupsMapper;

    @Inject
    private EtxCore core;


// *********************************
// AUTHENTICATION
// *********************************

    /**
     * Login API
     * checks for duplicate user accounts
     * and lets the configured authenticator verify the user password.
     *
     * @param loginObject AuthContext containing:
     *                    -- user name
     *                    -- password
     *                    -- IP address (optional)
     *                    -- is "keep signed" checked
     */
    public void userLogin(AuthContext loginObject) {
        // check user name & dup users
        // DO NOT allow login if more than one user found
        try {
            // The returned user is discarded; the call only serves to turn a TooManyResults error
            // into MultipleAccountsCreated before any password check. Other exceptions propagate
            // unchanged.
            core.users().getUser(loginObject.getUserName());
        } catch (Exception e) {
            if (ApiErrors.isApiError(e, ApiErrors.TooManyResults))
                throw ApiErrors.MultipleAccountsCreated.throwBusiness();
            else
                throw e;
        }

        // Set before authenticating so that processFailedAuth can pad a failed attempt to 3
        // seconds from this moment.
        loginObject.setAuthStartTime(System.currentTimeMillis());

        // Capitalization is adjusted only after the duplicate check, so that check uses the name
        // as given.
        loginObject.setUserName(CoreUtils.adjustUsername(loginObject.getUserName(), core.getSettings().getUsernameCapitalization()));
        // The authenticator is looked up from the current settings on every login.
        AuthService.get().getAuthenticator(core.getSettings()).authenticate(loginObject);
    }

    /**
     * Check the Stored user context is (valid & active & matching), if so return auth context, else return null
     *
     * @param storedUserContext
     * @param userIP
     * @return AuthContext if authetication success, 'null' if Stored user context invalid
     */
    public AuthContext checkStoredUser(String storedUserContext, String userIP) {
        // Stays null so that an exception below ends in the final return with null.
        AuthContext authContext = null;
        try {
            // With keep-signed disabled, stored contexts are ignored and no audit is written.
            if (!core.getSettings().isKeepSigned()) {
                return null;
            }
            StoredUser storedUser = new StoredUser(storedUserContext);
            if (!storedUser.isValid()) {
                auditStoredUserFail(null, userIP);
                return null;
            }

            // Rows share one token series and each carries one token. The first row is used for
            // the active check, the reset and the audit login.
            List<CoreUser> users = _userGroupsMapper.getUserByTokenSeries(storedUser.getTokenSeries());
            if (users.size() == 0) {
                auditStoredUserFail(null, userIP);
                return null;
            }
            CoreUser who = users.get(0);

            // do not auto login suspended users
            if (!who.isActive()) {
                auditStoredUserFail(who.getLogin(), userIP);
                return null;
            }

            //look for a matching token
            CoreUser match = null;
            for (CoreUser user : users) {
                if (storedUser.getToken().equals(user.getToken())) {
                    match = user;
                    break;
                }
            }

            //did not find a match?
            if (match == null) {
                // invalidate the stored user completely
                resetStoredUser(who);
                auditStoredUserFail(who.getLogin(), userIP);
                return null;
            }

            // replace token value
            StoredUser newToken = new StoredUser(storedUser.getTokenSeries(), null);
            UserToken userToken = new UserToken();
            userToken.setUserId(match.getId());
            userToken.setOldToken(storedUser.getToken());
            userToken.setToken(newToken.getToken());
            _userGroupsMapper.updateUserToken(userToken);

            //find & decrypt the password
            String password = Crypto.decryptDBPassword(match.getSecurityToken(), match.getLogin());
            authContext = new AuthContext(match.getLogin(), password, null, null, null);
            // The caller must return this new external value to the client; the old value no
            // longer matches after the swap above.
            authContext.setStoredUserContext(newToken.getExternal());

            return authContext;
        } catch (Exception e) {
            // Any failure is logged and null is returned, even when the token was already swapped
            // above.
            logger.error("checkStoredUser", e);
        }
        return authContext;
    }

    private void auditStoredUserFail(String login, String userIP) {
        // A missing login is audited as "?".
        core.audit().logEvent(LogMessage.STORED_USER_LOGIN_FAILED, null, userIP, null, login == null ? "?" : login);
    }


    /**
     * Reset stored user fields in DB (for a given user)
     *
     * @param who
     */
    @Transactional
    protected void resetStoredUser(CoreUser who) {
        // delete the user token
        UserToken userToken = new UserToken();
        // Only the user id is set, so the delete is scoped to this user's tokens rather than to a
        // single token.
        userToken.setUserId(who.getId());
        _userGroupsMapper.deleteUserToken(userToken);

        // Clearing the series makes processKeepSigned start a new series at the next keep-signed
        // login.
        who.setSecurityToken(null);
        who.setTokenSeries(null);
        _userGroupsMapper.updateUserSecurityToken(who);
    }

    /**
     * This callback method is invoked, when a user was logged in. It updates the user's locale,
     * role and stored user token, or fills the login context for a new user.
     *
     * @param loginContext Login context of the user who has logged in
     * @param password     Password of the user who has logged in
     * @param locale       Locale of the user, may be <code>null</code>
     * @param remoteIP     IP address of the user who has logged in
     * @return Complete User object of the user who has logged in
     */
    public User userLoggedIn(LoginContext loginContext, String password, String locale, String remoteIP) {
        long ns1 = System.nanoTime();
        // possibly external auth can return with a modified login with appended domain.
        // get the user (null if brand new user!)
        CoreUser u = _userGroupsMapper.getCoreUserByLogin(core.trimDomain((loginContext.getUserLogin())));
        if (u != null) {
            // For the builtin admin, disabling only marks the in-memory object inactive and writes
            // nothing. Re-enabling writes to the database and also clears the deleted flag.
            if (u.getRole() != null && u.getRole().getType() == Role.Type.BuiltinAdmin) {
                // handle local account disable/re-enable
                if (!AuthBuiltinAccount.isAccountEnabled()) {
                    // temporarily disable the account
                    u.setDisabled(true);
                } else if (!u.isActive()) {
                    // simulate account creation
                    u.setDisabled(false);
                    u.setDeleted(false);
                    _userGroupsMapper.updateUser(u);
                }
            }
            // Inactive users are returned without locale, role or keep-signed processing; callers
            // must check isActive themselves.
            if (!u.isActive())
                return u;

            // The user row is written only when the locale actually changes.
            if (locale != null) {
                if (!locale.equals(u.getLocale())) {
                    u.setLocale(locale);
                    _userGroupsMapper.updateUser(u);
                }
            }
            // get the user's role and use it from now on (session)
            Role role = core.users().getRoleByUserId(u.getId());
            u.setRole(role);
            // This runs after the role is set. On success, u.getToken() holds the external
            // stored-user value for the client.
            if (loginContext.isKeepSigned()) {
                processKeepSigned(u, password);
            }
        } else // new user
        {
            // A user not yet in the database returns null; only the login context gets
            // current-login data, with no previous login.
            loginContext.setLastLoginTime(null);
            loginContext.setLastLoginFrom(null);
            loginContext.setCurrentLoginFrom(remoteIP);
            loginContext.setCurrentLoginTime(new Date());
        }

        long ns2 = System.nanoTime();
        // Nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000 ns logs as 2.
        logger.trace("**!!!postLogin ms:" + ((ns2 - ns1) / 1000000));

        return u;
    }

    /**
     * An existing series is reused, so tokens already issued to other clients stay valid, and each
     * call inserts one more token row. Errors are only logged, and the login goes on without a
     * stored user.
     */
    @Transactional
    protected void processKeepSigned(CoreUser u, String password) {
        try {
            String secToken;
            secToken = Crypto.encryptDBPassword(password, u.getLogin());
            StoredUser storedUser = u.getTokenSeries() == null ? new StoredUser() : new StoredUser(u.getTokenSeries(), null);
            u.setTokenSeries(storedUser.getTokenSeries());
            u.setSecurityToken(secToken);
            _userGroupsMapper.updateUserSecurityToken(u);
            UserToken userToken = new UserToken();
            userToken.setUserId(u.getId());
            userToken.setToken(storedUser.getToken());
            _userGroupsMapper.insertUserToken(userToken);
            // The client gets the external form; the database holds storedUser.getToken().
            u.setToken(storedUser.getExternal());
        } catch (Exception ignore) {
            logger.warn("Keep me signed error", ignore);
        }
    }

    @Override
    public void userLoggedOff(ETXID userId, String userLogin, String remoteIP, CoreConstants.CleanSessionReason reason) {

        // A null reason is ignored. Only logout and cancelRegister are audited.
        if (reason == null)
            return;
        switch (reason) {
            case logout:
                // The pseudo id of a not-yet-registered user is audited as leaving unregistered,
                // not as a logout.
                if (CoreConstants.PSEUDO_NEW_UNREGISTERED_USER_ID.equals(userId))
                    core.audit().logEvent(LogMessage.NEW_USER_LEFT_UNREGISTERED, null, remoteIP, null, userLogin);
                else
                    core.audit().logEvent(LogMessage.USER_LOGGEDOUT, userId, remoteIP, null, userId, userLogin);
                break;
            case cancelRegister:
                core.audit().logEvent(LogMessage.NEW_USER_LEFT_UNREGISTERED, null, remoteIP, null, userLogin);
                break;
            default:
                break;
        }
    }

    // a stored user can log-off - this is used to clear the userToken table
    @Transactional
    public void storedUserLogOff(String storedUserContext) {
        StoredUser storedUser = new StoredUser(storedUserContext);
        // Nothing is done for an invalid context or when no user is in the security context. The
        // delete is keyed on the current user id as well as the token.
        if (!storedUser.isValid() || SecurityContext.getCurrentUserId() == null)
            return;

        // remove this token of the current user from the database
        UserToken userToken = new UserToken();
        userToken.setUserId(SecurityContext.getCurrentUserId());
        userToken.setToken(storedUser.getToken());
        _userGroupsMapper.deleteUserToken(userToken);

        // lastly, if there are no user token left for this user, also remove the security token
        if (_userGroupsMapper.countUserToken(SecurityContext.getCurrentUserId()) == 0) {
            CoreUser who = new CoreUser();
            who.setId(SecurityContext.getCurrentUserId());
            who.setSecurityToken(null);
            who.setTokenSeries(null);
            _userGroupsMapper.updateUserSecurityToken(who);
        }
    }

    @Override
    @Transactional
    public void clearStoredUsers() {
        // wipe out all user token records at once from the database & remove all user security tokens
        UserToken userToken = new UserToken(); //null values for all fields
        userToken.setUserId(null);
        _userGroupsMapper.deleteUserToken(userToken);

        CoreUser who = new CoreUser(); //null values for all fields
        who.setId(null);
        _userGroupsMapper.updateUserSecurityToken(who);
    }

    /**
     * Process the data on successful login
     *
     * @param authEvent
     * @param username
     */
    @Override
    public CoreAuthEvent processSucceedAuth(AuthContext authContext, CoreAuthEvent authEvent, String username, String remoteIP) {
        // An inactive account overrides any step result, and none of the success processing runs.
        User u = core.users().getUser(username);
        if (u != null && !u.isActive()) {
            authEvent.updateEvent(CoreAuthEvent.AuthReply.DISABLED_ACCOUNT, "i18n.login_fail_disabled:This account has been disabled or deleted.");
        } else if (authEvent != null && CoreAuthEvent.AuthReply.SUCCESS == authEvent.getStepResult()) {
            if (u != null && u.getLockedTime() != null) {
                // The result becomes LOCKED_ACCOUNT, but the audit and the last-login update below
                // still run.
                authEvent.setStepResult(CoreAuthEvent.AuthReply.LOCKED_ACCOUNT);
            }

            // lastLogin has to be obtained outside of logging condition
            Date lastLoginTime = null;
            String lastLoginFrom = null;

            // The previous login is read before updateUserLastLogin overwrites it, so the event
            // reports the earlier login. Without a remote IP, nothing is audited or updated.
            if (u != null && remoteIP != null) {
                lastLoginTime = u.getLastLoginTime();
                lastLoginFrom = u.getLastLoginFrom();

                // do not audit REST API login
                if (authContext == null || !CoreConstants.ETX.REST_CLIENT.name().equalsIgnoreCase(authContext.getAuthRequestFrom())) {
                    // log the login event in the database
                    LogMessage logMsgId = LogMessage.USER_LOGGEDIN;
                    // Users with SMAccess are audited as an admin login.
                    if (u.getRole() != null && u.getRole().hasPermission(Permission.SMAccess))
                        logMsgId = LogMessage.ADMINUSER_LOGGEDIN;
                    core.audit().logEvent(logMsgId, u.getId(), remoteIP, null, u.getId(), username);
                }
                core.groups().updateUserLastLogin(u.getId(), remoteIP);
            }
            authEvent.setCurrentLoginFrom(remoteIP);
            authEvent.setCurrentLoginTime(new Date());
            // A previous login is reported only when both its time and its address exist.
            if (null != lastLoginFrom && null != lastLoginTime) {
                authEvent.setLastLoginTime(lastLoginTime);
                authEvent.setLastLoginFrom(lastLoginFrom);
            }

            // A successful authentication with no database user audits either a refused sign-in or
            // a new-user login, depending on auto-registration.
            if (u == null) {
                // for audit
                String eventUserInfo = populateUserInfo(authEvent);
                authEvent.setEventData(eventUserInfo);

                if (authContext == null || !CoreConstants.ETX.REST_CLIENT.name().equalsIgnoreCase(authContext.getAuthRequestFrom())) {
                    if (!core.getSettings().isUserAutoRegister())
                        core.audit().logEvent(LogMessage.LOGIN_FAILED, null, remoteIP, username, null, CoreConstants.AuditReason.NOT_ALLOW_NEW_USER_SIGN_IN.name());
                    else
                        core.audit().logEvent(LogMessage.NEW_USER_LOGGEDIN, null, remoteIP, null, username);
                }
            }
        }
        return authEvent;
    }

    /**
     * Process the data on failed login:
     * - Update failed login
     * - lock user if the failed login count reaches the configured limit
     *
     * @param authEvent
     * @param authContext
     */
    @Override
    public CoreAuthEvent processFailedAuth(CoreAuthEvent authEvent, AuthContext authContext) {
        String username = authContext.getUserName();
        String remoteIP = authContext.getRemoteIP();
        // Only AUTH_FAILED is processed; any other result is returned unchanged and without delay.
        if (authEvent != null && CoreAuthEvent.AuthReply.AUTH_FAILED == authEvent.getStepResult()) {
            User u = core.users().getUser(username);
            // For an unknown user or a missing IP, there is no counter update and no lock, but the
            // delay below still applies.
            if (u != null && remoteIP != null) {
                core.groups().updateUserLastFailedLogin(u.getId(), remoteIP);

                boolean doLockAccount = core.getSettings().isLockAfterFailedLogin();
                if (doLockAccount) {
                    // Reloaded to see the failure count and time just written by
                    // updateUserLastFailedLogin.
                    u = core.users().getUser(username);
                    authEvent.setLastLoginFailedTime(u.getLastLoginFailedTime());
                    authEvent.setLastLoginFailedFrom(u.getLastLoginFailedFrom());
                    authEvent.setLoginFailedCount(u.getLoginFailedCount());
                    int failedLimits = core.getSettings().getLockAfterFailedLoginAttempts();
                    // With a limit of 5, the fifth failure locks the account. lockUser runs only
                    // once, but every later failure still reports LOCKED_ACCOUNT.
                    if (u.getLoginFailedCount().intValue() >= failedLimits) {
                        if (u.getLockedTime() == null) {
                            core.users().lockUser(u.getId());
                        }
                        authEvent.setStepResult(CoreAuthEvent.AuthReply.LOCKED_ACCOUNT);

                        // notifying supervisor(s) and the locked user
                        try {
                            if (core.getSettings().isAutomaticallyUnlock()) {
                                // user's account will be unlocked automatically after the configured minutes
                                Calendar unlockcal = Calendar.getInstance();
                                unlockcal.setTime(u.getLastLoginFailedTime());
                                unlockcal.add(Calendar.MINUTE, core.getSettings().getAutomaticallyUnlockAfterMinutes());
                                String unlocktime = CoreUtils.formatDate(unlockcal.getTime(), TimeZone.getDefault());
                                if (core.getNtfSettings().isUserAccountLocked()) {
                                    // send notification to supervisors
                                    core.getCoreMessagesApi().sendAdminNotification(NotificationType.UserAccountUnlockedAuto, u.getLogin(), String.valueOf(failedLimits), unlocktime);

                                }
                                if (core.users().getUserNtfSettings(u.getId()).isAccountLocked()) {
                                    // send notification to locked user
                                    core.getCoreMessagesApi().sendNotification(u.getId(), SecurityContext.getCurrentUserLogin(), NotificationType.YourAccountUnlockAuto, String.valueOf(failedLimits), unlocktime);
                                }
                            } else {
                                if (core.getNtfSettings().isUserAccountLocked()) {
                                    // send notification to supervisors
                                    core.getCoreMessagesApi().sendAdminNotification(NotificationType.UserAccountIsLocked, u.getLogin(), String.valueOf(failedLimits));
                                }
                                if (core.users().getUserNtfSettings(u.getId()).isAccountLocked()) {
                                    // send notification to locked user
                                    core.getCoreMessagesApi().sendNotification(u.getId(), SecurityContext.getCurrentUserLogin(), NotificationType.YourAccountIsLocked, String.valueOf(failedLimits));
                                }
                            }
                        } catch (Exception e) {
                            logger.error("error", e);
                        }
                    }
                }
            }

            try {
                // pad a failed authentication to take at least 3 seconds
                long spendTime = System.currentTimeMillis() - authContext.getAuthStartTime();
                if(spendTime < 3_000) {
                    long extraDelay = 3_000 - spendTime;
                    logger.debug("Adding Auth failed for user {} : sleep {}ms", username, extraDelay);
                    TimeUnit.MILLISECONDS.sleep(extraDelay);
                    logger.debug("Auth failed for user {} : wakeup ", username);
                }
            } catch (InterruptedException e) {
                logger.error("error", e);
            }

        }
        return authEvent;
    }

// *********************************
// Populating User Info
// *********************************

    /**
     * Builds the audit user info of the event ("user:email|name"),
     * or returns the event data if no name and email were found.
     *
     * @param authEvent
     * @return
     */
    public String populateUserInfo(CoreAuthEvent authEvent) {

        // A null event yields null.
        if (authEvent != null) {
            String username = authEvent.getUserLogin();

            User user = populateUserInfo(username, authEvent.getUserEmail(), authEvent.getUserName());

            // check if still the information is not provided then return event data,
            if (StringUtils.isEmpty(user.getName()) && StringUtils.isEmpty(user.getEmail()))
                return authEvent.getEventData();
            else
                return "user:" + user.getEmail() + "|" + user.getName();
        } else
            return null;
    }

    /**
     * Fills in the user's email and Full Name that are missing,
     * from the LDAP authenticator or from the configured external commands.
     *
     * @param login
     * @param userEmail
     * @param userName
     * @return
     */
    @Override
    public User populateUserInfo(String login, String userEmail, String userName) {
        CoreSettings settings = core.getSettings();

        User user = new User();
        user.setName(userName);
        user.setEmail(userEmail);

        IAuthenticator auth = core.getAuthenticator();
        // LDAP is queried only when a field is missing, but any non-empty LDAP value then replaces
        // the given one, including a field already supplied. On IOException, the given values are
        // kept.
        if (auth instanceof AuthLDAP &&
                (StringUtils.isEmpty(user.getName()) || StringUtils.isEmpty(user.getEmail()))) {
            try {
                User ldapUser = ((AuthLDAP) auth).getUserInfo(login);
                if (StringUtils.isNotEmpty(ldapUser.getEmail())) {
                    user.setEmail(ldapUser.getEmail());
                }
                if (StringUtils.isNotEmpty(ldapUser.getName())) {
                    user.setName(ldapUser.getName());
                }
            } catch (IOException e) {
                logger.error("error", e);
            }
        }

        // Commands run only for fields still empty after LDAP. They receive the login without
        // domain as ETX_USER and use the first output line. An error gives an empty result, which
        // leaves the field unchanged.
        if (settings.isPopulateUserInfoUsingCommand() && !StringUtils.isEmpty(login)) {
            Map<String, String> env = new HashMap<>();
            env.put("ETX_USER", core.trimDomain(login));

            String userEmailScript = settings.getPopulateUserInfoEmailCommand();
            String userFullnameScript = settings.getPopulateUserInfoFullnameCommand();

            String newUserEmail = null;
            String newUserName = null;
            if (StringUtils.isEmpty(user.getEmail()) && !StringUtils.isEmpty(userEmailScript)) {
                logger.info("populate user email");
                newUserEmail = ScriptExecutor.execute(userEmailScript, env, ScriptExecutor.OutputType.first, ScriptExecutor.ErrorReturnType.empty);
            }
            if (StringUtils.isNotEmpty(newUserEmail)) {
                user.setEmail(newUserEmail);
            }

            if (StringUtils.isEmpty(user.getName()) && !StringUtils.isEmpty(userFullnameScript)) {
                logger.info("populate user full name");
                newUserName = ScriptExecutor.execute(userFullnameScript, env, ScriptExecutor.OutputType.first, ScriptExecutor.ErrorReturnType.empty);
            }
            if (StringUtils.isNotEmpty(newUserName))
                user.setName(newUserName);
        }

        return user;
    }

    /**
     * Method for getting the LDAP group DNs of a user, when new users are registered automatically.
     *
     * @param authEvent
     * @return
     */
    public String[] getLdapGroupDNs(CoreAuthEvent authEvent) {
        String userLogin = authEvent.getUserLogin();
        // Returns null when auto-registration is off, the login is empty, the authenticator is not
        // LDAP, or the lookup throws IOException.
        CoreSettings settings = CoreFactory.getInstance().getSettings();
        if (settings.isUserAutoRegister() && !StringUtils.isEmpty(userLogin)) {
            IAuthenticator auth = core.getAuthenticator();
            if (auth instanceof AuthLDAP) {
                AuthLDAP theAuth = (AuthLDAP) auth;
                try {
                    return theAuth.getLdapGroupDNs(userLogin);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Method to decode an encrypted login token.
     * The logic to decode the token is private to the API,
     * this interface can be used (by internal / external clients) to verify the token
     * <p>
     * The token is encrypted text for the string: <api version>:<expiration date in ms>:<user login>:<endpoint or domain>
     * ie: 1:1534892365490:someuser:ID
     *
     * @param encodedToken the string representation of the token
     */
    public DecodedLoginToken decodeLoginToken(String encodedToken) {
        String decodedString = Crypto.decryptLoginCredentials(encodedToken);
        // The limit of 4 keeps colons inside the last field; for example,
        // "1:1534892365490:someuser:a:b" ends with "a:b". A login containing ':' shifts the
        // fields, and fewer than four parts give INVALID_TOKEN.
        String[] auth = decodedString.split(":", 4);
        if (auth.length != 4)
            return new DecodedLoginToken(DecodedLoginToken.State.INVALID_TOKEN, null, -1, null, null);
        // A non-numeric expiry throws NumberFormatException to the caller.
        long expiry = Long.parseLong(auth[1]);
        long now = System.currentTimeMillis();

        DecodedLoginToken decodedToken = new DecodedLoginToken(DecodedLoginToken.State.UNKNOWN, auth[0], expiry, auth[2], auth[3]);
        // The version is checked before expiry, so an expired token of another version reports
        // INVALID_VERSION. An expiry equal to now is still valid.
        if (!auth[0].equals("1"))
            decodedToken.setState(DecodedLoginToken.State.INVALID_VERSION);
        else if (expiry < now)
            decodedToken.setState(DecodedLoginToken.State.EXPIRED_TOKEN);
        else
            decodedToken.setState(DecodedLoginToken.State.VALID);

        return decodedToken;
    }

// *********************************
// TEST AUTH SETTINGS
// *********************************

    /**
     * Test the User search filter
     * pre-condition: authContext contains the test user name
     */
    @AllowOnlyWith(Permission.SMAccess)
    public CoreAuthEvent testUserSearchFilter(AuthContext authContext, CoreSettings testSettings) {
        // Each test initialises AuthService from testSettings and runs against the resulting
        // authenticator; revertAuthInterface is the way back to the previous authenticator.
        AuthService.get().init(testSettings);
        return AuthService.get().getAuthenticator().testSettings(IAuthenticator.TestMode.TEST_USER_FILTER, authContext, testSettings);
    }

    /**
     * Test the Group search filter
     * pre-condition: authContext contains the test user name
     */
    @AllowOnlyWith(Permission.SMAccess)
    public CoreAuthEvent testGroupSearchFilter(AuthContext authContext, CoreSettings testSettings) {
        AuthService.get().init(testSettings);
        return AuthService.get().getAuthenticator().testSettings(IAuthenticator.TestMode.TEST_GROUP_FILTER, authContext, testSettings);
    }

    /**
     * Test LDAP bind with the given settings
     */
    @AllowOnlyWith(Permission.SMAccess)
    public CoreAuthEvent testLDAPlogin(AuthContext authContext, CoreSettings testSettings) {
        AuthService.get().init(testSettings);
        return AuthService.get().getAuthenticator().testSettings(IAuthenticator.TestMode.TEST_LDAP_BIND, authContext, testSettings);
    }

    /**
     * Test the OTDS server connection
     */
    @AllowOnlyWith(Permission.SMAccess)
    public CoreAuthEvent testOTDSServerConnection(AuthContext authContext, CoreSettings testSettings) {
        AuthService.get().init(testSettings);
        return AuthService.get().getAuthenticator().testSettings(IAuthenticator.TestMode.TEST_OTDS_SERVER_CONNECTION, authContext, testSettings);
    }

    @AllowOnlyWith(Permission.SMAccess)
    public void revertAuthInterface() {
        AuthService.get().revertToLastAuthenticator();
    }
}
