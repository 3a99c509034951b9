package com.weldero.connectivity.etx.core.auth;

import java.util.Hashtable;

import javax.naming.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthLDAPUtils {
    private static Logger logger = LoggerFactory.getLogger(AuthLDAP.class);

    /**
     * Normalize LDAP server URL(s)
     * 
     * @param env - environment hashtable to set LDAP properties
     * @param originalUrl - LDAP url, might be empty string, or contains one or several servers
     * @param isSSL - indicates that SSL is required
     * @return normalized URL
     */
    public static String normalizeServerURLs(Hashtable<String, String> env, String originalUrl,
            boolean isSSL) {
        // Servers are separated by single spaces. An empty originalUrl gives one empty entry, so
        // the result is just the scheme.
        String[] servers = originalUrl.split(" ");
        String providerUrl = "";

        // Normalize url
        for (String server : servers) {
            String url = server;
            // prepend ldap:// if not present
            if (!url.contains("://")) {
                // A bare host takes its scheme from isSSL.
                url = (isSSL ? "ldaps://" : "ldap://") + url;
            }

            if (isSSL) {
                // TLS encryption
                if (url.startsWith("ldap://")) {
                    url = url.replace("ldap://", "ldaps://");
                }
                // The same socket factory value is set once per server; the last put wins.
                env.put("java.naming.ldap.factory.socket",
                        "com.weldero.connectivity.etx.core.auth.LDAPSocketFactory");
            }
            if (providerUrl.length() > 0) {
                // Servers are joined with single spaces in input order.
                providerUrl += " ";
            }
            providerUrl += url;
        }
        return providerUrl;
    }

    public static String binarySidToStringSid(byte[] SID) {
        // Note: This is how SIDs are normally written...
        String strSID = "S";

        // The first byte is the revision level.
        long version = SID[0];
        strSID += "-" + Long.toString(version);

        // The authority id, built from the last bytes of its field.
        long authority = SID[4];
        for (int i = 0; i < 4; i++) {
            authority <<= 8;
            authority += (SID[4 + i] & 0xFF);
        }
        strSID += "-" + Long.toString(authority);

        // Number of subauthorities, each a 4-byte value that follows.
        long count = SID[2];
        count <<= 8;
        count += (SID[1] & 0xFF);
        for (int j = 0; j < count; j++) {
            // next 4-byte value is the relative identifier, base 10
            long rid = (SID[11 + (j * 4)] & 0xFF);

            // Remaining 3 bytes, read from most to least significant
            for (int k = 1; k < 4; k++) {
                rid <<= 8;
                rid += (SID[11 - k + (j * 4)] & 0xFF);
            }
            strSID += "-" + Long.toString(rid);
        }

        return strSID;
    }

    /**
     * Close a context, ignoring any error.
     * 
     * @param context
     *            - application or LDAP context
     */
    public static void close(Context context) {
        if (context != null) {
            try {
                context.close();
            } catch (Exception e) {
            }
        }
    }
}
