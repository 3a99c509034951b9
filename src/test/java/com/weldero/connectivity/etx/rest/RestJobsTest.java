/*
 * Signs in once as etxadmin, switches the site to USERN authentication and creates user31 with
 * REST access, then drives every request as raw HTTP through one shared server. Error texts are
 * not written into the tests: assertError loads the server's message patterns from the
 * serverResponseCodes.properties resource and fills them with arguments. The tests share server
 * state such as site settings, user31's profiles and messages, and tearDown stops the child JVM
 * only when set-up got as far as creating the server.
 */
package com.weldero.connectivity.etx.rest;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldero.connectivity.etx.TestServer;

/**
 * Starts a server from a temporary home in a child JVM and drives, over HTTP, the REST families that need no running
 * node: profiles and templates, site settings and choosers, messages, the audit log and the server logs.
 */
public class RestJobsTest {

    /**
     * Passed as templateId in /v2 and in the /v1/xapps path, so every profile built here comes
     * from this template.
     */
    private static final String CUSTOM_STARTUP = "1e8dc82a-596f-623c-8bc5-a00500000001";
    private static final String ALL_USERS = "1e8dc82a-596f-623c-8bc5-a00200000001";
    /**
     * Message patterns keyed by error code; setUp fills it before any test reads it through
     * assertError.
     */
    private static final Properties ERRORS = new Properties();

    private static TestServer srv;
    private static String adminCookie;
    /** A session of user31, an "Administrator Full Access" user: the built-in role lacks the profile and message grants. */
    private static String cookie;
    private static String userId;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxrest", 0);
        srv.start();
        // Expected messages come from this classpath resource, so they follow whatever patterns it
        // holds.
        try (InputStream in = RestJobsTest.class.getResourceAsStream("/resources/i18n/serverResponseCodes.properties")) {
            ERRORS.load(in);
        }
        adminCookie = srv.signIn("etxadmin", PASSWORD);
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\"}", adminCookie), 200);
        userId = json(call("POST", "/v2/users", "{\"login\":\"user31\",\"name\":\"Full\",\"email\":\"u31@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}", adminCookie), 200)
                .get("id").asText();
        cookie = srv.signIn("user31", "pass31");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (srv != null) {
            srv.stop();
        }
    }

    /**
     * The session always goes in the Cookie header; Content-Type is set only when there is a body,
     * chosen from its first character, and a null body becomes an empty one so GET and DELETE use
     * the same method call.
     */
    private static HttpRequest.Builder request(String method, String path, String body, String session) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(srv.base + path)).header("Cookie", session);
        if (body != null) {
            b.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        }
        return b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    }

    /** Sends a request in a session; a JSON body when body starts with "{", a form otherwise. */
    private static HttpResponse<String> call(String method, String path, String body, String session) throws Exception {
        return HTTP.send(request(method, path, body, session).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> user(String method, String path, String body) throws Exception {
        return call(method, path, body, cookie);
    }

    /**
     * The expected text is the pattern for error formatted with args; for notFoundProfile the
     * deleted profile's id fills its placeholder.
     */
    private static void assertError(HttpResponse<String> r, int status, String error, Object... args) throws Exception {
        assertEquals(java.text.MessageFormat.format(ERRORS.getProperty(error), args), json(r, status).get("message").asText());
    }

    /** A profile of user31 made from Custom Startup through /v1/xapps with the attributes in json. */
    private static String v1Profile(String name, String json) throws Exception {
        return json(user("POST", "/v1/xapps/profiles/" + CUSTOM_STARTUP + "/user31/" + name, json), 200).get("id").asText();
    }

    @Test
    public void profilesAndTemplates() throws Exception {
        // etxadmin is refused with 403 NoRolePermission, while user31 passes the permission check
        // and is stopped by the empty name with 400.
        assertError(call("POST", "/v2/profiles", "{\"name\":\"P\",\"templateId\":\"" + CUSTOM_STARTUP + "\"}", adminCookie),
                403, "NoRolePermission");
        assertError(user("POST", "/v2/profiles", "{\"name\":\"\",\"templateId\":\"" + CUSTOM_STARTUP + "\"}"), 400,
                "InvalidEmptyProfileName");
        String id = json(user("POST", "/v2/profiles", "{\"name\":\"Prof A\",\"templateId\":\"" + CUSTOM_STARTUP
                + "\",\"groupId\":\"" + ALL_USERS + "\",\"xstarts\":[{\"name\":\"My term\",\"startOrder\":0,"
                + "\"attributes\":[{\"name\":\"Command\",\"value\":\"xterm -ls\"}]}]}"), 200).get("id").asText();
        JsonNode got = json(user("GET", "/v2/profiles/" + id, null), 200);
        String xstarts = got.get("xstarts").toString();
        assertTrue(xstarts, xstarts.contains("\"name\":\"My term\"") && xstarts.contains("\"value\":\"xterm -ls\""));
        assertEquals("Prof A", got.get("name").asText());
        assertEquals(CUSTOM_STARTUP, got.get("templateId").asText());
        // A rename by PUT returns the updated profile, and where_name finds it by the new name
        // with its space sent as %20.
        assertEquals("Prof B", json(user("PUT", "/v2/profiles/" + id, "{\"name\":\"Prof B\"}"), 200).get("name").asText());
        assertEquals(id, json(user("GET", "/v2/profiles?where_name=Prof%20B", null), 200).get(0).get("id").asText());
        // Posting to an existing profile with distribute_to_user and keep_original=1 returns a
        // copy owned by user31, which then appears in that user's list.
        JsonNode copy = json(user("POST", "/v2/profiles/" + id + "?distribute_to_user=" + userId + "&keep_original=1", null), 200);
        assertEquals(userId, copy.get("userId").asText());
        assertTrue(json(user("GET", "/v2/profiles?where_user_id=" + userId, null), 200).findValuesAsText("id")
                .contains(copy.get("id").asText()));
        json(user("DELETE", "/v2/profiles/" + id, null), 200);
        assertError(user("GET", "/v2/profiles/" + id, null), 404, "notFoundProfile", id);

        // The /v1/xapps family takes flat attribute names such as XstartName and StartMethod and
        // lists the xstart back under name.
        String v1 = v1Profile("ProfC", "{\"Mode\":\"passive\",\"xstarts\":[{\"XstartName\":\"An xterm\",\"Command\":\"xterm\","
                + "\"StartMethod\":10}]}");
        assertTrue(json(user("GET", "/v1/xapps/profiles/" + v1 + "/xstarts", null), 200).findValuesAsText("name")
                .contains("An xterm"));
        // The single-profile /v1 view answers XML, so only the Name element is searched for in the
        // raw body.
        assertTrue(user("GET", "/v1/xapps/profiles/" + v1, null).body().contains("<Name>ProfC</Name>"));
        assertTrue(json(user("GET", "/v1/xapps/profiles/dashboard", null), 200).findValuesAsText("name").contains("ProfC"));
        // The pattern X* selects exactly these two template names, in this order.
        assertEquals(Arrays.asList("XDMCP Broadcast", "XDMCP Query"),
                json(user("GET", "/v1/xapps/templates/X*", null), 200).findValuesAsText("name"));
        // The /v1 delete answers 204, and the profile is then gone from the /v1/xapps listing.
        assertEquals(204, user("DELETE", "/v1/xapps/profiles/" + v1, null).statusCode());
        assertFalse(json(user("GET", "/v1/xapps", null), 200).findValuesAsText("id").contains(v1));
    }

    @Test
    public void siteSettingsAndChoosers() throws Exception {
        // The api part answers the bare version text, an unknown part 404 and an unsupported
        // method 405; the /v1 json form gives the same version under ApiVersion.
        assertEquals("1.01", user("GET", "/v2/site/compatibility/api", null).body());
        assertEquals(404, user("GET", "/v2/site/compatibility/nosuchpart", null).statusCode());
        assertEquals(405, user("DELETE", "/v2/site/compatibility/api", null).statusCode());
        assertEquals("1.01", json(user("GET", "/v1/site/compatibility/json", null), 200).get("ApiVersion").asText());
        JsonNode put = json(user("PUT", "/v2/site/settings", "{\"siteBannerText\":\"Hello banner\",\"showSiteBanner\":true}"), 200);
        assertEquals("Hello banner", put.get("siteBannerText").asText());
        assertTrue(json(user("GET", "/v2/site/settings", null), 200).get("showSiteBanner").asBoolean());
        // apply_to=all_users pushes newUserPermissions onto existing users as well, seen in
        // user31's suspendIdle; a malformed user_group id is refused with 400 invalidUserGroupId.
        json(user("PUT", "/v2/site/settings?apply_to=all_users", "{\"newUserPermissions\":{\"suspendIdle\":true}}"), 200);
        assertTrue(json(user("GET", "/v2/users/" + userId, null), 200).get("userSettings").get("suspendIdle").asBoolean());
        assertError(user("PUT", "/v2/site/settings?apply_to=user_group&user_group=bad", "{\"newUserPermissions\":{}}"), 400,
                "invalidUserGroupId");
        // This body does not start with a brace, so it goes out as a form rather than JSON.
        assertEquals(200, user("POST", "/v2/site/util/encrypt", "username=bob&password=pw&expiry=60").statusCode());

        // A disabled node is added before the chooser profile is queried; both chooser routes then
        // answer an empty list.
        json(user("POST", "/v2/nodes", "{\"hostname\":\"127.0.0.1\",\"port\":5510,\"enabled\":false}"), 200);
        String chooser = v1Profile("Chooser", "{\"PromptUserToSelectNode\":\"1\"}");
        assertEquals(0, json(user("GET", "/v2/site/util/chooser/" + chooser, null), 200).size());
        assertEquals(0, json(user("GET", "/v2/site/util/chooser/dashboard/" + chooser + "/user31/x", null), 200).size());
        // For this other profile id the chooser answers 400 NotAskUserSelectNode.
        assertError(user("GET", "/v2/site/util/chooser/" + "1e8dc82a-596f-623c-8bc5-a0050000000b", null), 400, "NotAskUserSelectNode");
    }

    @Test
    public void messages() throws Exception {
        // Each send answers the number of messages written; a malformed user id is refused with
        // 400 badRequestBadETXID quoting the id.
        assertEquals("1", user("POST", "/v2/messages/user/" + userId, "{\"title\":\"Hi\",\"body\":\"Hello there\"}").body());
        assertEquals("1", user("POST", "/v2/messages/usergroup/" + ALL_USERS, "{\"title\":\"All\",\"body\":\"To all\"}").body());
        assertError(user("POST", "/v2/messages/user/nonsense", "{\"title\":\"x\",\"body\":\"y\"}"), 400, "badRequestBadETXID",
                "User id nonsense");
        // markAsRead=true still shows timeRead null in its own response, and the next plain GET
        // shows it set. The list comes back as All then Hi, the reverse of the sending order, and
        // holds exactly these two only while no other test messages user31.
        JsonNode list = json(user("GET", "/v2/messages?markAsRead=true", null), 200);
        assertEquals(Arrays.asList("All", "Hi"), list.findValuesAsText("title"));
        assertTrue(list.get(0).get("timeRead").isNull());
        JsonNode read = json(user("GET", "/v2/messages", null), 200);
        assertFalse(read.get(0).get("timeRead").isNull());
        // Deleting the first entry by id leaves Hi, and DELETE without an id removes the rest.
        json(user("DELETE", "/v2/messages/" + read.get(0).get("id").asText(), null), 200);
        assertEquals(Arrays.asList("Hi"), json(user("GET", "/v2/messages", null), 200).findValuesAsText("title"));
        json(user("DELETE", "/v2/messages", null), 200);
        assertEquals(0, json(user("GET", "/v2/messages", null), 200).size());
    }

    @Test
    public void auditAndLogs() throws Exception {
        // Changing a setting as etxadmin writes an audit entry, found through messageId 20006 and
        // the user name; a far-future from_date gives none and maxResults=1 caps the list at one.
        json(call("PUT", "/v2/site/settings", "{\"loginMessageTitle\":\"Audited\"}", adminCookie), 200);
        JsonNode audit = json(call("GET", "/v1/audit?maxResults=5&messageId=20006&userName=etxadmin", null, adminCookie), 200);
        assertTrue(audit.toString(), audit.findValuesAsText("message").contains("Site settings changed: loginMessageTitle=\"Audited\""));
        assertEquals(0, json(call("GET", "/v1/audit?from_date=2999-01-01", null, adminCookie), 200).size());
        assertEquals(1, json(call("GET", "/v1/audit?maxResults=1&from_date=2000-01-01", null, adminCookie), 200).size());
        // Sorted ascending by eventTime, the first activity entry is the datastore's creation; a
        // malformed start date is refused with 400.
        JsonNode first = json(call("GET", "/v2/log/server/activity?where_max_results=1&where_sort_direction=ASC"
                + "&where_sort_by_field=eventTime", null, adminCookie), 200);
        assertEquals("Datastore created.", first.get(0).get("message").asText());
        assertEquals(400, call("GET", "/v2/log/server/activity?where_start_date=xx", null, adminCookie).statusCode());

        // The child JVM logs to the console (logback-test.xml), so the test puts a file of its own in the logs directory.
        Files.createDirectories(srv.home.resolve("logs"));
        Files.writeString(srv.home.resolve("logs/extra.log"), "hello log");
        // Both the /v1 and /v2 log routes list and serve the file written above.
        assertTrue(call("GET", "/v1/log/files", null, adminCookie).body().contains("\"extra.log\""));
        assertTrue(call("GET", "/v2/log/server/logfiles", null, adminCookie).body().contains("\"extra.log\""));
        assertEquals("hello log", call("GET", "/v2/log/server/logfiles/extra.log", null, adminCookie).body());
        assertEquals("hello log", call("GET", "/v1/log/files/extra.log", null, adminCookie).body());
        // A name that, once decoded, points out of the logs directory into config is refused with
        // 400 badRequest.
        assertError(call("GET", "/v2/log/server/logfiles/..%2Fconfig%2Fetxsvr.cfg", null, adminCookie), 400, "badRequest");
        assertEquals(srv.home.toString(), json(call("GET", "/v2/log/server/stats", null, adminCookie), 200).get("serverHome").asText());
        // The zip is fetched as bytes; the loop skips entries until extra.log, after which
        // readAllBytes reads only that entry's content.
        HttpResponse<byte[]> zip = HTTP.send(request("GET", "/v2/log/server/alllogfilesaszip", null, adminCookie).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            java.util.zip.ZipEntry e;
            while ((e = in.getNextEntry()) != null && !e.getName().equals("extra.log")) {
            }
            assertEquals("hello log", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
