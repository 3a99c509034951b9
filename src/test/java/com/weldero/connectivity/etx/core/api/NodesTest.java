/*
 * Drives the node REST endpoints of a TestServer against a separate node process started from
 * stubs/StandinNode.java, whose output goes to a log file that the tests read to confirm what
 * reached the node. setUp starts that process first and waits until it logs that it listens. Only
 * then does it start the server, with a trust store from the node's directory, and sign in,
 * keeping the cookie that every call sends. The tests run in name order and share the static
 * nodeId, so each depends on the state the earlier ones leave: a registers the node, e deletes it
 * and registers it again, and g uses the id e stored.
 */
package com.weldero.connectivity.etx.core.api;

import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldero.connectivity.etx.TestServer;
import com.weldero.connectivity.etx.core.model.CoreConstants;

/** Node and node-group jobs against the stand-in node (stubs/StandinNode.java), in order: register, config, availability, groups, delete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodesTest {
    /**
     * Created in setUp and stopped in tearDown; its reserved ports also supply the node's port,
     * and its home holds the node's directory and log.
     */
    private static TestServer srv;
    /**
     * The node's JVM process, destroyed in tearDown.
     */
    private static Process node;
    /**
     * The node's stdout and stderr together; waitForLog and the assertions read it, and failure
     * messages append it.
     */
    private static Path nodeLog;
    private static int nodePort;
    /**
     * Sent by call on every request, so whoever it belongs to is the acting user; d and g swap it
     * to act as another user and then restore the admin's.
     */
    private static String cookie;
    /**
     * Set by a and replaced by e; every later test reads it, so a test run alone has no node to
     * work on.
     */
    private static String nodeId;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxnodes", 1);
        // The node listens on one of the ports the TestServer reserved (index 4).
        nodePort = srv.ports[4];
        Path dir = srv.home.resolve("standin-node");
        nodeLog = srv.home.resolve("standin-node.out");
        // Runs the node as a single-file source program on the same JDK as the tests; stderr is
        // merged into the log so a startup error shows in waitForLog's failure message.
        node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandinNode.java", "" + nodePort, dir.toString())
                .redirectErrorStream(true).redirectOutput(nodeLog.toFile()).start();
        // The server is not started until the node reports that it listens.
        waitForLog("listening on");
        // The server is given a trust store from the node's directory as JVM options, so it
        // accepts the node's TLS certificate.
        srv.startWith("-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12"), "-Djavax.net.ssl.trustStorePassword=changeit");
        cookie = srv.signIn("etxadmin", TestServer.PASSWORD);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Both null checks cover a setUp that failed before creating the process or the server.
        if (node != null) {
            node.destroy();
        }
        if (srv != null) {
            srv.stop();
        }
    }

    /**
     * Always sends the current value of cookie, so reassigning cookie switches the user for every
     * following call.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return srv.call(method, path, body, cookie);
    }

    /**
     * Re-reads the whole log on each poll, so text logged by an earlier test passes at once. It
     * gives up after 61 polls of 500 ms (about 30 s): i reaches 61 before fail is called.
     */
    private static void waitForLog(String text) throws Exception {
        for (int i = 0; !Files.readString(nodeLog).contains(text); i++) {
            if (i > 60) {
                fail("stand-in node never logged '" + text + "': " + Files.readString(nodeLog));
            }
            Thread.sleep(500);
        }
    }

    /**
     * GETs the node every 500 ms and returns the first JSON that passes state; it fails after
     * about 30 s, reporting the last JSON and the node log.
     */
    private static JsonNode waitForNode(Predicate<JsonNode> state) throws Exception {
        for (int i = 0; ; i++) {
            JsonNode n = json(call("GET", "/v2/nodes/" + nodeId, null), 200);
            if (state.test(n)) {
                return n;
            }
            if (i > 60) {
                fail("node never reached the state: " + n + "\n" + Files.readString(nodeLog));
            }
            Thread.sleep(500);
        }
    }

    @Test
    public void a_registerRunsTheHandshakeUntilReady() throws Exception {
        // Registers through the v1 path with host and port in the URL; the returned id is used by
        // every later test.
        nodeId = json(call("POST", "/v1/nodes/127.0.0.1/" + nodePort + "?run=1", null), 200).get("id").asText();
        // Readiness comes later than the POST's reply, so it is polled.
        JsonNode n = waitForNode(x -> x.get("ready").asBoolean());
        assertEquals("Connected", n.get("statusString").asText());
        assertEquals("Success", n.get("registrationState").asText());
        assertEquals("linux-x64", n.get("platform").asText());
        assertEquals("/opt/standin-node", n.get("homeDir").asText());
        String log = Files.readString(nodeLog);
        // The log shows that TLS was set up, the connection was accepted and events were
        // subscribed.
        assertTrue(log, log.contains("TLS started") && log.contains("accepted") && log.contains("SubscribeEvents 2"));
        JsonNode listed = json(call("GET", "/v2/nodes", null), 200).get(0);
        assertEquals(nodeId, listed.get("id").asText());
        assertTrue(listed.get("ready").asBoolean());
        // The API level is compared as the string "4", as the listing gives it.
        assertEquals("4", listed.get("pmApiLevel").asText());
        assertTrue(listed.get("pmApiLevelCompatible").asBoolean());

        // Registering the same host and port a second time is expected to give 409.
        assertEquals(409, call("POST", "/v1/nodes/127.0.0.1/" + nodePort, null).statusCode());
    }

    @Test
    public void b_nodeConfigReachesTheNode() throws Exception {
        // Sends a display number and one undocumented flag; the node log shows the display number
        // under the name FirstDisplayNumber.
        JsonNode n = json(call("PUT", "/v2/nodes/" + nodeId, "{\"config\":{\"startingDisplay\":7,\"undocFlags\":{\"pm.TraceLevel\":\"3\"}}}"), 200);
        assertEquals(7, n.get("config").get("startingDisplay").asInt());
        waitForLog("FirstDisplayNumber=7");
        // Read without a further wait, once FirstDisplayNumber has appeared.
        assertTrue(Files.readString(nodeLog).contains("TraceLevel=3"));
    }

    @Test
    public void c_disableEnableAndAllSessions() throws Exception {
        assertEquals(200, call("POST", "/v2/nodes/" + nodeId + "?action=disable", null).statusCode());
        // Disabling is followed by the node disconnecting, which is awaited before the enabled
        // flag is checked.
        JsonNode n = waitForNode(x -> !x.get("connected").asBoolean());
        assertFalse(n.get("enabled").asBoolean());
        // A filter that matches no node is expected to give 204 rather than an empty 200.
        assertEquals(204, call("GET", "/v2/nodes?where_status=Enabled_Ready", null).statusCode());
        assertEquals(nodeId, json(call("GET", "/v2/nodes?where_status=Disabled", null), 200).get(0).get("id").asText());
        assertEquals(200, call("POST", "/v2/nodes/" + nodeId + "?action=enable", null).statusCode());
        waitForNode(x -> x.get("ready").asBoolean());

        // The test expects the body "0" from both actions; the node runs no session at this point.
        assertEquals("0", call("POST", "/v2/nodes/" + nodeId + "?action=suspend_all_sessions", null).body());
        assertEquals("0", call("POST", "/v2/nodes/" + nodeId + "?action=terminate_all_sessions", null).body());
    }

    @Test
    public void d_nodeGroupWithTheNode() throws Exception {
        // members is sent as a single string holding the node id, not as an array.
        String g = json(call("POST", "/v2/nodegroups", "{\"name\":\"g1\",\"members\":\"" + nodeId
                + "\",\"config\":{\"loadBalancing\":\"Cpu\",\"maxSessionsPerUser\":3}}"), 200).get("id").asText();
        JsonNode listed = json(call("GET", "/v2/nodegroups", null), 200).get(0);
        assertEquals(1, listed.get("activeMembersCount").asInt());
        assertEquals(nodeId, json(call("GET", "/v2/nodes?where_node_group_id=" + g, null), 200).get(0).get("id").asText());

        // This PUT sends only loadBalancing; the checks below show that maxSessionsPerUser keeps
        // its earlier value of 3.
        json(call("PUT", "/v2/nodegroups/" + g, "{\"config\":{\"loadBalancing\":\"Sessions\"}}"), 200);
        JsonNode got = json(call("GET", "/v2/nodegroups/" + g, null), 200);
        assertEquals(nodeId, got.get("members").asText());
        assertEquals("Sessions", got.get("config").get("loadBalancing").asText());
        assertEquals(3, got.get("config").get("maxSessionsPerUser").asInt());

        // the choosers offer ready nodes with the proxy role (and their groups), which a new node has until an administrator takes it
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\"}"), 200);
        // A user with the full-access administrator role and REST access, used here and again in
        // g.
        json(call("POST", "/v2/users", "{\"login\":\"user31\",\"name\":\"Full\",\"email\":\"u31@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}"), 200);
        // Kept so that cookie can be set back to the admin at the end of this block.
        String admin = cookie;
        cookie = srv.signIn("user31", "pass31");
        // The reply body is expected to be "0", and the node logs the message as sent to all
        // sessions.
        assertEquals("0", call("POST", "/v2/messages/node/" + nodeId, "{\"title\":\"T\",\"body\":\"Hello node\"}").body());
        waitForLog("SendMessage to all sessions (flags 1): ");
        // Chooser profile whose target is any group; the choosergroup lookup below is expected to
        // list g.
        String profile = json(call("POST", "/v1/xapps/profiles/1e8dc82a-596f-623c-8bc5-a00500000001/user31/Chooser",
                "{\"PromptUserToSelectNode\":\"1\",\"TargetNode\":\"AnyGroup>\"}"), 200).get("id").asText();
        // NodeChooser profile with an empty target; the chooser lookup below is expected to list
        // the node.
        String single = json(call("POST", "/v1/xapps/profiles/1e8dc82a-596f-623c-8bc5-a00500000001/user31/NodeChooser",
                "{\"PromptUserToSelectNode\":\"1\",\"TargetNode\":\"\"}"), 200).get("id").asText();
        assertEquals(g, json(call("GET", "/v2/site/util/choosergroup/" + profile, null), 200).get(0).get("id").asText());
        assertEquals(nodeId, json(call("GET", "/v2/site/util/chooser/" + single, null), 200).get(0).get("id").asText());
        // With the proxy role disabled, both lists come back empty; the role is enabled again
        // before the profiles are deleted.
        json(call("PUT", "/v2/nodes/" + nodeId, "{\"proxy\":\"Disabled\"}"), 200);
        assertEquals(0, json(call("GET", "/v2/site/util/choosergroup/" + profile, null), 200).size());
        assertEquals(0, json(call("GET", "/v2/site/util/chooser/" + single, null), 200).size());
        json(call("PUT", "/v2/nodes/" + nodeId, "{\"proxy\":\"Enabled\"}"), 200);
        assertEquals(204, call("DELETE", "/v1/xapps/profiles/" + profile, null).statusCode());
        assertEquals(204, call("DELETE", "/v1/xapps/profiles/" + single, null).statusCode());
        cookie = admin;

        // Deleting the group gives 200, after which a GET for it gives 404.
        assertEquals(200, call("DELETE", "/v2/nodegroups/" + g, null).statusCode());
        assertEquals(404, call("GET", "/v2/nodegroups/" + g, null).statusCode());
    }

    @Test
    public void e_deleteThenRegisterAgainByV2() throws Exception {
        // Deleting is refused with 400 while the node is connected.
        assertEquals("A connected node cannot be deleted.", json(call("DELETE", "/v2/nodes/" + nodeId, null), 400).get("message").asText());
        // The disable's status is not checked, and the delete that follows is not preceded by a
        // wait for the node to disconnect.
        call("POST", "/v2/nodes/" + nodeId + "?action=disable", null);
        assertEquals(200, call("DELETE", "/v2/nodes/" + nodeId, null).statusCode());
        assertEquals(404, call("GET", "/v2/nodes/" + nodeId, null).statusCode());

        // Registers the same node again through v2, with host and port in a JSON body; the new id
        // replaces nodeId.
        nodeId = json(call("POST", "/v2/nodes", "{\"hostname\":\"127.0.0.1\",\"port\":" + nodePort + "}"), 200).get("id").asText();
        waitForNode(x -> x.get("ready").asBoolean());
    }

    @Test
    public void f_unknownNodes() throws Exception {
        // A parseable id that belongs to no node gives 404, while a string that is not an id (last
        // line) gives 400.
        String unknown = "1f1f9d5e-0000-0000-0000-000000000001";
        assertEquals(404, call("GET", "/v2/nodes/" + unknown, null).statusCode());
        assertEquals(404, call("POST", "/v2/nodes/" + unknown + "?action=disable", null).statusCode());
        assertEquals(404, call("PUT", "/v2/nodes/" + unknown, "{}").statusCode());
        assertEquals(400, call("DELETE", "/v2/nodes/not-an-id", null).statusCode());
    }

    @Test
    public void g_launchesEndInTheLicenceRefusal() throws Exception {
        // Restores the proxy role, so that the node is one a launch could choose.
        json(call("PUT", "/v2/nodes/" + nodeId, "{\"proxy\":\"Enabled\"}"), 200);
        String admin = cookie;
        // Launches as the user created in d, then switches back to the admin.
        cookie = srv.signIn("user31", "pass31");
        // The first of the default xApps.
        String xApp = CoreConstants.DEFAULT_XAPPS.values()[0].getXappId().toString();
        HttpResponse<String> v2 = call("POST", "/v2/sessions/launch/" + xApp, null);
        HttpResponse<String> v1 = call("POST", "/v1/xsessions/" + xApp, null);
        cookie = admin;
        // the code's own LicenseUsageExceeded, in its resource text
        for (HttpResponse<String> r : java.util.List.of(v2, v1)) {
            assertEquals("All licenses are in use.", json(r, 400).get("message").asText());
        }
        // The node never logged a launch command, so both refusals happen before anything is sent
        // to the node.
        assertFalse(Files.readString(nodeLog).contains("LaunchXApp"));
    }
}
