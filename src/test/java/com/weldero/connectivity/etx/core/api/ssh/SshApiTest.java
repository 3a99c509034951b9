/*
 * Exercises AdminApi's SSH terminal, scp and script runner in this JVM against an Apache sshd-core
 * server on a free loopback port. The server accepts one fixed login, gives an interactive /bin/sh
 * and serves scp. setUp builds a temporary home with a datastore, starts the database and the
 * Guice injector, and with the built-in admin's role saves two roles, one granting ManageNode and
 * one granting ManageUsers only. Each test picks a role through adminAs, which replaces the
 * current SecurityContext; the role without ManageNode is expected to be refused.
 */
package com.weldero.connectivity.etx.core.api.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.sshd.SshServer;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.inject.AbstractModule;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.config.EtxCoreModule;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.AdminApi;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.TtyConnection;
import com.weldero.connectivity.etx.core.model.TtyData;
import com.weldero.connectivity.etx.ds.Etxdb;

/** SSH terminal, scp and scripts through AdminApi against an sshd-core server on 127.0.0.1. */
public class SshApiTest {

    /**
     * A temporary home deleted whole in tearDown.
     */
    private static Path home;
    private static Process etxdb;
    private static SshServer sshd;
    /**
     * Found by binding port 0 and closing the socket, then given to sshd.
     */
    private static int port;
    /**
     * The role granting ManageNode, which the terminal and scp tests use.
     */
    private static ETXID manageNodeRole;
    /**
     * The role granting only ManageUsers, used to check the refusal.
     */
    private static ETXID otherRole;

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("etxhome");
        assertEquals(0, new ProcessBuilder("bash", "dist/make-home.sh", home.toString(), "--datastore-only").inheritIO().start().waitFor());
        // The child JVM that initialises the datastore gets the tests' class path and four exports
        // of Kerberos packages from java.security.jgss, all built on this prefix.
        String jgss = "java.security.jgss/sun.security.";
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", jgss + "krb5=ALL-UNNAMED", "--add-exports", jgss + "krb5.internal=ALL-UNNAMED",
                "--add-exports", jgss + "krb5.internal.ccache=ALL-UNNAMED", "--add-exports", jgss + "jgss.krb5=ALL-UNNAMED",
                "-Detx.home=" + home, "-cp", System.getProperty("java.class.path"),
                "com.weldero.connectivity.etx.server.ServerMain", "datastore", "init"));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        // Set only after the child JVM has finished, for the database and injector that run in
        // this JVM.
        System.setProperty("etx.home", home.toString());
        etxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir());
        assertNotNull(etxdb);
        GuiceInjector.init(new AbstractModule() {
            @Override
            protected void configure() {
                bind(EtxCore.class).asEagerSingleton();
            }
        }, new EtxCoreModule(), new DatabaseModule());
        // A context with only the built-in admin's role and no user id, used to save the two
        // roles.
        SecurityContext admin = new SecurityContext();
        admin.setRole(EtxCore.get().users().getRoleByUserId(CoreConstants.BUILTIN_ADMIN_USER_ID));
        SecurityContext.set(admin);
        manageNodeRole = EtxCore.get().users().saveRole(new Role(null, "Node Admins",
                new Role.IPermission[] {new Role.PermissionEntity(Permission.ManageNode.name(), true)}));
        otherRole = EtxCore.get().users().saveRole(new Role(null, "User Admins",
                new Role.IPermission[] {new Role.PermissionEntity(Permission.ManageUsers.name(), true)}));

        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // The host key is generated into a file in the temporary home, which tearDown removes.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("hostkey.ser").toString(), "RSA"));
        // Accepts only this one login and password pair.
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "pw".equals(password));
        sshd.setShellFactory(new ProcessShellFactory(new String[] {"/bin/sh", "-i"}, EnumSet.of(ProcessShellFactory.TtyOptions.ONlCr)));
        // Serves scp, which the upload and download tests need.
        sshd.setCommandFactory(new ScpCommandFactory());
        sshd.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        SecurityContext.clearUserContext();
        if (sshd != null) {
            // Stops the server at once before the injector, database module and database process
            // are shut down in that order.
            sshd.stop(true);
        }
        GuiceInjector.getInstance().release();
        DatabaseModule.shutdown();
        if (etxdb != null) {
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), etxdb);
        }
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Sets a context with the login sshd accepts, a loopback address and the given role, but no
     * user id, then returns the admin API for that context.
     */
    private static AdminApi adminAs(ETXID roleId) {
        SecurityContext ctx = new SecurityContext();
        ctx.setUserLogin("tester");
        ctx.setUserIP("127.0.0.1");
        ctx.setRole(EtxCore.get().roles().getRole(roleId.toString(), true));
        SecurityContext.set(ctx);
        // the internal version, as EtxCore reaches the methods AdminApi does not declare
        return EtxCore.get().admin();
    }

    /**
     * An 80 by 24 terminal; its userSessionId matches the /user/sshtest listener path used in the
     * terminal test.
     */
    private static TtyConnection connection() {
        TtyConnection c = new TtyConnection();
        c.setHost("127.0.0.1");
        c.setPort(port);
        c.setLogin("tester");
        c.setPassword("pw");
        c.setColumns(80);
        c.setLines(24);
        c.setUserSessionId("sshtest");
        return c;
    }

    @Test
    public void terminalShowsCommandOutputAndUpdateEvents() throws Exception {
        AdminApi admin = adminAs(manageNodeRole);
        List<CoreEvent> events = new CopyOnWriteArrayList<>();
        EtxCore.get().coreEventsService().registerListener("/user/sshtest", events::add);
        // The returned connection carries a new id and no longer holds the password.
        TtyConnection c = admin.sshOpen(connection());
        ETXID id = c.getConnectionId();
        assertNotNull(id);
        assertEquals(null, c.getPassword());
        // grep colours its match with ESC[01;31mESC[K ... ESC[mESC[K; bash turns bracketed paste on with ESC[?2004h
        admin.sshCommand(id, "echo hello | grep --color=always ell; printf '\\033[?2004hdone-%s\\n' $((6*7))\n");
        List<String> lines = Collections.emptyList();
        // Polls up to 100 times at 100 ms until the output shows the next prompt after done-42,
        // that is, until the shell has finished the command.
        for (int i = 0; i < 100 && !String.join("", lines).contains("done-42\n$ "); i++) {
            Thread.sleep(100);
            lines = admin.sshGetUpdate(id, 0).getTty();
        }
        // the shell's prompt, then the output with its escapes dropped
        assertTrue(lines.toString(), String.join("", lines).contains("$ hello\ndone-42\n"));
        // Asking again from this update's id returns no lines, since nothing new has been written.
        TtyData data = admin.sshGetUpdate(id, 0);
        assertTrue(admin.sshGetUpdate(id, data.getUpdateId()).getTty().isEmpty());
        assertTrue(events.stream().anyMatch(e -> e.getType() == EventType.SshSessionUpdate));
        admin.sshClose(id);
        // After closing, any update for the id is refused with SshSessionClosed.
        assertRefused("SshSessionClosed", () -> admin.sshGetUpdate(id, 0));
    }

    /** A line wider than the terminal, finished by a later output, comes in that update whole: both of its parts. */
    @Test
    public void wrappedLineComesWhole() {
        // Trace: 70 zeros, then 30 more fill the 80-column row and wrap the last 20 onto the next
        // row before the newline. An update from seen, taken between the two writes, returns the
        // first row whole, the second row and an empty current row.
        Tty tty = new Tty(80, 24);
        tty.write("0".repeat(70));
        long seen = tty.getUpdateId();
        tty.write("0".repeat(30) + "\n");
        assertEquals(Arrays.asList("0".repeat(80) + "\n", "0".repeat(20) + "\n", ""), tty.getData(seen).getTty());
    }

    @Test
    public void scpCopiesBothWaysAndScriptRuns() throws Exception {
        AdminApi admin = adminAs(manageNodeRole);
        Path local = Files.write(home.resolve("up.txt"), "payload 1\n".getBytes(StandardCharsets.UTF_8));
        Path remote = home.resolve("remote.txt");
        Path back = home.resolve("back.txt");
        // Copies up, then back down into a third file, and compares the content each time.
        admin.scpUpload("tester", "pw", "127.0.0.1", port, local.toString(), remote.toString());
        assertEquals("payload 1\n", new String(Files.readAllBytes(remote), StandardCharsets.UTF_8));
        admin.scpDownload("tester", "pw", "127.0.0.1", port, remote.toString(), back.toString());
        assertEquals("payload 1\n", new String(Files.readAllBytes(back), StandardCharsets.UTF_8));

        // The script holds a comment line, ${dir} variables from the map and a download split over
        // two lines with a trailing backslash; its ssh step's output, the file's content, appears
        // in the returned log.
        String log = new ScriptRunner().runScript("tester", "pw", "127.0.0.1", port, Collections.singletonMap("dir", home.toString()),
                "# copy and check\nupload ${dir}/up.txt ${dir}/s1.txt\ndownload ${dir}/s1.txt \\\n${dir}/s2.txt\nssh cat ${dir}/s2.txt\n");
        assertTrue(log, log.contains("payload 1"));
        assertEquals("payload 1\n", new String(Files.readAllBytes(home.resolve("s2.txt")), StandardCharsets.UTF_8));
        // A wrong password shows up as text in the returned log rather than as an exception.
        assertTrue(log, new ScriptRunner().runScript("tester", "nope", "127.0.0.1", port, null, "ssh true\n")
                .contains("authentication failed"));
    }

    @Test
    public void withoutManageNodeIsRefused() {
        AdminApi admin = adminAs(otherRole);
        // Both sshOpen and scpUpload are refused with PermissionDenied for the role without
        // ManageNode.
        assertRefused("PermissionDenied", () -> admin.sshOpen(connection()));
        assertRefused("PermissionDenied", () -> admin.scpUpload("tester", "pw", "127.0.0.1", port, "/etc/hostname", "/tmp/x"));
    }

    /**
     * Unlike its counterpart in SessionsTest, this one only requires that the message contains the
     * error name, anywhere in it.
     */
    private static void assertRefused(String error, Runnable call) {
        try {
            call.run();
            fail(error + " expected");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(error));
        }
    }
}
