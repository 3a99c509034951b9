package com.weldero.connectivity.etx.core.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Starts an unlicensed server from a temporary home in a child JVM: licence keys, the licence-server endpoints of
 * an unlicensed master, and a switch to Client mode against stubs/RefusingLicenseServer (a stand-in that always refuses).
 */
public class LicensingTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static Path home;
    private static Process server;
    private static Process stub;
    private static String base;
    private static String cookie;
    private static String stubUrl;

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("etxlic");
        assertEquals(0, new ProcessBuilder("bash", "dist/make-home.sh", home.toString(), "--datastore-only")
                .inheritIO().start().waitFor());
        int[] ports = new int[5];
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket s = new ServerSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        }
        for (String arg : new String[] {"eulaAccepted=1", "dashboardHttpPort=" + ports[0], "adminHttpPort=" + ports[1],
                "dashboardHttpsPort=" + ports[2], "adminHttpsPort=" + ports[3]}) {
            assertEquals(0, etx("config", arg).inheritIO().start().waitFor());
        }
        assertEquals(0, etx("etxadmin", "setpasswd", "-p", "Secret123").inheritIO().start().waitFor());
        Path out = home.resolve("start.out");
        server = etx("start").redirectErrorStream(true).redirectOutput(out.toFile()).start();
        for (int i = 0; !Files.readString(out).contains("ETX Server is ready"); i++) {
            if (i > 240 || !server.isAlive()) {
                fail("server did not start: " + Files.readString(out));
            }
            Thread.sleep(500);
        }
        base = "http://127.0.0.1:" + ports[0] + "/etx/api";
        HttpResponse<String> login = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v2/users/login"))
                .header("Authorization", "Basic ZXR4YWRtaW46U2VjcmV0MTIz").POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(login.body(), 200, login.statusCode());
        String c = login.headers().firstValue("Set-Cookie").orElseThrow();
        cookie = c.substring(0, c.indexOf(';'));

        String version = call("GET", "/v2/site/compatibility/core", null).body();
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RefusingLicenseServer.java",
                String.valueOf(ports[4]), version).redirectErrorStream(true).start();
        stubUrl = "http://127.0.0.1:" + ports[4];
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
        if (server != null) {
            etx("stop").inheritIO().start().waitFor();
            if (!server.waitFor(30, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
        for (int i = 0; i < 3; i++) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                return;
            } catch (java.io.UncheckedIOException e) {
                Thread.sleep(1000);
            }
        }
    }

    private static ProcessBuilder etx(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.security.jgss/sun.security.krb5=ALL-UNNAMED", "-Detx.home=" + home,
                "-cp", System.getProperty("java.class.path"), "com.weldero.connectivity.etx.server.ServerMain"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir")));
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", cookie);
        if (body != null) {
            b.header("Content-Type", body.startsWith("{") ? "application/json" : "application/xml");
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> r, int status) throws Exception {
        assertEquals(r.body(), status, r.statusCode());
        return r.body().isEmpty() ? null : JSON.readTree(r.body());
    }

    private static void master(boolean on) throws Exception {
        json(call("PUT", "/v2/site/settings", "{\"localLicense\":true,\"licenseServer\":" + on + "}"), 200);
    }

    @Test
    public void madeUpKeyIsRefusedAndNothingIsLicensed() throws Exception {
        assertEquals(0, json(call("GET", "/v2/site/licensekeys", null), 200).size());
        String key = "<license><details><etxLicense><productName>ETX</productName><type>Premium</type><count>100</count>"
                + "</etxLicense></details><signature>QUJDRA==</signature></license>";
        assertEquals("The license signature is not valid.", json(call("POST", "/v2/site/licensekeys", key), 400).get("message").asText());
        assertEquals(0, json(call("GET", "/v2/site/licensekeys", null), 200).size());
    }

    @Test
    public void unlicensedMasterAnswersTheLicenceServerCalls() throws Exception {
        master(false);
        assertEquals("This server is not a license server.", json(call("GET", "/v2/licenseServer/stats", null), 400)
                .get("message").asText());
        master(true);
        JsonNode stats = json(call("GET", "/v2/licenseServer/stats", null), 200);
        assertEquals(0, stats.get("totalLicensesInstalled").asInt());
        assertEquals(0, stats.get("totalLicensesFree").asInt());
        JsonNode own = json(call("GET", "/v1/licenseServer", null), 200).get(0);
        assertEquals("Evaluation_Standard", own.get("licenseType").asText());
        assertEquals(0, own.get("available").asInt());
        assertEquals("Local", json(call("GET", "/v2/licenseServer/connectedsites", null), 200).get(0).get("host").asText());
        assertEquals("No data found for selected period.", call("GET", "/v2/licenseServer/usages", null).body());

        assertEquals("Local", json(call("POST", "/v2/licenseServer/Local", "{}"), 200).get("host").asText());
        assertEquals(2, json(call("GET", "/v2/licenseServer/stats", null), 200).get("totalClientSites").asInt());
        assertEquals("exceed available licenses", json(call("POST", "/v2/licenseServer/Local/allocate/1", "{}"), 400)
                .get("message").asText());
        assertEquals("Dynamic", json(call("POST", "/v2/licenseServer/Local/allocate/0", "{}"), 200).get("type").asText());
        json(call("DELETE", "/v2/licenseServer/Local", null), 200);
        assertEquals(1, json(call("GET", "/v2/licenseServer/stats", null), 200).get("totalClientSites").asInt());
        assertEquals("Invalid server URL x.", json(call("POST", "/v2/licenseServer/x", "{}"), 400).get("message").asText());
        assertEquals(403, HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v1/licenseServer/site1"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    public void clientModeReportsTheRefusalAndStaysUnlicensed() throws Exception {
        master(false);
        JsonNode error = json(call("PUT", "/v2/site/settings",
                "{\"localLicense\":false,\"remoteLicenseServerURL\":\"" + stubUrl + "\"}"), 400);
        assertEquals("The license server is not available: " + stubUrl, error.get("message").asText());
        JsonNode settings = json(call("GET", "/v2/site/settings", null), 200);
        assertTrue(settings.get("localLicense").asBoolean());
        assertTrue(settings.get("remoteLicenseServerURL").isNull());
        assertEquals(0, json(call("GET", "/v2/site/licensekeys", null), 200).size());
    }
}
