/*
 * Runs the core inside this JVM instead of going through HTTP. setUp starts a node process from
 * stubs/StandinNode.java, builds a home with a datastore, starts the database, the Guice injector
 * and EtxCore, and then acts as a new full-access user whose events are collected. Core calls act
 * as whoever the SecurityContext set by signInAs names, so switching users means calling signInAs
 * again. The tests run in name order and share sessionId: a starts the session by sending the
 * launch command itself, b to d change it, and e terminates it. Most results arrive asynchronously
 * and are awaited by polling the core or the node's log.
 */
package com.weldero.connectivity.etx.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.google.inject.AbstractModule;
import com.weldero.connectivity.etx.TestServer;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.config.EtxCoreModule;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Message;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.ShareUser;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.XAppProfileData;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.ds.Etxdb;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.rest.xsession.SessionRecordV2;
import com.weldero.connectivity.etx.rest.xsession.XSessionsResource;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerMain;
import com.weldero.connectivity.etx.server.ServerMainApi;

/**
 * A session on the stand-in node (stubs/StandinNode.java) driven through the core API in this JVM, from the launch command the
 * code sends once a launch has passed the licence check (XAppProfileApiImpl.processLaunch) to termination. No licence is
 * installed, so every step that checks one (the resume) stays refused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionsTest {
    /**
     * Chosen by TestServer.freePort and passed to the node process as its port.
     */
    private static int nodePort;
    /**
     * A temporary directory that tearDown deletes whole.
     */
    private static Path home;
    private static Path nodeLog;
    private static Process node;
    private static Process etxdb;
    /**
     * Registered in setUp with the AdminFullAccess role; the user the tests act as and the owner
     * of the session.
     */
    private static User owner;
    /**
     * Generated in a and sent to the node as both the session id and the LaunchID; every later
     * test uses it.
     */
    private static ETXID sessionId;
    /**
     * Filled by the core's event listener while the tests read it, so it is a
     * CopyOnWriteArrayList.
     */
    private static final List<EventType> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("etxsessions");
        nodePort = TestServer.freePort();
        nodeLog = home.resolve("standin-node.out");
        // The node is started before the home is built, so its startup overlaps with the two
        // scripts below; the await after them checks that it listens.
        node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandinNode.java", "" + nodePort,
                home.resolve("standin-node").toString()).redirectErrorStream(true).redirectOutput(nodeLog.toFile()).start();
        // Builds a home that holds only the datastore; a nonzero exit status fails the setup.
        assertEquals(0, new ProcessBuilder("bash", "dist/make-home.sh", home.toString(), "--datastore-only").inheritIO().start().waitFor());
        assertEquals(0, TestServer.etx(home, "datastore", "init").inheritIO().start().waitFor());
        await("the stand-in node listens", () -> Files.readString(nodeLog).contains("listening on"));
        // The core runs in this JVM, so the node's trust store is set as system properties of this
        // JVM.
        System.setProperty("javax.net.ssl.trustStore", home.resolve("standin-node/trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // Points the core at the temporary home; set before the database and the injector are
        // created.
        System.setProperty("etx.home", home.toString());
        etxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir());
        // The eager singleton binding makes the injector create EtxCore as soon as it is built.
        GuiceInjector.init(new AbstractModule() {
            @Override
            protected void configure() {
                bind(EtxCore.class).asEagerSingleton();
            }
        }, new EtxCoreModule(), new DatabaseModule());
        // the server settings the core reads through ServerMain, which only its own start command loads
        Field settings = ServerMain.class.getDeclaredField("serverSettings");
        Method read = ServerMain.class.getDeclaredMethod("readServerSettings");
        settings.setAccessible(true);
        read.setAccessible(true);
        settings.set(ServerMain.getInstance(), read.invoke(ServerMain.getInstance()));
        ServerFactory.setInstance(new ServerMainApi());
        // Acts as the built-in admin for the startup and for creating the owner.
        signInAs(core().users().getUser(CoreConstants.BUILTIN_ADMIN_USER_ID));
        EtxCore.startup();
        // The role is set on the returned user and saved by a second update.
        owner = core().users().registerUser(new User("user41", "Session Owner", "u41@example.com"), null, false);
        owner.setRoleId(core().roles().getRole(Role.Type.AdminFullAccess.getId()).getId());
        core().users().updateUser(owner);
        // From here on, core calls act as the owner.
        signInAs(owner);
        // Collects the event types published to the owner's path; a and e wait for SessionStarted
        // and SessionTerminated in it.
        core().coreEventsService().registerListener("/user/user41", e -> events.add(e.getType()));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Clears the acting user, shuts the core down, stops the database, then kills the node.
        SecurityContext.clearUserContext();
        EtxCore.shutdown();
        if (etxdb != null) {
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), etxdb);
        }
        if (node != null) {
            node.destroy();
        }
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order puts each path's children before the path itself, so files are deleted
            // before their directories; failed deletes are ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static EtxCore core() {
        return EtxCore.get();
    }

    /**
     * Fills a context with the user's id, login and name, the role the core stores for that user,
     * and a loopback address, then installs it.
     */
    private static void signInAs(User user) {
        SecurityContext ctx = new SecurityContext();
        ctx.setUserId(user.getId());
        ctx.setUserLogin(user.getLogin());
        ctx.setUserName(user.getName());
        ctx.setUserIP("127.0.0.1");
        ctx.setRole(core().users().getRoleByUserId(user.getId()));
        SecurityContext.set(ctx);
    }

    private interface Check {
        boolean done() throws Exception;
    }

    /**
     * Polls every 250 ms and fails after 61 polls (about 15 s), appending the node log to the
     * message.
     */
    private static void await(String what, Check check) throws Exception {
        for (int i = 0; !check.done(); i++) {
            if (i > 60) {
                fail("never happened: " + what + "\n" + Files.readString(nodeLog));
            }
            Thread.sleep(250);
        }
    }

    private static XSession session() {
        // The unrestricted lookup returns null once the session has been archived, which e relies
        // on.
        return core().xSession().getXSessionByIdUnrestricted(sessionId);
    }

    /** The session's default record as GET /v2/sessions lists it. */
    private static SessionRecordV2 listed() {
        // All filters are null, and the first record is taken because this test class creates only
        // one session.
        return GuiceInjector.get().getInstance(XSessionsResource.class).getSessions(null, null, null, null, null, null, null).get(0);
    }

    /**
     * Passes only on an IllegalArgumentException whose message starts with "BusinessApiError:",
     * the error name and a space; the space makes "LicenseUsageExceeded" fail to match
     * "LicenseUsageExceededX ...". Any other exception escapes and fails the test.
     */
    private static void assertRefused(String error, Runnable call) {
        try {
            call.run();
            fail(error + " expected");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("BusinessApiError:" + error + " "));
        }
    }

    @Test
    public void a_launchPastTheLicenceCheckStartsTheSessionOnTheNode() throws Exception {
        Node n = new Node();
        n.setHostname("127.0.0.1");
        n.setPort(nodePort);
        // Registers the node and starts connecting to it; readiness is polled on the line below.
        ETXID nodeId = core().nodes().registerNodeAndRun(n).getId();
        await("the node is ready", () -> core().nodes().getNode(nodeId).isReady());
        SimpleNode simpleNode = core().nodes().getSimpleNode(nodeId);

        // what processLaunch sends once core.ensureLicense has passed: the profile data as JSON, the proxy runtime, "userId/login"
        ETXID xAppId = CoreConstants.DEFAULT_XAPPS.values()[0].getXappId();
        sessionId = ETXID.generate();
        XAppProfileData data = core().getCoreXAppProfileApi().getXAppProfileData(xAppId);
        // The xApp, owner and launch ids are added to the profile data, which is sent to the node
        // as JSON.
        data.put(Meta.XAppID, xAppId.toString());
        data.put(Meta.OwnerID, owner.getId().toString());
        data.put(Meta.LaunchID, sessionId.toString());
        // The proxy runtime that matches the default runtime; its item is the third launch
        // parameter.
        String runtime = core().runtime().getMatchingProxyRuntimeList(core().runtime().getDefaultRuntime());
        // Blocks on the reply of the launch command; the parameters go in the order session id,
        // profile JSON, runtime item and owner id/login.
        TXPMReply reply = core().getCoreNodesApi().executeTXPM(QueryType.LaunchXApp, simpleNode)
                .params(sessionId.toString(), ((XAppProfileApiImpl) core().xAppProfile()).convertXAppProfileToJson(data),
                        core().runtime().getRuntimeItem(runtime), owner.getId() + "/" + owner.getLogin())
                .run().get();
        assertEquals(TXPMConstants.ReplyCode.SUCCESS, reply.getReplyCode());

        // The session is stored only once the node reports that it started, so it is polled.
        await("the Started event stored the session", () -> session() != null);
        XSession s = core().xSession().getXSessionById(sessionId, true);
        assertEquals(owner.getId(), s.getOwnerId());
        assertEquals(xAppId, s.getProfileId());
        // The first session on the node gets display number 1.
        assertEquals(1, s.getDisplayNumber());
        assertEquals(nodeId, s.getNodeId());
        assertTrue(s.isActive());
        SessionRecordV2 listed = listed();
        // The listed start time is expected to equal the stored one to the millisecond.
        assertEquals(s.getTimeStart().getTime(), listed.getStart().getTime());
        assertEquals(owner.getId().toString(), listed.getUserId());
        assertEquals(sessionId, core().xSessions().getXSessions(false).get(0).getId());
        assertEquals(sessionId, core().xSessions().getXSessionsByNodeId(nodeId).get(0).getId());
        await("the owner is told", () -> events.contains(EventType.SessionStarted));
    }

    @Test
    public void b_settingsAndAMessageReachTheSession() throws Exception {
        // Changing the dynamic value sends it to the node, whose log then shows the attribute's
        // name.
        core().xSession().updateSessionDynamicValue(sessionId, Meta.AutoSuspendTimeout, "25");
        await("the node has the setting", () -> Files.readString(nodeLog).contains("AutoSuspendTimeout"));
        // The stored value is found by matching the attribute's meta id.
        assertEquals("25", core().xSession().getDynamicAttributes(sessionId).getAttributes().stream()
                .filter(a -> a.getMetaId() == Meta.AutoSuspendTimeout.getId()).findFirst().get().getValue());

        // The test expects 1 from sending a message to this one session.
        assertEquals(1, core().messages().sendMessageToSession(new Message("Maintenance", "Save your work", "user41",
                NotificationType.NOP.val()), sessionId));
        await("the node shows the message", () -> Files.readString(nodeLog).contains("Save your work"));
    }

    @Test
    public void c_shareWithAnotherUser() throws Exception {
        // the owner is the first participant, as the sharing dialog (GET /v2/sessions/{id}/share/users) shows it
        assertEquals(ShareUser.State.OWNER, core().sharing().getShareUsers(session()).get(0).getState());
        // The guest is registered with no role set.
        User guest = core().users().registerUser(new User("user42", "Guest", "u42@example.com"), null, false);
        ShareUser invite = new ShareUser();
        invite.setSessionId(sessionId);
        invite.setId(guest.getId());
        invite.setLogin(guest.getLogin());
        invite.setEmail(guest.getEmail());
        core().sharing().inviteShareUsers(Collections.singletonList(invite));
        List<ShareUser> users = core().sharing().getShareUsers(session());
        assertTrue(users.toString(), users.stream().anyMatch(u -> "user42".equals(u.getLogin())));

        // Sharing starts asynchronously; the state is polled until it reads Shared.
        core().sharing().start(session());
        await("the node shares the session", () -> session().getSharingState() == XSession.SharingState.Shared);
        // collaborative sharing, as PUT /v2/sessions/{id}/share/settings sets it: nobody holds the control alone
        core().xSession().updateSessionDynamicValue(sessionId, Meta.Collaborative, "1");
        // With collaborative set, passing control to null makes the node log ShareControl 1 for
        // the session.
        core().sharing().passControl(session(), null);
        await("the control is released", () -> Files.readString(nodeLog).contains("ShareControl 1 on " + sessionId));

        ShareUser invited = core().sharing().getShareUsers(session()).stream().filter(u -> "user42".equals(u.getLogin())).findFirst().get();
        // Removing the guest is expected to return 1, and the node then logs ShareControl 2 for
        // the session.
        assertEquals(1, core().sharing().removeShareUsers(Collections.singletonList(invited)));
        await("the node drops the participant", () -> Files.readString(nodeLog).contains("ShareControl 2 on " + sessionId));

        // an administrator asks to join (shadow) the session: the node is to prompt its owner
        User admin = core().users().registerUser(new User("user43", "Shadowing Admin", "u43@example.com"), null, false);
        // Gets the owner's role before acting as this user.
        admin.setRoleId(owner.getRoleId());
        core().users().updateUser(admin);
        // The shadow request is made as this user, whose login appears in the node's log, and the
        // context returns to the owner right after.
        signInAs(admin);
        ((XSessionApiImpl) core().xSession()).requestShadow(sessionId);
        signInAs(owner);
        await("the node has the join request", () -> Files.readString(nodeLog).contains("JoinConfirm user43:" + sessionId));

        // Stopping is awaited until the state reads Stopped.
        core().sharing().stop(session());
        await("the node stops sharing", () -> session().getSharingState() == XSession.SharingState.Stopped);
    }

    @Test
    public void d_suspendTakesAScreenshotAndTheResumeNeedsALicence() throws Exception {
        // The description given here is read back once the node has suspended the session.
        core().xSession().suspendSession(sessionId, "lunch");
        await("the node suspends the session", () -> session().isSuspended());
        assertEquals("lunch", session().getSuspendDescription());
        SessionRecordV2 listed = listed();
        // The listed record is expected to show status 3 for the suspended session.
        assertEquals(3, listed.getStatus());
        assertEquals(session().getTimeLastSuspend().getTime(), listed.getLastSuspended().getTime());
        // Suspending an already suspended session is expected to be refused with BadRequest.
        assertRefused("BadRequest", () -> core().xSession().suspendSession(sessionId, "again"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Polled because the screenshot is stored after the suspend; it passes once the fetch
        // reports success and wrote bytes.
        await("the screenshot taken on suspend is stored",
                () -> ((XSessionApiImpl) core().xSession()).fetchSnapshotImage(sessionId, "small", true, png) && png.size() > 0);
        // Bytes 1 to 3 of a PNG file read "PNG", after its first signature byte.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3));

        // No licence is installed, so the resume is refused and the session stays suspended.
        assertRefused("LicenseUsageExceeded", () -> core().xSession().resumeSession(sessionId));
        assertTrue(session().isSuspended());
    }

    @Test
    public void e_terminateArchivesTheSession() throws Exception {
        // Once the node reports termination, the session leaves the live table, which the
        // unrestricted lookup shows by returning null.
        core().xSession().terminateSession(sessionId, false);
        await("the Terminated event archived the session", () -> session() == null);
        assertEquals(0, core().xSessions().getXSessions(false).size());
        // The state is still found, now from the archive table, with end state 2.
        assertEquals("xsession_archive", core().xSession().getXSessionStateById(sessionId).getSource());
        assertEquals(2, core().xSession().getXSessionStateById(sessionId).getEndState());
        await("the owner is told", () -> events.contains(EventType.SessionTerminated));
        // Terminating it a second time is expected to be refused with XSessionNotFound.
        assertRefused("XSessionNotFound", () -> core().xSession().terminateSession(sessionId, false));
    }
}
