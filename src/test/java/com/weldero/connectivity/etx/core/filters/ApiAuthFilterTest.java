/*
 * Boots one server in a child JVM for the whole class, enables "anyapikeys" through the command
 * line before it starts, loads the server's response messages, signs the built-in admin in once
 * and switches the site to USERN authentication. Every test then drives the REST API through
 * call(), which builds java.net.http requests against srv.base, while admin() reuses the shared
 * adminCookie session. The tests share the server, so users, keys and site settings made in one
 * test stay visible to the others; each test uses its own logins, and the lockout test restores
 * the setting it changes in a finally block.
 */
package com.weldero.connectivity.etx.core.filters;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldero.connectivity.etx.TestServer;

/**
 * Starts a server from a temporary home in a child JVM and signs in to its REST API over HTTP: the built-in
 * account, API keys, the command line's token and USERN users, with the users, groups, roles and current-user calls.
 */
public class ApiAuthFilterTest {

    /**
     * Maps error keys to the message texts the server sends; assertError compares a response's
     * "message" field with getProperty(key), so an unknown key yields null and the assertion
     * fails.
     */
    private static final Properties ERRORS = new Properties();

    private static TestServer srv;
    /**
     * Only the "NAME=value" part of the admin's Set-Cookie header, set once in setUp and reused by
     * every admin() call.
     */
    private static String adminCookie;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxauth", 0);
        // Runs the command-line tool before the server starts and requires exit code 0; inheritIO
        // sends its output to the test log.
        assertEquals(0, srv.etx("etxadmin", "anyapikeys", "enable").inheritIO().start().waitFor());
        srv.start();
        // getResourceAsStream returns null for a missing resource, and Properties.load(null) then
        // throws NullPointerException, which fails setUp.
        try (InputStream in = ApiAuthFilterTest.class.getResourceAsStream("/resources/i18n/serverResponseCodes.properties")) {
            ERRORS.load(in);
        }
        // Must follow srv.start(); a null userAgent sends no User-Agent header, because call()
        // skips null header values.
        adminCookie = signIn("etxadmin", PASSWORD, null);
        // USERN: "user<N>" signs in with "pass<N>"; the built-in account keeps its own password.
        json(admin("PUT", "/v2/site/settings", "{\"authType\":\"USERN\"}"), 200);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // srv stays null if setUp failed before the constructor returned.
        if (srv != null) {
            srv.stop();
        }
    }

    /** Sends a request; headers are name/value pairs, a JSON body when body starts with "{". */
    private static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // path is appended as is, so it must begin with "/".
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(srv.base + path));
        // Headers come in name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // at headers[i + 1]; a null value drops that pair, which lets callers pass optional
        // headers.
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                b.header(headers[i], headers[i + 1]);
            }
        }
        if (body != null) {
            // "{}" is sent as JSON, while "do=logout" or "login=dave&..." is sent as a form.
            b.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Status codes are not checked here; callers assert them or pass the response to json().
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> admin(String method, String path, String body) throws Exception {
        return call(method, path, body, "Cookie", adminCookie);
    }

    private static String basic(String user, String password) {
        // For example, basic("user7", "pass7") Base64-encodes the UTF-8 bytes of "user7:pass7"
        // after "Basic ".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** POST /v2/users/login with Basic credentials; the session cookie it keeps. */
    private static String signIn(String user, String password, String userAgent) throws Exception {
        HttpResponse<String> r = call("POST", "/v2/users/login", "{}", "Authorization", basic(user, password), "User-Agent", userAgent);
        // Uses the body as the failure message, so a refused sign-in shows the server's reply.
        assertEquals(r.body(), 200, r.statusCode());
        // orElseThrow throws NoSuchElementException when no cookie is set.
        String cookie = r.headers().firstValue("Set-Cookie").orElseThrow();
        assertTrue(cookie, cookie.startsWith("ETX_JSESSIONID_"));
        // Cuts at the first ';' to drop the cookie attributes; a cookie without ';' makes indexOf
        // return -1, and substring then throws.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    private static String createUser(String login, String role, boolean restApi) throws Exception {
        // The JSON is built by concatenation with no escaping, so login and role must not contain
        // quotes; accessRestApi decides whether the user may call the REST API afterwards.
        return json(admin("POST", "/v2/users", "{\"login\":\"" + login + "\",\"name\":\"" + login + " test\",\"email\":\"" + login
                + "@example.com\",\"role\":{\"name\":\"" + role + "\"},\"userSettings\":{\"accessRestApi\":" + restApi + "}}"), 200)
                .get("id").asText();
    }

    /** An API key that user<n> makes for itself, signed in with Basic credentials. */
    private static String apiKey(int n) throws Exception {
        // The key is made by the user itself with Basic credentials under USERN; "Multiple" keys
        // keep working across requests, unlike the "Single" token used later in
        // usersApiKeysAndRoleChecks.
        return "Bearer " + json(call("POST", "/v2/apikeys", "{\"expiry\":\"1 hour\",\"type\":\"Multiple\"}",
                "Authorization", basic("user" + n, "pass" + n)), 200).get("apiKey").asText();
    }

    private static void assertError(HttpResponse<String> r, int status, String error) throws Exception {
        assertEquals(ERRORS.getProperty(error), json(r, status).get("message").asText());
    }

    @Test
    public void signInSessionsAndTheCommandLine() throws Exception {
        // Without credentials, v2 answers 403 and v1 answers 200 with an empty body.
        assertEquals(403, call("GET", "/v2/users/current", null).statusCode());
        assertTrue(call("GET", "/v1/user", null).body().isEmpty());
        // Times a wrong-password sign-in, which must take at least 2.9 seconds before the 403
        // returns.
        long start = System.currentTimeMillis();
        assertEquals(403, call("POST", "/v2/users/login", "{}", "Authorization", basic("etxadmin", "wrong-pass")).statusCode());
        assertTrue(System.currentTimeMillis() - start >= 2900);
        // Reads the failure count through the admin session; the single failed attempt above gives
        // 1.
        assertEquals(1, json(admin("GET", "/v2/users/current", null), 200).get("loginFailedCount").asInt());
        // Basic credentials work at /v2/users/login but not on other REST calls for this account.
        assertError(call("GET", "/v2/users", null, "Authorization", basic("etxadmin", PASSWORD)), 403, "notAllowBasicaAuthAccessRestApi");

        String cookie = signIn("etxadmin", PASSWORD, null);
        assertEquals("etxadmin", json(call("GET", "/v1/user", null, "Cookie", cookie), 200).get("login").asText());
        assertEquals("etxadmin", json(call("GET", "/v2/users/current", null, "Cookie", cookie), 200).get("login").asText());
        // The v1 form logout answers with a 303 redirect, after which the cookie no longer
        // authenticates.
        assertEquals(303, call("POST", "/v1/user", "do=logout", "Cookie", cookie).statusCode());
        assertEquals(403, call("GET", "/v2/users/current", null, "Cookie", cookie).statusCode());
        cookie = signIn("etxadmin", PASSWORD, null);
        assertEquals(200, call("POST", "/v2/users/logout", null, "Cookie", cookie).statusCode());
        assertEquals(403, call("GET", "/v2/users/current", null, "Cookie", cookie).statusCode());

        // The third line of the pid file holds the token that the "CLI" authorization scheme
        // accepts; any changed token, as in the next line, gets 403.
        String token = Files.readAllLines(srv.home.resolve("run/etxsvr.pid")).get(2);
        assertEquals("etxadmin", json(call("GET", "/v2/users/current", null, "Authorization", "CLI " + token), 200).get("login").asText());
        assertEquals(403, call("GET", "/v2/users/current", null, "Authorization", "CLI x" + token).statusCode());
    }

    @Test
    public void usersApiKeysAndRoleChecks() throws Exception {
        String user11 = createUser("user11", "Administrator Full Access", true);
        String key = apiKey(11);
        JsonNode users = json(call("GET", "/v2/users", null, "Authorization", key), 200);
        // findValuesAsText collects every "login" field anywhere in the tree, so nesting of the
        // list does not matter.
        assertTrue(users.toString(), users.findValuesAsText("login").containsAll(Arrays.asList("user11", "etxadmin")));
        // "Bearer " is 7 characters, so substring(8) also drops the key's first character; "Bearer
        // x" plus the rest is the same key with its first character replaced.
        assertEquals(403, call("GET", "/v2/users", null, "Authorization", "Bearer x" + key.substring(8)).statusCode());
        assertEquals(user11, json(call("GET", "/v2/apikeys", null, "Authorization", key), 200).get(0).get("userId").asText());

        String user12 = createUser("user12", "User", true);
        String key12 = apiKey(12);
        // The User role passes authentication but lacks the permission to list users, while
        // reading its own record at /v2/users/current is allowed.
        assertError(call("GET", "/v2/users", null, "Authorization", key12), 403, "NoRolePermission");
        assertEquals("user12", json(call("GET", "/v2/users/current", null, "Authorization", key12), 200).get("login").asText());
        String user13 = createUser("user13", "User", false);
        // With accessRestApi false, even correct credentials get notAllowAccessRestApi.
        assertError(call("GET", "/v2/users/current", null, "Authorization", basic("user13", "pass13")), 403, "notAllowAccessRestApi");

        // The PUT carries only some fields; the others keep their values, and suspendIdle is read
        // back through a separate GET.
        JsonNode put = json(admin("PUT", "/v2/users/" + user12, "{\"name\":\"Bob B\",\"userSettings\":{\"suspendIdle\":true}}"), 200);
        assertEquals("Bob B", put.get("name").asText());
        JsonNode got = json(admin("GET", "/v2/users/" + user12, null), 200);
        assertTrue(got.get("userSettings").get("suspendIdle").asBoolean());
        assertEquals("Bob B", json(admin("GET", "/v1/users/user12", null), 200).get("name").asText());
        // where_status=2 lists the locked-out accounts, so the user shows up only while the flag
        // is true; after unlocking, the raw body must not contain the quoted login.
        assertTrue(json(admin("PUT", "/v2/users/" + user12, "{\"accountLockedOut\":true}"), 200).get("accountLockedOut").asBoolean());
        assertTrue(json(admin("GET", "/v2/users?where_status=2", null), 200).findValuesAsText("login").contains("user12"));
        json(admin("PUT", "/v2/users/" + user12, "{\"accountLockedOut\":false}"), 200);
        assertFalse(admin("GET", "/v2/users?where_status=2", null).body().contains("\"user12\""));

        // v1 create and update take form fields and address the user by login; "Dave+D" decodes to
        // a name with a space.
        json(admin("POST", "/v1/users", "login=dave&name=Dave&email=dave@example.com&role=User"), 200);
        assertEquals("Dave D", json(admin("PUT", "/v1/users", "login=dave&name=Dave+D&email=dave@example.com&role=User"), 200)
                .get("name").asText());
        assertTrue(json(admin("GET", "/v1/users", null), 200).findValuesAsText("login").contains("dave"));
        json(admin("DELETE", "/v2/users/" + user13, null), 200);
        assertEquals(404, admin("GET", "/v2/users/" + user13, null).statusCode());

        // The v1 token endpoint returns the bare token as the body; a "Single" token authenticates
        // exactly once, so the same request gets 200 and then 403.
        String single = admin("POST", "/v1/user/token/x", "type=Single").body();
        assertEquals(200, call("GET", "/v2/users/current", null, "Authorization", "Bearer " + single).statusCode());
        assertEquals(403, call("GET", "/v2/users/current", null, "Authorization", "Bearer " + single).statusCode());
        // After DELETE /v1/user/token, the admin's key listing answers 204 with no body instead of
        // a JSON list.
        assertEquals(204, admin("DELETE", "/v1/user/token", null).statusCode());
        assertEquals(204, admin("GET", "/v2/apikeys", null).statusCode());
    }

    @Test
    public void groupsAndRoles() throws Exception {
        // The user needs no REST access to be made a group member.
        String erin = createUser("erin", "User", false);
        // v2 takes and returns members as a comma-separated string of user ids, while the v1 group
        // endpoint returns the member count, 0 after removal and 2 after the update.
        JsonNode group = json(admin("POST", "/v2/usergroups", "{\"name\":\"team1\",\"members\":\"" + erin + "\"}"), 200);
        String id = group.get("id").asText();
        assertEquals(erin, json(admin("GET", "/v2/usergroups/" + id, null), 200).get("members").asText());
        assertEquals("erin", json(admin("GET", "/v1/groups/" + id + "/users", null), 200).get(0).get("login").asText());
        json(admin("POST", "/v2/usergroups/" + id + "/members/removebyid/" + erin, "{}"), 200);
        assertEquals(0, json(admin("GET", "/v1/groups/" + id, null), 200).get("members").asInt());
        json(admin("POST", "/v2/usergroups/" + id + "/members/addbyid/" + erin, "{}"), 200);
        String fay = createUser("fay", "User", false);
        json(admin("PUT", "/v2/usergroups/" + id, "{\"name\":\"team2\",\"members\":\"" + erin + "," + fay + "\"}"), 200);
        assertEquals(2, json(admin("GET", "/v1/groups/" + id, null), 200).get("members").asInt());
        assertTrue(json(admin("GET", "/v2/usergroups", null), 200).findValuesAsText("name").contains("team2"));
        assertTrue(json(admin("GET", "/v1/groups", null), 200).findValuesAsText("name").contains("team2"));
        json(admin("DELETE", "/v2/usergroups/" + id, null), 200);

        assertTrue(json(admin("GET", "/v1/roles", null), 200).toString().contains("Built-in Administrator"));
        assertTrue(json(admin("GET", "/v2/site/roles", null), 200).findValuesAsText("name").contains("User"));
        JsonNode role = json(admin("POST", "/v2/site/roles",
                "{\"name\":\"Helpdesk\",\"permissions\":[{\"name\":\"APIUsersRead\",\"status\":\"enabled\"}]}"), 200);
        String roleId = role.get("id").asText();
        // Compares raw JSON text, so the server must write the permission fields in this order.
        assertTrue(json(admin("GET", "/v2/site/roles/" + roleId, null), 200).toString()
                .contains("{\"name\":\"APIUsersRead\",\"status\":\"enabled\"}"));
        assertEquals("Helpdesk2", json(admin("PUT", "/v2/site/roles/" + roleId, "{\"name\":\"Helpdesk2\"}"), 200).get("name").asText());
        // The v1 role endpoint returns only the name, as a JSON string.
        assertEquals("\"Helpdesk2\"", admin("GET", "/v1/roles/" + roleId, null).body());
        json(admin("DELETE", "/v2/site/roles/" + roleId, null), 200);
        assertFalse(json(admin("GET", "/v2/site/roles", null), 200).findValuesAsText("id").contains(roleId));
    }

    @Test
    public void usernUsersRegisterAndGetLockedOut() throws Exception {
        // Two consecutive failures lock an account; finally turns the lockout off again so the
        // other tests on this server are unaffected, though lockoutNumAttempts stays 2.
        json(admin("PUT", "/v2/site/settings", "{\"lockoutConsecutiveFailures\":true,\"lockoutNumAttempts\":2}"), 200);
        try {
            String browser = "Mozilla/5.0";
            // The same browser User-Agent is sent on every request of this session; the USERN user
            // is registered at first sign-in with role User and email user7@localhost.
            String cookie = signIn("user7", "pass7", browser);
            JsonNode me = json(call("GET", "/v1/user", null, "Cookie", cookie, "User-Agent", browser), 200);
            assertEquals("user7", me.get("login").asText());
            assertEquals("User", me.get("role").asText());
            assertEquals("user7@localhost", me.get("email").asText());
            // A plain USERN user signed in through the browser flow still lacks REST API access.
            assertError(call("GET", "/v2/users", null, "Cookie", cookie, "User-Agent", browser), 403, "notAllowAccessRestApi");

            // Two wrong passwords reach the limit of 2 and lock user7, so the right password is
            // refused too until the admin clears accountLockedOut.
            for (int i = 0; i < 2; i++) {
                assertEquals(403, call("POST", "/v2/users/login", "{}", "Authorization", basic("user7", "pass8"), "User-Agent", browser)
                        .statusCode());
            }
            String id = me.get("id").asText();
            assertTrue(json(admin("GET", "/v2/users/" + id, null), 200).get("accountLockedOut").asBoolean());
            assertEquals(403, call("POST", "/v2/users/login", "{}", "Authorization", basic("user7", "pass7"), "User-Agent", browser)
                    .statusCode());
            json(admin("PUT", "/v2/users/" + id, "{\"accountLockedOut\":false}"), 200);
            assertNotNull(signIn("user7", "pass7", browser));
        } finally {
            json(admin("PUT", "/v2/site/settings", "{\"lockoutConsecutiveFailures\":false}"), 200);
        }
    }
}
