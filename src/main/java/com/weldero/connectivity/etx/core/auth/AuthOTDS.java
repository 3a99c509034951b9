/*
 * Runs user logins against an OTDS server and offers two test paths, one that checks only the
 * server connection and one that looks up an install user. The public authenticate hands the work
 * to an executor thread, which dispatches through the private authenticate and publishes the
 * resulting event to the session's topic. The OTDS login path exchanges the user's password for an
 * access token, validates it, reads name and email attributes from the token's user record,
 * attaches the user's group DNs, and then passes the event to the core's success or failure
 * handler. testSettings and getGroups each start a task and wait on a one-slot queue with a fixed
 * timeout. The settings field is shared by every path and must be set before any of them runs.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.LdapGroup;
import com.weldero.connectivity.etx.core.model.OtdsApiResult;
import com.weldero.connectivity.etx.core.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthOTDS implements IAuthenticator {
    private static Logger logger = LoggerFactory.getLogger(AuthOTDS.class);

    /**
     * Milliseconds that testSettings waits for the test task's result before it reports a timeout.
     */
    private static final int TEST_USER_LOGIN_TIMEOUT = 30000;
    /**
     * Milliseconds that getGroups waits for the group fetch to finish.
     */
    private static final int GROUP_SEARCH_TIMEOUT = 40000;
    private static final int GROUP_COUNT_LIMIT = 200;
    private static final int NESTED_GROUPS_LIMIT = 3;

    @Inject
    private EtxCore _core;
    /**
     * Set on every public authenticate call by loadSettings, and set lazily by getSettings
     * otherwise; the instance that testSettings builds gets its test settings through setSettings.
     */
    private CoreSettings settings;

    @Inject
    private AuthBuiltinAccount authBuiltinAccount;

    @Override
    public CoreSettings.AuthTypes getAuthType() {
        return CoreSettings.AuthTypes.OTDS;
    }

    /**
     * Re-reads the configured settings.
     */
    private void loadSettings() {
        settings = _core.admin().getCoreSettings();
    }

    @Override
    public void authenticate(AuthContext loginObject) {
        loadSettings();
        // Only the etxadmin login (compared case-insensitively) gets past a non-OTDS auth type. On
        // this early return no task runs, so onAuthenticate is never called and no event is
        // published.
        if (settings.getAuthType() != CoreSettings.AuthTypes.OTDS && loginObject.getUserName().compareToIgnoreCase("etxadmin") != 0) {
            logger.error("Authtype mismatch. Current = {} Expected = {}", settings.getAuthType(), CoreSettings.AuthTypes.OTDS);
            return;
        }

        // The loader is captured on the calling thread so the pool thread can run with it as its
        // context loader.
        final ClassLoader coreClassLoader = this.getClass().getClassLoader();
        _core.getExecutorService(loginObject.getAuthRequestFrom()).execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setContextClassLoader(coreClassLoader);
                // This runs the normal OTDS path and applies the same etxadmin and redirect checks
                // as every other call.
                CoreAuthEvent authEvent = authenticate(loginObject, TestMode.TEST_NONE);
                if (authEvent.getStepResult() == CoreAuthEvent.AuthReply.SUCCESS) {
                    loginObject.onAuthenticate(authEvent.getUserToken());
                } else {
                    loginObject.onAuthenticate(null);
                }
                authEvent.setEventFrom(loginObject.getAuthRequestFrom());
                // The event goes to the topic "/user/" followed by the session token, after
                // onAuthenticate has received either the token or null.
                _core.coreEventsService().publishEvent("/user/" + loginObject.getSessionToken(), authEvent);
            }
        });
    }

    private CoreAuthEvent authenticate(AuthContext authContext, TestMode testMode) {
        // getSettings reloads only when the field is null, so an instance that was given test
        // settings keeps them here.
        getSettings();
        // The etxadmin account is always checked first and goes to the built-in handler whatever
        // the test mode is. A redirected OTDS login for any other account is then rejected, and
        // only after that does testMode pick the path. A test mode not listed here gives null.
        if (authBuiltinAccount.isEtxadminAccount(authContext)) {
            return processInstallUser(authContext);
        } else if (!authBuiltinAccount.isEtxadminAccount(authContext) && authContext.isbOTDSloginredirect()) {
            CoreAuthEvent retFailed = createErrorEvent(authContext.getUserName(), "i18n.error_only_etxadmin_allowed_to_login:Only built-in etxadmin account is allowed to login.");
            return _core.authenticate().processFailedAuth(retFailed, authContext);
        } else if (testMode == TestMode.TEST_NONE) {
            return doOTDSAuth(authContext);
        } else if (testMode == TestMode.TEST_INSTALL_LOGIN) {
            return doTestOTDSInstallAuth(authContext);
        } else if (testMode == TestMode.TEST_OTDS_SERVER_CONNECTION) {
            return doTestOTDSServerConnection(authContext);
        }
        return null;
    }

    private CoreAuthEvent doOTDSAuth(AuthContext authContext) {
        Map<String, Object> otdsUserTokenInfo = null;
        String fullName = "";
        String email = "";
        String etxLoginUserName = "";
        CoreAuthEvent retFailed;
        CoreAuthEvent retSuccess;
        String userToken = null;
        String login = authContext.getUserName();

        // The client is initialised again before each login so that it picks up the current
        // configuration.
        _core.otds().Initilize();
        OtdsApiResult ret = _core.otds().AuthenticateWithUsernameAndPass(authContext.getUserName(), authContext.getPassword());
        if (ret.getError() == OtdsApiResult.Error.Success) {
            String nameOnly;
            if (authContext.getUserName().contains("@"))
                nameOnly = authContext.getUserName().substring(0, authContext.getUserName().indexOf("@"));
            else
                nameOnly = authContext.getUserName();
            userToken = (String) ret.getServerResponse().get("access_token");
            // The token is validated straight away, and the validation response carries the "user"
            // record that the attribute scan and the group lookup read. A validation error returns
            // a failure event without passing through processFailedAuth.
            ret = _core.otds().ValidateOTDSToken(userToken);
            if (ret.isError()) {
                return createErrorEvent(login, ret.getMessage());
            }
            if (!ret.isError()) {
                otdsUserTokenInfo = (Map<String, Object>) ret.getServerResponse().get("user");

                ArrayList vals = (ArrayList) otdsUserTokenInfo.get("values");
                // The attribute list is scanned only when a full-name or email attribute is
                // configured, so the username attribute is never picked up when both of those are
                // empty.
                if (!settings.getOtdsUserFullNameAttr().isEmpty() || !settings.getOtdsUserEmailAttr().isEmpty()) {
                    // Each list element is a map. An element matches when any of its values equals
                    // the configured attribute name, and the element's "values" entry then
                    // supplies the value. Full name and email are matched case-insensitively, the
                    // username case-sensitively. A later match overwrites an earlier one.
                    for (int i = 0; i < vals.size(); i++) {
                        Iterator it = ((HashMap) vals.get(i)).entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pairs = (Map.Entry) it.next();
                            if (pairs.getValue().toString().compareToIgnoreCase(settings.getOtdsUserFullNameAttr()) == 0) {
                                // The pattern strips the first and last character of the string
                                // form, so a value printed as "[Jane Roe]" becomes "Jane Roe".
                                fullName = ((HashMap) vals.get(i)).get("values").toString().replaceAll("^.|.$", "");
                                logger.info("getOtdsUserFullNameAttr value = {}", fullName);
                            }
                            if (pairs.getValue().toString().compareToIgnoreCase(settings.getOtdsUserEmailAttr()) == 0) {
                                email = ((HashMap) vals.get(i)).get("values").toString().replaceAll("^.|.$", "");
                                logger.info("getOtdsUserEmailAttr value = {}", email);
                            }
                            if (pairs.getValue().toString().compareTo(settings.getOtdsUserNameAttr()) == 0) {
                                etxLoginUserName = ((HashMap) vals.get(i)).get("values").toString().replaceAll("^.|.$", "");
                                logger.info("getOtdsUserUserNameAttr value = {}", etxLoginUserName);
                            }
                        }
                    }
                }
            }

            // The last argument is a colon-separated string built from the login.
            retSuccess = new CoreAuthEvent(
                    EventType.AuthenticationStep, getAuthType(), CoreAuthEvent.AuthReply.SUCCESS,
                    CoreAuthEvent.PromptType.Echo, login, null,
                    login + ":-1:-1:/tmp:/bin/sh:");
            // The name and email are attached only when the username attribute was found, as
            // "user:" + fullName + "email:" + email.
            if (!etxLoginUserName.isEmpty())
                retSuccess.setEventData("user:" + fullName + "email:" + email);

            // Groups are looked up with the user's own token and the "id" from the validated user
            // record. A failed lookup or an empty list leaves the event without group DNs, and the
            // login still succeeds.
            ret = _core.otds().GetOtdsGroupsForUser(userToken, otdsUserTokenInfo.get("id").toString());
            if (ret.getError() == OtdsApiResult.Error.Success) {
                if (ret.getGroupList() != null && ret.getGroupList().size() > 0) {
                    retSuccess.setLdapGroupDNs(GetStringArray((ArrayList<LdapGroup>) (ret.getGroupList())));
                }
            }

            retSuccess = _core.authenticate().processSucceedAuth(authContext, retSuccess, nameOnly, authContext.getRemoteIP());
            return retSuccess;
        } else {
            retFailed = createErrorEvent(login, ret.getMessage());
            retFailed = _core.authenticate().processFailedAuth(retFailed, authContext);
            return retFailed;
        }
    }

    /**
     * Test login for an install user. It configures the client from the settings under test, makes
     * sure the resource is active, obtains a client-credentials token, and reads the named user's
     * attributes with that token, without checking any password.
     */
    private CoreAuthEvent doTestOTDSInstallAuth(AuthContext authContext) {
        String testloginUserName = "";
        String etxLoginUserName = "";
        String fullName = "";
        String email = "";
        CoreAuthEvent retSuccess = null;

        testloginUserName = authContext.getUserName();
        OtdsApiResult ret = _core.otds().InitilizeForTest(settings);
        if (ret.isError()) {
            return createErrorEvent(null, "OTDS error: " + ret.getMessage());
        }

        ret = _core.otds().activateOtdsResource(settings.getOtdsResourceId());
        if (ret.isError()) {
            // An unreachable server fails at once. ResourceAlreadyActive leaves the switch through
            // its break and counts as activated. A missing resource or any other status fails with
            // the server's message.
            switch (ret.getError()) {
                case ServerNotAvailable:
                    return createErrorEvent(":", ret.getMessage());
                default: {
                    switch (ret.getStatus()) {
                        case ResourceAlreadyActive:
                            logger.debug("OTDS Resource: Error = {} - {}", ret.getStatus().ordinal(), ret.getMessage());
                            break;
                        case ResourceDoesNotExist:
                            logger.debug("OTDS Resource: Error = {} - {}", ret.getStatus().ordinal(), ret.getMessage());
                            return createErrorEvent(null, "OTDS Resource: " + ret.getMessage());
                        default:
                            logger.debug("OTDS Resource: Error = {} - {}", ret.getStatus().ordinal(), ret.getMessage());
                            return createErrorEvent(null, "OTDS Resource: State unknown: " + ret.getMessage());
                    }
                }
            }
        } else {
            logger.debug("OTDS Resource: {} is successfuly activated.", settings.getOtdsResourceId());
        }

        ret = _core.otds().AuthenticateWithClientCredentials(settings.getOtdsOauthClientId(), settings.getOtdsOauthClientSecret());
        if (ret.getError() == OtdsApiResult.Error.Success) {
            // The user is looked up by the login name from the context, using the
            // client-credentials token.
            ret = _core.otds().GetOtdsUserById(testloginUserName, (String) ret.getServerResponse().get("access_token"));
            if (!ret.isError()) {
                ArrayList<HashMap<String, String>> vals = (ArrayList) ret.getServerResponse().get("values");
                if (!settings.getOtdsUserFullNameAttr().isEmpty() || !settings.getOtdsUserEmailAttr().isEmpty()) {
                    for (int i = 0; i < vals.size(); i++) {
                        Iterator it = vals.get(i).entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pairs = (Map.Entry) it.next();
                            if (pairs.getValue().toString().compareToIgnoreCase(settings.getOtdsUserFullNameAttr()) == 0) {
                                fullName = vals.get(i).get("values").replaceAll("^.|.$", "");
                                logger.info("getOtdsUserFullNameAttr value = {}", fullName);
                            }
                            if (pairs.getValue().toString().compareToIgnoreCase(settings.getOtdsUserEmailAttr()) == 0) {
                                email = vals.get(i).get("values").replaceAll("^.|.$", "");
                                logger.info("getOtdsUserEmailAttr value = {}", email);
                            }
                            if (pairs.getValue().toString().compareTo(settings.getOtdsUserNameAttr()) == 0) {
                                etxLoginUserName = vals.get(i).get("values").replaceAll("^.|.$", "");
                                logger.info("getOtdsUserUserNameAttr value = {}", etxLoginUserName);
                            }
                        }
                    }
                }

                // The event's login is the username attribute when one was found; otherwise it
                // falls back to the test login name.
                retSuccess = new CoreAuthEvent(
                        EventType.AuthenticationStep, CoreSettings.AuthTypes.OTDS, CoreAuthEvent.AuthReply.SUCCESS,
                        CoreAuthEvent.PromptType.Echo, (!etxLoginUserName.isEmpty() ? etxLoginUserName : testloginUserName), null,
                        etxLoginUserName + ":" + etxLoginUserName + ":-1:-1:/tmp:/bin/sh:");
                if (!etxLoginUserName.isEmpty()) {
                    User u = new User(etxLoginUserName, fullName, email);
                    retSuccess.setEventData(u.toString());
                } else {
                    User u = new User(testloginUserName, fullName, email);
                    retSuccess.setEventData(u.toString());
                }
                // The success handler gets the raw login name from the context, not a short name
                // with the '@' part removed.
                retSuccess = _core.authenticate().processSucceedAuth(authContext, retSuccess, authContext.getUserName(), authContext.getRemoteIP());
                return retSuccess;
            } else {
                return createErrorEvent(testloginUserName, ret.getMessage());
            }
        } else {
            logger.debug("OTDS auth exception: Error = {} - {}", ret.getError(), ret.getErrordescription());
            CoreAuthEvent retFailed = createErrorEvent(testloginUserName, ret.getErrordescription());
            retFailed = _core.authenticate().processSucceedAuth(authContext, retFailed, testloginUserName, authContext.getRemoteIP());
            return retFailed;
        }
    }

    /**
     * Checks only that the server can be reached, that the resource can be activated, and that the
     * configured OAuth client can obtain a token. No user is looked up.
     */
    private CoreAuthEvent doTestOTDSServerConnection(AuthContext authContext) {
        CoreAuthEvent retSuccess = null;

        OtdsApiResult ret = _core.otds().InitilizeForTest(settings);
        if (ret.isError()) {
            return createErrorEvent(null, "OTDS error: " + ret.getMessage());
        }

        ret = _core.otds().activateOtdsResource(settings.getOtdsResourceId());
        if (ret.isError()) {
            switch (ret.getError()) {
                case ServerNotAvailable:
                    return createErrorEvent(":", ret.getMessage());
                default:
                    switch (ret.getStatus()) {
                        case ResourceAlreadyActive:
                            logger.debug("OTDS Resource: Error = {} - {}", ret.getStatus().ordinal(), ret.getMessage());
                            break;
                        case ResourceDoesNotExist:
                            logger.debug("OTDS Resource: Error = {} - {}", ret.getStatus().ordinal(), ret.getMessage());
                            return createErrorEvent(null, "OTDS Resource: " + ret.getMessage());
                        default:
                            logger.debug("OTDS Resource: Error = {} - {}", ret.getStatus().ordinal(), ret.getMessage());
                            return createErrorEvent(null, "OTDS Resource: State unknown: " + ret.getMessage());
                    }
            }
        } else {
            logger.debug("OTDS Resource: {} is successfuly activated.", settings.getOtdsResourceId());
        }

        ret = _core.otds().AuthenticateWithClientCredentials(settings.getOtdsOauthClientId(), settings.getOtdsOauthClientSecret());
        if (ret.getError() == OtdsApiResult.Error.Success) {
            // On success the client id stands in for the login in the event.
            retSuccess = new CoreAuthEvent(
                    EventType.AuthenticationStep, CoreSettings.AuthTypes.OTDS, CoreAuthEvent.AuthReply.SUCCESS,
                    CoreAuthEvent.PromptType.Echo, settings.getOtdsOauthClientId(), null,
                    settings.getOtdsOauthClientId() + ":" + settings.getOtdsOauthClientId() + ":-1:-1:/tmp:/bin/sh:");
            return retSuccess;
        } else {
            // Here the failed event's login field holds the name of the error value and its
            // message holds the server's error description.
            return createErrorEvent(ret.getError().toString(), ret.getErrordescription());
        }
    }

    /**
     * The supplied settings are used only for this call, by a separate instance, so logins running
     * meanwhile keep the configured ones. The test always runs TEST_OTDS_SERVER_CONNECTION,
     * whatever testMode is.
     */
    @Override
    public CoreAuthEvent testSettings(final TestMode testMode, final AuthContext authContext, CoreSettings testSettings) {
        // The shared client is initialised with the configured settings. The separate tester
        // instance then re-initialises it with the test settings inside
        // doTestOTDSServerConnection.
        _core.otds().Initilize();
        final AuthOTDS tester = GuiceInjector.get().getInstance(AuthOTDS.class);
        tester.setSettings(testSettings);
        // The queue holds one slot, enough for the single result. A result that arrives after the
        // wait has ended stays in the queue, and nothing reads it.
        final ArrayBlockingQueue<CoreAuthEvent> responses = new ArrayBlockingQueue<>(1);
        final ClassLoader coreClassLoader = this.getClass().getClassLoader();
        _core.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setContextClassLoader(coreClassLoader);
                responses.add(tester.authenticate(authContext, TestMode.TEST_OTDS_SERVER_CONNECTION));
            }
        });
        CoreAuthEvent ret = null;
        try {
            // An interrupt is swallowed and leaves ret null, so it is reported the same way as a
            // timeout.
            ret = responses.poll(TEST_USER_LOGIN_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        if (ret == null) {
            ret = createErrorEvent(authContext.getUserName(), "i18n.login_fail_timeout:Authentication timed out.");
        } else if (ret.getStepResult() == CoreAuthEvent.AuthReply.SUCCESS) {
            authContext.onAuthenticate(ret.getUserToken());
        } else {
            authContext.onAuthenticate(null);
        }
        return ret;
    }

    private CoreSettings getSettings() {
        if (settings == null) {
            // Falls back to the settings from the static EtxCore.get() instead of the injected
            // core.
            setSettings(EtxCore.get().getSettings());
        }
        return settings;
    }

    private void setSettings(CoreSettings settings) {
        this.settings = settings;
    }

    /**
     * Every failure event uses the AUTH_FAILED reply and carries the message in the event's last
     * field. The login may be null.
     */
    private CoreAuthEvent createErrorEvent(String login, String msg) {
        return new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(), CoreAuthEvent.AuthReply.AUTH_FAILED,
                CoreAuthEvent.PromptType.Echo, login, null, msg);
    }


    private CoreAuthEvent processInstallUser(AuthContext authContext) {
        return authBuiltinAccount.authenticate(authContext);
    }

    /**
     * Fetches the full OTDS group list on an executor thread using a client-credentials token and
     * waits up to GROUP_SEARCH_TIMEOUT for it. The prefix argument is not used. The result is an
     * empty list when the fetch fails, times out, or the token request fails. In that last case no
     * task is started, so the poll waits out the whole timeout.
     */
    public List<LdapGroup> getGroups(String prefix) {
        getSettings();
        // One-element arrays let the anonymous Runnable assign results that this method then
        // reads.
        final OtdsApiResult otdsApiResult[] = {null};
        List<LdapGroup> ret[] = new ArrayList[]{new ArrayList<>()};
        final ClassLoader coreClassLoader = this.getClass().getClassLoader();
        final ArrayBlockingQueue result = new ArrayBlockingQueue(1);

        otdsApiResult[0] = _core.otds().AuthenticateWithClientCredentials(settings.getOtdsOauthClientId(), settings.getOtdsOauthClientSecret());
        String token = (String) otdsApiResult[0].getServerResponse().get("access_token");
        if (otdsApiResult[0].getError() == OtdsApiResult.Error.Success && !token.isEmpty()) {
            _core.execute(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setContextClassLoader(coreClassLoader);
                    int count = 0;
                    OtdsApiResult apiResult = null;
                    try {
                        apiResult = _core.otds().GetOtdsGroups(token);
                        if (apiResult.getGroupList() != null)
                            ret[0] = apiResult.getGroupList();
                        if (apiResult.isError()) {
                            logger.error("Error: getOTDSGroups = {}", apiResult.getErrordescription());
                        }
                        // A null group list throws here, and the catch still lets the count of 0
                        // be queued, so the waiting caller is released.
                        count = apiResult.getGroupList().size();
                    } catch (Exception e) {
                        logger.debug("Error while fetching full LDAP groups list {}", e);
                    }
                    result.add(count);
                }
            });
        }
        try {
            Integer res = null;
            res = (Integer) result.poll(GROUP_SEARCH_TIMEOUT, TimeUnit.MILLISECONDS);
            if (res == null) {
                logger.error("Timeout fetching OTDS group list! Consider using the Search filter for groups or Base DN for groups");
            } else logger.debug("Found {} groups in OTDS", res);
        } catch (InterruptedException e) {
        }
        // After a timeout this is still the empty list, unless the task replaces it after the wait
        // has ended.
        return ret[0];
    }

    /**
     * Keeps the list order, for example two groups give a two-element array of their DNs.
     */
    private static String[] GetStringArray(ArrayList<LdapGroup> groups) {
        String[] dns = new String[groups.size()];
        for (int j = 0; j < groups.size(); j++) {
            dns[j] = groups.get(j).getDn();
        }
        return dns;
    }
}
