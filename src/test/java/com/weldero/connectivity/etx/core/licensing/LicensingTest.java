/*
 * Runs one server with no licence keys, signs in the admin once, and starts a separate Java
 * program from stubs/RefusingLicenseServer.java on srv.ports[4]. setUp waits until that program
 * prints "refusing". master switches the site's licence-server mode, so each test sets the mode it
 * needs before checking. Tests share the server, the cookie and the site settings. The last test
 * tries Client mode against the program's URL.
 */
package com.weldero.connectivity.etx.core.licensing;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.JSON;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldero.connectivity.etx.TestServer;
import com.weldero.connectivity.etx.core.licensing.impl.transport.RestTransport;
import com.weldero.connectivity.etx.core.model.LicenseClient;

/**
 * Starts an unlicensed server from a temporary home in a child JVM: licence keys, the licence-server endpoints of
 * an unlicensed master, and a switch to Client mode against stubs/RefusingLicenseServer (a stand-in that always refuses).
 */
public class LicensingTest {

    /**
     * The refusing program's process. tearDown destroys it before stopping the server.
     */
    private static Process stub;
    private static TestServer srv;
    private static String cookie;
    private static String stubUrl;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxlic", 1);
        srv.start();
        cookie = srv.signIn("etxadmin", PASSWORD);

        // This goes through call with the cookie, so it must follow signIn. The reply text is
        // passed to the program as its second argument.
        String version = call("GET", "/v2/site/compatibility/core", null).body();
        // Uses the java launcher of the running JVM to run a single source file, resolved against
        // the working directory. Its stderr is merged into stdout for the readiness check.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RefusingLicenseServer.java",
                String.valueOf(srv.ports[4]), version).redirectErrorStream(true).start();
        stubUrl = "http://127.0.0.1:" + srv.ports[4];
        // Each check reads the next 10 bytes. If the first read does not start with "refusing",
        // the loop reads again, and a second miss fails. A process that exits yields fewer bytes,
        // so the check fails.
        for (int i = 0; !(new String(stub.getInputStream().readNBytes(10)).startsWith("refusing")); i++) {
            if (i > 0) {
                fail("stand-in did not start");
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (stub != null) {
            stub.destroy();
        }
        if (srv != null) {
            srv.stop();
        }
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return srv.call(method, path, body, cookie);
    }

    /**
     * An empty body returns null instead of being parsed. On a status mismatch, the body is used
     * as the failure message.
     */
    private static JsonNode json(HttpResponse<String> r, int status) throws Exception {
        assertEquals(r.body(), status, r.statusCode());
        return r.body().isEmpty() ? null : JSON.readTree(r.body());
    }

    /**
     * Always sets localLicense to true along with the chosen licenseServer flag.
     */
    private static void master(boolean on) throws Exception {
        json(call("PUT", "/v2/site/settings", "{\"localLicense\":true,\"licenseServer\":" + on + "}"), 200);
    }

    @Test
    public void madeUpKeyIsRefusedAndNothingIsLicensed() throws Exception {
        // A new home starts with no licence keys.
        assertEquals(0, json(call("GET", "/v2/site/licensekeys", null), 200).size());
        String key = "<license><details><etxLicense><productName>ETX</productName><type>Premium</type><count>100</count>"
                + "</etxLicense></details><signature>QUJDRA==</signature></license>";
        // A key whose signature does not verify is refused with 400, and the key list stays empty.
        assertEquals("The license signature is not valid.", json(call("POST", "/v2/site/licensekeys", key), 400).get("message").asText());
        assertEquals(0, json(call("GET", "/v2/site/licensekeys", null), 200).size());
        // Reports with no data answer plain text, not JSON. trim removes the newline after the
        // lone CSV header.
        assertEquals("No data found for selected period.", call("GET", "/v2/reports/licenses?where_from_date=2026-01-01%2000:00:00",
                null).body());
        assertEquals("Date (UTC 0:00),Licenses", call("GET", "/v2/reports/licenses/totals?where_frequency=Day", null).body().trim());
    }

    @Test
    public void unlicensedMasterAnswersTheLicenceServerCalls() throws Exception {
        master(false);
        // While licenseServer is false, the stats call is refused with 400.
        assertEquals("This server is not a license server.", json(call("GET", "/v2/licenseServer/stats", null), 400)
                .get("message").asText());
        master(true);
        JsonNode stats = json(call("GET", "/v2/licenseServer/stats", null), 200);
        assertEquals(0, stats.get("totalLicensesInstalled").asInt());
        assertEquals(0, stats.get("totalLicensesFree").asInt());
        // The server's own entry is listed as an evaluation licence with 0 available.
        JsonNode own = json(call("GET", "/v1/licenseServer", null), 200).get(0);
        assertEquals("Evaluation_Standard", own.get("licenseType").asText());
        assertEquals(0, own.get("available").asInt());
        assertEquals("Local", json(call("GET", "/v2/licenseServer/connectedsites", null), 200).get(0).get("host").asText());
        assertEquals("No data found for selected period.", call("GET", "/v2/licenseServer/usages", null).body());

        // Registering "Local" raises the client-site count to 2. Deleting it brings the count back
        // to 1.
        assertEquals("Local", json(call("POST", "/v2/licenseServer/Local", "{}"), 200).get("host").asText());
        assertEquals(2, json(call("GET", "/v2/licenseServer/stats", null), 200).get("totalClientSites").asInt());
        // Allocating 1 licence exceeds the 0 available. Allocating 0 succeeds with type Dynamic.
        assertEquals("exceed available licenses", json(call("POST", "/v2/licenseServer/Local/allocate/1", "{}"), 400)
                .get("message").asText());
        assertEquals("Dynamic", json(call("POST", "/v2/licenseServer/Local/allocate/0", "{}"), 200).get("type").asText());
        json(call("DELETE", "/v2/licenseServer/Local", null), 200);
        assertEquals(1, json(call("GET", "/v2/licenseServer/stats", null), 200).get("totalClientSites").asInt());
        assertEquals("Invalid server URL x.", json(call("POST", "/v2/licenseServer/x", "{}"), 400).get("message").asText());
        // A request with neither cookie nor Authorization header gets 403.
        assertEquals(403, HTTP.send(HttpRequest.newBuilder(URI.create(srv.base + "/v1/licenseServer/site1"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    public void peerServerCallsAreSignedWithTheEtxHeader() throws Exception {
        master(true);
        LicenseClient peer = new LicenseClient();
        // The peer names srv.ports[0] as its licence server, and RestTransport sends register and
        // unregister there. Each must return non-null.
        peer.setLicenseServer("http://127.0.0.1:" + srv.ports[0]);
        peer.setHost("peer.example:8443");
        peer.setSiteId("1e8dc82a-596f-623c-8bc5-a0ff00000001");
        peer.setNameInCluster("peer");
        RestTransport transport = new RestTransport();
        assertTrue(transport.register(peer) != null);
        assertTrue(call("GET", "/v2/licenseServer/connectedsites", null).body().contains("peer.example:8443"));
        // The colon in the host is encoded as %3A. A made-up "ETX" Authorization value is refused,
        // so the peer stays listed until the transport's own unregister.
        assertEquals(403, HTTP.send(HttpRequest.newBuilder(URI.create(srv.base + "/v1/licenseServer/peer.example%3A8443"))
                .header("Authorization", "ETX 0123abcd").DELETE().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertTrue(transport.unregister(peer) != null);
        assertTrue(!call("GET", "/v2/licenseServer/connectedsites", null).body().contains("peer.example:8443"));
    }

    @Test
    public void clientModeReportsTheRefusalAndStaysUnlicensed() throws Exception {
        master(false);
        // Switching to Client mode against the refusing program fails with 400. The stored
        // settings stay unchanged: local licence on, remote URL null, no keys.
        JsonNode error = json(call("PUT", "/v2/site/settings",
                "{\"localLicense\":false,\"remoteLicenseServerURL\":\"" + stubUrl + "\"}"), 400);
        assertEquals("The license server is not available: " + stubUrl, error.get("message").asText());
        JsonNode settings = json(call("GET", "/v2/site/settings", null), 200);
        assertTrue(settings.get("localLicense").asBoolean());
        assertTrue(settings.get("remoteLicenseServerURL").isNull());
        assertEquals(0, json(call("GET", "/v2/site/licensekeys", null), 200).size());
    }
}
