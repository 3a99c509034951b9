/*
 * Checks Kerberos sign-in end to end: SPNEGO tokens obtained in this JVM either authenticate a
 * call, open a web session, or are refused. setUp builds the realm and exports the service keytab,
 * then writes the JAAS login the server reads at start. It then turns on useKerberos and registers
 * carol, while dave exists only in the KDC. Each test sends one header pair through call and gets
 * a fresh token from ticket, which logs into the KDC with a password. The server and the KDC last
 * for the whole class and are stopped together in tearDown.
 */
package com.weldero.connectivity.etx.core.auth;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;

import org.apache.kerby.kerberos.kerb.client.JaasKrbUtil;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.weldero.connectivity.etx.TestServer;
import com.weldero.connectivity.etx.config.JAASConfig;

/**
 * A Kerberos sign-in against a real KDC (Apache Kerby's SimpleKdcServer): the server's JAAS configuration names the
 * service principal and its keytab, useKerberos is on, and a registered user calls the API with "Authorization: Negotiate"
 * and a service ticket this JVM gets from the KDC, which the server decodes through UsersApi.kerberosAuth.
 */
public class KerberosAuthTest {

    /**
     * Service principal held by the exported keytab and named in the JAAS login; ticket targets
     * the same name, so the tokens are made for this server's key.
     */
    private static final String SERVICE = "HTTP/localhost@EXAMPLE.COM";
    private static TestServer srv;
    private static SimpleKdcServer kdc;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxkrb", 1);
        kdc = new SimpleKdcServer();
        // The KDC keeps its files in a kdc directory under the server's temporary home, created
        // here so the keytab export below has a place to go.
        kdc.setWorkDir(Files.createDirectories(srv.home.resolve("kdc")).toFile());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("EXAMPLE.COM");
        // The KDC uses one of the ports the test server reserved, and with UDP off it listens on
        // this TCP port alone.
        kdc.setKdcTcpPort(srv.ports[4]);
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        // Only the service principal's keys are exported. carol and dave get passwords for ticket,
        // and dave is never registered with the server, so his valid ticket covers the
        // unknown-user case.
        kdc.createPrincipal(SERVICE, "service-secret");
        kdc.createPrincipal("carol@EXAMPLE.COM", "carol-secret");
        kdc.createPrincipal("dave@EXAMPLE.COM", "dave-secret");
        Path keytab = srv.home.resolve("kdc/http.keytab");
        kdc.exportPrincipal(SERVICE, keytab.toFile());
        // The service login, written as JAASConfig writes it, before the start reads it.
        JAASConfig jaas = new JAASConfig();
        // Both the normal and the test keytab/principal pairs point at the one exported keytab.
        jaas.setKeyTabFile(keytab.toString());
        jaas.setPrincipal(SERVICE);
        jaas.setKeyTabFileTest(keytab.toString());
        jaas.setPrincipalTest(SERVICE);
        Files.writeString(srv.home.resolve("data/conf/jaas.config"), jaas.buildString());
        // Hands the server this JVM's krb5.conf setting, so it reads the same Kerberos
        // configuration as the client code in ticket.
        srv.startWith("-Djava.security.krb5.conf=" + System.getProperty("java.security.krb5.conf"));
        String admin = srv.signIn("etxadmin", PASSWORD);
        // Kerberos is turned on after the start, through the admin session. carol is created with
        // REST access so that /v2/users/current answers her.
        json(call("PUT", "/v2/site/settings", "{\"useKerberos\":true}", "Cookie", admin), 200);
        json(call("POST", "/v2/users", "{\"login\":\"carol\",\"name\":\"Carol\",\"email\":\"carol@example.com\","
                + "\"userSettings\":{\"accessRestApi\":true}}", "Cookie", admin), 200);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The null checks let tearDown run even when setUp failed before creating the server or
        // the KDC.
        if (srv != null) {
            srv.stop();
        }
        if (kdc != null) {
            kdc.stop();
        }
    }

    private static HttpResponse<String> call(String method, String path, String body, String... header) throws Exception {
        // Only header[0] and header[1] are used, so each caller passes exactly one name/value
        // pair; calls with no credentials pass Accept instead.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(srv.base + path)).header(header[0], header[1]);
        // Content-Type is set only when there is a body; calls without one send noBody().
        if (body != null) {
            b.header("Content-Type", "application/json");
        }
        return HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A fresh service ticket for the server's principal: the first token of a SPNEGO initiator, as a browser sends it. */
    private static String ticket(String principal, String password) throws Exception {
        // Password login to the KDC, and the returned Subject holds the principal's
        // ticket-granting ticket.
        Subject user = JaasKrbUtil.loginUsingPassword(principal, password);
        // Running inside doAs lets GSS take the initiator credential from that Subject, since null
        // is passed as the credential below.
        return Subject.doAs(user, (PrivilegedExceptionAction<String>) () -> {
            GSSManager gss = GSSManager.getInstance();
            GSSContext context = gss.createContext(gss.createName(SERVICE, GSSName.NT_USER_NAME),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // initSecContext with empty input returns the first token, which carries a service
            // ticket for SERVICE, and Base64 makes it fit the Negotiate header. Each call builds a
            // new context and so a new token.
            return Base64.getEncoder().encodeToString(context.initSecContext(new byte[0], 0, 0));
        });
    }

    @Test
    public void negotiateSignsInTheTicketsUser() throws Exception {
        HttpResponse<String> r = call("GET", "/v2/users/current", null, "Authorization", "Negotiate " + ticket("carol@EXAMPLE.COM", "carol-secret"));
        assertEquals("carol", json(r, 200).get("login").asText());
    }

    /** A call naming no caller is challenged; the Negotiate sign-in at POST /v2/users/login then keeps its web session. */
    @Test
    public void challengeThenLoginKeepsSession() throws Exception {
        // Accept is sent only because call needs a header pair; no credentials go with it.
        HttpResponse<String> r = call("GET", "/v2/users/current", null, "Accept", "application/json");
        assertEquals(401, r.statusCode());
        // The challenge names the bare scheme and carries no token.
        assertEquals("Negotiate", r.headers().firstValue("WWW-Authenticate").orElse(null));
        r = call("POST", "/v2/users/login", "{}", "Authorization", "Negotiate " + ticket("carol@EXAMPLE.COM", "carol-secret"));
        assertEquals("carol", json(r, 200).get("login").asText());
        // Keeps only the name=value part of the cookie, dropping attributes after the first
        // semicolon, as a client sends it back.
        String cookie = r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // This call has no Authorization header, so only the session cookie can identify carol.
        assertEquals("carol", json(call("GET", "/v2/users/current", null, "Cookie", cookie), 200).get("login").asText());
    }

    @Test
    public void badTicketOrUnknownUserIsRefused() throws Exception {
        String good = ticket("carol@EXAMPLE.COM", "carol-secret");
        // Changes the character at index 60 (A becomes B, anything else becomes A), so the token
        // still decodes as Base64 but no longer matches what the KDC issued. This needs a token
        // longer than 61 characters.
        String bad = good.substring(0, 60) + (good.charAt(60) == 'A' ? 'B' : 'A') + good.substring(61);
        // A damaged token is refused with 403, not answered with the 401 challenge.
        assertEquals(403, call("GET", "/v2/users/current", null, "Authorization", "Negotiate " + bad).statusCode());
        // A fixed Base64 value that the KDC never issued is refused the same way.
        assertEquals(403, call("GET", "/v2/users/current", null, "Authorization", "Negotiate bm90IGEgdGlja2V0").statusCode());
        // A good ticket of a principal with no user here.
        assertEquals(403, call("GET", "/v2/users/current", null, "Authorization", "Negotiate " + ticket("dave@EXAMPLE.COM", "dave-secret"))
                .statusCode());
    }
}
