package com.weldero.connectivity.etx.core.daemons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts a server from a temporary home in a child JVM, as EtxCore schedules its daemons, and checks their effects:
 * the Mail daemon delivers queued e-mail to a GreenMail SMTP server on this machine, and Report writes hourly rows.
 */
public class DaemonsTest {

    private static final String PASSWORD = "Secret123";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static Path home;
    private static Process server;
    private static String base;
    private static String adminCookie;
    private static GreenMail smtp;

    @BeforeClass
    public static void setUp() throws Exception {
        int[] ports = new int[5];
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket s = new ServerSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        }
        smtp = new GreenMail(new ServerSetup(ports[4], "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        home = Files.createTempDirectory("etxdaemons");
        assertEquals(0, new ProcessBuilder("bash", "dist/make-home.sh", home.toString(), "--datastore-only")
                .inheritIO().start().waitFor());
        for (String arg : new String[] {"eulaAccepted=1", "dashboardHttpPort=" + ports[0], "adminHttpPort=" + ports[1],
                "dashboardHttpsPort=" + ports[2], "adminHttpsPort=" + ports[3]}) {
            assertEquals(0, etx("config", arg).inheritIO().start().waitFor());
        }
        assertEquals(0, etx("etxadmin", "setpasswd", "-p", PASSWORD).inheritIO().start().waitFor());
        Path out = home.resolve("start.out");
        server = etx("start").redirectErrorStream(true).redirectOutput(out.toFile()).start();
        for (int i = 0; !Files.readString(out).contains("ETX Server is ready"); i++) {
            if (i > 240 || !server.isAlive()) {
                fail("server did not start: " + Files.readString(out));
            }
            Thread.sleep(500);
        }
        // Daemons run their master-only work once this server has promoted itself to master.
        for (int i = 0; !Files.readString(out).contains("switching to master"); i++) {
            if (i > 60) {
                fail("server did not become master");
            }
            Thread.sleep(500);
        }
        base = "http://127.0.0.1:" + ports[0] + "/etx/api";
        adminCookie = signIn("etxadmin", PASSWORD);
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\",\"emailSettings\":{\"enableEmailServer\":true,"
                + "\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + ports[4] + ",\"smtpFrom\":\"etx@example.com\"}}", adminCookie), 200);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (server != null) {
            etx("stop").inheritIO().start().waitFor();
            if (!server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
        if (smtp != null) {
            smtp.stop();
        }
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static ProcessBuilder etx(String... args) {
        String jgss = "java.security.jgss/sun.security.";
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", jgss + "krb5=ALL-UNNAMED", "--add-exports", jgss + "krb5.internal=ALL-UNNAMED",
                "--add-exports", jgss + "krb5.internal.ccache=ALL-UNNAMED", "--add-exports", jgss + "jgss.krb5=ALL-UNNAMED",
                "-Detx.home=" + home, "-cp", System.getProperty("java.class.path"),
                "com.weldero.connectivity.etx.server.ServerMain"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir")));
    }

    private static HttpResponse<String> call(String method, String path, String body, String session) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", session);
        if (body != null) {
            b.header("Content-Type", "application/json");
        }
        return HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> r, int status) throws Exception {
        assertEquals(r.body(), status, r.statusCode());
        return JSON.readTree(r.body());
    }

    private static String signIn(String login, String password) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v2/users/login"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password)
                        .getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(r.body(), 200, r.statusCode());
        String c = r.headers().firstValue("Set-Cookie").orElseThrow();
        return c.substring(0, c.indexOf(';'));
    }

    @Test
    public void mailReachesSmtpServer() throws Exception {
        json(call("POST", "/v2/users", "{\"login\":\"user41\",\"name\":\"Full\",\"email\":\"u41@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}", adminCookie), 200);
        String cookie = signIn("user41", "pass41");
        String to = json(call("POST", "/v2/users", "{\"login\":\"user42\",\"name\":\"Mailed\",\"email\":\"u42@example.com\"}",
                adminCookie), 200).get("id").asText();
        assertEquals("1", call("POST", "/v2/messages/user/" + to, "{\"title\":\"Mail title\",\"body\":\"Mailed body\"}", cookie).body());
        assertTrue("no mail arrived", smtp.waitForIncomingEmail(20000, 1));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("u42@example.com", m.getAllRecipients()[0].toString());
        assertTrue(m.getSubject(), m.getSubject().contains("Mail title"));
    }

    /** Report, rescheduled through its undocumented flag to run in a few seconds, writes the hourly rows reports read. */
    @Test
    public void reportRunsOnScheduleFromSettings() throws Exception {
        String q = "/v2/reports/sessions/totals?where_from_date=" + LocalDate.now() + "&where_to_date=" + LocalDate.now().plusDays(1);
        assertFalse(call("GET", q, null, adminCookie).body().contains(",0"));
        String at = LocalTime.now().plusSeconds(3).withNano(0).toString();
        json(call("PUT", "/v2/site/settings", "{\"optionalSettings\":{\"server.ReportGenerationScheduleAt\":\"" + at + "\"}}",
                adminCookie), 200);
        for (int i = 0; !call("GET", q, null, adminCookie).body().contains(",0"); i++) {
            if (i > 30) {
                fail("no report rows after the scheduled run at " + at);
            }
            Thread.sleep(500);
        }
    }
}
