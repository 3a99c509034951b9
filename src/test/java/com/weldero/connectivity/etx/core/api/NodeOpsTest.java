/*
 * Integration tests that drive a real server in a child JVM against a node process run from
 * stubs/StandinNode.java. Results are checked through the REST API, the node's own directory and
 * the node's output log. setUp builds the home, starts the node and then the server, switches the
 * site to USERN sign-in as user52, and registers the node until it is ready. The tests run in name
 * order because later ones rely on state that earlier ones leave, such as the package published in
 * b that e deletes and expects back after a restart. All calls share one static session cookie.
 */
package com.weldero.connectivity.etx.core.api;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldero.connectivity.etx.TestServer;

/**
 * Jobs the server runs through the stand-in node (stubs/StandinNode.java) on the node's own files: node logs and crash
 * reports, runtime publish, the application scan, PAM sign-in and, after a restart with a short wake-up, the RuntimeDeployer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodeOpsTest {
    private static TestServer srv;
    private static Process node;
    private static Path dir;
    private static Path nodeLog;
    private static int nodePort;
    private static String cookie;
    private static String nodeId;

    @BeforeClass
    public static void setUp() throws Exception {
        // The one extra free port, ports[4], is where the node listens.
        srv = new TestServer("etxnodeops", 1);
        nodePort = srv.ports[4];
        dir = srv.home.resolve("standin-node");
        nodeLog = srv.home.resolve("standin-node.out");
        // The node runs as a single-file Java source program, with its port and directory as
        // arguments. Its combined output goes to nodeLog, which await attaches to any failure.
        node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandinNode.java", "" + nodePort, dir.toString())
                .redirectErrorStream(true).redirectOutput(nodeLog.toFile()).start();
        await("stand-in node not listening", () -> Files.readString(nodeLog).contains("listening on"));
        startServer();
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\"}"), 200);
        json(call("POST", "/v2/users", "{\"login\":\"user52\",\"name\":\"Full\",\"email\":\"u52@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}"), 200);
        // From here on the shared cookie belongs to user52, not etxadmin.
        cookie = srv.signIn("user52", "pass52");
        nodeId = json(call("POST", "/v1/nodes/127.0.0.1/" + nodePort + "?run=1", null), 200).get("id").asText();
        awaitReady();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The node is stopped before srv.stop deletes the home, which holds the node's directory
        // and log.
        if (node != null) {
            node.destroy();
        }
        if (srv != null) {
            srv.stop();
        }
    }

    private static void startServer() throws Exception {
        // The server JVM's default SSL trust store becomes trust.p12 in the node's directory, with
        // password changeit. The shared cookie is reset to a fresh etxadmin session after every
        // start.
        srv.startWith("-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12"), "-Djavax.net.ssl.trustStorePassword=changeit");
        cookie = srv.signIn("etxadmin", TestServer.PASSWORD);
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return srv.call(method, path, body, cookie);
    }

    private static void await(String message, Callable<Boolean> done) throws Exception {
        // Polls every half second and fails on the 82nd check, about 40 seconds in, with the node
        // log attached. If a call inside done asserts a status and fails, the test fails at once
        // rather than retrying.
        for (int i = 0; !done.call(); i++) {
            if (i > 80) {
                fail(message + "\n" + Files.readString(nodeLog));
            }
            Thread.sleep(500);
        }
    }

    private static void awaitReady() throws Exception {
        await("node not ready", () -> json(call("GET", "/v2/nodes/" + nodeId, null), 200).get("ready").asBoolean());
    }

    private static int login(String login, String password) throws Exception {
        // Unlike TestServer.signIn, this returns the status without asserting it, so refusals can
        // be checked. The credentials use the default charset, which matches UTF-8 for these ASCII
        // values.
        return HTTP.send(HttpRequest.newBuilder(URI.create(srv.base + "/v2/users/login"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes()))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    public void a_nodeLogsAndCrashReports() throws Exception {
        // The report is written straight into the node's directory, so the reads below can see it
        // only through the node.
        Files.writeString(dir.resolve("crashreports/etxpm-1.txt"), "etxpm crash report");
        // v1 addresses the node by host and port, v2 by id, and both are expected to list and
        // return the same files.
        String v1 = "/v1/log/node/127.0.0.1/" + nodePort, v2 = "/v2/log/node/" + nodeId;
        assertEquals("[\"standin-node.log\"]", call("GET", v1 + "/logs", null).body());
        assertEquals("[\"etxpm-1.txt\"]", call("GET", v2 + "/crashreports", null).body());
        assertEquals("etxpm crash report", call("GET", v1 + "/crashreports/etxpm-1.txt", null).body());
        assertEquals("etxpm crash report", call("GET", v2 + "/crashreports/etxpm-1.txt", null).body());
        // The node logs each file it serves. The 18 bytes are the length of "etxpm crash report".
        assertTrue(call("GET", v2 + "/logfiles/standin-node.log", null).body().contains("GetFile 2 etxpm-1.txt: 18 bytes"));

        assertEquals("Not found: other.log", json(call("GET", v2 + "/logfiles/other.log", null), 404).get("message").asText());
        assertEquals(404, call("GET", v1 + "/crashreports/etxpm-2.txt", null).statusCode());
        // Port 1 has no registered node, so the v1 lookup itself answers 404.
        assertEquals(404, call("GET", "/v1/log/node/127.0.0.1/1/logs", null).statusCode());
    }

    @Test
    public void b_publishRuntimeToTheNode() throws Exception {
        String publish = "/v1/node/publish/";
        assertEquals("[]", call("GET", publish + "packages/" + nodeId, null).body());
        assertEquals("Success", call("GET", publish + "update/" + nodeId + "/to/12.5.0.1", null).body());
        assertTrue(Files.isDirectory(dir.resolve("runtime/packages/etxproxy-12.5.0.1")));
        assertEquals("[\"runtime/packages/etxproxy-12.5.0.1/\"]", call("GET", publish + "packages/" + nodeId, null).body());
        assertEquals("Package already exists.", call("GET", publish + "update/" + nodeId + "/to/12.5.0.1", null).body());
        assertEquals(204, call("GET", publish + "update/" + nodeId + "/to/1.0", null).statusCode());
    }

    @Test
    public void c_applicationScanAtHandshake() throws Exception {
        // Each line gives name, path, arguments and working directory. The quoted name keeps its
        // comma, and the second entry has empty arguments and an empty directory.
        Files.writeString(dir.resolve("apps"), "xterm,/usr/bin/xterm,-ls,/tmp\n\"Editor, plain\",/usr/bin/gedit,,\n");
        json(call("PUT", "/v2/nodes/" + nodeId, "{\"config\":{\"appScanAllowed\":true}}"), 200);
        // Disabling and then enabling the node forces a new handshake, where the scan now allowed
        // by the config runs. Waiting for the disconnection keeps the enable from arriving before
        // the node has dropped.
        call("POST", "/v2/nodes/" + nodeId + "?action=disable", null);
        await("node still connected", () -> !json(call("GET", "/v2/nodes/" + nodeId, null), 200).get("connected").asBoolean());
        call("POST", "/v2/nodes/" + nodeId + "?action=enable", null);
        await("no applications found", () -> json(call("GET", "/v1/appdiscovery", null), 200).size() == 2);
        JsonNode apps = json(call("GET", "/v1/appdiscovery", null), 200);
        assertEquals("Editor, plain", apps.get(0).get("appName").asText());
        assertEquals("/usr/bin/xterm", apps.get(1).get("path").asText());
        assertEquals("-ls", apps.get(1).get("arguments").asText());
        assertEquals("/tmp", apps.get(1).get("workDir").asText());
        assertEquals(nodeId, apps.get(1).get("nodeId").asText());
    }

    @Test
    public void d_pamSignInThroughTheAuthenticatorNode() throws Exception {
        Files.writeString(dir.resolve("users"), "user51:nodepass51\n");
        json(call("POST", "/v2/users", "{\"login\":\"user51\",\"name\":\"Pam\",\"email\":\"u51@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}"), 200);
        json(call("PUT", "/v2/nodes/" + nodeId, "{\"auth\":\"Enabled\"}"), 200);
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"PAM\"}"), 200);
        // With the site on PAM and the node's auth role enabled, the node's own password signs in,
        // and the node log records the check.
        String pam = srv.signIn("user51", "nodepass51");
        assertTrue(Files.readString(nodeLog).contains("Authenticate PAM user51: signed in"));
        assertEquals(200, HTTP.send(HttpRequest.newBuilder(URI.create(srv.base + "/v2/users/current")).header("Cookie", pam).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // Under PAM the server-side password is refused. Once the node's auth role is disabled,
        // even the node's password is refused, both with 403.
        assertEquals(403, login("user51", "pass51"));

        json(call("PUT", "/v2/nodes/" + nodeId, "{\"auth\":\"Disabled\"}"), 200);
        assertEquals(403, login("user51", "nodepass51"));
    }

    @Test
    public void e_runtimeDeployerSyncsThePackages() throws Exception {
        Files.delete(dir.resolve("runtime/packages/etxproxy-12.5.0.1"));
        Files.createDirectories(dir.resolve("runtime/packages/etxproxy-0.9/bin"));
        Files.writeString(dir.resolve("runtime/packages/etxproxy-0.9/bin/etxproxy"), "old");
        json(call("PUT", "/v2/nodes/" + nodeId, "{\"proxy\":\"Enabled\"}"), 200);
        json(call("PUT", "/v2/site/settings", "{\"optionalSettings\":{\"server.runtime.WakeupDelay\":\"2\"}}"), 200);
        // The stop runs in a separate ServerMain process. startServer then writes a fresh
        // start.out, since redirecting to a file discards its old contents, so the earlier ready
        // line cannot end the wait.
        assertEquals(0, srv.etx("stop", "--fast").inheritIO().start().waitFor());
        startServer();
        // The deployer is expected to restore the published version and remove the unknown one,
        // and each wait allows about 40 seconds.
        await("runtime not deployed", () -> Files.isDirectory(dir.resolve("runtime/packages/etxproxy-12.5.0.1")));
        await("unknown runtime not removed", () -> !Files.exists(dir.resolve("runtime/packages/etxproxy-0.9")));
    }
}
