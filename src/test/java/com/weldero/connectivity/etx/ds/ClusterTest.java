/*
 * Runs a two-server cluster, with a method order fixed by name because each test builds on the
 * state the previous one leaves. setUp picks a non-loopback IPv4 address and initializes the
 * datastore on a. It creates the cluster there before starting a, then has b join through a's HTTP
 * port with the admin password and starts b. test3 leaves b stopped, test4 removes and deletes
 * nodeB from a, and test5 restarts b and forces it out of the cluster. run() launches the
 * command-line tool with stderr merged into stdout, checks the exit code and returns the output.
 */
package com.weldero.connectivity.etx.ds;

import static com.weldero.connectivity.etx.TestServer.PASSWORD;
import static com.weldero.connectivity.etx.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.weldero.connectivity.etx.TestServer;

/**
 * Two servers on the BDR stand-in (stubs/bdr, installed by its install.sh): `cluster create` on one, `cluster join` of
 * the other, then status, a change crossing over, resync, remove and delete, then remove --force on the other, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {

    private static TestServer a;
    private static TestServer b;
    private static String ip;

    @BeforeClass
    public static void setUp() throws Exception {
        // Keeps the last matching address it finds; cluster join rejects loopback addresses, as
        // test1StatusListsBoth checks.
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(n.getInetAddresses())) {
                if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                    ip = addr.getHostAddress();
                }
            }
        }
        assertNotNull("a non-loopback IPv4 address for the datastores' replication", ip);
        a = new TestServer("etxclustera", 1);
        b = new TestServer("etxclusterb", 1);
        run(a, "datastore", "init");
        // ports[4] is passed as each node's -p value; b's join names a's HTTP URL on ports[0], so
        // a must be running before it.
        assertTrue(run(a, "cluster", "create", "-h", ip, "-p", "" + a.ports[4], "-n", "nodeA")
                .contains("completed successfully"));
        a.start();
        assertTrue(run(b, "cluster", "join", "-h", ip, "-p", "" + b.ports[4], "-n", "nodeB", "-r",
                "http://127.0.0.1:" + a.ports[0], "-a", PASSWORD).contains("completed successfully"));
        b.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (b != null) {
            b.stop();
        }
        if (a != null) {
            a.stop();
        }
    }

    private static String run(TestServer s, String... args) throws Exception {
        return run(0, s, args);
    }

    private static String run(int exit, TestServer s, String... args) throws Exception {
        // All output is read before waitFor, so the child cannot block on a full pipe; the output
        // becomes the assertion message when the exit code differs.
        Process p = s.etx(args).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, exit, p.waitFor());
        return out;
    }

    private static HttpResponse<String> call(TestServer s, String method, String path, String body, String cookie)
            throws Exception {
        return s.call(method, path, body, cookie);
    }

    @Test
    public void test1StatusListsBoth() throws Exception {
        for (TestServer s : new TestServer[] {a, b}) {
            // (?s) lets .* cross newlines; each row is name, a number, any text, "yes" only on the
            // server's own row, then "ready" and "no".
            String rowA = "(?s).*\nnodeA, \\d+, [^\n]*, " + (s == a ? "yes" : "no") + ", ready, no, .*";
            String rowB = "(?s).*\nnodeB, \\d+, [^\n]*, " + (s == b ? "yes" : "no") + ", ready, no, .*";
            String out = run(s, "cluster", "status");
            // the other server's row turns ready once its own update has replicated here
            for (int i = 0; !(out.matches(rowA) && out.matches(rowB)) && i < 30; i++) {
                Thread.sleep(1000);
                out = run(s, "cluster", "status");
            }
            assertTrue(out, out.matches(rowA) && out.matches(rowB));
        }
        // Expects exit code 1 with the loopback error for 127.0.0.1.
        assertTrue(run(1, b, "cluster", "join", "-h", "127.0.0.1", "-p", "1", "-n", "x", "-r", "http://h", "-a", "p")
                .contains("Loopback address is not supported"));
    }

    /** The authentication type is held in memory: b signs user52 in only once a's ClusterNotification reached it. */
    @Test
    public void test2ChangeReachesTheOther() throws Exception {
        String cookie = a.signIn("etxadmin", PASSWORD);
        json(call(a, "POST", "/v2/users", "{\"login\":\"user52\",\"name\":\"U\",\"email\":\"u52@example.com\","
                + "\"role\":{\"name\":\"Administrator Full Access\"}}", cookie), 200);
        json(call(a, "PUT", "/v2/site/settings", "{\"authType\":\"USERN\"}", cookie), 200);
        // Polls up to 40 times at 250 ms, about 10 seconds, until the USERN sign-in works on b.
        for (int i = 0; !loginOk(b, "user52", "pass52"); i++) {
            assertTrue("user52 cannot sign in on b", i < 40);
            Thread.sleep(250);
        }
    }

    private static boolean loginOk(TestServer s, String login, String password) throws Exception {
        try {
            s.signIn(login, password);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Resync on b while stopped; b stays stopped, so a then removes a node it cannot reach. */
    @Test
    public void test3Resync() throws Exception {
        // Resync must be refused with exit 1 while b runs, then succeed once it is shut down.
        assertTrue(run(1, b, "cluster", "resync").contains("while ETX Server is running"));
        b.shutdown();
        assertTrue(run(b, "cluster", "resync").contains("resynced to all remote ETX Cluster servers successfully"));
    }

    @Test
    public void test4RemoveAndDelete() throws Exception {
        // Deleting a node that has not been removed is refused with a hint to remove it first;
        // after removal, status shows its row as "no, removed".
        assertTrue(run(1, a, "cluster", "delete", "nodeB").contains("Remove the server from the ETX Server cluster"));
        assertTrue(run(a, "cluster", "remove", "nodeB").contains("has been removed successfully"));
        assertTrue(run(a, "cluster", "status").contains(", no, removed, "));
        assertTrue(run(a, "cluster", "delete", "nodeB").contains("deleted successfully"));
        String out = run(a, "cluster", "status");
        assertTrue(out, out.contains("\nnodeA, ") && !out.contains("nodeB, "));
    }

    /** b leaves on its own: a stand-alone server again, on its own datastore port, that `cluster join` finds stand-alone. */
    @Test
    public void test5RemoveForceOnTheRemovedServer() throws Exception {
        b.start();
        assertTrue(run(b, "cluster", "remove", "nodeB", "--force").contains("converted to a stand-alone"));
        b.shutdown();
        b.start();
        // Reads b's datastore port from its data directory; it must be neither 5432 nor the
        // cluster port b joined with.
        int port = LockFile.getPort(b.home.resolve("data/etxdata").toString());
        assertTrue("datastore port " + port, port != 5432 && port != b.ports[4]);
        // A server forced out of the cluster cannot join again and is reported as a stand-alone
        // server.
        assertTrue(run(1, b, "cluster", "join", "-h", ip, "-p", "" + b.ports[4], "-n", "nodeB", "-r",
                "http://127.0.0.1:" + a.ports[0], "-a", PASSWORD).contains("has been already initialized as a stand-alone server"));
    }
}
