/*
 * Process-wide holder of the active authenticator, chosen by the auth type in the settings.
 * getAuthenticator(settings) rebuilds it through init when it is missing or its type no longer
 * matches. The double check under initLock lets only one thread at a time run init. When the type
 * changes, init keeps the outgoing authenticator so that revertToLastAuthenticator can restore it.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.model.CoreSettings;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthService {
    private static AuthService instance = new AuthService();
    protected Lock initLock  = new ReentrantLock();
    /**
     * Volatile so that the unlocked checks in getAuthenticator see an instance fully published by
     * another thread.
     */
    private volatile IAuthenticator authenticator;
    private IAuthenticator lastauthenticator;

    private static Logger logger = LoggerFactory.getLogger(AuthService.class);

    public static AuthService get() {
        return instance;
    }

    public void init(CoreSettings settings) {
        // The old one is kept only when the type actually changes. Re-initialising with the same
        // type leaves lastauthenticator unchanged.
        if (authenticator != null && authenticator.getAuthType() != settings.getAuthType()) {
            lastauthenticator = authenticator;
        }
        IAuthenticator next;
        switch (settings.getAuthType()) {
            case Native:
                next = GuiceInjector.get().getInstance(AuthNative.class);
                break;
            case LDAP:
                next = GuiceInjector.get().getInstance(AuthLDAP.class);
                break;
            case PAM:
                next = GuiceInjector.get().getInstance(AuthPAM.class);
                break;
            case OTDS:
                next = GuiceInjector.get().getInstance(AuthOTDS.class);
                break;
            case WAM:
                next = GuiceInjector.get().getInstance(AuthWAM.class);
                break;
            case USERN:
                next = GuiceInjector.get().getInstance(AuthUSERN.class);
                break;
            default:
                // An unsupported type clears the current authenticator before throwing, so later
                // calls to the no-argument getAuthenticator fail until init succeeds.
                authenticator = null;
                throw new RuntimeException("Authentication type " + settings.getAuthType() + " not implemented yet.");
        }
        authenticator = next;
    }

    public IAuthenticator getAuthenticator(CoreSettings settings) {

        // The check is made first without the lock and again under it, so threads that arrive
        // together run init only once.
        if (authenticator == null || authenticator.getAuthType() != settings.getAuthType()) {
            initLock.lock();
            try {
                if (authenticator == null || authenticator.getAuthType() != settings.getAuthType()) {
                    init(settings);
                }
            } finally {
                initLock.unlock();
            }
        }
		if (authenticator == null) {
			throw new IllegalStateException("Authenticator is not configured!");
		}
        return authenticator;
    }

    public IAuthenticator getAuthenticator(){
        if (authenticator == null) {
            throw new IllegalStateException("Authenticator is not configured!");
        }
        return authenticator;
    }

	public void revertToLastAuthenticator(){
		if(lastauthenticator != null) {
			// lastauthenticator is not cleared, so calling this again after a revert sets the same
			// instance again.
			authenticator = lastauthenticator;
		}
		logger.info("Revert Authentication Interface from : {} to {}", authenticator, lastauthenticator);
	}
}
