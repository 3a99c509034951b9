/*
 * Authenticates users against an authenticator node over TXPM and turns each node reply into a
 * CoreAuthEvent published on the session's "/user/<sessionToken>" channel. A live login enters
 * authenticate, which either resumes a multi-step exchange through sendContinue or starts a new
 * Authenticate query. Every auth reply passes through processAuthResponse, which records success
 * or failure with the core and calls authContext.onAuthenticate. testSettings instead waits for a
 * direct node client and runs the query synchronously, with processUntilReady folding consecutive
 * non-interactive continue replies into one returned event. The concrete type from getAuthType
 * decides PAM prompt and Native transfer handling.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.INodeClient;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.TXPMTimeoutException;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMAuthReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of Auth TXPM
 *
 * @see IAuthenticator
 */
public abstract class AuthTXPM implements IAuthenticator {
    private static Logger logger = LoggerFactory.getLogger(AuthTXPM.class);

    // -- Injected
    @Inject
    private EtxCore _core;

    /**
     * Resolves the node id saved on a continue-step event back to a node, so a continuation
     * reaches the node that issued the cookie.
     */
    @Inject
    private SimpleNodeMapperWrapper _snMapper;

    /**
     * Decides whether a request is for the built-in etxadmin account and authenticates that
     * account without any node.
     */
    @Inject
    private AuthBuiltinAccount authBuiltinAccount;

    @Inject
    private UserGroupsMapper ugMapper;

    /**
     * Authenticate from authentication request
     * - If an AUTH_REPLY is present, continue the previous authentication
     * - Built-in etxadmin account is authenticated directly
     * - Otherwise the credentials are sent to an authenticator node
     *
     * @param authContext
     */
    @Override
    public void authenticate(final AuthContext authContext) {
        // if request is continue
        if (authContext.getAuthReply() != null) {
            // With a null test client, sendContinue takes its asynchronous path and returns null.
            // The outcome is published from the reply callback, so the return value is not needed
            // here.
            sendContinue(authContext, null);
            return;
        }

        // etxadmin account should be processed by SettingsAuth always
        if (authBuiltinAccount.isEtxadminAccount(authContext)) {
            // The built-in account is settled locally, and its user token goes straight to
            // onAuthenticate without a node round trip.
            CoreAuthEvent authEvent = authBuiltinAccount.authenticate(authContext);
            authEvent.setEventFrom(authContext.getAuthRequestFrom());
            _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
            authContext.onAuthenticate(authEvent.getUserToken());
            return;
        }

        // query authenticator node to authenticate user
        final SimpleNode node = _core.getCoreNodesApi().getAuthNodeBalanced(true);
        final String userName = authContext.getUserName();
        if (node != null) {
            String pamPrompt = null;
            // Only PAM sends a prompt, taken from the saved core settings. Other types send null.
            if (getAuthType() == CoreSettings.AuthTypes.PAM) {
                pamPrompt = _core.getSettings().getAuthPrompt();
            }

            // AUTH_REQUEST: Validate credentials and send to authentication.
            TXPMQuery q = TXPMService.getInstance().query(QueryType.Authenticate, node)
                    .params(_core, userName, authContext.getPassword(), getAuthType().name(), authContext.getRemoteIP(), pamPrompt);
            // Only the Native type marks the query transferable.
            if (getAuthType() == CoreSettings.AuthTypes.Native) {
                q.transferable();
            }
            // The callback runs when the node answers. Timeouts and non-auth replies also reach
            // processAuthResponse, which turns them into error events.
            q.run(new TXPMQuery.IOnReply() {
                @Override
                public void onReply(TXPMQuery q, TXPMReply response) {
                    CoreAuthEvent authEvent = processAuthResponse(response, authContext, node);
                    _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
                }
            });
        } else {
            // When no balanced auth node is available, an AUTH_NOT_FOUND error is published and
            // onAuthenticate is not called on this path.
            logger.error("CRITICAL ERROR: No Authenticator node found!");
            CoreAuthEvent authEvent = new CoreAuthEvent(com.weldero.connectivity.etx.core.events.EventType.AuthenticationStep, getAuthType(),
                    CoreAuthEvent.AuthReply.AUTH_NOT_FOUND, CoreAuthEvent.PromptType.Error,
                    userName, authContext.getSessionToken(),
                    "No authentication Node is available for login. Please, contact your administrator.");
            _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
        }
    }

    /**
     * For two step logins - send authentication continue
     *
     */
    private CoreAuthEvent sendContinue(final AuthContext authContext, INodeClient testClient) {
        // A continuation needs the cookie from an earlier AUTH_CONTINUE reply. Without it the call
        // fails with a business error before any node lookup.
        if (authContext.getAuthCookie() == null) {
            throw ApiErrors.GeneralError.throwBusiness("Auth Cookie is not set while trying to send AUTH_REPLY");
        }

        final SimpleNode node = _snMapper.getSimpleNode(authContext.getNodeId());

        // check if old authentication node is still available
        if (node == null) {
            // If the original node is gone, the session gets an error event and failed-auth
            // processing is skipped.
            _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(),
                    createErrorEvent(authContext, "Auth node is not available anymore. Please, try again.") );
            return null;
        }

        // AUTH_CONTINUE - user response was executed on node with original authentication cookie
        TXPMQuery query = TXPMService.getInstance().query(QueryType.SendAuthData, node)
                .params(authContext.getAuthCookie(), authContext.getAuthReply());

        // A null testClient selects the live asynchronous path. A non-null one selects the
        // synchronous test path, which returns its event to testSettings.
        if (testClient == null) {
            query.run(new TXPMQuery.IOnReply() {
                @Override
                public void onReply(TXPMQuery q, TXPMReply response) {
                    if (response instanceof TXPMAuthReply) {
                        CoreAuthEvent authEvent = processAuthResponse(response, authContext, node);
                        _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
                    } else {
                        // This callback handles non-auth replies itself, passing them through
                        // processFailedAuth so failed continuations are recorded.
                        // processAuthResponse does not do that for such replies.
                        if (response.isTimeout()) {
                            CoreAuthEvent authEvent = createErrorEvent(authContext, "Authentication timed out");
                            authEvent = _core.authenticate().processFailedAuth(authEvent, authContext);
                            _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
                        } else {
                            logger.error("Unknown reply for AUTH_CONTINUE {}", response);
                            CoreAuthEvent authEvent = createErrorEvent(authContext, "Authentication failed with reply code: " + response.getReplyCode());
                            authEvent = _core.authenticate().processFailedAuth(authEvent, authContext);
                            _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
                        }
                    }
                }
            });
        } else {
            try {
                // Waits up to 10 seconds for the first reply. A timeout, here or inside
                // processUntilReady, becomes a "Request timed out" event.
                TXPMReply response = query.run(testClient).getOrFail(10, TimeUnit.SECONDS);
                return processUntilReady(authContext, node, query, response);
            } catch (TXPMTimeoutException t) {
                return createErrorEvent(authContext, "Request timed out");
            }
        }

        return null;
    }

    /**
     * Loops while the node keeps answering AUTH_CONTINUE and gathers Info and Error messages. It
     * stops early at a Hush or Echo prompt, which needs user input. The final reply is then
     * converted and carries the gathered text. For example, Info "Password expires soon" followed
     * by SUCCESS yields a success event whose info is "Password expires soon\n".
     */
    private CoreAuthEvent processUntilReady(AuthContext authContext, SimpleNode node, TXPMQuery query, TXPMReply response) {

        StringBuilder info = new StringBuilder();
        StringBuilder error = new StringBuilder();

        while (response.getReplyCode() == TXPMConstants.ReplyCode.AUTH_CONTINUE) {
            CoreAuthEvent ret = processAuthResponse(response, authContext, node);

            if (response instanceof TXPMAuthReply) {
                TXPMAuthReply reply = (TXPMAuthReply) response;
                // Prompt types other than Info and Error contribute no text.
                switch (ret.getPromptType()) {
                    case Info:
                        if (reply.getMessage() != null) info.append(reply.getMessage()).append("\n");
                        break;
                    case Error:
                        if (reply.getMessage() != null) error.append(reply.getMessage()).append("\n");
                        break;
                }
            }

            if (ret.getPromptType() == CoreAuthEvent.PromptType.Hush || ret.getPromptType() == CoreAuthEvent.PromptType.Echo) {
                // The prompt needs user input - stop here
                break;
            }

            // Pulls the next reply of the same query, waiting up to 10 seconds.
            // TXPMTimeoutException propagates to both callers, which catch it.
            response = query.getNextReply().getOrFail(10, TimeUnit.SECONDS);
        }

        // The last reply is converted again here: success, failure, or the interactive prompt that
        // broke the loop. Only this event is returned.
        CoreAuthEvent ret = processAuthResponse(response, authContext, node);

        if (error.length() > 0){
            ret.setError(error.toString());
        }

        if (info.length() > 0){
            ret.setInfo(info.toString());
        }

        return ret;
    }

    /**
     * Process authentication response, not timeout and is TXPM auth generate auth event
     *
     * @param response TXPM Reply
     * @return Core Auth Event
     */
    private CoreAuthEvent processAuthResponse(TXPMReply response, AuthContext authContext, SimpleNode node) {

        // Non-auth replies become plain error events, without failed-auth accounting and without
        // calling onAuthenticate.
        if (!(response instanceof TXPMAuthReply)) {
            String msg;

            if (response.isTimeout()) {
                msg = IAuthenticator.I18N_AUTH_TIMEOUT;
            } else {
                msg = "Error in TXPM protocol, received " + response;
            }

            return createErrorEvent(authContext, msg);
        }

        TXPMAuthReply authReply = (TXPMAuthReply) response;

        logger.debug("Login response: {} user info: {} - {}", response.getReplyCode(), response.getReplyData(), authReply.getMessage());

        String authCookie = null;
        String userToken = null;
        String message;
        String kerberosDelegate = null;

        // The step result comes from the ordinal in the reply value. The switch below uses the
        // reply code.
        CoreAuthEvent.AuthReply reply = CoreAuthEvent.AuthReply.fromOrdinal(response.getValue());
        CoreAuthEvent.PromptType prompt;

        switch (authReply.getReplyCode()) {
            case AUTH_CONTINUE:
                // On AUTH_CONTINUE the reply data is the cookie for the next sendContinue. The
                // prompt type is an index into PromptType.values().
                authCookie = authReply.getReplyData();
                prompt = CoreAuthEvent.PromptType.values()[authReply.getPromptType()];
                message = authReply.getMessage();
                break;

            case SUCCESS:
                prompt = CoreAuthEvent.PromptType.None;
                // On success the user info serves as both the user token and the event message.
                // The Kerberos ticket is carried as the delegate.
                userToken = authReply.getUserInfo();
                kerberosDelegate = authReply.getKerberosTicket();
                message = userToken;
                break;

            default:
                // Any other reply code is a failure and carries the node's error message.
                prompt = CoreAuthEvent.PromptType.values()[authReply.getPromptType()];
                message = authReply.getErrorMessage();
                break;
        }

        CoreAuthEvent authEvent = new CoreAuthEvent(com.weldero.connectivity.etx.core.events.EventType.AuthenticationStep, getAuthType(),
                reply, prompt, authContext.getUserName(), authCookie, message, kerberosDelegate);

        if (authReply.getReplyCode() == TXPMConstants.ReplyCode.AUTH_CONTINUE) {
            // The node id is stored only for continue steps, so the next sendContinue can find the
            // same node through _snMapper.
            authEvent.setNodeId(node.getId());
        }

        // Success is judged by the step result, and processSucceedAuth may replace the event.
        // Intermediate continue steps skip failure processing, so prompts are not counted as
        // failed logins.
        if (authEvent.getStepResult() == CoreAuthEvent.AuthReply.SUCCESS) {
            authEvent = _core.authenticate().processSucceedAuth(authContext, authEvent, authContext.getUserName(), authContext.getRemoteIP());
        } else if (authReply.getReplyCode() != TXPMConstants.ReplyCode.AUTH_CONTINUE) {
            // Process failure only on error response
            authEvent = _core.authenticate().processFailedAuth(authEvent, authContext);
        }

        // Checked again after processSucceedAuth. onAuthenticate gets the user info only on
        // success and null for continue steps and failures.
        if (authEvent.getStepResult() == CoreAuthEvent.AuthReply.SUCCESS) {
            authContext.onAuthenticate(authReply.getUserInfo());
        } else {
            authContext.onAuthenticate(null);
        }

        authEvent.setEventFrom(authContext.getAuthRequestFrom());
        return authEvent;
    }

    /**
     * Test settings without saving them, same as in case of authenticate authenticator node must be available
     *
     * @param authContext  Authentication Context
     * @param testSettings Test configuration
     * @return Most recent core auth event
     */
    @Override
    public CoreAuthEvent testSettings(final TestMode testMode, final AuthContext authContext, final CoreSettings testSettings) {
        // Take auth balanced node and check if tested settings are working, same as authenticate use just Authenticator node
        SimpleNode node = _core.getCoreNodesApi().getAuthNodeBalanced(true);
        // The unfiltered lookup serves only to choose between two failure messages. No query is
        // sent to that node.
        if (node == null) {
            node = _core.getCoreNodesApi().getAuthNodeBalanced(false); // determine reason of failure for better message
            if (node == null) {
                return createErrorEvent(authContext, "No node has authenticator feature enabled");
            } else {
                return createErrorEvent(authContext, "Not connected to any authentication nodes");
            }
        }

        INodeClient testClient = TXPMService.getInstance().getClient(node);

        // Polls every 100 ms until the client is ready. It gives up once counter exceeds 300,
        // about 30 seconds, or when the core is shutting down. Interrupts are ignored.
        int counter = 0;
        int iterations = 300;
        while (!testClient.isReady()) {
            if (counter > iterations || _core.isShuttingDown()) {
                return createErrorEvent(authContext, "Cannot connect to " + node.getNameAndPort());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Ignore
            }
            counter++;
        }

        CoreAuthEvent event;

        // PAM and Native tests that carry a user reply continue the pending exchange. Everything
        // else starts a fresh authentication.
        if ((testSettings.getAuthType() == CoreSettings.AuthTypes.PAM || testSettings.getAuthType() == CoreSettings.AuthTypes.Native) && authContext.getAuthReply() != null) {
            event = sendContinue(authContext, testClient);
        } else {
            event = doTestAuthentication(authContext, node, testClient, testSettings);
        }
        return event;
    }

    //
    // Private methods
    //

    private CoreAuthEvent doTestAuthentication(AuthContext authContext, SimpleNode node, INodeClient testClient, CoreSettings testSettings) {
        // For PAM the prompt comes from the settings under test, not the saved ones, so unsaved
        // changes are exercised.
        String prompt = null;
        if (getAuthType() == CoreSettings.AuthTypes.PAM) {
            prompt = testSettings.getAuthPrompt();
        }

        // Unlike authenticate, the query runs on the dedicated test client and its replies are
        // read synchronously.
        TXPMQuery query = QueryType.Authenticate.newInstance(node);
        query.params(_core, authContext.getUserName(), authContext.getPassword(), getAuthType().name(), authContext.getRemoteIP(), prompt);

        try {
            TXPMReply response = query.run(testClient).getOrFail(10, TimeUnit.SECONDS);
            return processUntilReady(authContext, node, query, response);
        } catch (TXPMTimeoutException t) {
            return createErrorEvent(authContext, "Login timed out");
        }
    }

    /**
     * Error event
     *
     * @param authContext Auth context
     * @param msg         Error message
     */
    private CoreAuthEvent createErrorEvent(AuthContext authContext, String msg) {
        // Builds a failure event only. Failed-auth accounting, onAuthenticate and publishing are
        // left to each caller.
        return new CoreAuthEvent(com.weldero.connectivity.etx.core.events.EventType.AuthenticationStep,
                getAuthType(), CoreAuthEvent.AuthReply.AUTH_FAILED, CoreAuthEvent.PromptType.Echo,
                authContext.getUserName(), authContext.getSessionToken(), msg);
    }

}
