package com.weldero.connectivity.etx.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an in-memory key store from a PEM private key and a PEM certificate chain.
 */
public final class PEMImporter {

    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN (RSA |EC )?PRIVATE KEY-----(.*?)-----END (RSA |EC )?PRIVATE KEY-----", Pattern.DOTALL);
    /** DER header of a PKCS#8 wrapper around a PKCS#1 RSA key (before the key's own length). */
    private static final byte[] PKCS1_RSA_PREFIX = { 0x30, (byte) 0x82, 0, 0, 0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09,
            0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00, 0x04, (byte) 0x82, 0, 0 };

    private PEMImporter() {
    }

    /** A PKCS12 key store holding the key (PKCS#8, or PKCS#1 RSA) and the chain under "server". */
    public static KeyStore createKeyStore(File privateKeyPem, File certificatePem, String password)
            throws IOException, GeneralSecurityException {
        Certificate[] chain;
        try (InputStream in = new FileInputStream(certificatePem)) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
        }
        if (chain.length == 0) {
            throw new GeneralSecurityException("No certificate in " + certificatePem);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", readPrivateKey(privateKeyPem), password.toCharArray(), chain);
        return store;
    }

    private static PrivateKey readPrivateKey(File file) throws IOException, GeneralSecurityException {
        Matcher m = PEM.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        if (!m.find()) {
            throw new GeneralSecurityException("No private key in " + file);
        }
        byte[] der = Base64.getMimeDecoder().decode(m.group(2).trim());
        if ("RSA ".equals(m.group(1))) {
            der = wrapPkcs1(der);
        } else if ("EC ".equals(m.group(1))) {
            throw new GeneralSecurityException("EC keys must be in PKCS#8 form (BEGIN PRIVATE KEY)");
        }
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                // try the next algorithm
            }
        }
        throw new GeneralSecurityException("Unsupported private key in " + file);
    }

    private static byte[] wrapPkcs1(byte[] pkcs1) {
        byte[] result = new byte[PKCS1_RSA_PREFIX.length + pkcs1.length];
        System.arraycopy(PKCS1_RSA_PREFIX, 0, result, 0, PKCS1_RSA_PREFIX.length);
        System.arraycopy(pkcs1, 0, result, PKCS1_RSA_PREFIX.length, pkcs1.length);
        int total = result.length - 4;
        result[2] = (byte) (total >> 8);
        result[3] = (byte) total;
        result[PKCS1_RSA_PREFIX.length - 2] = (byte) (pkcs1.length >> 8);
        result[PKCS1_RSA_PREFIX.length - 1] = (byte) pkcs1.length;
        return result;
    }
}
