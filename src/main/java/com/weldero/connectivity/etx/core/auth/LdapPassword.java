package com.weldero.connectivity.etx.core.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * Parse and validate the various LDAP stored password formats
 */
public class LdapPassword {
    private static final int SHA1_LENGTH = 20;
    private static final int SHA256_LENGTH = 32;
    private static final int SHA384_LENGTH = 48;
    private static final int SHA512_LENGTH = 64;
    private static final int MD5_LENGTH = 16;

    private static final String SHA = "SHA";
    private static final String SHA256 = "SHA-256";
    private static final String SHA384 = "SHA-384";
    private static final String SHA512 = "SHA-512";
    private static final String MD5 = "MD5";

    private static class Method {
        private String algorithm;
        private int hashLen;
        private boolean salted;
        private Method(String algorithm, int hashLen, boolean salted) {
            this.algorithm = algorithm;
            this.hashLen = hashLen;
            this.salted = salted;
        }
    }

    private static Map<String, Method> methods;

    static {
        methods = new HashMap<String, Method>() {{
            put("{SHA}",       new Method(SHA, SHA1_LENGTH, false));
            put("{SSHA}",      new Method(SHA, SHA1_LENGTH, true));
            put("{SHA256}",    new Method(SHA256, SHA256_LENGTH, false));
            put("{SSHA256}",   new Method(SHA256, SHA256_LENGTH, true));
            put("{SHA384}",    new Method(SHA384, SHA384_LENGTH, false));
            put("{SSHA384}",   new Method(SHA384, SHA384_LENGTH, true));
            put("{SHA512}",    new Method(SHA512, SHA512_LENGTH, false));
            put("{SSHA512}",   new Method(SHA512, SHA512_LENGTH, true));
            put("{MD5}",       new Method(MD5, MD5_LENGTH, false));
            put("{SMD5}",      new Method(MD5, MD5_LENGTH, true));
        }};
    }

    private boolean serverValid;
    private boolean clientValid;

    public LdapPassword() {
    }

    /**
     * Construct a LdapPassword object and parse the stored password.  On completion of
     * this constructor, the isServerValid and isClientValid methods can be called to see if
     * server and/or client passwords are valid.
     *
     * @param server   stored password (including LDAP prefix)
     * @param client   the client-provided password (must be a string)
     */
    public LdapPassword(String server, String client) {
        this.authenticate(server, client);
    }

    /**
     * Authenticate server and client passwords.  On completion of this method, isServerValid
     * and isClientValid can be called to verify status
     *
     * @param server   stored password (including LDAP prefix)
     * @param client   the client-provided password (must be a string)
     */
    public void authenticate(String server, String client) {
        this.serverValid = false;
        this.clientValid = false;

        if (server == null || server.isEmpty())
            return;

        String prefix = this.extractPrefix(server);
        if (prefix == null)
            return;
        Method method = methods.get(prefix.toUpperCase());
        if (method == null)
            return;
        try {
            String serverHash = server.substring(prefix.length());
            byte [] serverHashBinary = DatatypeConverter.parseBase64Binary(serverHash);

            byte [] salt = null;

            if (method.salted) {
                int saltLength = serverHashBinary.length - method.hashLen;
                salt = new byte[saltLength];
                System.arraycopy(serverHashBinary, method.hashLen, salt, 0, saltLength);
            }

            this.serverValid = true;

            MessageDigest md = MessageDigest.getInstance(method.algorithm);
            md.update(client.getBytes());
            if (salt != null)
                md.update(salt);
            byte[] clientHash = md.digest();

            String s = DatatypeConverter.printBase64Binary(this.combine(clientHash, salt));

            this.clientValid = MessageDigest.isEqual(serverHash.getBytes(StandardCharsets.UTF_8),
                    s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            this.serverValid = false;
        }
    }



    /**
     * @return true if parsing the stored password was successful
     */
    public boolean isServerValid() {
        return this.serverValid;
    }

    /**
     * @return true if the client password matched the stored password
     */
    public boolean isClientValid() {
        return this.clientValid;
    }


    private byte []combine(byte [] hash, byte [] salt) {
        if (salt == null)
            return hash;
        byte [] fullHash = new byte[hash.length + salt.length];
        System.arraycopy(hash, 0, fullHash, 0, hash.length);
        System.arraycopy(salt, 0, fullHash, hash.length, salt.length);
        return fullHash;
    }


    private String extractPrefix(String encPass) {
        if (!encPass.startsWith("{"))
            return null;
        int secondBrace = encPass.lastIndexOf('}');
        if (secondBrace < 0)
            return null;

        return encPass.substring(0, secondBrace + 1);
    }
}
