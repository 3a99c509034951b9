/*
 * Authenticates for the WAM type by reusing the TXPM base class but overriding both entry points.
 * Only the built-in etxadmin account is authenticated, and settings tests always report failure
 * without contacting a node.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreSettings;

import javax.inject.Inject;

/**
 * WAM Authentication
 */
public class AuthWAM extends AuthTXPM
{
    // -- Injected
    @Inject
    private AuthBuiltinAccount authBuiltinAccount;
    /**
     * The base class's injected fields are private, so this class injects its own copies.
     */
    @Inject
    private EtxCore _core;

    /**
     * Requests for any other account return without publishing an event or calling onAuthenticate.
     */
    @Override
    public void authenticate(final AuthContext authContext)
    {
        // only the built-in etxadmin account is handled here
        if (authBuiltinAccount.isEtxadminAccount(authContext)) {
            CoreAuthEvent authEvent = authBuiltinAccount.authenticate(authContext);
            authEvent.setEventFrom(authContext.getAuthRequestFrom());
            _core.coreEventsService().publishEvent("/user/" + authContext.getSessionToken(), authEvent);
            authContext.onAuthenticate(authEvent.getUserToken());
        }
    }

    /**
     * Never contacts a node. It always returns an AUTH_FAILED event with an Echo prompt.
     */
    @Override
    public CoreAuthEvent testSettings(final TestMode testMode, final AuthContext authContext, final CoreSettings testSettings)
    {
        return new CoreAuthEvent(EventType.AuthenticationStep, getAuthType(),
                CoreAuthEvent.AuthReply.AUTH_FAILED, CoreAuthEvent.PromptType.Echo,
                authContext.getUserName(), authContext.getSessionToken(), "Auth type failure");
    }

    @Override
    public CoreSettings.AuthTypes getAuthType()
    {
        return CoreSettings.AuthTypes.WAM;
    }

}
