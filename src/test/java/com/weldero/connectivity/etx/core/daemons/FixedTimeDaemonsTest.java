/*
 * Checks the two daemons that run at a fixed daily time by giving each one its own server. A test
 * prepares the files the daemon acts on, then startBefore launches the server in a GMT offset
 * whose local daemon time falls just after the start. waitFor then polls for the effect and fails
 * once the clock is 20 s past that moment. The server is stopped in finally even when set-up or
 * waiting fails.
 */
package com.weldero.connectivity.etx.core.daemons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.Test;

import com.weldero.connectivity.etx.TestServer;

/**
 * DatastoreCleaner (00:10) and DiskspaceManager (00:30) run at daily times fixed in their constructors. Each server
 * starts in a time zone whose daemon time comes soon after the start, so the daemon runs as EtxCore schedules it.
 */
public class FixedTimeDaemonsTest {

    /** Starts the server in the zone where secondOfDay comes 60-120 s from now; returns that moment (epoch seconds). */
    private static long startBefore(TestServer srv, int secondOfDay) throws Exception {
        // Rounds now+90 down to a whole minute. For example, now = 1000 gives 1090 / 60 * 60 =
        // 1080.
        long at = (Instant.now().getEpochSecond() + 90) / 60 * 60;
        // Chooses the offset that makes local time at `at` equal secondOfDay, kept in [-43200,
        // 43200). For example, at % 86400 = 79980 and 600 give (600 - 79980 + 129600) % 86400 -
        // 43200 = 7020, and 79980 + 7020 = 87000, which is 600 mod 86400.
        int offset = (int) ((secondOfDay - at % 86400 + 86400 + 43200) % 86400 - 43200);
        // A zero offset passes plain "GMT". Otherwise the id is appended, so 7020 gives
        // "GMT+01:57".
        srv.startWith("-Duser.timezone=GMT" + (offset == 0 ? "" : ZoneOffset.ofTotalSeconds(offset).getId()));
        // Fails if the start took so long that the daemon's time has already passed.
        assertTrue("server started after the daemon's time", Instant.now().isBefore(Instant.ofEpochSecond(at)));
        return at;
    }

    /**
     * Checks every 500 ms and fails once the clock is more than 20 s past at.
     */
    private static void waitFor(long at, String what, java.util.function.BooleanSupplier done) throws Exception {
        while (!done.getAsBoolean()) {
            if (Instant.now().getEpochSecond() > at + 20) {
                fail(what);
            }
            Thread.sleep(500);
        }
    }

    @Test
    public void datastoreCleanerRemovesScreenshotsOfGoneSessionsAtTenPastMidnight() throws Exception {
        TestServer srv = new TestServer("etxdscleaner", 0);
        try {
            // A random UUID gives a session directory that no running session owns.
            Path shots = srv.home.resolve("data/screenshots/xsession_" + UUID.randomUUID());
            Files.createDirectories(shots);
            Files.writeString(shots.resolve("small.png"), "png");
            // 600 s is 00:10 on the server's clock.
            long at = startBefore(srv, 600);
            waitFor(at, "screenshots of a gone session not removed at 00:10 server time", () -> !Files.exists(shots));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void diskspaceManagerZipsOldAccessLogsAtHalfPastMidnight() throws Exception {
        TestServer srv = new TestServer("etxdiskspace", 0);
        try {
            // Access logging and compression are set with the etx command before the server
            // starts.
            for (String arg : new String[] {"accessLogEnable=1", "accessLogCompress=1"}) {
                assertEquals(0, srv.etx("config", arg).inheritIO().start().waitFor());
            }
            // The file name carries the date of three days ago in yyyy_MM_dd.
            Path log = srv.home.resolve("logs/access-" + LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy_MM_dd"))
                    + ".log");
            Files.createDirectories(log.getParent());
            Files.writeString(log, "GET /\n");
            // 1800 s is 00:30 on the server's clock.
            long at = startBefore(srv, 1800);
            Path zip = Path.of(log + ".zip");
            // Done only once the zip exists and the original log is gone.
            waitFor(at, "access log not zipped at 00:30 server time", () -> Files.exists(zip) && !Files.exists(log));
        } finally {
            srv.stop();
        }
    }
}
