/*
 * setUp starts the first server, switches it to USERN and adds user61 with an email address, then
 * runs `datastore backup` into its home. It extracts etxdata.dump with tar and starts `util mask`
 * on it in the background, so masking runs alongside the other test. restoredHomeHoldsTheData
 * restores into the second home, which setUp never starts. maskHidesUsers waits for the mask
 * process and reads its gzip output. tearDown stops both servers.
 */
package com.weldero.connectivity.etx.ds;

import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.weldero.connectivity.etx.TestServer;

/** `datastore backup` of a running server, `datastore restore` into a fresh home, and `util mask` of the dump. */
public class BackupTest {

    private static TestServer srv;
    private static TestServer fresh;
    private static Path backup;
    /** `util mask` of the backup's dump, run while the restore test runs. */
    private static Process mask;

    @BeforeClass
    public static void setUp() throws Exception {
        srv = new TestServer("etxbackup", 0);
        // Created but not started, so its home can receive the restore.
        fresh = new TestServer("etxrestore", 0);
        srv.start();
        String cookie = srv.signIn("etxadmin", PASSWORD);
        json(call("PUT", "/v2/site/settings", "{\"authType\":\"USERN\"}", cookie), 200);
        json(call("POST", "/v2/users", "{\"login\":\"user61\",\"name\":\"Dora\",\"email\":\"dora61@example.org\","
                + "\"role\":{\"name\":\"Administrator Full Access\"}}", cookie), 200);
        backup = srv.home.resolve("backup.tgz");
        assertTrue(run(srv, "datastore", "backup", backup.toString()).contains("backup created successfully"));
        // Extracts only the etxdata.dump member into the first home, and tar must exit 0.
        assertEquals(0, new ProcessBuilder("tar", "xzf", backup.toString(), "-C", srv.home.toString(), "etxdata.dump")
                .start().waitFor());
        // Output and errors go to mask.out. maskHidesUsers uses that file as its failure message.
        mask = srv.etx("util", "mask", srv.home.resolve("etxdata.dump").toString(),
                srv.home.resolve("masked.sql.gz").toString()).redirectErrorStream(true)
                .redirectOutput(srv.home.resolve("mask.out").toFile()).start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (srv != null) {
            srv.stop();
        }
        if (fresh != null) {
            fresh.stop();
        }
    }

    private static HttpResponse<String> call(String method, String path, String body, String cookie) throws Exception {
        return srv.call(method, path, body, cookie);
    }

    private static String run(TestServer s, String... args) throws Exception {
        return run(0, s, args);
    }

    /**
     * Reads all output before waitFor, so the child cannot block on a full pipe. On a wrong exit
     * code, the output becomes the failure message.
     */
    private static String run(int exit, TestServer s, String... args) throws Exception {
        Process p = s.etx(args).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, exit, p.waitFor());
        return out;
    }

    @Test
    public void restoredHomeHoldsTheData() throws Exception {
        run(fresh, "datastore", "restore", backup.toString());
        fresh.start();
        // user61 signs in with pass61 only if both the user and the USERN setting came through the
        // restore.
        fresh.signIn("user61", "pass61");
        // A restore into a home whose server is running exits 1 with this message.
        assertTrue(run(1, fresh, "datastore", "restore", backup.toString()).contains("ETX Server is running"));
    }

    @Test
    public void maskHidesUsers() throws Exception {
        assertEquals(Files.readString(srv.home.resolve("mask.out")), 0, mask.waitFor());
        Path masked = srv.home.resolve("masked.sql.gz");
        String sql;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(masked))) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The masked dump still creates the users table but no longer contains user61's email.
        assertTrue(sql.contains("CREATE TABLE public.users"));
        assertFalse(sql.contains("dora61@example.org"));
    }
}
