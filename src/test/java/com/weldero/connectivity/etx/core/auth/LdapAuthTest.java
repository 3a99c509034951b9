/*
 * Checks LDAP sign-in against an UnboundID in-memory directory, covering anonymous, admin and user
 * bind modes over plain, LDAPS and StartTLS connections, and keeping group membership in step.
 * setUp makes a self-signed certificate with keytool and serves it on both listeners. It starts
 * the server with a trust store that holds that certificate and maps four directory group DNs to
 * new user groups directly in the datastore. Every test first points the shared site settings at a
 * listener through settings, since test order is not fixed. It then signs in with Basic
 * credentials through login and reads membership counts through ldapMembers. The StartTLS test
 * puts relay in front of the plain listener to record the first request of each connection.
 */
package com.weldero.connectivity.etx.core.auth;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.weldero.connectivity.etx.TestServer;

/**
 * Sign-in with authType LDAP against an in-memory directory (ldap.ldif) on a plain/StartTLS listener and an LDAPS one,
 * whose certificate the server trusts through its JVM trust store; settings are switched through the site settings.
 */
public class LdapAuthTest {

    private static TestServer srv;
    private static InMemoryDirectoryServer ldap;
    /**
     * Session of etxadmin, set in setUp and used by call for every administrator request.
     */
    private static String admin;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxldap", 2);
        // All key material lives in the server's temporary home: the directory's key store, the
        // server's trust store, and the PEM file that carries the certificate from one to the
        // other.
        Path keys = srv.home.resolve("ldap.p12"), trust = srv.home.resolve("trust.p12"), cert = srv.home.resolve("ldap.pem");
        keytool("-genkeypair", "-keystore", keys, "-storetype", "PKCS12", "-alias", "ldap", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1");
        keytool("-exportcert", "-rfc", "-keystore", keys, "-alias", "ldap", "-file", cert);
        // Only the certificate goes into the trust store, imported without a prompt. The server
        // trusts it through the javax.net.ssl properties passed at start.
        keytool("-importcert", "-noprompt", "-keystore", trust, "-storetype", "PKCS12", "-alias", "ldap", "-file", cert);
        // The directory serves the key pair from ldap.p12, opened with the same store password
        // that keytool set.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keys.toFile(), "changeit".toCharArray(), "PKCS12", null), null);
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // No schema, so the entries in ldap.ldif are accepted without schema checks.
        cfg.setSchema(null);
        // The plain listener gets a client socket factory for StartTLS upgrades, while the second
        // listener speaks TLS from its first byte. Each listener takes a different reserved port.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", null, srv.ports[4], ssl.createSSLSocketFactory()),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", null, srv.ports[5], ssl.createSSLServerSocketFactory(), null));
        ldap = new InMemoryDirectoryServer(cfg);
        // true clears the base before importing. ldap.ldif is loaded from the classpath next to
        // this class.
        ldap.importFromLDIF(true, new LDIFReader(LdapAuthTest.class.getResourceAsStream("ldap.ldif")));
        ldap.startListening();
        // The server starts only after the directory is listening, and it gets the trust store
        // that holds the directory's certificate.
        srv.startWith("-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=changeit");
        admin = srv.signIn("etxadmin", PASSWORD);
        // Shared LDAP settings. Users are found by uid under ou=people, and groups under ou=groups
        // of either object class, so groups listing member or uniqueMember both count. The name
        // comes from cn and the e-mail from mail, and users created at their first sign-in get
        // REST access.
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"LDAP\",\"ldapUserBaseDN\":\"ou=people,dc=example,dc=com\","
                + "\"ldapUserFilter\":\"(uid={u})\",\"ldapGroupBaseDN\":\"ou=groups,dc=example,dc=com\",\"ldapGroupFilter\":"
                + "\"(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))\",\"ldapUserNameAttribute\":\"cn\","
                + "\"ldapUserEmailAttribute\":\"mail\",\"newUserPermissions\":{\"accessRestApi\":true}}"), 200);
        // The directory groups nested in user groups, as an administrator maps them (the REST API has no call for it).
        try (Connection c = srv.datastore();
                PreparedStatement l = c.prepareStatement("INSERT INTO ldap_group (group_name, dn) VALUES (?, ?)");
                PreparedStatement g = c.prepareStatement("INSERT INTO group_ldap_group SELECT ?::uuid, ldap_group_id FROM ldap_group WHERE group_name = ?")) {
            // For each name, the ldap_group row goes in first, because the second insert selects
            // its id by group_name. Then a user group of the same name is created over REST, and
            // its id links the two, giving four user groups that each hold one directory group.
            for (String name : new String[] {"staff", "ops", "support", "engineering"}) {
                l.setString(1, name);
                l.setString(2, "cn=" + name + ",ou=groups,dc=example,dc=com");
                l.executeUpdate();
                g.setString(1, json(call("POST", "/v2/usergroups", "{\"name\":\"" + name + "\"}"), 200).get("id").asText());
                g.setString(2, name);
                g.executeUpdate();
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (srv != null) {
            srv.stop();
        }
        if (ldap != null) {
            // true also closes connections that are still open.
            ldap.shutDown(true);
        }
    }

    private static void keytool(Object... args) throws Exception {
        // Runs the keytool of the JDK that runs the tests, turning every argument into a string so
        // Path values can be passed directly.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        for (Object a : args) {
            cmd.add(a.toString());
        }
        // Every command gets the same store password, which is also used by SSLUtil and the
        // trust-store property.
        cmd.addAll(List.of("-storepass", "changeit"));
        // Blocks until keytool exits, and any non-zero exit code fails setUp. inheritIO shows
        // keytool's output in the test log.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Every REST call in this class runs as the administrator.
        return srv.call(method, path, body, admin);
    }

    private static HttpResponse<String> login(String login, String password) throws Exception {
        // Basic credentials are the UTF-8 bytes of login:password. They are posted with no body
        // and no session, so each call is a fresh sign-in.
        return HTTP.send(HttpRequest.newBuilder(URI.create(srv.base + "/v2/users/login")).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Points the site settings at one listener of the directory with one bind mode. */
    private static void settings(String url, boolean ssl, boolean startTls, String mode, String bindDn, String bindPwd, String format)
            throws Exception {
        // Values go into the JSON unescaped, so none may contain a quote or a backslash. Only
        // userBindOverStartTls passes a non-empty ldapFormatUserDN.
        json(call("PUT", "/v2/site/settings", "{\"ldapServer\":\"" + url + "\",\"ldapUseSSL\":" + ssl + ",\"ldapUseStartTLS\":" + startTls
                + ",\"ldapBindMode\":\"" + mode + "\",\"ldapBindUserDN\":\"" + bindDn + "\",\"ldapBindUserPwd\":\"" + bindPwd
                + "\",\"ldapFormatUserDN\":\"" + format + "\"}"), 200);
    }

    /** A relay on a free port in front of the directory that keeps the tag of each connection's first request (0x77 extended, 0x60 bind). */
    private static int relay(List<Integer> firstOps) throws IOException {
        // Bound to loopback on a port the system picks, which is returned for the caller to put in
        // ldapServer.
        ServerSocket front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Accepts connections until accept or a connect throws, and then the thread ends.
            while (true) {
                try {
                    // Each client connection gets its own connection to the plain listener.
                    Socket c = front.accept(), s = new Socket("127.0.0.1", srv.ports[4]);
                    byte[] b = new byte[8192];
                    // Reads the first chunk and walks the BER header. When the top bit of b[1] is
                    // 0 the length is in short form and the message ID starts at 2; when it is
                    // 0x80 plus k, k length bytes follow. Example: 30 1d 02 01 01 77 gives i = 2,
                    // and the ID length b[3] is 1, so the operation tag is at 2+2+1 = 5.
                    int n = c.getInputStream().read(b), i = (b[1] & 0x80) == 0 ? 2 : 2 + (b[1] & 0x7f);
                    // The tag is masked to 0..255, so a byte above 0x7f is not recorded as
                    // negative.
                    firstOps.add(b[i + 2 + b[i + 1]] & 0xff);
                    // The bytes already read are forwarded before piping starts, so the directory
                    // receives the whole first request.
                    s.getOutputStream().write(b, 0, n);
                    // Two copy threads, one for each direction.
                    pipe(c, s);
                    pipe(s, c);
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return front.getLocalPort();
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            // try-with-resources closes both sockets once the stream ends or fails, which also
            // stops the copy in the other direction.
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other side closed
            }
        }).start();
    }

    private static int ldapMembers(String group) throws Exception {
        // Looks up the group by name in the REST list and returns its directory-derived member
        // count. A name that is not found fails with that name as the message.
        for (JsonNode g : json(call("GET", "/v2/usergroups", null), 200)) {
            if (group.equals(g.get("name").asText())) {
                return g.get("ldapMembers").asInt();
            }
        }
        throw new AssertionError(group);
    }

    /** alice is in devs (member, nested in staff) and ops (uniqueMember); carol's memberOf is admins, whose memberOf is staff. */
    @Test
    public void anonymousBindSignsInAndBringsGroups() throws Exception {
        // Plain listener, anonymous bind and no TLS.
        settings("127.0.0.1:" + srv.ports[4], false, false, "Anon", "", "", "");
        JsonNode alice = json(login("alice", "alicepw"), 200);
        assertEquals("Alice Smith", alice.get("name").asText());
        assertEquals("alice@example.com", alice.get("email").asText());
        json(login("carol", "carolpw"), 200);
        // A wrong password and an unknown login are both refused with 403.
        assertEquals(403, login("alice", "wrong").statusCode());
        assertEquals(403, login("nobody", "alicepw").statusCode());
        // staff counts alice through devs and carol through admins, and ops counts alice alone.
        assertEquals(2, ldapMembers("staff"));
        assertEquals(1, ldapMembers("ops"));
    }

    /** dave moves from support to engineering in the directory: his next sign-in, as a registered user, brings the move. */
    @Test
    public void nextSignInRefreshesGroups() throws Exception {
        // The settings are applied again because another test may have changed them.
        settings("127.0.0.1:" + srv.ports[4], false, false, "Anon", "", "", "");
        json(login("dave", "davepw"), 200);
        // dave's first sign-in records him in support.
        assertEquals(1, ldapMembers("support"));
        // Deleting the attribute removes every member of support, not only dave.
        ldap.modify("dn: cn=support,ou=groups,dc=example,dc=com", "changetype: modify", "delete: member");
        ldap.modify("dn: cn=engineering,ou=groups,dc=example,dc=com", "changetype: modify", "add: member",
                "member: uid=dave,ou=people,dc=example,dc=com");
        // This sign-in finds dave already registered and replaces the groups stored for him.
        json(login("dave", "davepw"), 200);
        assertEquals(0, ldapMembers("support"));
        assertEquals(1, ldapMembers("engineering"));
    }

    @Test
    public void adminBindOverLdaps() throws Exception {
        // Connects to the LDAPS listener by host name so it matches the certificate. The proxy DN
        // binds first, to search for the user.
        settings("localhost:" + srv.ports[5], true, false, "Admin", "cn=proxy,dc=example,dc=com", "proxypw", "");
        json(login("alice", "alicepw"), 200);
        assertEquals(403, login("alice", "wrong").statusCode());
        // With the proxy password wrong, even alice's correct password is refused, since the proxy
        // bind fails before her own credentials are checked.
        settings("localhost:" + srv.ports[5], true, false, "Admin", "cn=proxy,dc=example,dc=com", "wrongpw", "");
        assertEquals(403, login("alice", "alicepw").statusCode());
    }

    @Test
    public void userBindOverStartTls() throws Exception {
        // Synchronized because relay threads add to the list while the test thread reads it.
        List<Integer> firstOps = Collections.synchronizedList(new ArrayList<>());
        // ssl and startTls are both true, and the server reaches the directory only through the
        // relay. The DN template turns carol into uid=carol,ou=people,dc=example,dc=com.
        settings("127.0.0.1:" + relay(firstOps), true, true, "User", "carol", "carolpw", "uid={u},ou=people,dc=example,dc=com");
        json(login("carol", "carolpw"), 200);
        assertEquals(403, login("carol", "wrong").statusCode());
        // Every connection opens with the StartTLS request: no bind, and so no password, goes before TLS.
        assertEquals(Set.of(0x77), new HashSet<>(firstOps));
    }
}
