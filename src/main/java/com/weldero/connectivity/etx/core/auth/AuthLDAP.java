/*
 * Authenticates users against an LDAP directory through JNDI and reads their attributes and group
 * memberships. A login runs on an executor and goes to the built-in account path or to doWork.
 * doWork either runs a filter or bind test, or calls doAuthentication, which finds the user's DN
 * (by a service bind and search, or from a DN format), binds as the user, reads attributes,
 * matches a local user and collects groups. testSettings puts caller-supplied settings in the
 * settings field and reloads stored ones afterwards, so TEST_* modes read that field while
 * TEST_NONE reads live core settings on each call. Every bind opens its own LdapContext, which the
 * code that opened it closes in a finally block.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent.AuthReply;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent.PromptType;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreSettings.AuthTypes;
import com.weldero.connectivity.etx.core.model.CoreSettings.LdapBindMode;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LdapGroup;
import com.weldero.connectivity.etx.core.model.LdapSettings;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.utils.SmtpSender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InsufficientResourcesException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP implementation of IAuthenticator. The settings field is instance state, so testSettings
 * calls on one instance share it.
 */
public class AuthLDAP implements IAuthenticator
{
	private static Logger logger = LoggerFactory.getLogger(AuthLDAP.class);

	/**
	 * Milliseconds testSettings waits for the worker's result before reporting a timeout.
	 */
	private static final int TEST_USER_LOGIN_TIMEOUT = 50000;
	/**
	 * Milliseconds getGroups waits for the group search; parseSearchResult also checks elapsed
	 * time against this bound after each entry.
	 */
	private static final int GROUP_SEARCH_TIMEOUT = 40000;
	/**
	 * Count limit sent with the all-groups search. Reaching it makes the enumeration throw
	 * SizeLimitExceededException, which parseSearchResult treats as expected.
	 */
	private static final int GROUP_COUNT_LIMIT = 200;
	/**
	 * Substrings looked for in AuthenticationException and NameNotFoundException messages to
	 * choose a more specific error text.
	 */
	private static final String LDAP_ERROR_DATA_CODE_ACCOUNT_LOCKED = "533";
	private static final String LDAP_ERROR_DATA_CODE_ACCOUNT_EXPIRED = "701";
	private static final String LDAP_ERROR_DATA_CODE_PASSWORD_MUSTBECHANGED = "773";
	/**
	 * Message of the AuthenticationException that doAuthentication throws when the user matches
	 * only the bracket-stripped filter and the password binds. authenticate maps it to the
	 * not-allowed text.
	 */
	private static final String ETX_LDAP_LOGIN_NOT_ALLOWED = "ETX_LDAP_LOGIN_NOT_ALLOWED";

	@Inject
	private EtxCore _core;
	@Inject
	private UserGroupsMapper ugMapper;
	@Inject
	private AuthBuiltinAccount authBuiltinAccount;

	/**
	 * Settings used by the TEST_* modes. testSettings sets it, and loadSettings refills it from
	 * the admin settings when the test ends.
	 */
	private CoreSettings settings;

	/**
	 * Field injection runs after the constructor, so _core is always null at this point and the
	 * EtxCore singleton is used. An injector may later replace it.
	 */
	public AuthLDAP()
	{
		if (_core == null)
		{
			_core = EtxCore.get();
		}

	}

	@Override
	public AuthTypes getAuthType() {
		return AuthTypes.LDAP;
	}
	/**
	 * Refills the test-mode settings field from the admin core settings once a test has finished.
	 */
	private void loadSettings() {
		settings = _core.admin().getCoreSettings();
	}
	/**
	 * In TEST_NONE the current core settings are read and their LdapSettings re-parsed on every
	 * call, so setting changes apply at once; the parsed value is stored on the returned object.
	 * Test modes reuse the settings field and fill it from core settings on first use.
	 */
	private CoreSettings getSettings(TestMode testMode) {
		if (testMode == TestMode.TEST_NONE) {
			CoreSettings settings = _core.getSettings();
			LdapSettings ldapSettings = _core.admin().parseLdapSettings(settings);
			settings.setLdapSettings(ldapSettings);
			return settings;
		} else {
			if (this.settings == null) {
				setSettings(EtxCore.get().getSettings());
			}

			return settings;
		}
	}
	private LdapSettings getLdapSettings(TestMode testMode) {
		return getSettings(testMode).getLdapSettings();
	}

	/**
	 * Stores the given object and attaches freshly parsed LdapSettings to it, so the caller's
	 * CoreSettings instance is itself modified.
	 */
	private void setSettings(CoreSettings settings) {
		this.settings = settings;
		LdapSettings ldapSettings = _core.admin().parseLdapSettings(settings);
		this.settings.setLdapSettings(ldapSettings);
	}

	/**
	 * Runs a real login asynchronously on the executor chosen by the request source. The outcome
	 * reaches the caller twice: through onAuthenticate (a token or null) and as an event published
	 * on the session's /user/ topic.
	 */
	@Override
	public void authenticate(final AuthContext loginObject)
	{
		// Captured here and set as the worker's context class loader, so class lookups through the
		// context loader on that thread use the core's loader.
		final ClassLoader coreClassLoader = this.getClass().getClassLoader();
		_core.getExecutorService(loginObject.getAuthRequestFrom())
			.execute(new Runnable()
			{
				public void run()
				{
					Thread.currentThread().setContextClassLoader(coreClassLoader);
					CoreAuthEvent authEvent = authenticate(loginObject, TestMode.TEST_NONE);
					if (authEvent.getStepResult() == AuthReply.SUCCESS)
					{
						loginObject.onAuthenticate(authEvent.getUserToken());
					}
					else
					{
						loginObject.onAuthenticate(null);
					}
					authEvent.setEventFrom(loginObject.getAuthRequestFrom());
					_core.coreEventsService().publishEvent("/user/" + loginObject.getSessionToken(), authEvent);
				}
			});
	}

	/**
	 * Runs one test mode against the supplied settings on a core worker and blocks up to
	 * TEST_USER_LOGIN_TIMEOUT ms for the result. The one-slot queue carries the single event from
	 * the worker to this thread.
	 */
	@Override
	public CoreAuthEvent testSettings(final TestMode testMode, final AuthContext authContext, final CoreSettings testSettings)
	{
		setSettings(testSettings);
		final ArrayBlockingQueue<CoreAuthEvent> e = new ArrayBlockingQueue<CoreAuthEvent>(1);

		final ClassLoader coreClassLoader = this.getClass().getClassLoader();
    _core.execute(new Runnable()
		{
			public void run()
			{
				Thread.currentThread().setContextClassLoader(coreClassLoader);
				e.add(authenticate(authContext, testMode));
			}
		});
		CoreAuthEvent ret = null;
		try
		{
			// An interrupt leaves ret null, so it is reported exactly like a timeout.
			ret = e.poll(TEST_USER_LOGIN_TIMEOUT, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e1)
		{
		}
		if (ret == null)
		{
			ret = createErrorEvent(authContext.getUserName(), "i18n.login_fail_timeout:Authentication timed out.");
		}
		else if (ret.getStepResult() == AuthReply.SUCCESS)
		{
			authContext.onAuthenticate(ret.getUserToken());
		}
		else
		{
			authContext.onAuthenticate(null);
		}
		// Reloads the stored settings whatever the outcome, so later test calls stop using the
		// values passed in here.
		loadSettings();
		return ret;
	}

	/**
	 * Shared by real logins and tests. Every exception becomes an AUTH_FAILED event, so callers
	 * always receive an event. A blank password is rejected only in TEST_NONE and TEST_LOGIN,
	 * because the other tests bind with configured accounts rather than the user's password.
	 */
	private CoreAuthEvent authenticate(AuthContext authContext, TestMode testMode)
	{
		final String login = authContext.getUserName();
		final String password = authContext.getPassword();

		if (!StringUtils.isBlank(password) || (testMode != TestMode.TEST_NONE && testMode != TestMode.TEST_LOGIN))
		{
			CoreAuthEvent ret;
			try
			{
				// The built-in admin account skips LDAP, but only on real logins. In tests, the
				// same name goes through LDAP.
				if (authBuiltinAccount.isEtxadminAccount(authContext) && testMode == TestMode.TEST_NONE)
				{
					return processInstallUser(authContext);
				}

				Ctx ctx = new Ctx(login, password);
				ctx.setRemoteIP(authContext.getRemoteIP());

				ret = doWork(ctx, testMode);

				// Only real logins pass success through processSucceedAuth; tests get the raw
				// event. ctx.login is passed because doAuthentication may replace it with the
				// stored login found by DN.
				if (testMode == TestMode.TEST_NONE)
				{
					ret = _core.authenticate().processSucceedAuth(
																								authContext,
																								ret,
																								ctx.login,
																								ctx.getRemoteIP());
				}
			}
			catch (AuthenticationException e)
			{
				// In test modes the bind mode alone picks the text. Otherwise the message is
				// checked in order: password change, lock, expiry, then the not-allowed marker. A
				// message with several codes takes the first match, and anything else becomes
				// invalid credentials.
				String errormessage = "";
				if (testMode != TestMode.TEST_NONE && getSettings(testMode).getLdapBindMode() == LdapBindMode.User)
					errormessage = "i18n.error_invalid_user_dn_format:Authentication failed. Please check your User DN format or username and password and try again.";
				else if (testMode != TestMode.TEST_NONE && getSettings(testMode).getLdapBindMode() == LdapBindMode.Admin)
					errormessage = "i18n.error_invalid_base_dn_for_users:Authentication failed. Please check your Bind DN or username and password and try again.";
				else if (e.getMessage() != null)
				{
					if (e.getMessage().contains(LDAP_ERROR_DATA_CODE_PASSWORD_MUSTBECHANGED))
						errormessage = "i18n.ldap_error_password_mustbechanged:Your LDAP server password is expired, please update your password and try again.";
					else if (e.getMessage().contains(LDAP_ERROR_DATA_CODE_ACCOUNT_LOCKED))
						errormessage = "i18n.ldap_error_account_locked:Your LDAP server account is locked, please contact your system administrator.";
					else if (e.getMessage().contains(LDAP_ERROR_DATA_CODE_ACCOUNT_EXPIRED))
						errormessage = "i18n.ldap_error_account_expired:Your LDAP server user account has expired, please contact your system administrator.";
					else if(e.getMessage().contains(ETX_LDAP_LOGIN_NOT_ALLOWED))
						errormessage = "i18n.login_error_not_allowed:You are not allowed to sign-in.";
					else
						errormessage = "i18n.login_error_invalid_credentials:Credentials you provided are invalid.";
				}
				else
				{
					errormessage = "i18n.login_error_invalid_credentials:Credentials you provided are invalid.";
				}
				ret = new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
						AuthReply.AUTH_FAILED, PromptType.Echo, login, null,
						errormessage);
				// Failed-login processing runs only for real logins in this branch.
				if (testMode == TestMode.TEST_NONE)
					ret = _core.authenticate().processFailedAuth(ret, authContext);
			}
			catch(NameNotFoundException e)
			{
				// Raised when the user search finds nothing. In an anonymous-mode test, that
				// points to the users' base DN, so the message says so.
				logger.warn(e.getMessage());
				if (testMode != TestMode.TEST_NONE && getSettings(testMode).getLdapBindMode() == LdapBindMode.Anon)
					ret = createErrorEvent(login, "i18n.error_invalid_base_dn_for_users:Authentication failed. Please check your Bind DN or username and password and try again.");
				else {
					if (e.getMessage().contains(LDAP_ERROR_DATA_CODE_PASSWORD_MUSTBECHANGED))
						ret = createErrorEvent(login, "i18n.ldap_error_password_mustbechanged:Your LDAP server password is expired, please update your password and try again.");
					else if (e.getMessage().contains(LDAP_ERROR_DATA_CODE_ACCOUNT_LOCKED))
						ret = createErrorEvent(login, "i18n.ldap_error_account_locked:Your LDAP server account is locked, please contact your system administrator.");
					else if (e.getMessage().contains(LDAP_ERROR_DATA_CODE_ACCOUNT_EXPIRED))
						ret = createErrorEvent(login, "i18n.ldap_error_account_expired:Your LDAP server user account has expired, please contact your system administrator.");
					else
						ret = createErrorEvent(login, "i18n.login_error_invalid_credentials:Credentials you provided are invalid.");
				}
				// Unlike the AuthenticationException branch, this call runs for test modes as
				// well.
				ret = _core.authenticate().processFailedAuth(ret, authContext);
			}
			catch (NamingException e)
			{
				// Other naming errors (connection, TLS, server refusals) become the JNDI
				// explanation plus the root cause message, and no failed-login processing runs.
				logger.debug("Cannot authenticate using LDAP: {}", e.getExplanation());
				String message = e.getExplanation();
				if (e.getRootCause() != null)
					message = message + "\nRoot cause: " + e.getRootCause().getMessage();
				ret = createErrorEvent(login, message);
			}
			catch (Exception e)
			{
				// Any other exception, including runtime and configuration errors, reports its own
				// message as the event text.
				logger.debug("LDAP auth exception", e);
				ret = createErrorEvent(login, e.getMessage());
			}
			return ret;
		}
		// Reached only for a blank password in TEST_NONE or TEST_LOGIN.
		return createErrorEvent(login, "i18n.login_error_invalid_password:Empty password is not permitted.");

	}
	private CoreAuthEvent processInstallUser(AuthContext authContext)
	{
		return authBuiltinAccount.authenticate(authContext);
	}

	/**
	 * Dispatches by mode. Filter tests list matching DNs. TEST_LDAP_BIND checks the service bind,
	 * or in anonymous mode runs the user-filter test, since there is no credential to check. Every
	 * other mode, TEST_NONE and TEST_LOGIN included, authenticates the user. Exceptions are logged
	 * and rethrown unchanged for authenticate to classify.
	 */
	private CoreAuthEvent doWork(Ctx ctx, TestMode testMode) throws NamingException, IOException {
		try {
			CoreAuthEvent ret;
			if (testMode == TestMode.TEST_USER_FILTER || testMode == TestMode.TEST_GROUP_FILTER)
				ret = doTestFilter(testMode);
			else if (testMode == TestMode.TEST_LDAP_BIND) {
				if (getSettings(testMode).getLdapBindMode() == LdapBindMode.Anon)
					ret = doTestFilter(TestMode.TEST_USER_FILTER);
				else
					ret = doTestLdapServerBind(testMode);
			}
			else
				ret = doAuthentication(ctx, testMode);
			return ret;
		} catch (CommunicationException e) {
			logger.error("CommunicationException: {}", e.getMessage());
			throw e;
		} catch (InsufficientResourcesException e) {
			logger.error("InsufficientResourcesException: {}", e.getMessage());
			throw e;
		} catch (Exception e) {
			if (e.getMessage() == null)
				logger.error("Exception: ", e);
			else if (e.getMessage().contains("LdapErr: DSID-0C09044E"))
				logger.error("LDAP binding failed: Invalid credentials");
			else
				logger.error("Exception: {}", e.getMessage());
			throw e;
		}

	}

	/**
	 * Puts userName in place of {u} and then removes every '<' and '>' from the whole result,
	 * including the substituted part. Passing "{0}" leaves a JNDI placeholder that the search
	 * fills from the login, e.g. (uid={u}) becomes (uid={0}).
	 */
	private String getUserSearchFilter(TestMode mode, String userName) {
		return getSettings(mode).getLdapUserFilter().replace("{u}", userName).replace("<", "").replace(">", "");
	}

	/**
	 * Deletes the greedy span from the first '[' to the last ']'. Returns null when nothing was
	 * removed, so the caller skips a second search. Example: (&(uid={u})[(x=1)]) with "{0}"
	 * becomes (&(uid={0})).
	 */
	private String getAuthFilterFromUserSearchFilter(TestMode mode, String userName) {
		String searchFilter = getSettings(mode).getLdapUserFilter().replace("{u}", userName);

		String authFilter = searchFilter.replaceAll("\\[.*\\]", "");
		if (searchFilter.equals(authFilter))
			return null;

		return authFilter;
	}

	/**
	 * Convenience form that reads live settings (TEST_NONE).
	 */
	private SearchResult searchForUser(String login, LdapContext ldapContext, String sFilter) throws NamingException {
		return searchForUser(login, ldapContext, sFilter, TestMode.TEST_NONE);
	}

	/**
	 * Searches the subtree under the users' base DN, with the login bound as filter argument {0}
	 * and the configured user attributes requested. Only the first match is returned, or null. The
	 * enumeration is closed on every path.
	 */
	private SearchResult searchForUser(String login, LdapContext ldapContext, String sFilter, TestMode testMode) throws NamingException {
		Object[] filterArgs = { login };
		logger.debug("Ldap user search query {}, {}", sFilter, filterArgs); //$NON-NLS-1$
		NamingEnumeration<SearchResult> res = searchEntireSubtree(ldapContext, getBaseDN(testMode),
				sFilter, filterArgs, getLdapSettings(testMode).getUserAttrKeys(), 0);
		try {
			if (!res.hasMore())
				return null;
			return res.next();
		} catch (PartialResultException e) {
			// Will happens only with LDAP referrals off (java.naming.referral:
			// ignore)
			logger.debug("ignoring PartialResultException {}", e);
			return null;
		} finally {
			res.close();
		}
	}

	/**
	 * The name is built by joining, with single spaces, the non-blank values of each attribute
	 * listed in the name setting, then capitalizing the first letter. Example: "givenName, sn"
	 * splits on ',' or ' ' into givenName, "", sn; the empty key finds nothing, and values john
	 * and Smith give "John Smith". The email is kept only if SmtpSender accepts it.
	 */
	private void processUserAttributes(Ctx ctx, TestMode testMode){
		if (getLdapSettings(testMode).isNeedsUserName())
		{
			String[] unAttrs = getSettings(testMode).getLdapUserNameAttribute().trim().split(",| ");
			for (String a : unAttrs)
			{
				String n = ctx.userAttr.get(a);
				if (StringUtils.isNotBlank(n))
				{
					ctx.userFullName = ctx.userFullName + (ctx.userFullName.length() > 0 ? " " : "") + n;
				}
			}
			logger.debug("LDAP user name discovered: {}", ctx.userFullName);

			ctx.userFullName = StringUtils.capitalize(ctx.userFullName);
		}
		if (getLdapSettings(testMode).isNeedsEmail())
		{
			String userEmail = ctx.userAttr.get(getSettings(testMode).getLdapUserEmailAttribute());
			if (SmtpSender.isValidEmail(userEmail))
			{
				ctx.userEmail = userEmail;
				logger.debug("LDAP email discovered: {}", userEmail);
			}
			else
			{
				logger.debug("Email {} discovered from LDAP can't be validated", userEmail);
			}
		}
	}

	/**
	 * Nonzero only when the configured attribute equals the login ignoring case but differs in
	 * case. For example, LDAP "JSmith" against login "jsmith" gives a negative compareTo and
	 * rejects the login. A missing setting or attribute, or a value that differs by more than
	 * case, returns 0 and passes.
	 */
	private int compareUsernameMatchCase(Map<String, String> userAttr, String loginUsername, TestMode testMode)
	{
		if (StringUtils.isNotBlank(getLdapSettings(testMode).getUsernameCaseMatchAttr()))
		{
			String ldapUsername = userAttr.get(getLdapSettings(testMode).getUsernameCaseMatchAttr());
			if (StringUtils.isNotBlank(ldapUsername))
			{
				logger.debug("LDAP comparing LDAP username: {}, Login username: {}",ldapUsername,loginUsername);
				if (ldapUsername.equalsIgnoreCase(loginUsername))
					return ldapUsername.compareTo(loginUsername);
			}
		}
		return 0;
	}

	/**
	 * Copies the discovered name and email onto the matched local user and saves only if either
	 * changed. The DN is stored lowercased as the external key, matching the lowercased lookup in
	 * doAuthentication, and is saved through its own mapper call.
	 */
	private void updateExistingUser(Ctx ctx, TestMode testMode){
		boolean needsUpdate = false;
		if (getLdapSettings(testMode).isNeedsUserName() && StringUtils.isNotBlank(ctx.userFullName))
		{
			needsUpdate = !ctx.userFullName.equals(ctx.user.getName());
			ctx.user.setName(ctx.userFullName);
		}
		if (getLdapSettings(testMode).isNeedsEmail() && StringUtils.isNotBlank(ctx.userEmail))
		{
			needsUpdate = needsUpdate || !ctx.userEmail.equals(ctx.user.getEmail());
			ctx.user.setEmail(ctx.userEmail);
		}
		if (!ctx.dn.equals(ctx.user.getExternalKey()))
		{
			ctx.user.setExternalKey(ctx.dn.toLowerCase());
			ugMapper.setUserExternalKey(ctx.user);
		}

		if (needsUpdate)
		{
			ugMapper.updateUser(ctx.user);
		}
	}

	/**
	 * Only checks that the configured service account can bind. The success event carries the
	 * bound context's name in the DN slot.
	 */
	private CoreAuthEvent doTestLdapServerBind(TestMode testMode) throws NamingException, IOException {
		LdapContext ctx = bindForSearch(testMode);
		if (ctx != null) {
			try {
				return new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
						AuthReply.SUCCESS, PromptType.Echo, null,
						ctx.getNameInNamespace(), "i18n.authentication_success:The authentication was successful.");
			} finally {
				AuthLDAPUtils.close(ctx);
			}
		}
		return null;
	}

	/**
	 * Lists up to 101 DNs found by the user filter (with * for the user) or the group filter. The
	 * result is returned as event data "count:dn1\ndn2…", e.g. "2:cn=a,dc=ex\ncn=b,dc=ex". The
	 * page control is non-critical, so servers without paging ignore it.
	 */
	private CoreAuthEvent doTestFilter(TestMode testMode) throws NamingException, IOException {
		LdapContext ldapContext = null;
		String data = "";
		int countResult = 0;
		StartTlsResponse tls = null;
		try {
			ldapContext = bindForSearch(testMode);
			try {
				ldapContext.setRequestControls(new Control[]{
						new PagedResultsControl(101, false)
				});
			} catch (IOException ex) {
				logger.warn("setRequestControls failed", ex);
			}
			String sFilter;
			String dn;
			if (testMode == TestMode.TEST_USER_FILTER) {
				// The '*' takes the place of {u}, so the user filter matches every user entry.
				sFilter = getUserSearchFilter(testMode, "*");
				dn = getBaseDN(testMode);
			} else {
				sFilter = getSettings(testMode).getLdapGroupFilter();
				dn = getGroupBaseDN(testMode);
			}
			NamingEnumeration<SearchResult>
					res = searchEntireSubtree(ldapContext, dn, sFilter, null, new String[] {}, 0);
			try {
				while (res.hasMore()) {
					SearchResult r = res.next();
					if (countResult > 0) 
						data += "\n";
					data += r.getNameInNamespace();
					// The count increments after each DN is added, so the loop stops once 101 DNs
					// are in data.
					if (++countResult > 100)
						break;
				}
			} catch (PartialResultException e) {
				logger.debug("ignoring PartialResultException {}", e);
			} finally {
				res.close();
			}
		} catch(NameNotFoundException ex){
			throw ex;
		} catch (NamingException n) {
			// In anonymous mode, these server message fragments are reported as anonymous binding
			// being refused. Other naming errors are rethrown as they are.
			if (getSettings(testMode).getLdapBindMode() == LdapBindMode.Anon &&
					(n.getMessage().contains("LdapErr: DSID-0C0906E8") || n.getMessage().contains("LdapErr: DSID-0C090627") || n.getMessage().contains("[LDAP: error code 1 - BIND required]"))) {
				throw ApiErrors.LdapConfiguration.throwBusiness("Anonymous binding is not allowed on this LDAP server.  Please check your settings and try again.");
			}
			throw n;
		} finally {
			AuthLDAPUtils.close(ldapContext);
		}

		CoreAuthEvent ret = new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
				AuthReply.SUCCESS, PromptType.Echo, "", "",
				"i18n.authentication_success:The authentication was successful.");
		ret.setEventData(countResult + ":" + data);

		return ret;
	}

	/**
	 * Resolves the user's DN, proves the password by a bind or a local check, then reads
	 * attributes, matches a local user and, on real logins, collects groups.
	 */
	private CoreAuthEvent doAuthentication(Ctx ctx, TestMode testMode) throws NamingException, IOException {
		boolean localAuthed = false;

		// User mode needs no search: the login is RDN-escaped into the format. Example: format
		// uid={u},ou=people,dc=ex and login a+b give uid=a\+b,ou=people,dc=ex. userAttr stays null
		// until it is read after the user bind.
		if (getSettings(testMode).getLdapBindMode() == LdapBindMode.User) {
			String formatStrUserDN = getSettings(testMode).getLdapFormatUserDN();
			if (formatStrUserDN.isEmpty()) {
				throw ApiErrors.LdapConfiguration.throwBusiness("User DN format setting is empty.");
			} else if (!formatStrUserDN.contains("{u}")) {
				throw ApiErrors.LdapConfiguration.throwBusiness("User DN format setting requires {u}.");
			}
			ctx.dn = formatStrUserDN.replace("{u}", Rdn.escapeValue(ctx.login));
			logger.debug("User DN: {}, from format string: {}", ctx.dn, formatStrUserDN);
		} else {
			// Admin and anonymous modes bind with the service settings and search for the user to
			// get the DN and attributes.
			LdapContext ldapContext = null;
			try {
				ldapContext = bindForSearch(testMode);
				String filterExpr = getUserSearchFilter(testMode, "{0}");
				SearchResult result = searchForUser(ctx.login, ldapContext, filterExpr, testMode);
				// When the full filter misses, the bracket-stripped filter is tried. A user who
				// matches only that filter fails either way: a correct password ends in the
				// not-allowed marker, a wrong one in the bind's AuthenticationException, and no
				// match in NameNotFoundException.
				if (result == null) {
					filterExpr = getAuthFilterFromUserSearchFilter(testMode, "{0}");
					if (filterExpr != null)
						result = searchForUser(ctx.login, ldapContext, filterExpr, testMode);
					if (result != null) {
						ctx.dn = result.getNameInNamespace();
						//AuthenticationException is thrown to differentiate between the successful filter auth.
						AuthLDAPUtils.close(ldapContext);
						ldapContext = bindForAuth(ctx.dn, ctx.password, testMode);
						throw new AuthenticationException(ETX_LDAP_LOGIN_NOT_ALLOWED);
					} else {
						throw new NameNotFoundException("LDAP search for user: " + ctx.login + " failed");
					}
				}
				ctx.dn = result.getNameInNamespace();
				logger.debug("User DN: {}, from LDAP search", ctx.dn);
				ctx.userAttr = parseBasicAttributes(result, testMode);
			} catch(NameNotFoundException ex) {
				throw ex;
			} catch (NamingException n) {
				if (getSettings(testMode).getLdapBindMode() == LdapBindMode.Anon &&
						(n.getMessage().contains("LdapErr: DSID-0C0906E8") || n.getMessage().contains("LdapErr: DSID-0C090627") || n.getMessage().contains("[LDAP: error code 1 - BIND required]"))) {
					throw ApiErrors.LdapConfiguration.throwBusiness("Anonymous binding is not allowed on this LDAP server.  Please check your settings and try again.");
				}
				throw n;
			} finally {
				AuthLDAPUtils.close(ldapContext);
			}
		}

		// Local check only for real logins with searched attributes and the setting on. If
		// LdapPassword's isServerValid is true, isClientValid decides between skipping the user
		// bind and failing at once; otherwise the bind below decides.
		if (testMode == TestMode.TEST_NONE) {
			if (getLdapSettings(testMode).isNeedLocalAuth() && ctx.userAttr != null) {
				LdapPassword pwd = new LdapPassword();
				pwd.authenticate(ctx.userAttr.get("userPassword"), ctx.password);
				if (pwd.isServerValid()) {
					if (pwd.isClientValid()) {
						localAuthed = true;
						logger.debug("User {} authenticated locally", ctx.login);
					} else
						throw new AuthenticationException();
				}
			}
		}
		
		// The user bind is the password check. The context is then used only to read the user's
		// own entry when no attributes are known yet. Read errors other than NameNotFoundException
		// are ignored, because those attributes are optional.
		if (!localAuthed) {
			LdapContext ldapContext = bindForAuth(ctx.dn, ctx.password, testMode);
			try {
				if (ctx.userAttr == null) {
					try {
						SearchResult result = searchNamedObject(ldapContext, ctx.dn, getLdapSettings(testMode).getUserAttrKeys());
						ctx.userAttr = parseBasicAttributes(result, testMode);
					} catch(NameNotFoundException ex) {
						throw ex;
					} catch (Exception e) {
						// Ignore if no permissions or any other error. That
						// information is optional
					}
				}
			} finally {
				AuthLDAPUtils.close(ldapContext);
			}
		}

		// With attributes, fill name and email first, then reject a login whose case differs from
		// the configured attribute.
		if (ctx.userAttr != null) {
			processUserAttributes(ctx, testMode);
			if (compareUsernameMatchCase(ctx.userAttr, ctx.login, testMode) != 0)
			{
				logger.debug("LDAP username from login: '{}' doesn't match with username from LDAP server",ctx.login);
				throw new AuthenticationException("username case mismatch");
			}
		}

		// The local user is looked up by login, then by lowercased DN as external key. A DN match
		// replaces ctx.login with the stored login, so the event and token use that login.
		ctx.user = _core.users().getUser(ctx.login);

		if (ctx.user == null)
		{
			ETXID dnUserId = ugMapper.getUserIdByExternalKey(ctx.dn.toLowerCase());
			if (dnUserId != null)
			{
				ctx.user = ugMapper.getUserById(dnUserId);
				ctx.login = ctx.user.getLogin();
			}
		}			

		CoreAuthEvent ret = new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
				AuthReply.SUCCESS, PromptType.Echo, ctx.login,
				ctx.dn, fillAuthToken(ctx));

		// Real logins update a known local user; for an unknown one they put the discovered data
		// in the event as user:<name>email:<email>. Groups are collected only here. TEST_LOGIN
		// returns the email and name on separate lines instead.
		if (testMode == TestMode.TEST_NONE) {
			if (ctx.user != null)
				updateExistingUser(ctx, testMode);
			else
				ret.setEventData("user:" + ctx.userFullName + "email:" + ctx.userEmail);
			getUserGroups(ctx, testMode);
			ret.setLdapGroupDNs(ctx.userGroups.toArray(new String[ctx.userGroups.size()]));
		} else if (testMode == TestMode.TEST_LOGIN) {
			ret.setEventData("email:" + ctx.userEmail + "\nuser:" + ctx.userFullName);
		}

		return ret;
	}
	
	/**
	 * Joins the login (twice), uidNumber, gidNumber, unixHomeDirectory and loginShell with colons,
	 * defaulting to -1, -1, "" and "". Example: login jo with only uidNumber 1001 gives
	 * jo:jo:1001:-1::. Without attributes the fixed form jo:jo:-1:-1:/tmp:/bin/sh: is used, with
	 * its trailing colon.
	 */
	private String fillAuthToken(Ctx ctx) {
		// Format: <login>:<login>:<uid>:<gid>:<homedir>:<shell>
		String ret;
		if (ctx.userAttr == null) {
			ret = ctx.login + ":" + ctx.login + ":-1:-1:/tmp:/bin/sh:";
		} else {
			ret = String.format("%s:%s:%s:%s:%s:%s",
					ctx.login,
					ctx.login,
					getAttrDef(ctx.userAttr, "uidNumber", "-1"),
					getAttrDef(ctx.userAttr, "gidNumber", "-1"),
					getAttrDef(ctx.userAttr, "unixHomeDirectory", ""),
					getAttrDef(ctx.userAttr, "loginShell", ""));
		}
		return ret;
	}
	
	/**
	 * Falls back only for absent keys; a present empty value is returned as is.
	 */
	private String getAttrDef(Map<String, String> attrs, String key, String def) {
		String ret = attrs.get(key);
		return ret == null ? def : ret;
	}

	/**
	 * An empty base DN reaches searchEntireSubtree, which then searches from the server's first
	 * naming context.
	 */
	private String getBaseDN(TestMode testMode) {
		String dn = getSettings(testMode).getLdapBaseDN();
		if (StringUtils.isBlank(dn)) {
		}
		return dn;
	}
	
	/**
	 * Group searches use the users' base DN when no group base DN is set.
	 */
	private String getGroupBaseDN(TestMode testMode) {
		String dn = getSettings(testMode).getLdapGroupBaseDN();
		if (StringUtils.isBlank(dn)) {
			return getBaseDN(testMode);
		}
		return dn;
	}
  
	/**
	 * Opens the service connection for the bind mode: anonymous; User mode, where the proxy user
	 * is put through the DN format (uid={u},dc=ex with svc binds as uid=svc,dc=ex); or Admin mode,
	 * where the proxy user is the principal as given.
	 */
	private LdapContext bindForSearch(TestMode testMode) throws NamingException, IOException {
		LdapContext ldapContext;

		if (getSettings(testMode).getLdapBindMode() == LdapBindMode.Anon) {
			ldapContext = doBind("", "", true, getLdapSettings(testMode).isStartTLS(),testMode);
		} else if (getSettings(testMode).getLdapBindMode() == LdapBindMode.User) {
			String principal = getSettings(testMode).getLdapFormatUserDN().replace("{u}",  getSettings(testMode).getLdapProxyUser());
			ldapContext = doBind(principal, getSettings(testMode).getLdapProxyUserPwd(), false, getLdapSettings(testMode).isStartTLS(),testMode);
		} else { //Admin
			ldapContext = doBind(getSettings(testMode).getLdapProxyUser(), getSettings(testMode).getLdapProxyUserPwd(), false, getLdapSettings(testMode).isStartTLS(),
					testMode);
		}

		return ldapContext;
	}
	
	/**
	 * A simple bind as the given DN. Success is the password check; failure throws
	 * AuthenticationException.
	 */
	private LdapContext bindForAuth(String principal, String pass, TestMode testMode) throws NamingException, IOException {
		return doBind(principal, pass, false, getLdapSettings(testMode).isStartTLS(),testMode);
	}

	/**
	 * Builds a JNDI environment for the standard LDAP provider, with referrals ignored and
	 * objectSid returned as binary. It then binds directly, or with StartTLS connects first and
	 * binds after the upgrade. The caller owns and must close the returned context.
	 */
	public LdapContext doBind(String principal, String pass, boolean anonBind,
			boolean startTLS,TestMode testMode) throws NamingException, IOException {
		String providerUrl = null;
		LdapContext retLdapContext = null;
		logger.debug("Bind @{} with DN {}", getSettings(testMode).getLdapServer(), principal);
		Hashtable<String, String> env = new Hashtable<String, String>();
		// The password goes through Crypto.decrypt with this label before it is put into the
		// environment.
		pass = Crypto.decrypt(pass, "CoreSettings.ldapProxyUserPwd");
		if (startTLS) {
			// With StartTLS the context is opened without credentials and the connection is
			// upgraded through LDAPSocketFactory; only then are the simple-bind settings added to
			// its environment and the bind sent, over TLS.
			providerUrl = AuthLDAPUtils.normalizeServerURLs(env, getSettings(testMode).getLdapServer(), false); // startTLS
																							// doesn't
																							// need
																							// ldaps
																							// url
			env.put(Context.PROVIDER_URL, providerUrl);
			// With referrals ignored, searches can end in PartialResultException, which the search
			// helpers log and skip.
			env.put(Context.REFERRAL, "ignore");
			// objectSid arrives as byte[], which parseBasicAttributes converts to a string SID.
			env.put("java.naming.ldap.attributes.binary", "objectSid"); 
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			retLdapContext = new InitialLdapContext(env, null);

			// Open a TLS connection (upgrade to TLS)
			StartTlsResponse tls = (StartTlsResponse) retLdapContext.extendedOperation(new StartTlsRequest());

			tls.negotiate(new LDAPSocketFactory());
			// Perform simple client authentication
			retLdapContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
			retLdapContext.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
			retLdapContext.addToEnvironment(Context.SECURITY_CREDENTIALS, pass);
			retLdapContext.reconnect(null);
		} else {
			// Without StartTLS, the SSL setting chooses the URL form through normalizeServerURLs.
			providerUrl = AuthLDAPUtils.normalizeServerURLs(env, getSettings(testMode).getLdapServer(), getSettings(testMode).isLdapUseSSL());
			env.put(Context.PROVIDER_URL, providerUrl);
			env.put(Context.REFERRAL, "ignore");
			env.put("java.naming.ldap.attributes.binary", "objectSid");
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// Anonymous binds send no principal or credentials.
			if (anonBind) {
				env.put(Context.SECURITY_AUTHENTICATION, "none");
			} else {
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, principal);
				env.put(Context.SECURITY_CREDENTIALS, pass);
			}
			retLdapContext = new InitialLdapContext(env, null);
		}
		return retLdapContext;
	}

	/**
	 * Lists groups whose cn contains the prefix, capped at GROUP_COUNT_LIMIT, from a core worker,
	 * waiting up to GROUP_SEARCH_TIMEOUT ms. On timeout the groups added so far are still
	 * returned, which is why the shared list is synchronized and copied.
	 */
	public List<LdapGroup> getGroups(final String prefix) {
		final List<LdapGroup> ret = Collections.synchronizedList(new ArrayList<LdapGroup>());
		final ClassLoader coreClassLoader = this.getClass().getClassLoader();
		final ArrayBlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(1);
		_core.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setContextClassLoader(coreClassLoader);
				int count = 0;
				try {
					count = searchForGroups(prefix, ret);
				} catch (Exception e) {
					logger.debug("Error while fetching full LDAP groups list {}", e);
				}
				// count stays 0 when the search throws, so the caller logs zero groups rather than
				// a timeout.
				result.add(count);
			}
		});
		try {
			Integer res = result.poll(GROUP_SEARCH_TIMEOUT, TimeUnit.MILLISECONDS);
			if (res == null)
				logger.error("Timeout fetching LDAP group list! Consider using the Search filter for groups or Base DN for groups");
			else
				logger.debug("Found {} groups in LDAP", res);
		} catch (InterruptedException e) {
		}

		return new ArrayList<LdapGroup>(ret);
	}

	/**
	 * Example: group filter (objectClass=group) and prefix dev give
	 * (&(objectClass=group)(cn=*{0}*)), with JNDI binding dev to {0}. A blank prefix gives cn=*,
	 * and the argument goes unused.
	 */
	private String createAllGroupSearchFilter(String prefix, TestMode testMode) {
		return "(&" + getSettings(testMode).getLdapGroupFilter() + "(cn=" + (StringUtils.isBlank(prefix) ? "*" : "*{0}*") + "))";
	}

	/**
	 * Matches groups whose member or uniqueMember attribute (names taken from LdapSettings) equals
	 * {0}, which callers bind to a user or group DN.
	 */
	private String createGroupMemberSearchFilter(TestMode testMode) {
		return "(&" + getSettings(testMode).getLdapGroupFilter() + "(|(" + getLdapSettings(testMode).getMember() + "={0})(" +getLdapSettings(testMode).getUniqueMember() + "={0})))";
	}
	
	private String createGroupMemberSearchFilterForGidNumber(TestMode testMode) {
		return "(&" + getSettings(testMode).getLdapGroupFilter() + "(gidNumber={0}))";
	}

	/**
	 * Uses live settings only (TEST_NONE) and returns the list size after parsing.
	 */
	private int searchForGroups(String prefix, List<LdapGroup> ret) throws NamingException, IOException {
		long t1 = System.currentTimeMillis();
		LdapContext ldapContext = bindForSearch(TestMode.TEST_NONE);
		try {
			NamingEnumeration<SearchResult> answer = searchEntireSubtree(ldapContext, getGroupBaseDN(TestMode.TEST_NONE), 
					createAllGroupSearchFilter(prefix, TestMode.TEST_NONE), new Object[] { prefix }, CoreSettings.GROUP_ATTR_KEYS, GROUP_COUNT_LIMIT);
			parseSearchResult(answer, ret, t1);
		} finally {
			AuthLDAPUtils.close(ldapContext);
		}
		return ret.size();
	}

	/**
	 * Each entry becomes one LdapGroup named by the first attribute, in enumeration order, that
	 * has a value, with a freshly generated id. Parsing stops once the time since queryStartTime
	 * exceeds GROUP_SEARCH_TIMEOUT. Errors end the loop but keep the groups already added.
	 */
	private void parseSearchResult(NamingEnumeration<SearchResult> result, List<LdapGroup> ret, long queryStartTime) {
		try {
			while (result.hasMore()) {
				SearchResult sr = result.next();
				Attributes attrs = sr.getAttributes();
				for (NamingEnumeration en = attrs.getAll(); en.hasMore();) {
					Attribute a = (Attribute) en.nextElement();
					if (a.get() != null) {
						LdapGroup g = new LdapGroup(String.valueOf(a.get()), sr.getNameInNamespace());
						g.setId(ETXID.generate());
						ret.add(g);
						break;
					}
				}
				if (System.currentTimeMillis() - queryStartTime > GROUP_SEARCH_TIMEOUT) {
					logger.debug("Groups search timeout after adding {} groups", ret.size());
					return;
				}
			}
		} catch (SizeLimitExceededException sel) {
			// This exception is expected when the count limit is reached
			if (ret.size() < GROUP_COUNT_LIMIT) {
				logger.debug("Groups search count limit error", sel);
			}
		} catch (NamingException e) {
			logger.debug("Groups search exception ", e);
		}
	}

	/**
	 * Fills ctx.userGroups with DNs: memberOf values first, a member search only if there were
	 * none, then gidNumber groups, then nested parents. Failures are logged and keep what was
	 * gathered, so group lookup never fails a login. With ldapAuthOnly the set stays empty.
	 */
	private void getUserGroups(Ctx ctx, TestMode testMode) {
		ctx.userGroups = new HashSet<String>();
		if (getSettings(testMode).isLdapAuthOnly()) {
			return;
		}
		try {
			String gidNumber = null;
			for (Map.Entry<String, String> e : ctx.userAttr.entrySet()) {
				// parseBasicAttributes stores multi-valued membership as "<attribute>.<index>", so
				// these keys are the memberOf values.
				if (e.getKey().startsWith("memberOf.")) {
					ctx.userGroups.add(e.getValue());
				} else if (e.getKey().equals("gidNumber")) {
					gidNumber = e.getValue();
				}
			}
			if (ctx.userGroups.size() == 0) {
				searchAndAddUserGroups(ctx, testMode, createGroupMemberSearchFilter(testMode), new Object[] { ctx.dn });
				// Records how the direct groups were found, so getGroupInGroup walks parents the
				// same way.
				ctx.groupSearchMemberOf = false;
			} else {
				ctx.groupSearchMemberOf = true;
			}
			if (gidNumber != null && getLdapSettings(testMode).isGroupSearchUsingGidNumber()) {
				searchAndAddUserGroups(ctx, testMode, createGroupMemberSearchFilterForGidNumber(testMode), new Object[] { gidNumber });
			}
			// A nested level of 0 disables the walk. The copy lets getGroupInGroup add to
			// ctx.userGroups during the loop. ctx.level resets per direct group and only increases
			// during that walk.
			if (getLdapSettings(testMode).getNestedGroupsLevel() != 0) {
				LdapContext ldapContext = bindForSearch(testMode);
				try {
					Set<String> groups = new HashSet<String>(ctx.userGroups);
					for (String group : groups) {
						ctx.level = 0;
						getGroupInGroup(ctx, group, ldapContext, testMode);
					}
				} finally {
					AuthLDAPUtils.close(ldapContext);
				}

			}
		} catch (NamingException n) {
			logger.warn("Cannot retrieve groups for user {}: {}", ctx.dn, n.getMessage());
		} catch (Exception e) {
			logger.warn("Cannot retrieve groups for user {}", ctx.dn, e);
		}
	}

	/**
	 * Opens its own service bind and adds the DN of every group matching the filter under the
	 * group base DN.
	 */
	private void searchAndAddUserGroups(Ctx ctx, TestMode testMode, String filterExpr, Object[] filterArgs) throws NamingException, IOException {
		LdapContext ldapContext = bindForSearch(testMode);
		try {
			NamingEnumeration<SearchResult> en = searchEntireSubtree(ldapContext, getGroupBaseDN(testMode), filterExpr, filterArgs, getLdapSettings(testMode).getGroupAttrKeys(),
					0);
			while (en.hasMore()) {
				SearchResult r = en.next();
				ctx.userGroups.add(r.getNameInNamespace());
			}
		} finally {
			AuthLDAPUtils.close(ldapContext);
		}

	}

	/**
	 * Adds the parent groups of one group, recursing into each parent not already known, which
	 * stops cycles. A limit of -1 means no limit. Example: with limit 1, the first call runs at
	 * level 0 and sets it to 1, so any recursion returns and only direct parents are added.
	 */
	private void getGroupInGroup(Ctx ctx, String group, LdapContext ldapContext, TestMode testMode) throws NamingException {
		if (ctx.level >= getLdapSettings(testMode).getNestedGroupsLevel() && getLdapSettings(testMode).getNestedGroupsLevel() != -1)
			return;
		ctx.level++;
		SearchResult result;
		Set<String> pGroups = new HashSet<String>();
		// In memberOf mode, the parents come from the group entry's memberOf values; otherwise
		// from a search for groups listing this group as member.
		if (ctx.groupSearchMemberOf) {
			try {
				result = searchNamedObject(ldapContext, group, getLdapSettings(testMode).getGroupAttrKeys());
			} catch (NamingException e) {
				logger.debug("Cannot retrieve group {} for user {}", group, ctx.dn, e);
				return;
			} catch (Exception e) {
				logger.warn("Cannot retrieve group {} for user {}", group, ctx.dn, e);
				return;
			}
			Map<String, String> groupAttr = parseBasicAttributes(result, testMode);
			for (Map.Entry<String, String> e : groupAttr.entrySet()) {
				if (e.getKey().startsWith("memberOf.")) {
					pGroups.add(e.getValue());
				}
			}
		} else {
			NamingEnumeration<SearchResult> en = searchEntireSubtree(ldapContext, getGroupBaseDN(testMode), createGroupMemberSearchFilter(testMode), new Object[] { group },
					getLdapSettings(testMode).getGroupAttrKeys(), 0);
			while (en.hasMore()) {
				SearchResult r = en.next();
				pGroups.add(r.getNameInNamespace());
			}
		}
		for (String parentGroup : pGroups) {
			if (!ctx.userGroups.contains(parentGroup)) {
				ctx.userGroups.add(parentGroup);
				getGroupInGroup(ctx, parentGroup, ldapContext, testMode);
			}
		}
	}

	/**
	 * Flattens an entry into a string map. The membership attribute (named in settings) keeps all
	 * values as id.0, id.1, …, and is dropped when ldapAuthOnly is set. objectSid becomes its
	 * string form, byte[] values are decoded as UTF-8, and other attributes keep only their first
	 * value. A null result gives an empty map; errors return what was parsed.
	 */
	private Map<String, String> parseBasicAttributes(SearchResult result, TestMode testMode) {
		Map<String, String> ret = new HashMap<String, String>();
		if (result == null)
			return ret;

		try {
			Attributes attrs = result.getAttributes();
			for (Enumeration en = attrs.getAll(); en.hasMoreElements();) {
				Attribute a = (Attribute) en.nextElement();
				if (getLdapSettings(testMode).getMemberOf().equals(a.getID())) {
					if (getSettings(testMode).isLdapAuthOnly()) {
						continue;
					}
					int idx = 0;
					for (Enumeration ge = a.getAll(); ge.hasMoreElements(); idx++) {
						Object nxt = ge.nextElement();
						logger.debug("LDAP[{}] {} = {}", idx, a.getID(), nxt);
						ret.put(a.getID() + "." + idx, String.valueOf(nxt));
					}
				} else if ("objectSid".equals(a.getID())) {
					Object sid = a.get();
					if (sid instanceof byte[])
						sid = AuthLDAPUtils.binarySidToStringSid((byte[]) sid);
					logger.debug("LDAP {} = {}", a.getID(), sid);
					ret.put(String.valueOf(a.getID()), String.valueOf(sid));
				} else {
					// The password value is masked in the log; all other values are logged as
					// read.
					if("userPassword".equals(a.getID()))
						logger.debug("LDAP {} = {}", a.getID(), "******");
					else
						logger.debug("LDAP {} = {}", a.getID(), a.get());
					if (a.get() instanceof byte[])
						ret.put(String.valueOf(a.getID()), new String((byte[])a.get(), StandardCharsets.UTF_8));
					else
						ret.put(String.valueOf(a.getID()), String.valueOf(a.get()));
				}
			}
		} catch (Exception ex) {
			logger.warn("LDAP Error parsing basic attrs", ex);
		}

		return ret;
	}
	
	/**
	 * Subtree search returning the given attributes with the given count limit (0 means no limit).
	 * An empty base DN falls back to the server's first naming context. Returns null if the search
	 * call itself throws PartialResultException.
	 */
	private NamingEnumeration<SearchResult> searchEntireSubtree(LdapContext ldapContext, String baseDN, String filterExpr, Object[] filterArgs, String[] keys, long limit) throws NamingException {
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setReturningAttributes(keys);
		constraints.setCountLimit(limit);
		NamingEnumeration<SearchResult> res = null;
		try {
			res = ldapContext.search(!baseDN.isEmpty() ? baseDN : queryLDAPContextAttributes(ldapContext), filterExpr, filterArgs , constraints);
			
		} catch (PartialResultException e) {
			// Will happens only with LDAP referrals off (java.naming.referral:
			// ignore)
			logger.debug("ignoring PartialResultException {}", e);
		}
		return res;
	}
	
		private NamingEnumeration<SearchResult> doPagedsearch(LdapContext ldapContext, String baseDN, String filterExpr, Object[] filterArgs, SearchControls constraints) throws NamingException, IOException {
		NamingEnumeration<SearchResult> res = null;
		int pageSize = 500;
		byte[] cookie = null;
		ldapContext.setRequestControls(new Control[]{
		    new PagedResultsControl(pageSize, false) });
		try {
		    do {
		        // Perform the search
		       NamingEnumeration<SearchResult> results = ldapContext.search(!baseDN.isEmpty() ? baseDN : queryLDAPContextAttributes(ldapContext), filterExpr, filterArgs , constraints);
		
		       // Examine the paged results
		        while (results != null && results.hasMore()) {
		            SearchResult entry = results.next();
		            if(entry.getName() == "CN=sample.user") {
		            	System.out.println(entry.getName());
		            	return results;
		            }
		        }  
		
		      // Examine the paged results control response
		            Control[] controls = ldapContext.getResponseControls();
		            if (controls != null) {
		                for (int i = 0; i < controls.length; i++) {
		                    if (controls[i] instanceof PagedResultsResponseControl) {
		                        PagedResultsResponseControl prrc =
		                                (PagedResultsResponseControl)controls[i];
		                        int total = prrc.getResultSize();
		                        if (total != 0) {
		                            System.out.println("***************** END-OF-PAGE " +
		                                "(total : " + total + ") *****************\n");
		                        } else {
		                            System.out.println("***************** END-OF-PAGE " +
		                                "(total: unknown) ***************\n");
		                        }
		                        cookie = prrc.getCookie();
		                    }
		                }
		            } else {
		                System.out.println("No controls were sent from the server");
		            }
		            // Re-activate paged results
		            ldapContext.setRequestControls(new Control[]{
		                new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
		    } while (cookie != null);
		    ldapContext.close();
		
		} catch (NamingException e) {
		    System.err.println("PagedSearch failed.");
		    e.printStackTrace();
		}
		catch (IOException ie) {
		    System.err.println("PagedSearch failed.");
		    ie.printStackTrace();
		}  
		return res;
	}

	/**
	 * Reads namingContexts from the root entry (empty name) and returns its first value, or null
	 * on a naming error.
	 */
	private String queryLDAPContextAttributes(LdapContext ldapContext) {
		try {
			return ldapContext.getAttributes("", new String[] { "namingContexts" }).get("namingContexts").get(0).toString();
		} catch(NamingException exception) {
			logger.error("LDAP failed to get namingContexts attribute from server {}", exception);
		}
		return  null;
	}

	/**
	 * Base-object search that reads only the entry at dn; objectClass=* matches any entry. Returns
	 * null when nothing comes back or on PartialResultException.
	 */
	private SearchResult searchNamedObject(LdapContext ldapContext, String dn, String[] attrs) throws NamingException {
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
		constraints.setReturningAttributes(attrs);

		try {
			NamingEnumeration<SearchResult> res = ldapContext.search(dn, "objectClass=*", constraints);
			if (!res.hasMore())
				return null;
			return res.next();
		} catch (PartialResultException e) {
			logger.debug("ignoring PartialResultException {}", e);
		}
		return null;
	}

	/**
	 * Failure event with no DN, carrying msg as the text shown for the failure.
	 */
	private CoreAuthEvent createErrorEvent(String login, String msg)
	{
		return new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(), AuthReply.AUTH_FAILED, PromptType.Echo, login, null, msg);
	}

	/**
	 * Looks the user up with the service bind and returns a User holding only the discovered name
	 * and email. A missing user or any error gives an otherwise empty User instead of an
	 * exception.
	 */
	public User getUserInfo(String username) throws IOException
	{
		User ret = new User();
		Ctx ctx = new Ctx(username, null);
		LdapContext ldapContext = null;
		StartTlsResponse tls = null;
		try {
			ldapContext = bindForSearch(TestMode.TEST_NONE);
			String filterExpr = getUserSearchFilter(TestMode.TEST_NONE, "{0}");
			SearchResult result = searchForUser(username, ldapContext, filterExpr);
			if (result != null) {
				logger.debug("User : {}, from LDAP search", username);
				ctx.userAttr = parseBasicAttributes(result, TestMode.TEST_NONE);
				if (ctx.userAttr != null)
				{
					processUserAttributes(ctx,TestMode.TEST_NONE);
					ret.setName(ctx.userFullName);
					ret.setEmail(ctx.userEmail);
				}
			} else 
				logger.error("LDAP search for user: " + username + " failed");
		}
		catch(Exception ex)
		{
			logger.error("error",ex);
			return ret;
		}finally {
			AuthLDAPUtils.close(ldapContext);
		}
		return ret;
	}

	/**
	 * Same lookup as getUserInfo, then the full group collection for the found DN; getUserGroups
	 * opens its own binds. Returns an empty array when the user is not found or on error.
	 */
	public String[] getLdapGroupDNs(String username) throws IOException
	{
		User ret = new User();
		Ctx ctx = new Ctx(username, null);
		LdapContext ldapContext = null;
		StartTlsResponse tls = null;
		try {
			ldapContext = bindForSearch(TestMode.TEST_NONE);
			String filterExpr = getUserSearchFilter(TestMode.TEST_NONE, "{0}");
			SearchResult result = searchForUser(username, ldapContext, filterExpr);
			if (result != null) {
				logger.debug("User : {}, from LDAP search", username);
				ctx.dn = result.getNameInNamespace();
				ctx.userAttr = parseBasicAttributes(result, TestMode.TEST_NONE);
				getUserGroups(ctx, TestMode.TEST_NONE);
				return ctx.userGroups.toArray(new String[ctx.userGroups.size()]);
			}
			else
				logger.error("LDAP search for user: " + username + " failed");
		}
		catch(Exception ex)
		{
			logger.error("error",ex);
		}finally {
			AuthLDAPUtils.close(ldapContext);
		}
		return new String[]{};
	}

	/**
	 * Per-attempt state passed through the authentication and group helpers. A new instance is
	 * made for each login or lookup.
	 */
	private class Ctx
	{
		private Ctx(String login, String password)
		{
			this.login = login;
			this.password = password;
		}
		String login;
		String password;
		User user;
		/**
		 * Set from the DN format or the user search. Its lowercase form is the local user's
		 * external key.
		 */
		String dn;
		/**
		 * Null until a search or the user bind reads the entry. Null also selects the fixed
		 * default token in fillAuthToken.
		 */
		Map<String, String> userAttr;
		/**
		 * Start empty so processUserAttributes can append, and so event data shows empty text for
		 * values not found.
		 */
		String userFullName = "";
		String userEmail = "";
		String remoteIP;
		/**
		 * Created by getUserGroups before any group is added.
		 */
		Set<String> userGroups;
		/**
		 * True when direct groups came from memberOf values, false when a member search found
		 * them.
		 */
		boolean groupSearchMemberOf;
		/**
		 * Counter getGroupInGroup compares with the nested-groups limit; reset for each direct
		 * group.
		 */
		int level;

		public String getRemoteIP()
		{
			return remoteIP;
		}

		public void setRemoteIP(String remoteIP)
		{
			this.remoteIP = remoteIP;
		}
		
	}

}
