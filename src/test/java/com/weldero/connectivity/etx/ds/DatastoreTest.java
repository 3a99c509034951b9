/*
 * Builds a fresh ETX home in a temporary directory, runs the datastore init command on it, starts
 * the database process and wires the core through Guice, so each test calls the core API directly
 * against real tables. Setup runs once for the class in a fixed order: home layout, init, database
 * start, injector, then a security context for the built-in admin, and the settings migration
 * last. All tests share one database that is never reset, so each test uses its own names and node
 * ports. Teardown undoes the steps in reverse: context, injector, datasource, database process,
 * then the files.
 */
package com.weldero.connectivity.etx.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.inject.AbstractModule;
import com.weldero.connectivity.etx.TestServer;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.config.EtxCoreModule;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.AttributeCollection;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.LogRecord;
import com.weldero.connectivity.etx.core.model.Message;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.XAppProfile;

/** Initializes a datastore the way `etxsvr datastore init` does and round-trips the data through the core API. */
public class DatastoreTest {

    /**
     * Temporary home shared by every test; setUp also publishes it as the etx.home property, and
     * tearDown deletes it.
     */
    private static Path home;
    /**
     * The database child process; tearDown stops it only if it was started, so a failed start does
     * not also fail teardown.
     */
    private static Process etxdb;

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("etxhome");
        // The home layout must exist before init can write into it; a non-zero exit fails setUp
        // before anything else starts.
        assertEquals(0, run(new ProcessBuilder("bash", "dist/make-home.sh", home.toString(), "--datastore-only")));
        assertEquals(0, run(TestServer.etx(home, "datastore", "init")));

        // Set before the database start and core wiring below, so any code that resolves the home
        // from this property sees the temporary one.
        System.setProperty("etx.home", home.toString());
        etxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir());
        assertNotNull(etxdb);
        // Binding EtxCore as an eager singleton makes the core get built during injector init
        // rather than on first lookup.
        GuiceInjector.init(new AbstractModule() {
            @Override
            protected void configure() {
                bind(EtxCore.class).asEagerSingleton();
            }
        }, new EtxCoreModule(), new DatabaseModule());
        // The admin user is read from the database, so it must already have been seeded by the
        // init step above.
        User admin = core().users().getUser(CoreConstants.BUILTIN_ADMIN_USER_ID);
        SecurityContext ctx = new SecurityContext();
        ctx.setUserId(admin.getId());
        ctx.setUserLogin(admin.getLogin());
        ctx.setUserName(admin.getName());
        ctx.setUserIP("127.0.0.1");
        // The role comes from the stored data, so permission checks in the tests see the admin's
        // real built-in role.
        ctx.setRole(core().users().getRoleByUserId(admin.getId()));
        SecurityContext.set(ctx);
        // The core settings the APIs read, loaded (and their defaults stored) as the first start does; daemons and nodes stay off.
        core().migrateInitializeDefaultSettings();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Teardown runs in the reverse order of setUp: context, injector and datasource are
        // released before the database process they use is stopped.
        SecurityContext.clearUserContext();
        GuiceInjector.getInstance().release();
        DatabaseModule.shutdown();
        if (etxdb != null) {
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), etxdb);
        }
        // Files.walk lists each directory before its contents, so reverse order deletes children
        // first and each directory is empty when its turn comes. File.delete reports failure only
        // by returning false, so leftovers are ignored silently.
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * inheritIO sends the child's output to the test log, and waitFor blocks until exit and
     * returns the exit code the callers assert to be 0.
     */
    private static int run(ProcessBuilder pb) throws Exception {
        return pb.inheritIO().start().waitFor();
    }

    private static EtxCore core() {
        return EtxCore.get();
    }

    @Test
    public void initialDataIsThere() {
        // The login "etxadmin" must resolve to the built-in admin id, and that user's role must be
        // of type BuiltinAdmin.
        User admin = core().users().getUser("etxadmin");
        assertEquals(CoreConstants.BUILTIN_ADMIN_USER_ID, admin.getId());
        assertEquals(Role.Type.BuiltinAdmin, core().users().getRoleByUserId(admin.getId()).getType());
        assertEquals(CoreConstants.ALL_USERS_GROUP_ID, core().groups().getAllUsersGroup().getId());
        // Every role type except Unknown must have a seeded role whose stored name matches the
        // type's name.
        for (Role.Type type : Role.Type.values()) {
            if (type != Role.Type.Unknown) {
                assertEquals(type.getName(), core().roles().getRole(type.getId()).getName());
            }
        }
        // Every default XApp must exist after init and belong to the all-users group.
        for (CoreConstants.DEFAULT_XAPPS xapp : CoreConstants.DEFAULT_XAPPS.values()) {
            XAppProfile p = core().xAppProfiles().getXAppProfile(xapp.getXappId(), false);
            assertEquals(CoreConstants.ALL_USERS_GROUP_ID, p.getGroupId());
        }
        // The template count is tied to the seed data written by init, so seeding another template
        // changes this expected value.
        assertEquals(7, core().xAppProfiles().getXAppTemplates("", admin.getId()).size());
    }

    @Test
    public void usersGroupsRolesAndUserSettings() {
        // The returned user carries the generated id that the rest of the test looks up by.
        User user = core().users().registerUser(new User("dbtest", "DB Test", "dbtest@example.com"), null, false);
        assertEquals(user.getId(), core().users().getUser("dbtest").getId());
        assertEquals("dbtest@example.com", core().users().getUser(user.getId()).getEmail());

        Group group = new Group();
        group.setName("DB Test Group");
        // insertGroup fills in the id on the passed group, which is why group.getId() works right
        // after the call.
        core().groups().insertGroup(group, Collections.singletonList(user), null);
        assertEquals("DB Test Group", core().groups().getGroup(group.getId()).getName());
        assertEquals(user.getId(), core().users().getUsersInGroup(group.getId(), false, false).get(0).getId());
        assertEquals(group.getId(), core().groups().getUserGroups(user.getId(), false).get(0).getId());
        Query query = new Query();
        query.setFilter("group", "DB Test Group");
        // The admin listing filtered by the group name must report one member, the only user
        // added.
        assertEquals(1, core().admin().getGroups(query).getData().get(0).getMembers());

        // One permission is stored as granted and one as not granted, so hasPermission has to read
        // the stored flag and not just whether the entry is present.
        Role role = new Role(null, "DB Test Role", new Role.IPermission[] {
                new Role.PermissionEntity(Permission.ManageUsers.name(), true), new Role.PermissionEntity(Permission.ManageNode.name(), false)});
        ETXID roleId = core().users().saveRole(role);
        Role stored = core().roles().getRole(roleId.toString(), true);
        assertEquals("DB Test Role", stored.getName());
        assertTrue(stored.hasPermission(Permission.ManageUsers));
        assertFalse(stored.hasPermission(Permission.ManageNode));
        // The role change is checked two ways: by direct lookup, and through the admin user
        // listing filtered by login.
        user.setRoleId(roleId);
        core().users().updateUser(user);
        assertEquals(roleId, core().users().getRoleByUserId(user.getId()).getId());
        Query byLogin = new Query();
        byLogin.setFilter("login", "dbtest");
        assertEquals(roleId, core().admin().getUsers(byLogin).getData().get(0).getRoleId());

        // A read-modify-write round trip: both changed fields must survive the save and come back
        // from a fresh read.
        UserSettings settings = core().users().getUserSettings(user.getId());
        settings.setSuspendIdle(true);
        settings.setSuspendIdleDelay(15);
        core().users().saveUserSettings(user.getId(), settings);
        settings = core().users().getUserSettings(user.getId());
        assertTrue(settings.isSuspendIdle());
        assertEquals(15, settings.getSuspendIdleDelay());
    }

    @Test
    public void coreSettings() {
        // This read works only because setUp loaded and stored the default core settings.
        CoreSettings settings = core().admin().getCoreSettings();
        settings.setRetentionActivityLogDays(45);
        core().admin().saveCoreSettings(settings);
        assertEquals(45, core().admin().getCoreSettings().getRetentionActivityLogDays());
    }

    @Test
    public void nodesAndNodeGroups() {
        // Port 5510 differs from the 5511 used in duplicatesAreRefused, so the two tests cannot
        // collide in whatever order they run.
        ETXID nodeId = core().nodes().registerNode(node(5510)).getId();
        // getNode(id) adds the live state of the node service, which runs with a started core only
        Node stored = core().nodes().getNode("localhost", 5510);
        assertEquals(nodeId, stored.getId());
        // A node that has just been registered has registration state None and is enabled.
        assertEquals(NodeRegistration.None, stored.getRegistrationState());
        assertTrue(stored.isEnabled());

        NodeConfig config = core().nodes().getNodeConfig(nodeId);
        config.setNotes("rack 7");
        core().nodes().saveNodeConfig(config);
        assertEquals("rack 7", core().nodes().getNodeConfig(nodeId).getNotes());

        NodeGroup group = new NodeGroup();
        group.setName("DB Test Nodes");
        // Node groups take their members as a list of nodes, so the stored node read above is
        // passed in directly.
        core().nodeGroups().insertGroup(group, Collections.singletonList(stored));
        assertEquals(nodeId, core().nodes().getNodesInGroup(group.getId(), false).get(0).getId());
        assertEquals("DB Test Nodes", core().nodeGroups().getNodeGroups(nodeId).get(0).getName());
        // No sessions exist because setUp never starts daemons or nodes.
        assertEquals(0, core().xSessions().getXSessionsByNodeId(nodeId).size());
        assertEquals(0, core().xSessions().getAllXSessions(false).size());
    }

    @Test
    public void profileFromTemplate() {
        ETXID templateId = CoreConstants.DEFAULT_XAPPS.DEFAULT_CUSTOM_STARTUP.getXappId();
        // The template is loaded with the four-argument form; the flag set on its context below
        // travels with it into createOrCopyXAppProfile.
        XAppProfile template = core().xAppProfiles().getXAppProfile(templateId, true, false, false);
        template.getContext().setCreateXapp(true);
        // IdleTimer is passed as the Integer 30 but read back as the string "30". Mode is not in
        // this map, yet it comes back as "passive", so it is filled in from somewhere other than
        // these attributes.
        Map<String, Object> attributes = Collections.singletonMap("IdleTimer", 30);
        ETXID id = core().xAppProfiles().createOrCopyXAppProfile(template, "DB Test Profile", null, attributes).getId();

        XAppProfile profile = core().xAppProfiles().getXAppProfile(id);
        assertEquals("DB Test Profile", profile.getName());
        assertEquals(templateId, profile.getTemplateId());
        // The owner is the admin placed in the security context by setUp.
        assertEquals(CoreConstants.BUILTIN_ADMIN_USER_ID, profile.getUserId());
        AttributeCollection stored = core().xAppProfile().getXAppAttributes(id);
        assertEquals("30", stored.getAttr("IdleTimer").getValue());
        assertEquals("passive", stored.getAttr("Mode").getValue());
        Query query = new Query();
        query.setFilter("profileName", "DB Test Profile");
        assertEquals(id, core().admin().getProfiles(query).getData().get(0).getId());
    }

    @Test
    public void messagesAndAudit() {
        // getUserMessages takes no user argument and must return the message just sent to the
        // admin, the user in the security context.
        Message message = new Message("DB test", "Hello", "etxadmin", NotificationType.NOP.val());
        assertEquals(1, core().messages().sendMessageToUser(message, CoreConstants.BUILTIN_ADMIN_USER_ID));
        Message received = core().messages().getUserMessages().get(0);
        assertEquals("DB test", received.getTitle());
        assertEquals("Hello", received.getBody());
        core().messages().markRead(received.getId());
        assertNotNull(core().messages().getUserMessages().get(0).getTimeRead());

        // A freshly generated object id makes the audit filter match exactly this one event,
        // whatever other tests have logged.
        ETXID objectId = ETXID.generate();
        core().audit().logEvent(LogMessage.GROUP_CREATED, CoreConstants.BUILTIN_ADMIN_USER_ID, "10.1.2.3", "audited", objectId);
        Query query = new Query();
        query.setFilter("objectId", objectId.toString());
        assertEquals(1, core().admin().getAuditLog(query).getTotalCount());
        List<LogRecord> records = core().admin().getAuditLogRecords(query);
        assertEquals(1, records.size());
        assertEquals("etxadmin", records.get(0).getUserName());
        assertEquals("10.1.2.3", records.get(0).getIp());
    }

    @Test
    public void duplicatesAreRefused() {
        Group group = new Group();
        group.setName("Twice");
        core().groups().insertGroup(group, null, null);
        Group again = new Group();
        again.setName("TWICE");
        assertRefused("DuplicateGroupName", () -> core().groups().insertGroup(again, null, null));

        core().users().saveRole(new Role(null, "Twice", new Role.IPermission[0]));
        assertRefused("DuplicateRoleName", () -> core().users().saveRole(new Role(null, "twice", new Role.IPermission[0])));

        core().nodes().registerNode(node(5511));
        assertRefused("NodeAlreadyRegistered", () -> core().nodes().registerNode(node(5511)));
    }

    private static Node node(int port) {
        Node node = new Node();
        node.setHostname("localhost");
        node.setPort(port);
        return node;
    }

    /**
     * Passes only if the call throws IllegalArgumentException with a message starting
     * "BusinessApiError:" plus the code and a space; the space stops a code from matching a longer
     * code that shares its prefix. The AssertionError from fail is not caught here, so a call that
     * does not throw fails the test, and so does any other exception.
     */
    private static void assertRefused(String error, Runnable call) {
        try {
            call.run();
            fail(error + " expected");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("BusinessApiError:" + error + " "));
        }
    }
}
