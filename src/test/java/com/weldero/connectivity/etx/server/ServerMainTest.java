/*
 * Runs the etxsvr command line end to end against one temporary home that all tests share. setUp
 * builds the home with dist/make-home.sh, then writes free ports and other settings through the
 * config command. Each command runs in a fresh JVM: etxsvr uses command() to build the java call,
 * waits for it, and captures its exit code and output in a Run. HTTP checks go through get, status
 * and read against httpPort. Settings written by one test stay in the home for later tests, and
 * tearDown stops any server that is still running before deleting the home.
 */
package com.weldero.connectivity.etx.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the command line (ServerMain) end to end on a temporary home, each command in its own JVM as etxsvr does. */
public class ServerMainTest {

    /**
     * Created once in setUp and deleted with everything under it in tearDown.
     */
    private static Path home;
    /**
     * The dashboard HTTP port that setUp writes to the home; every get() request targets it.
     */
    private static int httpPort;
    /**
     * Set only by startServeAndStop; stays null when that test does not run, so tearDown checks
     * for null.
     */
    private static Process server;

    /** A finished command: its exit code and what it printed. */
    private static class Run {
        /**
         * Exit code returned by Process.waitFor.
         */
        int rc;
        String out;
        String err;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("etxhome");
        assertEquals(0, new ProcessBuilder("bash", "dist/make-home.sh", home.toString(), "--datastore-only").inheritIO().start().waitFor());
        // The four sockets are all open at the same moment, so the four ports differ from each
        // other.
        int[] ports = freePorts(4);
        httpPort = ports[0];
        String[] settings = {"eulaAccepted=1", "dashboardHttpPort=" + ports[0], "dashboardHttpsPort=" + ports[1],
                "adminHttpPort=" + ports[2], "adminHttpsPort=" + ports[3]};
        // Each setting is a separate config command, and the assert message names the setting that
        // failed.
        for (String setting : settings) {
            assertEquals(setting, 0, etxsvr("config", setting).rc);
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (server != null && server.isAlive()) {
            // Tries a normal fast stop first; the forcible kill covers a launcher that is still
            // alive afterwards.
            etxsvr("stop", "--fast");
            server.destroyForcibly();
        }
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order puts children before their parent directories, because File.delete
            // cannot remove a directory that is not empty.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Started as a user starts it, by the home's bin/etxsvr, which gives the JVM the heap size of maxJavaHeapSize. */
    @Test
    public void startServeAndStop() throws Exception {
        // Checked later by finding -Xmx768m among the launcher process's arguments.
        assertEquals(0, etxsvr("config", "maxJavaHeapSize=768").rc);
        // the launcher runs the classes in lib/java: here one jar that names this test's class path
        Files.copy(Path.of("dist/bin/etxsvr"), home.resolve("bin/etxsvr"), StandardCopyOption.COPY_ATTRIBUTES);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Class-Path entries are separated by spaces and must be URLs; toURI makes them absolute,
        // and existing directories get the trailing slash that marks them as directories.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Arrays.stream(System.getProperty("java.class.path")
                .split(File.pathSeparator)).map(p -> new File(p).toURI().toString()).collect(Collectors.joining(" ")));
        // The jar holds only the manifest, and closing it writes the manifest.
        new JarOutputStream(Files.newOutputStream(home.resolve("lib/java/classpath.jar")), manifest).close();
        // a home without client launcher updates
        Files.move(home.resolve("data/clientlaunchers/updates"), home.resolve("launcher-updates"));
        // stdout and stderr are merged into logs/start.out so startup failures can be read there.
        server = new ProcessBuilder(home.resolve("bin/etxsvr").toString(), "start").redirectErrorStream(true)
                .redirectOutput(home.resolve("logs/start.out").toFile()).start();
        // the first start creates the datastore; until the core is ready the API answers 503 (service mode)
        long deadline = System.currentTimeMillis() + 60_000;
        HttpURLConnection open = get("/etx/api/v2/site/compatibility/api");
        // status returns -1 while nothing listens on the port yet, so refused connections also
        // keep the loop going.
        while (status(open) != 200) {
            // Fails at once if the launcher exits, instead of waiting for the deadline.
            assertTrue("the server ended before it was ready", server.isAlive());
            if (System.currentTimeMillis() > deadline) {
                fail("the server is not ready after 60 s");
            }
            Thread.sleep(500);
            // A new connection each round, because an HttpURLConnection sends only one request.
            open = get("/etx/api/v2/site/compatibility/api");
        }
        // Reads the body of the connection that answered 200.
        assertEquals("1.01", read(open.getInputStream()));
        // With the updates folder moved out of data, the reported launcher version is 0.0.0.0.
        assertEquals("0.0.0.0", read(get("/etx/api/v2/site/compatibility/launcherversion").getInputStream()));
        assertTrue(Arrays.asList(server.info().arguments().orElseThrow()).contains("-Xmx768m"));
        assertTrue(Files.isDirectory(home.resolve("data/etxdata")));

        HttpURLConnection refused = get("/etx/api/v2/users");
        // A request without credentials is rejected with 403.
        assertEquals(403, refused.getResponseCode());
        // On an error status getInputStream throws, so the body is read from the error stream.
        assertEquals("Forbidden.", read(refused.getErrorStream()));

        Path etxdbPid = home.resolve("data/etxdata/postmaster.pid");
        // The first line of the pid file is parsed as the database process id; it must be read
        // before stop removes the server.
        long etxdb = Long.parseLong(Files.readAllLines(etxdbPid).get(0).trim());
        Run stop = etxsvr("stop");
        assertEquals(stop.err, 0, stop.rc);
        assertTrue(stop.out, stop.out.contains("Exceed TurboX Server has been stopped."));
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        // stop returns once etxdb has begun its shutdown; the process ends right after
        ProcessHandle.of(etxdb).ifPresent(p -> p.onExit().orTimeout(10, TimeUnit.SECONDS).join());
        // A second stop on a stopped server reports that it is not running.
        assertTrue(etxsvr("stop").out.contains("Exceed TurboX Server is not running."));
    }

    @Test
    public void configSetsAndShowsASetting() throws Exception {
        assertEquals(0, etxsvr("config", "accessLogRetainDays=7").rc);
        // Giving a name without '=' prints the stored name=value pair.
        assertEquals("accessLogRetainDays=7", etxsvr("config", "accessLogRetainDays").out.trim());
        Run unknown = etxsvr("config", "noSuchSetting=1");
        assertEquals(1, unknown.rc);
        // Errors go to stderr with exit code 1.
        assertEquals("ERROR: Unknown server configuration setting 'noSuchSetting'.", unknown.err.trim());
        Run invalid = etxsvr("config", "adminHttpPort=http");
        assertEquals(1, invalid.rc);
        assertEquals("ERROR: Invalid value 'http' for server setting 'adminHttpPort'.", invalid.err.trim());
    }

    @Test
    public void builtinAdminAccount() throws Exception {
        Run shortPassword = etxsvr("etxadmin", "setpasswd", "-p", "short");
        assertEquals(1, shortPassword.rc);
        assertEquals("ERROR: Password must be minimum 8 characters.", shortPassword.err.trim());
        // "long enough" is 11 characters, which passes the 8-character minimum.
        assertEquals(0, etxsvr("etxadmin", "setpasswd", "-p", "long enough").rc);
        assertEquals(0, etxsvr("etxadmin", "disable").rc);
        assertEquals("The built-in ETX Server administration account is disabled.", etxsvr("etxadmin", "status").out.trim());
    }

    @Test
    public void helpAndBadArguments() throws Exception {
        Run help = etxsvr("help");
        assertEquals(0, help.rc);
        assertTrue(help.out.startsWith("Usage: etxsvr COMMAND"));
        Run gencert = etxsvr("gencert", "-x");
        assertEquals(1, gencert.rc);
        // An unknown option prints the same usage text to stdout as help, but exits with 1.
        assertEquals(help.out, gencert.out);
    }

    @Test
    public void patchApplyKeepsTheNewNodePackage() throws Exception {
        // a staged node package whose files have the installed package's names
        Path staged = Files.createTempDirectory(home, "staged");
        assertEquals(0, new ProcessBuilder("bash", "dist/standin-packages.sh", staged.toString()).inheritIO().start().waitFor());
        Files.move(staged.resolve("data/nodepackages"), Files.createDirectories(home.resolve("run/patch-stage"))
                .resolve("data_nodepackages-12.5.0.1"));
        Run apply = etxsvr("patch", "apply", "-c", "data_nodepackages");
        assertEquals(apply.err, 0, apply.rc);
        assertTrue(Files.exists(home.resolve("data/nodepackages/etxpm-12.5.0.1.xml")));
        assertTrue(Files.exists(home.resolve("data/nodepackages/etxpm-12.5.0.1-linux-x64.zip")));
    }

    /**
     * Output goes to temp files rather than pipes, so a child that prints a lot cannot block on a
     * full pipe while waitFor waits; finally removes the files even when reading them fails.
     */
    private static Run etxsvr(String... args) throws Exception {
        File out = File.createTempFile("etxsvr", ".out");
        File err = File.createTempFile("etxsvr", ".err");
        try {
            Run run = new Run();
            run.rc = command(args).redirectOutput(out).redirectError(err).start().waitFor();
            run.out = Files.readString(out.toPath());
            run.err = Files.readString(err.toPath());
            return run;
        } finally {
            out.delete();
            err.delete();
        }
    }

    /**
     * Each child uses the test's own java and class path, opens the listed Kerberos-internal
     * packages to unnamed modules, and gets this test's home through etx.home.
     */
    private static ProcessBuilder command(String... args) {
        String jgss = "java.security.jgss/sun.security.";
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", jgss + "krb5=ALL-UNNAMED", "--add-exports", jgss + "krb5.internal=ALL-UNNAMED",
                "--add-exports", jgss + "krb5.internal.ccache=ALL-UNNAMED", "--add-exports", jgss + "jgss.krb5=ALL-UNNAMED",
                "-Detx.home=" + home, "-cp", System.getProperty("java.class.path"), ServerMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd);
    }

    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
        // Connect timeout of 10 s and read timeout of 30 s, so a server that hangs fails the test
        // instead of blocking it.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    private static int status(HttpURLConnection connection) {
        try {
            // getResponseCode sends the request; any IOException becomes -1.
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream after reading it whole and decodes it as UTF-8.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Port 0 makes the OS pick each port; finally closes every socket opened so far, even when a
     * later bind fails.
     */
    private static int[] freePorts(int count) throws IOException {
        ServerSocket[] sockets = new ServerSocket[count];
        int[] ports = new int[count];
        try {
            for (int i = 0; i < count; i++) {
                sockets[i] = new ServerSocket(0);
                ports[i] = sockets[i].getLocalPort();
            }
        } finally {
            for (ServerSocket socket : sockets) {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        return ports;
    }
}
