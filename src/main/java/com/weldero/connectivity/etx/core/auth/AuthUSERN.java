/*
 * Authenticates without any remote node. The built-in etxadmin account goes to AuthBuiltinAccount,
 * and any other user is accepted only when the name is "user" and the password is "pass", each
 * followed by the same numeric suffix. The check runs on an executor chosen by the request source.
 * The result goes to the context, then through success or failure processing unless it is the
 * etxadmin account, and is published on the session's topic. testSettings reports success without
 * checking anything.
 */
package com.weldero.connectivity.etx.core.auth;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreSettings;

import org.apache.commons.lang.StringUtils;

/**
 * Authentication method implementation based purely on userName/password relation
 *
 */
public class AuthUSERN implements IAuthenticator {

    // -- Injected
    @Inject
    private EtxCore _core;

    @Inject
    private AuthBuiltinAccount authBuiltinAccount;

    /**
     * @return Auth type USERN
     */
    @Override
    public CoreSettings.AuthTypes getAuthType() {
        return CoreSettings.AuthTypes.USERN;
    }

    /**
     * Authentication based on userName, password relation
     *
     * @param authContext Authentication request
     */
    @Override
    public void authenticate(final AuthContext authContext) {
        // Runs the check on the executor tied to the request source, so authenticate returns
        // before any result exists.
        this._core.getExecutorService(authContext.getAuthRequestFrom()).execute(new Runnable() {
            @Override
            public void run() {
                String userName = authContext.getUserName();
                String password = authContext.getPassword();

                CoreAuthEvent authEvent;

                if (authBuiltinAccount.isEtxadminAccount(authContext)) {
                    authEvent = authBuiltinAccount.authenticate(authContext);
                } else if (userName.startsWith("user") && password.startsWith("pass") && userName.length() >= 5 &&
                        StringUtils.isNumeric(userName.substring(4)) && userName.substring(4).equals(password.substring(4))) {
                    // Reached, for example, with user42 and pass42: both prefixes match, the
                    // suffix "42" is numeric and equals the password's suffix. Logins like
                    // user42/pass43 or "user"/"pass" fail, since the suffixes differ or the name
                    // is shorter than five characters.
                    authEvent = new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
                            CoreAuthEvent.AuthReply.SUCCESS,
                            CoreAuthEvent.PromptType.Echo,
                            userName, authContext.getSessionToken(),
                            userName + ":" + userName + ":-1:-1:/tmp:/bin/sh:");
                    // Adds event data built from the user name with a "@localhost" address.
                    authEvent.setEventData("user:" + userName + "email:" + userName + "@localhost");
                } else {
                    authEvent = new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
                            CoreAuthEvent.AuthReply.AUTH_FAILED,
                            CoreAuthEvent.PromptType.Echo,
                            userName, null,
                            I18N_INVALID_CREDENTIALS);
                }

                authEvent.setEventFrom(authContext.getAuthRequestFrom());
                // The context receives the token before success or failure processing runs; a
                // failed event carries no session token.
                authContext.onAuthenticate(authEvent.getUserToken());
                // Repeats the etxadmin check so that the built-in account's already processed
                // event is not processed a second time.
                if (authBuiltinAccount.isEtxadminAccount(authContext)) {
                    // AuthBuiltinAccount.authenticate has processed the result already
                } else if (authEvent.getStepResult() == CoreAuthEvent.AuthReply.SUCCESS) {
                    authEvent = _core.authenticate().processSucceedAuth(authContext, authEvent, authContext.getUserName(), authContext.getRemoteIP());
                } else {
                    authEvent = _core.authenticate().processFailedAuth(authEvent, authContext);
                }
                // Publishes through the CoreFactory singleton rather than the injected core.
                CoreFactory.getInstance().coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
            }
        });

    }

    /**
     * Test of USERN authentication always reports success
     *
     * @param testMode     Ignored
     * @param authContext  Test authentication context
     * @param testSettings Ignored
     * @return Successful authentication event
     */
    @Override
    public CoreAuthEvent testSettings(final TestMode testMode, final AuthContext authContext, final CoreSettings testSettings) {
        // Reports success without checking credentials and uses the same user record as a real
        // login.
        return new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
                CoreAuthEvent.AuthReply.SUCCESS, CoreAuthEvent.PromptType.Echo,
                authContext.getUserName(), authContext.getSessionToken(),
                authContext.getUserName() + ":" + authContext.getUserName() + ":-1:-1:/tmp:/bin/sh:");
    }
}
