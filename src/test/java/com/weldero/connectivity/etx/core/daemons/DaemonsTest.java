package com.weldero.connectivity.etx.core.daemons;

import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.weldero.connectivity.etx.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts a server from a temporary home in a child JVM, as EtxCore schedules its daemons, and checks their effects:
 * Mail delivers queued e-mail to a GreenMail SMTP server on this machine, Report writes hourly rows, Notification
 * warns the administrators, DbMaintenance, MessageCleaner and UsersManager clean up. The server runs in a time zone
 * whose midnight comes soon after its start, since MessageCleaner and UsersManager run at fixed times after midnight.
 */
public class DaemonsTest {

    private static TestServer srv;
    private static String adminCookie;
    private static GreenMail smtp;
    private static String adminCookie43;
    private static String id43;
    private static ZoneOffset zone;
    private static Instant midnight;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxdaemons", 2);
        smtp = new GreenMail(new ServerSetup(srv.ports[4], "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // A whole-minute offset whose local midnight comes 50 to 110 seconds after the start, after the set-up below.
        long mid = (Instant.now().getEpochSecond() + 110) / 60 * 60;
        int offset = (int) -(mid % 86400);
        zone = ZoneOffset.ofTotalSeconds(offset < -43200 ? offset + 86400 : offset);
        midnight = Instant.ofEpochSecond(mid);
        srv.startWith("-Duser.timezone=GMT" + (offset == 0 ? "" : zone.getId()));
        srv.awaitMaster();
        adminCookie = srv.signIn("etxadmin", PASSWORD);
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\",\"emailSettings\":{\"enableEmailServer\":true,"
                + "\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + srv.ports[4] + ",\"smtpFrom\":\"etx@example.com\"},"
                + "\"disableAfterInactivity\":true,\"messagesAdmin\":{\"messageExpires\":true,\"serverCpuUsage\":true,"
                + "\"serverCpuUsageLimit\":0,\"serverCpuUsageDuration\":1,\"serverFreeMemory\":true,"
                + "\"serverFreeMemoryBelowMB\":100000000,\"serverFreeSpace\":true,\"serverFreeSpaceBelowGB\":1000000},"
                // Report runs hourly at minute 0, so at the server's midnight too, unless moved.
                + "\"optionalSettings\":{\"server.ReportGenerationScheduleAt\":\"*:30\"}}", adminCookie), 200);
        id43 = json(call("POST", "/v2/users", "{\"login\":\"user43\",\"name\":\"Warned\",\"email\":\"u43@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}", adminCookie), 200)
                .get("id").asText();
        adminCookie43 = srv.signIn("user43", "pass43");
        String idle = json(call("POST", "/v2/users", "{\"login\":\"user44\",\"name\":\"Idle\"}", adminCookie), 200).get("id").asText();
        assertEquals("1", call("POST", "/v2/messages/user/" + idle, "{\"title\":\"Old message\",\"body\":\"Old\"}", adminCookie43).body());
        assertEquals(1, sql("UPDATE users SET created = created - interval '100 days' WHERE login_name = 'user44'"));
        assertEquals(1, sql("UPDATE message SET time_sent = time_sent - interval '40 days' WHERE title = 'Old message'"));
        assertTrue("set-up ended after the server's midnight", Instant.now().isBefore(midnight));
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
        return srv.call(method, path, body, session);
    }

    /** Runs an update, or a count query, on the server's datastore. */
    private static long sql(String statement) throws Exception {
        try (Connection c = srv.datastore()) {
            if (!statement.startsWith("SELECT")) {
                return c.createStatement().executeUpdate(statement);
            }
            ResultSet r = c.createStatement().executeQuery(statement);
            r.next();
            return r.getLong(1);
        }
    }

    private static void await(String what, int seconds, Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            if (i > seconds * 2) {
                fail(what);
            }
            Thread.sleep(500);
        }
    }

    private static boolean mailed(String to, String subject) throws Exception {
        for (MimeMessage m : smtp.getReceivedMessages()) {
            if (to.equals(m.getAllRecipients()[0].toString()) && m.getSubject().contains(subject)) {
                return true;
            }
        }
        return false;
    }

    /** Sets an undocumented schedule flag to a few seconds from now on the server's clock. */
    private static String scheduleSoon(String flag) throws Exception {
        String at = LocalTime.now(zone).plusSeconds(3).withNano(0).toString();
        json(call("PUT", "/v2/site/settings", "{\"optionalSettings\":{\"" + flag + "\":\"" + at + "\"}}", adminCookie), 200);
        return at;
    }

    @Test
    public void mailReachesSmtpServer() throws Exception {
        json(call("POST", "/v2/users", "{\"login\":\"user41\",\"name\":\"Full\",\"email\":\"u41@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"},\"userSettings\":{\"accessRestApi\":true}}", adminCookie), 200);
        String cookie = srv.signIn("user41", "pass41");
        String to = json(call("POST", "/v2/users", "{\"login\":\"user42\",\"name\":\"Mailed\",\"email\":\"u42@example.com\"}",
                adminCookie), 200).get("id").asText();
        assertEquals("1", call("POST", "/v2/messages/user/" + to, "{\"title\":\"Mail title\",\"body\":\"Mailed body\"}", cookie).body());
        await("no mail arrived", 20, () -> mailed("u42@example.com", "Mail title"));
    }

    /** Mail to an SMTP port nobody listens on stays queued, and goes once the settings point at the SMTP server again. */
    @Test
    public void failedMailStaysQueued() throws Exception {
        json(call("PUT", "/v2/site/settings", "{\"emailSettings\":{\"smtpPort\":" + srv.ports[5] + "}}", adminCookie), 200);
        assertEquals("1", call("POST", "/v2/messages/user/" + id43, "{\"title\":\"Queued title\",\"body\":\"Later\"}", adminCookie43).body());
        Thread.sleep(3000);
        assertFalse(mailed("u43@example.com", "Queued title"));
        assertEquals(1, sql("SELECT count(*) FROM mail_message WHERE state IS NULL AND message LIKE '%Queued title%'"));
        json(call("PUT", "/v2/site/settings", "{\"emailSettings\":{\"smtpPort\":" + srv.ports[4] + "}}", adminCookie), 200);
        await("queued mail not sent", 20, () -> mailed("u43@example.com", "Queued title"));
    }

    /** Notification turns the low thresholds of the site settings into messages and mail to the administrators. */
    @Test
    public void notificationsWarnAdministrators() throws Exception {
        for (String title : new String[] {"High CPU usage on", "Low memory on", "Low disk space on"}) {
            await("no notification " + title, 120, () -> call("GET", "/v2/messages", null, adminCookie43).body().contains(title)
                    && mailed("u43@example.com", title));
        }
    }

    /** DbMaintenance, rescheduled through its undocumented flag, removes activity-log rows past the retention days. */
    @Test
    public void dbMaintenanceRemovesOldActivityLog() throws Exception {
        sql("INSERT INTO log_data_server (type, message, date_time) VALUES ('test', 'Old entry', now() - interval '100 days')");
        String at = scheduleSoon("server.CleanupActivityLogScheduleAt");
        await("old activity log kept after " + at, 15, () -> sql("SELECT count(*) FROM log_data_server WHERE message = 'Old entry'") == 0);
    }

    /** MessageCleaner (00:00:01) removes expired messages and UsersManager (00:00:05) disables inactive users. */
    @Test
    public void cleanersRunAfterMidnight() throws Exception {
        int left = (int) (midnight.getEpochSecond() - Instant.now().getEpochSecond()) + 20;
        await("old message kept", left, () -> sql("SELECT count(*) FROM message WHERE title = 'Old message'") == 0);
        await("inactive user left enabled", 10, () -> sql("SELECT count(*) FROM users WHERE login_name = 'user44' AND disabled = '1'") == 1);
    }

    /** Report, rescheduled through its undocumented flag to run in a few seconds, writes the hourly rows reports read. */
    @Test
    public void reportRunsOnScheduleFromSettings() throws Exception {
        String q = "/v2/reports/sessions/totals?where_from_date=" + LocalDate.now() + "&where_to_date=" + LocalDate.now().plusDays(1);
        assertFalse(call("GET", q, null, adminCookie).body().contains(",0"));
        String at = scheduleSoon("server.ReportGenerationScheduleAt");
        for (int i = 0; !call("GET", q, null, adminCookie).body().contains(",0"); i++) {
            if (i > 30) {
                fail("no report rows after the scheduled run at " + at);
            }
            Thread.sleep(500);
        }
    }
}
