/*
 * Builds one TLSv1.2 client SSLContext when the class loads and works out which cipher suites to
 * offer with it. A configured single-suite override wins. Otherwise the supported suites are kept
 * whole, or cut down to AES-256 ones when FIPS mode is on or the AES key limit reaches 256 bits.
 * The results are held in static fields and read through the getters.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class SecureSslContextFactory {
    private static final String PROTOCOL = "TLSv1.2";

    /**
     * Written only at the end of an init that succeeds, after the suites and key length have been
     * set.
     */
    private static volatile SSLContext CLIENT_CONTEXT;
    private static String[] CIPHER_SUITES;
    private static int MaxKeyLen;

    static {
        init();
    }

    public static void init() {
        SSLContext clientContext;
        try {
            clientContext = SecureTrustManagerFactory.getSSLContext(PROTOCOL);
            SSLParameters params = clientContext.getSupportedSSLParameters();
            String[] suites = params.getCipherSuites();
            CIPHER_SUITES = suites;
            // An unlimited JCE policy reports Integer.MAX_VALUE here, so it passes the 256 test
            // below. A 128-bit limit keeps every supported suite unless FIPS is on.
            MaxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
            CoreSettings settings = CoreFactory.getInstance().getSettings();
            String forcedCipher = settings.getUndocFlag(CoreConstants.ServerUndoc.SSLNodeCipher);
            if (forcedCipher != null) {
                CIPHER_SUITES = new String[] { forcedCipher };
            } else {
                if (settings.isEnableFIPS() || MaxKeyLen >= 256) {
                    List<String> allowed = new ArrayList<>();
                    for (String suite : suites) {
                        // This is a plain substring test on the suite name, so if no supported
                        // suite matches, the result is an empty array.
                        if (suite.contains("AES_256")) {
                            allowed.add(suite);
                        }
                    }
                    CIPHER_SUITES = allowed.toArray(new String[allowed.size()]);
                }
            }
        } catch (Exception e) {
            // Thrown from the static block, this surfaces as ExceptionInInitializerError and later
            // uses of the class fail. Thrown from a later init call, it reaches that caller
            // directly.
            throw new Error("Failed to initialize client-side SSLContext", e);
        }
        CLIENT_CONTEXT = clientContext;
    }

    public static SSLContext getClientContext() {
        return CLIENT_CONTEXT;
    }

    public static String[] getCipherSuites() {
        return CIPHER_SUITES;
    }

    public static int getMaxKeyLen() {
        return MaxKeyLen;
    }
}
