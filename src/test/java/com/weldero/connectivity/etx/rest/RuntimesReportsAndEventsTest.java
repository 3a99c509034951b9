package com.weldero.connectivity.etx.rest;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.JSON;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldero.connectivity.etx.TestServer;

/**
 * Starts a server from a temporary home in a child JVM and drives, over HTTP, runtimes and packages, reports, named
 * lists, the events stream and the swagger listing.
 */
public class RuntimesReportsAndEventsTest {

    private static TestServer srv;
    private static String adminCookie;
    /** A session of user32, an "Administrator Full Access" user: the built-in role lacks some grants. */
    private static String cookie;
    private static String userId;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxrest2", 0);
        // A runtime with no proxy API level is left out of the first import, and the other runtimes still go in.
        Path props = Files.move(standinRuntime("12.5.0.0"), srv.home.resolve("data/runtimes/12.5.0.0")).resolve("runtime.properties");
        // Only an exact PROXYAPILEVEL=0 line ending in a newline is removed, and the file is
        // rewritten before srv.start.
        Files.writeString(props, Files.readString(props).replace("PROXYAPILEVEL=0\n", ""));
        srv.start();
        adminCookie = srv.signIn("etxadmin", PASSWORD);
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\"}", adminCookie), 200);
        userId = json(call("POST", "/v2/users", "{\"login\":\"user32\",\"name\":\"Full\",\"email\":\"u32@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}", adminCookie), 200)
                .get("id").asText();
        cookie = srv.signIn("user32", "pass32");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (srv != null) {
            srv.stop();
        }
    }

    /**
     * The session rides in the Cookie header, Content-Type follows the body's first character, and
     * a null body is sent empty.
     */
    private static HttpRequest.Builder request(String method, String path, String body, String session) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(srv.base + path)).header("Cookie", session);
        if (body != null) {
            b.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        }
        return b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    }

    private static HttpResponse<String> call(String method, String path, String body, String session) throws Exception {
        return HTTP.send(request(method, path, body, session).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> user(String method, String path, String body) throws Exception {
        return call(method, path, body, cookie);
    }

    /** A runtime folder of the given version, as dist/standin-packages.sh writes it into a scratch folder of the home. */
    private static Path standinRuntime(String version) throws Exception {
        Path dir = Files.createTempDirectory(srv.home, "rt");
        assertEquals(0, new ProcessBuilder("bash", "dist/standin-packages.sh", dir.toString(), version).inheritIO().start()
                .waitFor());
        return dir.resolve("data/runtimes/" + version);
    }

    /** A runtime zip of the given version, holding the files of its stand-in runtime folder. */
    private static byte[] runtimeZip(String version) throws Exception {
        // Files.list is not recursive, so only the folder's top-level files go in, each at the zip
        // root under its bare name; the zip closes before toByteArray so its central directory is
        // already written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(standinRuntime(version))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                zip.putNextEntry(new ZipEntry(f.getFileName().toString()));
                zip.write(Files.readAllBytes(f));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void runtimesAndPackages() throws Exception {
        JsonNode list = json(user("GET", "/v2/runtime", null), 200);
        assertEquals(Arrays.asList("12.5.0.1"), list.findValuesAsText("runtime_version"));
        assertTrue(list.get(0).get("default").asBoolean());
        assertEquals("12.5.0.1", json(user("GET", "/v2/runtime/default", null), 200).get("runtime_version").asText());
        assertEquals("etxc-12.5.0.1", json(user("GET", "/v1/runtime/package/gui/12.5.0.1", null), 200)
                .get("client_package_id").asText());
        assertEquals(Arrays.asList("etxc-12.5.0.1-linux-x64.zip", "etxproxy-12.5.0.1-linux-x64.zip"),
                Arrays.asList(JSON.treeToValue(json(user("GET", "/v1/packages", null), 200), String[].class)));

        // The multipart body is built by hand: one zipfile part with its headers, the raw zip
        // bytes, then the closing boundary with trailing dashes.
        String boundary = "rt2boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"zipfile\"; filename=\"rt.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(runtimeZip("12.5.0.2"));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> added = HTTP.send(HttpRequest.newBuilder(URI.create(srv.base + "/v2/runtime/add?makeDefault=false"))
                .header("Cookie", cookie).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("12.5.0.2", json(added, 200).get("runtime_version").asText());
        assertTrue(Files.exists(srv.home.resolve("data/runtimes/12.5.0.2/runtime.properties")));
        assertEquals(Arrays.asList("12.5.0.1", "12.5.0.2"), json(user("GET", "/v2/runtime", null), 200)
                .findValuesAsText("runtime_version"));

        json(user("POST", "/v2/runtime/default/12.5.0.2", null), 200);
        assertEquals("12.5.0.2", json(user("GET", "/v2/runtime/default", null), 200).get("runtime_version").asText());
        // Disabling answers the runtime with enabled false, an unknown state is refused with 400,
        // and after deletion the runtime is answered 404 with a readable message.
        assertFalse(json(user("POST", "/v2/runtime/12.5.0.1?state=disable", null), 200).get("enabled").asBoolean());
        assertEquals(400, user("POST", "/v2/runtime/12.5.0.1?state=bogus", null).statusCode());
        assertEquals(200, user("DELETE", "/v2/runtime/12.5.0.1", null).statusCode());
        assertEquals("The Runtime 12.5.0.1 does not exist!", json(user("GET", "/v2/runtime/12.5.0.1", null), 404)
                .get("message").asText());
    }

    @Test
    public void reports() throws Exception {
        // Without from, the raw report answers a plain-text error, and an empty period a plain
        // notice; both are compared after trim.
        assertEquals("ERROR: 'from' parameter format should be yyyy-MM-dd", user("GET", "/v1/reports/raw", null).body().trim());
        assertEquals("No data found for selected period.",
                user("GET", "/v1/reports/raw?from=2020-01-01&to=2020-01-02", null).body().trim());
        // Writes one archived session of user32 on 2020-03-02 from 10:00 to 11:00, 3600 seconds
        // active with one license, under an id from uuid_generate_etx.
        try (Connection c = srv.datastore();
                PreparedStatement s = c.prepareStatement("INSERT INTO session_event_archive (xsessionid, userid, username, "
                        + "state, action, timestart, timeend, timesessionstart, timesessionend, totalactive, licenses) VALUES "
                        + "(uuid_generate_etx(), ?::uuid, 'user32', 'Active', 'Start', '2020-03-02 10:00', '2020-03-02 11:00', "
                        + "'2020-03-02 10:00', '2020-03-02 11:00', 3600, 1)")) {
            s.setString(1, userId);
            s.executeUpdate();
        }
        // The expected line from UserId on; SessionId and ProfileId come before it and the session
        // id is generated, so only the tail of raw[1] is compared.
        String row = "," + userId + ",user32,Active,0,Start,2020-03-02 10:00:00,2020-03-02 11:00:00,,2020-03-02 10:00:00,"
                + "2020-03-02 11:00:00,,3600,0,0,1";
        String[] raw = user("GET", "/v1/reports/raw?from=2020-03-01&to=2020-03-03", null).body().trim().split("\n");
        assertTrue(raw[0].startsWith("SessionId,ProfileId,UserId,UserName,State"));
        assertTrue(raw[1], raw[1].endsWith(row));
        // suppressHeader=true leaves one line, the single session inserted for this period.
        String[] noHeader = user("GET", "/v1/reports/raw?from=2020-03-01&to=2020-03-03&suppressHeader=true", null).body()
                .trim().split("\n");
        assertEquals(1, noHeader.length);
        assertTrue(user("GET", "/v2/reports/sessions?where_user_id=" + userId + "&where_from_date=2020-03-01"
                + "&where_to_date=2020-03-03", null).body().contains(row));
        // Totals start with a header row and the first period of the range; with Month frequency
        // and a start of 2020-04-01 that period is 2020-04-01.
        assertTrue(user("GET", "/v2/reports/sessions/totals?where_frequency=Day&where_from_date=2020-03-01"
                + "&where_to_date=2020-03-03", null).body().startsWith("Date (UTC 0:00),sessions\n2020-03-01 00:00,"));
        assertTrue(user("GET", "/v2/reports/sessions/totals?where_frequency=Month&where_from_date=2020-04-01"
                + "&where_to_date=2020-04-03", null).body().startsWith("Date (UTC 0:00),sessions\n2020-04-01 00:00,"));
    }

    @Test
    public void namedLists() throws Exception {
        // Exactly these two list names, in this order; each entry of a named list is itself a JSON
        // string that needs a second parse, here giving display 1024x768.
        assertEquals(Arrays.asList("global.profileicons", "global.screenresolutions"),
                Arrays.asList(JSON.treeToValue(json(user("GET", "/v1/namedlists", null), 200), String[].class)));
        JsonNode res = json(user("GET", "/v1/namedlists/global.screenresolutions", null), 200);
        assertEquals("1024x768", JSON.readTree(res.get(0).asText()).get("display").asText());
    }

    @Test
    public void events() throws Exception {
        // Stream lines are read on another thread and queued, so the test can wait on them with
        // timeouts.
        BlockingQueue<String> sse = new LinkedBlockingQueue<>();
        HTTP.sendAsync(request("GET", "/v1/events", null, cookie).header("Accept", "text/event-stream").build(),
                HttpResponse.BodyHandlers.ofLines()).thenAcceptAsync(stream -> stream.body().forEach(sse::add));
        String profile = "1e8dc82a-596f-623c-8bc5-a00500000001";
        HttpResponse<String> posted = null;
        String line = null;
        // Posts the event again every 250 ms, at most 20 times, since the stream may not be
        // listening when the first one is sent; any arriving line ends the loop, including one of
        // another kind.
        for (int i = 0; i < 20 && line == null; i++) {
            posted = user("POST", "/v1/events/user32/" + profile, "type=LauncherStartLaunch&data=hello");
            line = sse.poll(250, TimeUnit.MILLISECONDS);
        }
        assertEquals("OK", posted.body());
        // events of other kinds for this user may come first
        String name = line;
        // name keeps the line before the current one, so when the data line with the event type
        // arrives, name holds its event header.
        while (!line.contains("LauncherStartLaunch")) {
            name = line;
            line = sse.poll(10, TimeUnit.SECONDS);
            assertNotNull("the stream ended before the event", line);
        }
        assertEquals("event: message-to-client", name);
        assertTrue(line, line.startsWith("data: "));
        // Drops the six characters of "data: "; eventData is itself a JSON string and is parsed a
        // second time.
        JsonNode event = JSON.readTree(line.substring(6));
        assertEquals("LauncherStartLaunch", event.get("type").asText());
        assertEquals(profile, event.get("entityId").asText());
        assertEquals("hello", JSON.readTree(event.get("eventData").asText()).get("data").asText());
        // the stream stays open for the next event
        user("POST", "/v1/events/user32/" + profile, "type=LauncherStartLaunch&data=again");
        while (!line.contains("again")) {
            line = sse.poll(10, TimeUnit.SECONDS);
            assertNotNull("the stream ended before the next event", line);
        }
        // A profile part that is not an id is refused with 400.
        assertEquals(400, user("POST", "/v1/events/user32/notanid", "type=LauncherStartLaunch").statusCode());
    }

    @Test
    public void swaggerListing() throws Exception {
        // Without a session the listing is refused with 403; user32's listing has the runtime add
        // path and the profile POST, while etxadmin's lacks that POST and /v2/messages.
        assertEquals(403, HTTP.send(HttpRequest.newBuilder(URI.create(srv.base + "/swagger.json")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        JsonNode full = json(user("GET", "/swagger.json", null), 200);
        assertEquals("2.0", full.get("swagger").asText());
        assertTrue(full.get("paths").has("/v2/runtime/add"));
        assertTrue(full.get("paths").get("/v2/profiles").has("post"));
        JsonNode admin = json(call("GET", "/swagger.json", null, adminCookie), 200);
        assertFalse(admin.get("paths").get("/v2/profiles").has("post"));
        assertFalse(admin.get("paths").has("/v2/messages"));
    }
}
