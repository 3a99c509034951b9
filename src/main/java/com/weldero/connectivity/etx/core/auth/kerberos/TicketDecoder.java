package com.weldero.connectivity.etx.core.auth.kerberos;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.KerberosAuthResult;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.xml.bind.DatatypeConverter;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.jgss.krb5.Krb5InitCredential;
import sun.security.jgss.krb5.Krb5ProxyCredential;
import sun.security.krb5.Credentials;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.ccache.CCacheOutputStream;

/**
 * Hand in a service ticket that has been delegated by the client and use it to get a service ticket
 * for the endpoint service.
 */
@SuppressWarnings("Duplicates")
public class TicketDecoder implements PrivilegedExceptionAction {
    private static Logger logger = LoggerFactory.getLogger(TicketDecoder.class);
    public static final String KRB5 = "1.2.840.113554.1.2.2";
    public static final String SPNEGO = "1.3.6.1.5.5.2";
    private boolean strictDelegate = false;
    private boolean asKrbCache = true;
    private Object tempCred = null;
    private PrincipalName defaultPrincipal = null;
    private Credentials c = null;
    private byte[] serviceTicket;
    private String endpoint;
    private boolean spnego;
    private static int krb5CacheVersion = 0x0503;


    /**
     * Constructor.
     *
     * @param token    Service ticket from client
     * @param endpoint Name of service to get service ticket for.
     * @param spnego   true if the endpoint service requires an SPNEGO service ticket
     * @param asKrbCache generate an actual CCACHE object instead of delegating key being passed back
     *                   n JSON object for client to decompose.
     */
    public TicketDecoder(String token, String endpoint, boolean spnego, boolean asKrbCache) {
        this.serviceTicket = DatatypeConverter.parseBase64Binary(token);
        this.endpoint = endpoint;
        this.spnego = spnego;
        this.asKrbCache = asKrbCache;
    }


    /**
     * Set to true if you require getDelegate to fail if it cannot get an authorization token
     * for the endpoint service.
     *
     * @param strictDelegate set to true if need delegate's credential, else, just don't need it.
     */
    @SuppressWarnings("WeakerAccess")
    public void setStrictDelegate(boolean strictDelegate) {
        this.strictDelegate = strictDelegate;
    }

    /**
     * Set this to true if you would like the decoder to return an actual CCACHE object (as byte[])
     * ready to be written directly to a cache file.  false will mean that a subject field will be
     * returned which is a JSON object that must be decomposed in order to be able to write a
     * Kerberos CCACHE object.
     *
     * @param asKrbCache Should decode() return a directly usable CCACHE object?
     */
    @SuppressWarnings("WeakerAccess")
    public void setAsKrbCache(boolean asKrbCache) {
        this.asKrbCache = asKrbCache;
    }

    /**
     * Set Krb5 cache version - default is 0x0503.
     *
     * @param krb5CacheVersion the krb5 cache version to generate
     */
    @SuppressWarnings("unused")
    public void setKrb5CacheVersion(int krb5CacheVersion) {
        TicketDecoder.krb5CacheVersion = krb5CacheVersion;
    }


    /**
     * Get delegate service ticket for the endpoint service.
     *
     * @param loginName the name of the JAAS login context to use.  This must match the
     *                  service principal for the service that generated the token.
     * @return Delegation token for specified service.
     */
    public KerberosAuthResult auth(String loginName) {
        KerberosAuthResult result;


        try {
            LoginContext lc = new LoginContext(loginName);
            lc.login();
            Subject serviceSubject = lc.getSubject();

            result = (KerberosAuthResult) Subject.doAs(serviceSubject, this);

        } catch (Exception e) {
            logger.error("Context error: ", e);
            result = new KerberosAuthResult();
            result.setType(KerberosAuthResult.ResultType.LoginContextError);
            result.setErrormessage(e.getMessage());
        }

        return result;
    }


    /**
     * Runs inside the service login context: accepts the client's service ticket and, if
     * credential delegation is enabled, obtains the delegated credential.
     */
    @Override
    public Object run() throws Exception {
        KerberosAuthResult result = new KerberosAuthResult();
        GSSContext gssContext = null;


        try {
            GSSManager gssManager = GSSManager.getInstance();
            gssContext = gssManager.createContext((GSSCredential) null);
            byte[] outToken = gssContext.acceptSecContext(this.serviceTicket, 0, this.serviceTicket.length);

            if (!gssContext.isEstablished()) {
                logger.warn("GSS context not established.");

                if (outToken != null && outToken.length > 0) {
                    result.setOutToken(outToken);

                }

                result.setType(KerberosAuthResult.ResultType.StillNegotiating);
                gssContext.dispose();
                return result;
            }

            result.setClientName(gssContext.getSrcName().toString());

            if (gssContext.getCredDelegState()) {
                getDelegate(result, gssManager, gssContext);
            } else {
                result.setType(KerberosAuthResult.ResultType.NoDelegate);
                result.setErrormessage("Credential delegation is not enabled.");
            }

            gssContext.dispose();
        } catch (Exception e) {
            if (gssContext != null) {
                try {
                    gssContext.dispose();
                } catch (GSSException ignored) {
                }
            }

            if (e instanceof GSSException && e.getMessage().contains("Mechanism level: GSSHeader did not find the right tag")) {
                logger.error("{}", e.getMessage());
            } else {
                logger.error("General error", e);
            }

            result.setType(KerberosAuthResult.ResultType.GSSContextError);
            result.setErrormessage(e.getMessage());
        }

        return result;
    }

    /**
     * Try to get a delegate credential for the endpoint service.
     *
     * @param result       KerberosAuthResult to put our newly acquired token in
     * @param gssManager   The current GSS manager in context
     * @param gssContext   The current GSS context
     * @throws GSSException If the delegate credential can't be used to create new security context.
     */
    private void getDelegate(KerberosAuthResult result, GSSManager gssManager, GSSContext gssContext) throws GSSException {
        try {
            GSSCredential clientCred = gssContext.getDelegCred();


            if (asKrbCache) {
                result.setDelegate(getAsCache(clientCred));
            } else {
                Oid mechOid = new Oid(spnego ? SPNEGO : KRB5);
                GSSName gssServerName = gssManager.createName(endpoint, GSSName.NT_USER_NAME);
                GSSContext clientContext = gssManager.createContext(gssServerName.canonicalize(mechOid), mechOid, clientCred,
                        GSSContext.DEFAULT_LIFETIME);

                clientContext.requestCredDeleg(true);

                result.setDelegate(clientContext.initSecContext(new byte[0], 0, 0));
            }

        } catch (Exception e) {
            result.setType(strictDelegate ? KerberosAuthResult.ResultType.GetDelegateError : KerberosAuthResult.ResultType.NoDelegate);
            logger.warn("Get delegate error", e);
            result.setErrormessage(e.getMessage());
        }
    }

    /**
     * Build a Kerberos credentials cache from the delegated GSS credential.  The credential
     * is serialised to JSON and read back as a Krb5 proxy or init credential to reach its
     * Krb5 credentials and default principal.
     *
     * @param clientCred The GSS credential object with TGT in it.
     * @return CCACHE-formatted bytes for the delegated client credential
     */
    private byte[] getAsCache(GSSCredential clientCred) throws Exception {
        if (tempCred == null || c == null || defaultPrincipal == null) {
            Gson gson = new Gson();
            String tmp = gson.toJson(clientCred);

            if (EtxCore.get().getSettings().getUndocFlagBoolean("kerberos-debug-never-in-production", false)) {
                logger.info("DEBUG::HIDDEN>>>>>>>> " + tmp.toString()+ "\n<<<<<<<< HIDDEN::DEBUG");
            }

            JsonParser jp = new JsonParser();
            JsonElement jsonElement = gson.toJsonTree(jp.parse(tmp));
            JsonObject jsonObject = ((JsonObject) jsonElement).getAsJsonObject("tempCred");

            Object good_KrbCredential = null;

            if (jsonObject.has("self")) {
                try {
                    Krb5ProxyCredential krb5ProxyCredential = gson.fromJson(jsonObject, Krb5ProxyCredential.class);
                    good_KrbCredential = krb5ProxyCredential;
                    JsonObject selfObject = jsonObject.getAsJsonObject("self");
                    JsonObject credentialsObject = selfObject.getAsJsonObject("krb5Credentials");
                    c = gson.fromJson(credentialsObject, Credentials.class);
                    defaultPrincipal = krb5ProxyCredential.getName().getKrb5PrincipalName();
                } catch (Exception e) {
                    logger.error("Unable to convert to Krb5ProxyCredential - " + e.getMessage());
                }
            } else if (good_KrbCredential == null) {
                try {
                    Krb5InitCredential krb5InitCredential = gson.fromJson(jsonObject, Krb5InitCredential.class);
                    good_KrbCredential = krb5InitCredential;
                    JsonObject credentialsObject = jsonObject.getAsJsonObject("krb5Credentials");
                    c = gson.fromJson(credentialsObject, Credentials.class);
                    defaultPrincipal = c.getClient();
                } catch (Exception e) {
                    logger.error("Unable to convert to Krb5InitCredential - " + e.getMessage());
                }
            }

            if (good_KrbCredential == null)
                throw new GSSException(GSSException.NO_CRED, -1, "Unsupported type of credential found");

            tempCred = good_KrbCredential;

        }

        if (c != null && defaultPrincipal != null) {

            sun.security.krb5.internal.ccache.Credentials cc = new sun.security.krb5.internal.ccache.Credentials(
                    c.getClient(),
                    c.getServer(),
                    c.getSessionKey(),
                    (c.getAuthTime() == null ? new KerberosTime(c.getStartTime()) : new KerberosTime(c.getAuthTime())),
                    (c.getStartTime() == null ? null : new KerberosTime(c.getStartTime())),
                    (c.getEndTime() == null ? null : new KerberosTime(c.getEndTime())),
                    (c.getRenewTill() == null ? null : new KerberosTime(c.getRenewTill())),
                    false,
                    c.getTicketFlags(),
                    null,
                    null,
                    c.getTicket(),
                    null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CCacheOutputStream cos = new CCacheOutputStream(baos);
            cos.writeHeader(defaultPrincipal, krb5CacheVersion);
            cos.addCreds(cc);
            cos.close();

            return baos.toByteArray();

        }
        throw new GSSException(GSSException.NO_CRED, -1, "Unsupported type of credential " + tempCred.getClass() + " [c = " + (c == null ? "null" : c.getClass()) + ", defaultPrincipal = " + (defaultPrincipal == null ? "null" : defaultPrincipal.getClass()));
    }


    /**
     * Get Field object for specified fieldName in specified object
     *
     * @param obj       object to find field in
     * @param fieldName Name of field to look for
     * @return Field object itself
     * @throws Exception if the field does not exist or cannot be made accessible
     */
    @SuppressWarnings("unused")
    private Field getField(Object obj, String fieldName) throws Exception {
        Field field
                = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }
}
