/*
 * Supplies the plain TLS context used by the client factory, and a trust manager factory engine
 * whose managers come from CoreUtils.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.core.CoreUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TrustManagerFactory implementation backed by the trust managers provided by {@link CoreUtils}.
 * <p>
 * {@link #engineInit} only logs its arguments.
 */
public class SecureTrustManagerFactory extends TrustManagerFactorySpi {
    private static Logger logger = LoggerFactory.getLogger(SecureTrustManagerFactory.class);


    public static SSLContext getSSLContext(String protocol) {
        try {
            // The null key managers, trust managers and random source make the context use the
            // JSSE defaults, so its trust comes from those defaults rather than from
            // getTrustManagers.
            SSLContext context = SSLContext.getInstance(protocol);
            context.init(null, null, null);
            return context;
        } catch (GeneralSecurityException e) {
            // Checked algorithm and init failures become unchecked here.
            // SecureSslContextFactory.init catches them and rethrows them as an Error.
            throw new IllegalStateException("Unable to create SSLContext for " + protocol, e);
        }
    }

    public static TrustManager[] getTrustManagers() {
        // Asks CoreUtils on every call and caches nothing, so each caller gets whatever array
        // CoreUtils returns at that moment.
        return CoreUtils.getTrustManagers(true);
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        return getTrustManagers();
    }

    @Override
    protected void engineInit(KeyStore keystore) throws KeyStoreException {
        logger.debug("Engine init, keystore {}", keystore);

    }

    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws InvalidAlgorithmParameterException {
        logger.debug("Engine init, params {}", managerFactoryParameters);
    }

}
