/*
 * Checks OTDS sign-in against a separate process built from a user file, covering Basic sign-in,
 * registration of new users, group mapping and refusals. setUp writes the users and groups,
 * launches that process and waits for its first output. It then raises logging to DEBUG so group
 * lookups reach the server log, registers alice in advance, and links the OTDS group staff to a
 * user group directly in the datastore. Tests post to /v2/users/login with a Basic header and a
 * User-Agent, then check the session, the log and group counts through the admin session. The
 * process, the server and the admin session are shared by all tests.
 */
package com.weldero.connectivity.etx.core.auth;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldero.connectivity.etx.TestServer;

/**
 * OTDS sign-in against the stand-in sign-in service (stubs/StandinOtds.java) with users and groups of its own: the site
 * settings switch to OTDS over REST, then users sign in with Basic credentials at POST /v2/users/login.
 */
public class OtdsAuthTest {

    private static TestServer srv;
    private static Process otds;
    private static String admin;
    /**
     * Id of alice, who is registered before any sign-in; used to read her failed-login count.
     */
    private static String aliceId;
    /**
     * Id of the user group that the OTDS group staff is linked to.
     */
    private static String staffId;
    /**
     * The server's output file returned by start, read by the group-mapping test.
     */
    private static Path out;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxotds", 1);
        // One entry per line: the OAuth client with its secret, the resource id, users with
        // password, mail and full name, and groups. staff lists the group engineers and bob, so
        // alice reaches staff through nesting.
        Path users = Files.writeString(srv.home.resolve("otds-users.txt"), String.join("\n", "client etx etx-secret",
                "resource etx-resource", "user alice alice-pw alice@example.com Alice Smith",
                "user bob bob-pw bob@example.com Bob Jones", "group engineers alice", "group staff engineers,bob"));
        // Started with the single-file source launcher of the JDK that runs the tests, given the
        // reserved port and the user file, with stderr merged into stdout.
        otds = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandinOtds.java",
                String.valueOf(srv.ports[4]), users.toString()).redirectErrorStream(true).start();
        // Blocks until the process writes its first line, so the server does not start before it.
        new BufferedReader(new InputStreamReader(otds.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // Logging is raised through the server's config command before start, so the DEBUG lines
        // the first test searches for get written.
        assertEquals(0, srv.etx("config", "logLevel=DEBUG").inheritIO().start().waitFor());
        out = srv.start();
        admin = srv.signIn("etxadmin", PASSWORD);
        // The settings name the server URL with a trailing slash, the sign-in URL, and the
        // resource and OAuth client from the user file. They map cn, displayName and mail to
        // login, full name and e-mail.
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"OTDS\",\"otdsServerURL\":\"http://127.0.0.1:" + srv.ports[4]
                + "/\",\"otdsServerSignInUrl\":\"http://127.0.0.1:" + srv.ports[4] + "/otdsws/login\",\"otdsResourceId\":"
                + "\"etx-resource\",\"otdsOauthClientId\":\"etx\",\"otdsOauthClientSecret\":\"etx-secret\",\"otdsUserNameAttr\":"
                + "\"cn\",\"otdsUserFullNameAttr\":\"displayName\",\"otdsUserEmailAttr\":\"mail\"}", "Cookie", admin), 200);
        // alice exists before her first OTDS sign-in, with a name and e-mail that differ from the
        // directory's.
        aliceId = json(call("POST", "/v2/users", "{\"login\":\"alice\",\"name\":\"Alice\",\"email\":\"a@example.com\","
                + "\"userSettings\":{\"accessRestApi\":true}}", "Cookie", admin), 200).get("id").asText();
        // The OTDS group staff nested in a user group, as an administrator maps it (the REST API has no call for it).
        staffId = json(call("POST", "/v2/usergroups", "{\"name\":\"staff\"}", "Cookie", admin), 200).get("id").asText();
        try (Connection c = srv.datastore();
                PreparedStatement l = c.prepareStatement("INSERT INTO ldap_group (group_name, dn) VALUES (?, ?)");
                PreparedStatement g = c.prepareStatement("INSERT INTO group_ldap_group SELECT ?::uuid, ldap_group_id FROM ldap_group")) {
            l.setString(1, "staff");
            l.setString(2, "cn=staff,ou=groups,dc=example,dc=com");
            l.executeUpdate();
            g.setString(1, staffId);
            g.executeUpdate();
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (srv != null) {
            srv.stop();
        }
        if (otds != null) {
            otds.destroy();
        }
    }

    private static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // headers takes alternating names and values, so callers always pass an even count.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(srv.base + path)).headers(headers);
        if (body != null) {
            b.header("Content-Type", "application/json");
        }
        return HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> login(String user, String password, String userAgent) throws Exception {
        // Basic sign-in with a chosen User-Agent; the body is an empty JSON object.
        return call("POST", "/v2/users/login", "{}", "User-Agent", userAgent, "Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void userSignsInAndMemberOfGroupsAreMapped() throws Exception {
        HttpResponse<String> r = login("alice", "alice-pw", "curl/8");
        assertEquals("alice", json(r, 200).get("login").asText());
        // Keeps only the name=value part of the cookie for the next call.
        String cookie = r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertEquals("alice", json(call("GET", "/v2/users/current", null, "Cookie", cookie), 200).get("login").asText());
        // Member-of with nesting (staff holds engineers) becomes the group DNs of the sign-in.
        String log = Files.readString(out);
        // Two groups: engineers directly, and staff through engineers.
        assertTrue(log.contains("OTDS User alice is memberOf = 2 OTDS groups"));
        assertTrue(log.contains("groupDn = cn=staff,ou=groups,dc=example,dc=com"));
        // alice was registered before: her sign-in stores them, so she counts in the user group staff is nested in.
        assertEquals(1, json(call("GET", "/v2/usergroups/" + staffId, null, "Cookie", admin), 200).get("ldapMembers").asInt());
    }

    @Test
    public void newUserIsRegisteredWithTheDirectorysNameAndEmail() throws Exception {
        // bob has no account yet, so this sign-in creates him with the directory's displayName and
        // mail.
        JsonNode bob = json(login("bob", "bob-pw", "Mozilla/5.0"), 200);
        assertEquals("Bob Jones", bob.get("name").asText());
        assertEquals("bob@example.com", bob.get("email").asText());
    }

    @Test
    public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
        assertEquals(403, login("alice", "wrong", "curl/8").statusCode());
        // The unknown login matches no registered user, so only the wrong password adds to alice's
        // count.
        assertEquals(403, login("nobody", "alice-pw", "curl/8").statusCode());
        // Reads alice through the admin session and expects exactly one recorded failure.
        assertEquals(1, json(call("GET", "/v2/users/" + aliceId, null, "Cookie", admin), 200).get("loginFailedCount").asInt());
    }
}
