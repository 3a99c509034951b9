package com.weldero.connectivity.etx.core.daemons;

import static com.weldero.connectivity.etx.TestServer.HTTP;
import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.weldero.connectivity.etx.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts a server from a temporary home in a child JVM, as EtxCore schedules its daemons, and checks their effects:
 * the Mail daemon delivers queued e-mail to a GreenMail SMTP server on this machine, and Report writes hourly rows.
 */
public class DaemonsTest {

    private static TestServer srv;
    private static String adminCookie;
    private static GreenMail smtp;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxdaemons", 1);
        smtp = new GreenMail(new ServerSetup(srv.ports[4], "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Path out = srv.start();
        // Daemons run their master-only work once this server has promoted itself to master.
        for (int i = 0; !Files.readString(out).contains("switching to master"); i++) {
            if (i > 60) {
                fail("server did not become master");
            }
            Thread.sleep(500);
        }
        adminCookie = srv.signIn("etxadmin", PASSWORD);
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\",\"emailSettings\":{\"enableEmailServer\":true,"
                + "\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + srv.ports[4] + ",\"smtpFrom\":\"etx@example.com\"}}", adminCookie), 200);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (srv != null) {
            srv.stop();
        }
        if (smtp != null) {
            smtp.stop();
        }
    }

    private static HttpResponse<String> call(String method, String path, String body, String session) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(srv.base + path)).header("Cookie", session);
        if (body != null) {
            b.header("Content-Type", "application/json");
        }
        return HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void mailReachesSmtpServer() throws Exception {
        json(call("POST", "/v2/users", "{\"login\":\"user41\",\"name\":\"Full\",\"email\":\"u41@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}", adminCookie), 200);
        String cookie = srv.signIn("user41", "pass41");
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
