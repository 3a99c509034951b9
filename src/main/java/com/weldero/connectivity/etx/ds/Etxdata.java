/*
 * Seeds an empty datastore with its schema and default records, and brings an existing datastore
 * up to date at startup. populateInitialData runs a bundled DDL script, writes site configuration
 * and the cluster entry, and inserts the predefined roles with their permission sets, the built-in
 * admin account and the all-users group. Unless migrating, it then adds the default profiles,
 * templates and their attribute values, and in both cases it finishes by importing icons and
 * runtimes. updateData runs an ordered chain of upgrade steps covering table persistence, role
 * permissions, profile attributes, orphaned sessions, deleted users, user settings and
 * authentication prompt settings. The static rolesPermissions map is shared state read by both
 * paths, so the same permission sets drive initial insertion and later reconciliation, and most
 * upgrade steps first check stored data such as a collection version, a login prefix or a marker
 * setting.
 */
package com.weldero.connectivity.etx.ds;

import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.AdminApi;
import com.weldero.connectivity.etx.core.api.CoreXAppProfileApi;
import com.weldero.connectivity.etx.core.api.UsersApi;
import com.weldero.connectivity.etx.core.api.UsersApiImpl;
import com.weldero.connectivity.etx.core.api.XSessionApi;
import com.weldero.connectivity.etx.core.api.XSessionsApi;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.model.AttrCollection;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserSetting;
import com.weldero.connectivity.etx.core.model.XAppProfile;
import com.weldero.connectivity.etx.core.model.XAppTemplate;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.XappIcon;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.attributes.Mode;
import com.weldero.connectivity.etx.install.data.ActiveFiledepotManager;
import com.weldero.connectivity.etx.install.dbinstaller.RuntimeImport;
import com.weldero.connectivity.etx.server.ServerMain;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains code to initialize ETX specific data in a fresh database and also
 * for data conversion between ETX versions.
 * 
 */
public class Etxdata
{
    private static final Logger logger = LoggerFactory.getLogger(Etxdata.class);

    /**
     * Maps a role key to the names of the Permission constants that role should hold. Keys are
     * Role.Type names plus the extra key "BuiltinAdminOptions", which is not a role of its own.
     * The map is filled once in the static block and only read afterwards. insertRolePermissions
     * copies a set into a new datastore. updateRolesAndPermissions adds what a stored role lacks
     * and deletes what the set lacks, so removing a name here strips it from existing roles on
     * their next reconciliation.
     */
    private static final HashMap<String, HashSet<String>> rolesPermissions = new HashMap<>();

    /**
     * The two %s placeholders, table name then column name, are formatted straight into string
     * literals, so both must be plain identifiers. PostgreSQL lists unquoted identifiers in
     * information_schema in lower case, so lower-case names are needed to match. alterTableColumn
     * reads only the is_nullable field of the first row; an empty result means the column is
     * absent.
     */
    private static String SQLGetTableColumn         = "SELECT data_type,is_nullable,character_maximum_length FROM information_schema.columns " +
                                                      " WHERE table_name='%s' and column_name='%s';";
    /**
     * The placeholders are table, column and the full column definition text; alterTableColumn
     * passes its columnType unchanged as the third one.
     */
    private static String SQLAddColumn              = "ALTER TABLE %s ADD %s %s;";
    /**
     * Chosen by alterTableColumn when an existing nullable column is asked to carry SET NOT NULL
     * in its columnType.
     */
    private static String SQLAlterColumnSetNotNull  = "ALTER TABLE %s ALTER COLUMN %s SET NOT NULL;";
    /**
     * Chosen by alterTableColumn when an existing NOT NULL column is asked to carry DROP NOT NULL
     * in its columnType.
     */
    private static String SQLAlterColumnDropNotNull = "ALTER TABLE %s ALTER COLUMN %s DROP NOT NULL;";
    /**
     * The placeholders are the constraint type, for example PRIMARY KEY, and then the table name.
     * The join yields one row per key column of each matching constraint, pairing constraint_name
     * with the column it covers, so a two-column key gives two rows with the same constraint name.
     */
    private static String SQLGetTableConstraint     = "SELECT cons.constraint_name, \n" +
                                                      "       col.column_name AS key_column \n" +
                                                      "FROM   information_schema.table_constraints cons \n" +
                                                      "       JOIN information_schema.key_column_usage col \n" +
                                                      "         ON cons.constraint_name = col.constraint_name \n" +
                                                      "            AND cons.constraint_schema = col.constraint_schema \n" +
                                                      "            AND cons.constraint_name = cons.constraint_name \n" +
                                                      "WHERE  cons.constraint_type = '%s' \n" +
                                                      "       AND cons.table_name = '%s' ";
    /**
     * Each set is built with an anonymous HashSet subclass whose instance initializer calls add,
     * so the order in these blocks has no effect and a repeated name collapses into one entry. The
     * block runs when the class is first loaded, before any instance method can read the map.
     */
    static
    {
        // Apart from DashboardAccess, XLaunch and APIProfilesCreate, every API permission in this
        // set is an Owned variant, limiting the role to the caller's own users entry, sessions,
        // profiles, messages and API keys.
        rolesPermissions.put(Role.Type.User.name(),
                             new HashSet<String>()
                             {
                                 {
                                     add(Permission.DashboardAccess.name());
                                     add(Permission.XLaunch.name());
                                     add(Permission.APIUsersReadOwned.name());
                                     add(Permission.APIUsersUpdateOwned.name());

                                     add(Permission.APISessionsReadOwned.name());
                                     add(Permission.APISessionsSuspendOwned.name());
                                     add(Permission.APISessionsLaunchOwned.name());
                                     add(Permission.APISessionsShareOwned.name());
                                     add(Permission.APISessionsResumeOwned.name());
                                     add(Permission.APISessionsTerminateOwned.name());

                                     add(Permission.APIProfilesReadOwned.name());
                                     add(Permission.APIProfilesCreate.name());
                                     add(Permission.APIProfilesUpdateOwned.name());
                                     add(Permission.APIProfilesDeleteOwned.name());

                                     add(Permission.APIMessageReadOwned.name());
                                     add(Permission.APIMessageDeleteOwned.name());
                                     
                                     add(Permission.APIApiKeysReadOwned.name());
                                     add(Permission.APIApiKeysCreateOwned.name());
                                     add(Permission.APIApiKeysDeleteOwned.name());
                                 }
                             });

        // Mostly read permissions over nodes, users, sessions, profiles, reports, logs, roles,
        // core settings, runtimes and icons. The actions it may take on sessions, profiles,
        // messages and API keys are the Owned variants, plus APIProfilesCreate.
        // ReceiveAdmNotification appears in this set but not in the SessionManager set.
        rolesPermissions.put(Role.Type.AdminReadOnly.name(),
                             new HashSet<String>()
                             {
                                 {
                                     add(Permission.DashboardAccess.name());
                                     add(Permission.SMAccess.name());
                                     add(Permission.RestApiAccess.name());
                                     // system permissions
                                     add(Permission.ReceiveAdmNotification.name());
                                     add(Permission.ManageLogEvents.name());
                                     // session permissions
                                     add(Permission.XDetails.name());
                                     add(Permission.XLaunch.name());
                                     // API Permissions
                                     add(Permission.APINodesRead.name());
                                     add(Permission.APINodeGroupRead.name());
                                     add(Permission.APIUsersRead.name());
                                     add(Permission.APIUsersUpdateOwned.name());
                                     add(Permission.APIUserGroupRead.name());
                                     add(Permission.APISessionsRead.name());
                                     add(Permission.APISessionsLaunchOwned.name());
                                     add(Permission.APISessionsShareOwned.name());
                                     add(Permission.APISessionsResumeOwned.name());
                                     add(Permission.APISessionsSuspendOwned.name());
                                     add(Permission.APISessionsTerminateOwned.name());
                                     add(Permission.APIProfilesRead.name());
                                     add(Permission.APIProfilesCreate.name());
                                     add(Permission.APIProfilesUpdateOwned.name());
                                     add(Permission.APIProfilesDeleteOwned.name());
                                     add(Permission.APIMessageReadOwned.name());
                                     add(Permission.APIMessageDeleteOwned.name());
                                     add(Permission.APIReportsRead.name());
                                     add(Permission.APILogsRead.name());
                                     add(Permission.APIRolesRead.name());
                                     add(Permission.APIApiKeysReadOwned.name());
                                     add(Permission.APIApiKeysCreateOwned.name());
                                     add(Permission.APIApiKeysDeleteOwned.name());
                                     add(Permission.APICoreSettingRead.name());
                                     add(Permission.APIRuntimesRead.name());
                                     add(Permission.APIAppearanceIconRead.name());
                                 }
                             });

        // Compared with AdminReadOnly, this set adds XSuspend, XTerminate, XReassign, XShadow,
        // Broadcast, ManageNode, the non-Owned session API operations, node and node-group
        // updates, node-group create and delete, and APIMessageCreate. It lacks
        // ReceiveAdmNotification.
        rolesPermissions.put(Role.Type.SessionManager.name(),
                             new HashSet<String>()
                             {
                                 {
                                     add(Permission.DashboardAccess.name());
                                     add(Permission.SMAccess.name());
                                     add(Permission.RestApiAccess.name());
                                     // session permissions
                                     add(Permission.XSuspend.name());
                                     add(Permission.XTerminate.name());
                                     add(Permission.XDetails.name());
                                     add(Permission.XLaunch.name());
                                     add(Permission.XReassign.name());
                                     add(Permission.Broadcast.name());
                                     add(Permission.XShadow.name());
                                     add(Permission.ManageNode.name());
                                     add(Permission.ManageLogEvents.name());
                                     // API Permissions
                                     add(Permission.APINodesRead.name());
                                     add(Permission.APINodeSessionsUpdate.name());
                                     add(Permission.APINodesUpdate.name());
                                     add(Permission.APINodeGroupRead.name());
                                     add(Permission.APINodeGroupCreate.name());
                                     add(Permission.APINodeGroupUpdate.name());
                                     add(Permission.APINodeGroupDelete.name());
                                     add(Permission.APIUsersRead.name());
                                     add(Permission.APIUsersUpdateOwned.name());
                                     add(Permission.APIUserGroupRead.name());
                                     add(Permission.APISessionsRead.name());
                                     add(Permission.APISessionsLaunch.name());
                                     add(Permission.APISessionsShare.name());
                                     add(Permission.APISessionsResume.name());
                                     add(Permission.APISessionsSuspend.name());
                                     add(Permission.APISessionsTerminate.name());
                                     add(Permission.APIProfilesRead.name());
                                     add(Permission.APIProfilesCreate.name());
                                     add(Permission.APIProfilesUpdateOwned.name());
                                     add(Permission.APIProfilesDeleteOwned.name());
                                     add(Permission.APIMessageReadOwned.name());
                                     add(Permission.APIMessageCreate.name());
                                     add(Permission.APIMessageDeleteOwned.name());
                                     add(Permission.APIReportsRead.name());
                                     add(Permission.APILogsRead.name());
                                     add(Permission.APIRolesRead.name());
                                     add(Permission.APIApiKeysReadOwned.name());
                                     add(Permission.APIApiKeysCreateOwned.name());
                                     add(Permission.APIApiKeysDeleteOwned.name());
                                     add(Permission.APICoreSettingRead.name());
                                     add(Permission.APIRuntimesRead.name());
                                     add(Permission.APIAppearanceIconRead.name());
                                 }
                             });

        // Extends session handling with user, user-group, XApp and application management, and
        // with full profile API rights including APIProfilesDistribute and APIProfilesDelete. Node
        // groups are read-only here, and the only node write is APINodeSessionsUpdate.
        rolesPermissions.put(Role.Type.TechnicalSupport.name(),
                             new HashSet<String>()
                             {
                                 {
                                     add(Permission.DashboardAccess.name());
                                     add(Permission.SMAccess.name());
                                     add(Permission.RestApiAccess.name());
                                     // session permissions
                                     add(Permission.XSuspend.name());
                                     add(Permission.XTerminate.name());
                                     add(Permission.XDetails.name());
                                     add(Permission.XLaunch.name());
                                     add(Permission.XReassign.name());
                                     add(Permission.Broadcast.name());
                                     add(Permission.XShadow.name());
                                     add(Permission.ManageXApps.name());
                                     add(Permission.ManageUsers.name());
                                     add(Permission.ManageUserGroups.name());
                                     add(Permission.ManageApplications.name());
                
                                     add(Permission.ManageLogEvents.name());
                                     add(Permission.ProfileExpImp.name());
                
                                     // API permissions
                                     add(Permission.APINodesRead.name());
                                     add(Permission.APINodeSessionsUpdate.name());
                                     add(Permission.APINodeGroupRead.name());
                                     add(Permission.APIUsersRead.name());
                                     add(Permission.APIUsersUpdate.name());
                                     add(Permission.APIUsersCreate.name());
                                     add(Permission.APIUsersDelete.name());
                                     add(Permission.APIUserGroupRead.name());
                                     add(Permission.APIUserGroupCreate.name());
                                     add(Permission.APIUserGroupUpdate.name());
                                     add(Permission.APIUserGroupDelete.name());
                                     add(Permission.APISessionsRead.name());
                                     add(Permission.APISessionsLaunch.name());
                                     add(Permission.APISessionsShare.name());
                                     add(Permission.APISessionsResume.name());
                                     add(Permission.APISessionsSuspend.name());
                                     add(Permission.APISessionsTerminate.name());
                                     add(Permission.APIProfilesRead.name());
                                     add(Permission.APIProfilesCreate.name());
                                     add(Permission.APIProfilesUpdate.name());
                                     add(Permission.APIProfilesDistribute.name());
                                     add(Permission.APIProfilesDelete.name());
                                     add(Permission.APIMessageReadOwned.name());
                                     add(Permission.APIMessageCreate.name());
                                     add(Permission.APIMessageDeleteOwned.name());
                                     add(Permission.APIReportsRead.name());
                                     add(Permission.APILogsRead.name());
                                     add(Permission.APIRolesRead.name());
                                     add(Permission.APIApiKeysReadOwned.name());
                                     add(Permission.APIApiKeysCreateOwned.name());
                                     add(Permission.APIApiKeysDeleteOwned.name());
                                     add(Permission.APICoreSettingRead.name());
                                     add(Permission.APIRuntimesRead.name());
                                     add(Permission.APIAppearanceIconRead.name());
                                 }
                             });

        // Holds a single Unrestricted entry; reconciliation therefore deletes any other permission
        // stored on this role.
        rolesPermissions.put(Role.Type.AdminFullAccess.name(),
                             new HashSet<String>()
                             {
                                 {
                                     add(Permission.Unrestricted.name());
                                 }
                             });

        // System-management permissions for the built-in account. The API key rights here are only
        // the Owned variants. The unrestricted APIApiKeysRead, Create and Delete live under
        // BuiltinAdminOptions and are merged in by updateRolesAndPermissions only when
        // AuthBuiltinAccount.anyApiKeysEnabled() returns true. ManageRoles in this set is also the
        // marker that updateRolesAndPermissionsOnlyOnce checks.
        rolesPermissions.put(Role.Type.BuiltinAdmin.name(),
                             new HashSet<String>()
                             {
                                 {
                                     add(Permission.DashboardAccess.name());
                                     add(Permission.SMAccess.name());
                                     add(Permission.RestApiAccess.name());
                                     // session permissions
                                     add(Permission.XSuspend.name());
                                     add(Permission.XTerminate.name());
                                     add(Permission.XDetails.name());
                                     add(Permission.XReassign.name());
                                     // API Permissions
                                     add(Permission.APISessionsRead.name());
                                     add(Permission.APISessionsSuspend.name());
                                     add(Permission.APISessionsTerminate.name());                                    
                                     // System Admin permissions
                                     add(Permission.ManageNode.name());
                                     add(Permission.BuiltinAdmin.name());
                                     add(Permission.ManageLicenses.name());
                                     add(Permission.ManageUsers.name());
                                     add(Permission.ManageUserGroups.name());
                                     add(Permission.ManageCoreSettings.name());
                                     add(Permission.ManageUserSettings.name());
                                     add(Permission.ManageServer.name());
                                     add(Permission.ManageRuntimes.name());
                                     add(Permission.ManageApiKeys.name());
                                     add(Permission.ManageLogEvents.name());
                                     add(Permission.ManageDatabase.name());
                                     add(Permission.ManageNotifications.name());
                                     add(Permission.ManageApplications.name());
                                     add(Permission.ManageDataRetention.name());
                                     add(Permission.ManageAppearance.name());
                                     add(Permission.ManageGeneralSiteSettings.name());
                                     add(Permission.ManageRoles.name());
                                     add(Permission.ReadXApps.name());
                                     add(Permission.APILogsRead.name());
                                     add(Permission.APIReportsRead.name());
                                     add(Permission.APIApiKeysReadOwned.name());
                                     add(Permission.APIApiKeysCreateOwned.name());
                                     add(Permission.APIApiKeysDeleteOwned.name());
                                     add(Permission.APIUsersRead.name());
                                     add(Permission.APIUsersCreate.name());
                                     add(Permission.APIUsersUpdate.name());
                                     add(Permission.APIUsersDelete.name());
                                     add(Permission.APIUserGroupRead.name());
                                     add(Permission.APIUserGroupUpdate.name());
                                     add(Permission.APIUserGroupCreate.name());
                                     add(Permission.APIUserGroupDelete.name());
                                     add(Permission.APINodesRead.name());
                                     add(Permission.APINodesCreate.name());
                                     add(Permission.APINodesUpdate.name());
                                     add(Permission.APINodesDelete.name());
                                     add(Permission.APINodeGroupRead.name());
                                     add(Permission.APINodeGroupCreate.name());
                                     add(Permission.APINodeGroupUpdate.name());
                                     add(Permission.APINodeGroupDelete.name());
                                     add(Permission.APICoreSettingRead.name());
                                     add(Permission.APICoreSettingUpdate.name());
                                     add(Permission.APIProfilesRead.name());
                                     add(Permission.APINodeSessionsUpdate.name());
                                     add(Permission.APIRuntimesRead.name());
                                     add(Permission.APIRuntimesUpdate.name());
                                     add(Permission.APIAppearanceCreate.name());
                                     add(Permission.APIAppearanceRead.name());
                                     add(Permission.APIAppearanceIconRead.name());
                                     add(Permission.APIAppearanceIconCreate.name());
                                     add(Permission.APIAppearanceIconUpdate.name());
                                     add(Permission.APIAppearanceIconDelete.name());
                                 }
                             });

        // This key is not a Role.Type name, so populateRolesAndPermissions does not insert it. A
        // new datastore's BuiltinAdmin role receives these three permissions only through a later
        // updateRolesAndPermissions call, and loses them there again once API keys are disabled.
        rolesPermissions.put("BuiltinAdminOptions",
                             new HashSet<String>()
                             {
                                 {
                                     add(Permission.APIApiKeysRead.name());
                                     add(Permission.APIApiKeysCreate.name());
                                     add(Permission.APIApiKeysDelete.name());
                                 }
                             });
    }

    /**
     * Insert initial data in DS
     * 
     * @param migration if true, skip creation of profiles and templates
     * 
     * @throws IOException in case if any script couldn't be opened for
     *             execution
     */
    public void populateInitialData(boolean migration) throws IOException
    {
        // The steps run in a fixed order. The schema script runs before every step that writes
        // records, and roles are inserted before populateUsersGroups stores a role id on the
        // built-in admin row. An IOException from either script aborts the remaining steps and
        // reaches the caller.
        ServerMain serverMain = ServerMain.getInstance();
        serverMain.initializePrintln("Creating tables...");
        runScript("create-schema.ddl");
        EtxCore.get().audit().logEvent(LogMessage.DATASTORE_CREATED, CoreConstants.BUILTIN_ADMIN_USER_ID, null);
        serverMain.initializePrintln("Generating SiteId...");

        // The SiteId value comes from ETXID.generate(), so each new datastore gets its own id.
        // ClusterNotification is stored as an empty string rather than left out.
        EtxCore.get().admin().insertSiteConfig("SiteId", ETXID.generate().toString());
        EtxCore.get().admin().insertSiteConfig("ClusterNotification", "");
        serverMain.initializePrintln("Initializing Cluster table...");
        EtxCore.get().admin().initMasterHostEntry();
        serverMain.initializePrintln("Adding Roles/Permissions...");
        // Roles and their permissions come before populateUsersGroups because the built-in admin
        // row it inserts carries the id of one of these roles.
        populateRolesAndPermissions();
        serverMain.initializePrintln("Adding Users/Groups...");
        populateUsersGroups();
        // With migration set, both the profile/template script and populateAttrValues are skipped.
        // populateAttrValues writes values for fixed collection ids, so it runs after the script
        // and is skipped along with it. Icons and runtimes are imported in both cases.
        if (!migration)
        {
            serverMain.initializePrintln("Creating Profiles/Templates...");
            runScript("insert-profiles.dml");
            serverMain.initializePrintln("Adjusting Profiles/Templates settings...");
            populateAttrValues();
        }
        serverMain.initializePrintln("Importing Profile/Template icons...");
        // Icon pairs for which a stored id is found are not inserted again; see importLocalIcons.
        importLocalIcons();
        serverMain.initializePrintln("Importing Runtimes...");
        RuntimeImport runtimeImport = new RuntimeImport();
        runtimeImport.importLocalRuntimes();
    }

    /**
     * runs scripts located in /resources/etxdata
     * 
     * @param script - script to execute
     * @throws IOException in case if any script couldn't be opened for
     *             execution
     */
    private void runScript(String script) throws IOException
    {
        // Splits a classpath script under /resources/etxdata/ into statements and runs each
        // through the admin API as soon as its terminating line is read. A statement ends only on
        // a line whose trimmed text ends with ";", and the last semicolon on that line is dropped.
        // Lines in between are joined with "\n". Example: "INSERT INTO t" followed by "  VALUES
        // (1);" becomes "INSERT INTO t\n  VALUES (1)". Text after the last terminated line is not
        // executed. The buffer is created lazily and reset to null after each statement.
        StringBuffer command = null;
        try (LineNumberReader lineReader = new LineNumberReader(
                new InputStreamReader(this.getClass().getResourceAsStream("/resources/etxdata/" + script))))
        {
            String line;
            while ((line = lineReader.readLine()) != null)
            {
                if (command == null)
                {
                    command = new StringBuffer();
                }
                String trimmedLine = line.trim();
                // Only whole lines starting with "--" count as comments, so a "--" that follows
                // SQL on the same line stays in the statement. Skipping leaves the buffer as it
                // is, so a comment or blank line inside a multi-line statement does not split it.
                if (trimmedLine.startsWith("--") || trimmedLine.length() < 1)
                {
                    continue; // Empty or comment line, skip it
                }
                else if (trimmedLine.endsWith(";"))
                {
                    // Concatenate and send command
                    command.append(line, 0, line.lastIndexOf(";"));
                    // The logged copy has its line breaks replaced by spaces so each statement
                    // shows on one log line; the executed text keeps them.
                    logger.debug(command.toString().replaceAll("\n", " "));
                    EtxCore.get().admin().executeDDL(command.toString());
                    // Clearing the buffer makes the next non-comment line start a new statement.
                    command = null;
                }
                else
                {
                    // Keep appending required
                    command.append(line);
                    // The newline keeps the last token of one line from fusing with the first
                    // token of the next, for example "t" and "VALUES" becoming "tVALUES".
                    command.append("\n");
                }
            }
        }
        catch (IOException e)
        {
            // Report failure and stop here
            logger.error("Failed to run {}:", script, e);
            // Rethrowing after the log stops populateInitialData before any later step runs.
            throw e;
        }
    }

    /**
     * Collects the files that belong to one icon. plainURI is the file URI with its size suffix
     * removed and serves as the grouping key, while smallURI and bigURI hold the two sized files.
     * This is a non-static inner class, so each instance carries a reference to the enclosing
     * Etxdata.
     */
    class CustomProfileIconItem
    {
        String plainURI;
        String smallURI;
        String bigURI;
    }

    /**
     * Imports profile icons from FileDepot
     */
    private void importLocalIcons()
    {
        // Pairs the large and small PNG files listed by the file depot by their common base name,
        // and inserts a record for each complete pair not yet stored. Files are matched by the
        // literal suffixes "_128_b24.png" and "_58_b24.png". Incomplete groups are only logged, so
        // an icon is imported once both of its sizes are present.
        List<String> fileURIs = ActiveFiledepotManager.getInstance().generateInitialXappIconURIList();

        // pair the big and small icon files of the same icon
        ArrayList<CustomProfileIconItem> customProfileIconItems = new ArrayList<>();
        // Example: ".../calc_128_b24.png" and ".../calc_58_b24.png" both reduce to ".../calc" and
        // fill the bigURI and smallURI of one item, whichever comes first. A ".png" without either
        // suffix becomes an item with neither size set and is later skipped with a warning. Any
        // other file that matches no item is ignored.
        for (String fileURI : fileURIs)
        {
            boolean isBig = fileURI.contains("_128_b24.png");
            boolean isSmall = fileURI.contains("_58_b24.png");
            // Both size suffixes end in ".png", so every big or small file also counts as an icon
            // here.
            boolean isIcon = fileURI.endsWith(".png");
            String plainURI = fileURI.replace("_128_b24.png", "").replace("_58_b24.png", "");
            boolean isFound = false;
            // Base names are compared ignoring case, so "Calc" and "calc" files are paired. New
            // items are added only when no match exists, so at most one item carries each base
            // name, and each file costs one pass over the items collected so far.
            for (CustomProfileIconItem iconURI : customProfileIconItems)
            {
                if (iconURI.plainURI.compareToIgnoreCase(plainURI) == 0)
                {
                    isFound = true;
                    if (isBig)
                        iconURI.bigURI = fileURI;
                    if (isSmall)
                        iconURI.smallURI = fileURI;
                }
            }
            if (!isFound && isIcon)
            {
                CustomProfileIconItem newItem = new CustomProfileIconItem();
                newItem.plainURI = plainURI;
                if (isBig)
                    newItem.bigURI = fileURI;
                if (isSmall)
                    newItem.smallURI = fileURI;
                customProfileIconItems.add(newItem);
            }
        }

        // insert into DB
        for (CustomProfileIconItem iconURI : customProfileIconItems)
        {
            // A group missing either size, including a plain ".png" with no suffix, is logged and
            // skipped rather than stored with a null URI.
            if (iconURI.smallURI == null || iconURI.smallURI.isEmpty() || iconURI.bigURI == null || iconURI.bigURI.isEmpty())
            {
                logger.warn("FileDepot has mismatched icon added for: {}", iconURI.plainURI);
                continue;
            }

            // The lookup takes the small URI first and the big one second, while the XappIcon
            // constructor below takes big before small. A pair for which the lookup returns an id
            // is not inserted.
            ETXID existingId = EtxCore.get().getCoreXAppProfileApi().getXappIconIdByName(iconURI.smallURI, iconURI.bigURI);
            if (existingId == null)
            {
                // Each stored icon gets a freshly generated id.
                XappIcon icon = new XappIcon(ETXID.generate(), iconURI.bigURI, iconURI.smallURI, 1, "-");
                EtxCore.get().getCoreXAppProfileApi().insertTmpCPITemplate(icon);
            }
        }
    }

    /**
     * Inserts initial Users/Groups
     */
    private void populateUsersGroups()
    {
        // The built-in account row is written with raw SQL. When the environment variable
        // ETX_SET_BUILTIN_ACCOUNT_TO_FULL_ADMIN is exactly "1", the account is named "Built-in
        // Full Admin" and gets the AdminFullAccess role. Any other value, or no variable, gives
        // "Built-in Administrator" with the BuiltinAdmin role. Login "etxadmin", unique name
        // "ETXADMIN" and locale "en" are fixed in the statement.
        AdminApi admin = EtxCore.get().admin();
        boolean setBuiltinAccountToFullAdmin = "1".equals(System.getenv("ETX_SET_BUILTIN_ACCOUNT_TO_FULL_ADMIN"));
        // admin - default acct
        String sql = String.format("INSERT INTO users (user_id, full_name, login_name, email, flags, user_inactive_date, role_id, locale, external_key, unique_name, disabled, deleted, security_token, token_series)VALUES ('%s', '%s', 'etxadmin', '', NULL, NULL, '%s', 'en', NULL, 'ETXADMIN', '0', '0', NULL, NULL)", 
                                   CoreConstants.BUILTIN_ADMIN_USER_ID.toString(),
                                   setBuiltinAccountToFullAdmin ? "Built-in Full Admin" : "Built-in Administrator",
                                   setBuiltinAccountToFullAdmin ? Role.Type.AdminFullAccess.getId().toString() : Role.Type.BuiltinAdmin.getId().toString());
        // executeDDL is used for plain INSERT statements too; it receives the finished SQL text.
        admin.executeDDL(sql);

        // all users - default user group
        sql = String.format("INSERT INTO GROUPS (group_id, group_name, unique_name) VALUES ('%s', 'All Users', 'ALL USERS')", CoreConstants.ALL_USERS_GROUP_ID.toString());
        // The group is stored under the fixed id CoreConstants.ALL_USERS_GROUP_ID rather than a
        // generated one, with unique name "ALL USERS".
        admin.executeDDL(sql);
    }

    /**
     * Inserts initial Profiles/Templates Attribute values
     */
    private void populateAttrValues()
    {
        // Writes the starting attribute values and locks for fixed template and profile
        // collections through insertProfileAttrValue. Each call's last argument decides whether a
        // lock row is also written, and a null value stands for the attribute's default only when
        // that flag is true. Numeric strings are stored exactly as given. An empty string, as for
        // Command here, is a real value and is stored, unlike null.
        ETXID collectionId = CoreConstants.COLLECTION.HSWINDOWMANAGER;
        insertProfileAttrValue(collectionId, Meta.StartMethod, "10", false);
        insertProfileAttrValue(collectionId, Meta.Command, "", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);

        // Custom Startup - default template
        collectionId = CoreConstants.COLLECTION.DEFAULT_PASSIVE_TEMPLATE;
        // updateTemplatesAndProfiles adds the same two values to a passive template still at
        // version 1, so both places must stay in step.
        insertProfileAttrValue(collectionId, Meta.StartupModeWindowsDesktop, "0", false);
        insertProfileAttrValue(collectionId, Meta.StartupModeWindowsDirect, "0", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);

        // Windows Desktop - default template
        insertWindowsDesktop(CoreConstants.COLLECTION.DEFAULT_WINDOWS_DESKTOP_TEMPLATE);

        // Windows Desktop - RDP Profile
        insertWindowsDesktop(CoreConstants.COLLECTION.WINDOWS_DESKTOP_PROFILE);

        // Windows Direct - default template
        insertWindowsDirect(CoreConstants.COLLECTION.DEFAULT_WINDOWS_DIRECT_TEMPLATE);
        
        // Windows Direct - RDP Profile
        insertWindowsDirect(CoreConstants.COLLECTION.WINDOWS_DIRECT_PROFILE);

        // Published Application - default template
        collectionId = CoreConstants.COLLECTION.DEFAULT_APPLICATION_TEMPLATE;
        // This template locks Mode and MultipleWindowMode but leaves StartMethod unlocked, while
        // the Windows application template further down locks StartMethod as well.
        insertProfileAttrValue(collectionId, Meta.Mode, "application", true);
        insertProfileAttrValue(collectionId, Meta.StartMethod, "12", false);        
        insertProfileAttrValue(collectionId, Meta.MultipleWindowMode, "1", true);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);
        insertProfileAttrValue(collectionId, Meta.ActionOnLastWindowClosed, "terminate", false);
        // These three pass null with lock set, so insertProfileAttrValue stores each attribute's
        // Meta default together with a lock.
        insertProfileAttrValue(collectionId, Meta.TargetNode, null, true);
        insertProfileAttrValue(collectionId, Meta.LocalPromptHost, null, true);
        insertProfileAttrValue(collectionId, Meta.LocalPromptCommand, null, true);

        // XDMCP Broadcast template
        collectionId = CoreConstants.COLLECTION.DEFAULT_XDMCP_TEMPLATE;
        // MultipleWindowModeWManager is "X" in the XDMCP and Windows desktop/direct collections
        // and "Native" in the other collections set here.
        insertProfileAttrValue(collectionId, Meta.Mode, "broadcast", true);
        insertProfileAttrValue(collectionId, Meta.ReuseProxy, "none", true);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "X", false);

        // XDMCP Query template
        collectionId = CoreConstants.COLLECTION.DEFAULT_XDMCP_QUERY_TEMPLATE;
        // The query template and the XDMCP_QUERY collection below receive identical values and
        // locks. updateTemplatesAndProfiles later saves MultipleWindowMode "0" again on the XDMCP
        // query profile when it was never edited.
        insertProfileAttrValue(collectionId, Meta.Mode, "query", true);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowMode, "0", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "X", false);
        insertProfileAttrValue(collectionId, Meta.ReuseProxy, "none", true);

        // XDMCP Query
        collectionId = CoreConstants.COLLECTION.XDMCP_QUERY;
        insertProfileAttrValue(collectionId, Meta.Mode, "query", true);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowMode, "0", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "X", false);
        insertProfileAttrValue(collectionId, Meta.ReuseProxy, "none", true);

        // Start XTERM runtime setting
        collectionId = CoreConstants.COLLECTION.XSTART_XTERM;
        insertProfileAttrValue(collectionId, Meta.StartMethod, "10", false);
        // The command is one shell "||" chain, in which each path is tried only when the previous
        // one fails; it is stored as a single string.
        insertProfileAttrValue(collectionId,
                             Meta.Command,
                             "/usr/bin/X11/xterm -ls || /usr/X/bin/xterm -ls || /usr/openwin/bin/xterm -ls || /usr/dt/bin/dtterm -ls || /usr/X11R6/bin/xterm -ls || /usr/bin/xterm -ls",
                             false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);

        // Start ETXWindowsDesktopXStart runtime setting
        collectionId = CoreConstants.COLLECTION.XSTART_ETXWINDOWSDESKTOPXSTART;
        insertProfileAttrValue(collectionId, Meta.LocalPromptUID, "3", false);
        insertProfileAttrValue(collectionId, Meta.LocalPromptPassword, "3", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);

        // Default profile settings for SSH
        collectionId = CoreConstants.COLLECTION.PROFILE_SSH;
        insertProfileAttrValue(collectionId, Meta.TargetPlatform, "Any", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);

        // Default runtime settings for SSH
        collectionId = CoreConstants.COLLECTION.XSTART_SSH;
        // Four LocalPrompt* attributes share the value "3" here, as LocalPromptHost does in the
        // Windows desktop and direct collections.
        insertProfileAttrValue(collectionId, Meta.UseLoginCredentials, "0", false);
        insertProfileAttrValue(collectionId, Meta.StartMethod, "7", false);
        insertProfileAttrValue(collectionId, Meta.LocalPromptUID, "3", false);
        insertProfileAttrValue(collectionId, Meta.LocalPromptPassword, "3", false);
        insertProfileAttrValue(collectionId, Meta.LocalPromptHost, "3", false);
        insertProfileAttrValue(collectionId, Meta.LocalPromptCommand, "3", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);

        // Published WindowsApps Application - default WApps template
        collectionId = CoreConstants.COLLECTION.DEFAULT_WINDOWS_APPLICATION_TEMPLATE;
        // Unlike the application template above, StartMethod is locked here, and Host is stored
        // and locked as an empty string rather than a default.
        insertProfileAttrValue(collectionId, Meta.Mode, "windowsapp", true);
        insertProfileAttrValue(collectionId, Meta.DirectAppMode, "1", true);
        insertProfileAttrValue(collectionId, Meta.StartMethod, "12", true);
        insertProfileAttrValue(collectionId, Meta.Host, "", true);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "Native", false);
        insertProfileAttrValue(collectionId, Meta.ActionOnLastWindowClosed, "terminate", false);

    }

    /**
     * Shared by the Windows desktop template and its RDP profile, so both start from the same
     * values. updateTemplatesAndProfiles also calls it to refill an empty profile collection. It
     * writes the same attributes as insertWindowsDirect, except for the Mode value and the
     * RunOnNode entry that only the direct variant adds.
     */
    private void insertWindowsDesktop(ETXID collectionId)
    {
        insertProfileAttrValue(collectionId, Meta.Mode, "windowsdesktop", true);
        insertProfileAttrValue(collectionId, Meta.StartMethod, "11", false);
        insertProfileAttrValue(collectionId, Meta.TargetPlatform, "Any", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowMode, "0", true);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "X", false);
        insertProfileAttrValue(collectionId, Meta.LocalPromptHost, "3", false);
        insertProfileAttrValue(collectionId, Meta.ActionOnLastWindowClosed, "terminate", true);
        insertProfileAttrValue(collectionId, Meta.FullScreen, "1", false);
        insertProfileAttrValue(collectionId, Meta.AltKeyMapping, "rightwin", false);
        insertProfileAttrValue(collectionId, Meta.WinKeyMapping, "rightwin", false);
        insertProfileAttrValue(collectionId, Meta.CtrlKeyMapping, "rightwin", false);
        insertProfileAttrValue(collectionId, Meta.ScalingMode, "0", false);
        insertProfileAttrValue(collectionId, Meta.AccessCtr, "xauth", true);
        // Null with lock set stores the Meta default of LocalPromptCommand plus a lock.
        insertProfileAttrValue(collectionId, Meta.LocalPromptCommand, null, true);
        insertProfileAttrValue(collectionId, Meta.ReuseProxy, "none", true);
    }

    /**
     * Direct counterpart of insertWindowsDesktop. RunOnNode "1" is the value that
     * updateTemplatesAndProfiles later enforces on every collection whose Mode is windowsdirect.
     */
    private void insertWindowsDirect(ETXID collectionId)
    {
        insertProfileAttrValue(collectionId, Meta.Mode, "windowsdirect", true);
        insertProfileAttrValue(collectionId, Meta.StartMethod, "11", false);
        insertProfileAttrValue(collectionId, Meta.TargetPlatform, "Any", false);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowMode, "0", true);
        insertProfileAttrValue(collectionId, Meta.MultipleWindowModeWManager, "X", false);
        insertProfileAttrValue(collectionId, Meta.LocalPromptHost, "3", false);
        insertProfileAttrValue(collectionId, Meta.ActionOnLastWindowClosed, "terminate", true);
        insertProfileAttrValue(collectionId, Meta.FullScreen, "1", false);
        insertProfileAttrValue(collectionId, Meta.AltKeyMapping, "rightwin", false);
        insertProfileAttrValue(collectionId, Meta.WinKeyMapping, "rightwin", false);
        insertProfileAttrValue(collectionId, Meta.CtrlKeyMapping, "rightwin", false);
        insertProfileAttrValue(collectionId, Meta.ScalingMode, "0", false);
        insertProfileAttrValue(collectionId, Meta.AccessCtr, "xauth", true);
        insertProfileAttrValue(collectionId, Meta.LocalPromptCommand, null, true);
        insertProfileAttrValue(collectionId, Meta.RunOnNode, "1", false);
        insertProfileAttrValue(collectionId, Meta.ReuseProxy, "none", true);
    }

    /**
     * Writes one attribute through the insert calls of the profile API. A non-null value is
     * inserted as is. A null value with lock set takes meta.getDefValue(), and a null value
     * without lock inserts nothing. Lock set also inserts a lock row for the same entity. Example:
     * (c, TargetNode, null, true) stores the TargetNode default and locks it; if that default is
     * itself null, only the lock row is written.
     */
    private void insertProfileAttrValue(ETXID collectionId, Meta meta, String value, boolean lock)
    {
        AttributeEntity e = new AttributeEntity();
        e.setIdByMeta(meta);
        e.setCollectionId(collectionId);
        if (value == null && lock == true)
            value = meta.getDefValue();
        if (value != null)
        {
            e.setValueAsString(value);
            EtxCore.get().getCoreXAppProfileApi().insertCollectionValue(e);
        }
        if (lock)
        {
            e.setLocked(true);
            EtxCore.get().getCoreXAppProfileApi().insertLockValue(e);
        }
    }

    /**
     * Follows the same value and lock rules as insertProfileAttrValue but writes through the save
     * calls. The value goes to xAppProfiles().saveAttrValue as a plain string, and the entity's
     * value only travels with the lock row passed to saveLockValue. updateTemplatesAndProfiles
     * uses it on collections that may already hold the attribute.
     */
    private void insertOrUpdateProfileAttrValue(ETXID collectionId, Meta meta, String value, boolean lock)
    {
        AttributeEntity e = new AttributeEntity();
        e.setIdByMeta(meta);
        e.setCollectionId(collectionId);
        if (value == null && lock == true)
            value = meta.getDefValue();
        if (value != null)
        {
            e.setValueAsString(value);
            EtxCore.get().xAppProfiles().saveAttrValue(collectionId, meta, value);
        }
        if (lock)
        {
            e.setLocked(true);
            EtxCore.get().getCoreXAppProfileApi().saveLockValue(e);
        }
    }
    /**
     * Inserts initial Roles/Permissions for ETX
     */
    private void populateRolesAndPermissions()
    {
        // Inserts the six predefined roles under their fixed Role.Type ids, each followed by its
        // permission set. getName() supplies the name stored with the role, while name() selects
        // the set in rolesPermissions.
        UsersApi users = EtxCore.get().users();
        ETXID roleId = Role.Type.User.getId();
        users.insertRole(roleId, Role.Type.User.getName());
        insertRolePermissions(roleId, Role.Type.User.name());

        roleId = Role.Type.AdminReadOnly.getId();
        users.insertRole(roleId, Role.Type.AdminReadOnly.getName());
        insertRolePermissions(roleId, Role.Type.AdminReadOnly.name());

        roleId = Role.Type.SessionManager.getId();
        users.insertRole(roleId, Role.Type.SessionManager.getName());
        insertRolePermissions(roleId, Role.Type.SessionManager.name());

        roleId = Role.Type.TechnicalSupport.getId();
        users.insertRole(roleId, Role.Type.TechnicalSupport.getName());
        insertRolePermissions(roleId, Role.Type.TechnicalSupport.name());

        roleId = Role.Type.AdminFullAccess.getId();
        users.insertRole(roleId, Role.Type.AdminFullAccess.getName());
        insertRolePermissions(roleId, Role.Type.AdminFullAccess.name());

        roleId = Role.Type.BuiltinAdmin.getId();
        users.insertRole(roleId, Role.Type.BuiltinAdmin.getName());
        insertRolePermissions(roleId, Role.Type.BuiltinAdmin.name());
    }

    /**
     * Inserts permissions for passed role
     * 
     * @param roleId new role id
     * @param roleName new role name
     */
    private void insertRolePermissions(ETXID roleId,
                                       String roleName)
    {
        // Copies the set stored under roleName onto roleId, passing "1" with each permission.
        // roleName must be a key of rolesPermissions. Iteration follows HashSet order, so the
        // insert order is unspecified.
        UsersApi users = EtxCore.get().users();

        HashSet<String> permissions = rolesPermissions.get(roleName);
        Iterator<String> values = permissions.iterator();
        while (values.hasNext())
            users.insertRolePermission(roleId, values.next().toString(), "1");
    }

    /**
     * Updates permissions for passed role
     * 
     * @param role role to update
     */
    private void updateRolesAndPermissions(Role role)
    {
        // Reconciles a stored role with its expected set in two passes. First it inserts every
        // expected permission the role lacks, then it deletes every stored permission the expected
        // set lacks. Example: stored {XLaunch, OldPerm} against expected {XLaunch, XDetails}
        // inserts XDetails and deletes OldPerm. A null role is ignored, and a role type missing
        // from the map is left untouched.
        if (role == null)
            return;
        
        UsersApi users = EtxCore.get().users();
        HashSet<String> permissions = rolesPermissions.get(role.getType().name());
        if (role.getType() == Role.Type.BuiltinAdmin && AuthBuiltinAccount.anyApiKeysEnabled()) {
        	HashSet<String> optionalPermissions = rolesPermissions.get("BuiltinAdminOptions");
        	// The copy keeps the optional permissions out of the shared static BuiltinAdmin set,
        	// so they apply only for this call. When API keys are later disabled, they drop out of
        	// the expected set and are deleted.
        	permissions = new HashSet<>(permissions);
        	permissions.addAll(optionalPermissions);
        }
        if (permissions != null)
        {
            // insert missing permission
            List<Role.IPermission> existPermissiongs = role.getPermissions();
            Iterator<String> values = permissions.iterator();
            while (values.hasNext())
            {
                // Each insert has its own try block, so one failing permission is logged and the
                // rest are still added. The delete pass below has no such guard, and its
                // exceptions reach the caller.
                try
                {
                    String permission = values.next().toString();
                    boolean exist = false;
                    if (existPermissiongs != null)
                    {
                        for (Role.IPermission existPermission : existPermissiongs)
                        {
                            // The existence check ignores case, while the delete pass uses the
                            // set's case-sensitive contains. Stored names must therefore match the
                            // Permission constant names exactly to be kept.
                            if (permission.equalsIgnoreCase(existPermission.get().name()))
                            {
                                exist = true;
                                break;
                            }
                        }
                    }
                    if (!exist)
                        users.insertRolePermission(role.getId(), permission, "1");
                }
                catch (Exception e)
                {
                    logger.error("error", e);
                }
            }

            // delete permissions if they don't exist in the initial set of permission
            if (existPermissiongs != null)
            {
                // existPermissiongs was read before the insert pass, so only permissions stored
                // earlier are checked here; the ones just inserted are in the set anyway.
                for (Role.IPermission existPermission : existPermissiongs)
                {
                    if (!permissions.contains(existPermission.get().name()))
                        users.deleteRolePermission(role.getId(), existPermission.get().name());
                }
            }
        }
    }

    /**
     * Insert missing permissions for pre-defined roles
     */
    private void updateRolesAndPermissionsOnlyOnce()
    {
        // Decides how much to reconcile. When the BuiltinAdmin role already holds ManageRoles,
        // which its own expected set contains, only BuiltinAdmin is reconciled; this keeps the
        // BuiltinAdminOptions merge in step with the API key state. Otherwise all six predefined
        // roles are reconciled, BuiltinAdmin last, which gives it ManageRoles. Edits to the other
        // five sets therefore reach an existing datastore only while BuiltinAdmin still lacks
        // ManageRoles. The BuiltinAdmin role must exist, since hasPermission is called on it
        // directly.
        UsersApi users = EtxCore.get().users();
        Role role = users.getRole(Role.Type.BuiltinAdmin.getId());
        if (role.hasPermission(Permission.ManageRoles))
        {
            updateRolesAndPermissions(users.getRole(Role.Type.BuiltinAdmin.getId()));
            return;
        }
        updateRolesAndPermissions(users.getRole(Role.Type.User.getId()));
        updateRolesAndPermissions(users.getRole(Role.Type.AdminReadOnly.getId()));
        updateRolesAndPermissions(users.getRole(Role.Type.SessionManager.getId()));
        updateRolesAndPermissions(users.getRole(Role.Type.TechnicalSupport.getId()));
        updateRolesAndPermissions(users.getRole(Role.Type.AdminFullAccess.getId()));
        updateRolesAndPermissions(users.getRole(Role.Type.BuiltinAdmin.getId()));
    }

    /**
     * Update templates for ETX after updating to a newer version
     */
    private void updateTemplatesAndProfiles()
    {
        // Upgrades profile and template attribute data in a series of independent steps. A step
        // whose profile cannot be loaded is skipped, because getXAppProfile returns null on any
        // exception. Several steps act only where a profile's created timestamp equals its updated
        // one, so a profile that has been edited keeps its values.
        int version;

        CoreXAppProfileApi xAppProfileApi = EtxCore.get().getCoreXAppProfileApi();
        List<AttributeEntity> attributes = null;

        // updates "Passive" template for only application version 1
        XAppProfile xapp = getXAppProfile(CoreConstants.DEFAULT_XAPPS.DEFAULT_CUSTOM_STARTUP.getXappId());
        // The collection version gates this step. At version 1 the two StartupMode values are
        // added and the version is raised to 2, so a later run finds 2 and skips it. Any other
        // version, or a missing collection, leaves the template alone.
        if (xapp != null) {
            AttrCollection attrCollection = xAppProfileApi.getAttrCollection(CoreConstants.COLLECTION.DEFAULT_PASSIVE_TEMPLATE);
            if (attrCollection == null) {
                logger.debug("UPDATE: Default Custom Startup template doesn't exist");
            } else {
                version = attrCollection.getVersion();
                if (version == 1) {
                    ETXID collectionId = CoreConstants.COLLECTION.DEFAULT_PASSIVE_TEMPLATE;
                    insertProfileAttrValue(collectionId, Meta.StartupModeWindowsDesktop, "0", false);
                    insertProfileAttrValue(collectionId, Meta.StartupModeWindowsDirect, "0", false);

                    attrCollection.setVersion(2);
                    xAppProfileApi.updateAttrCollection(attrCollection);
                    logger.info("UPDATE: Default Custom Startup template updated to version {}", attrCollection.getVersion());
                }
            }
        }

        XAppProfile direct = getXAppProfile(CoreConstants.DEFAULT_XAPPS.WINDOWS_DESKTOP_DIRECT.getXappId());
        // A direct profile whose collection holds no attributes receives the full
        // insertWindowsDirect set. Otherwise only LocalPromptHost is saved as "3", and only if
        // created is non-null and equals updated.
        if (direct != null)
        {
            attributes = xAppProfileApi.getAttributesByCollectionId(CoreConstants.COLLECTION.WINDOWS_DIRECT_PROFILE);
            if(attributes == null || attributes.size() <= 0) {
                insertWindowsDirect(CoreConstants.COLLECTION.WINDOWS_DIRECT_PROFILE);
            } else {
                // user didn't change anything after fresh install
                if(direct.getCreated() != null && direct.getCreated().compareTo(direct.getUpdated())==0)
                    insertOrUpdateProfileAttrValue(CoreConstants.COLLECTION.WINDOWS_DIRECT_PROFILE, Meta.LocalPromptHost, "3", false);                
            }
        }
        
        XAppProfile desktop = getXAppProfile(CoreConstants.DEFAULT_XAPPS.WINDOWS_DESKTOP_RDP.getXappId());
        // The same two cases as the direct profile above, using the Windows desktop defaults.
        if (desktop != null)
        {
            attributes = xAppProfileApi.getAttributesByCollectionId(CoreConstants.COLLECTION.WINDOWS_DESKTOP_PROFILE);
            if(attributes == null || attributes.size() <= 0)  {
                insertWindowsDesktop(CoreConstants.COLLECTION.WINDOWS_DESKTOP_PROFILE);
            } else {
                // user didn't change anything after fresh install
                if(desktop.getCreated() != null && desktop.getCreated().compareTo(desktop.getUpdated())==0)
                    insertOrUpdateProfileAttrValue(CoreConstants.COLLECTION.WINDOWS_DESKTOP_PROFILE, Meta.LocalPromptHost, "3", false);                
            }
        }

        // The XDMCP query profile gets MultipleWindowMode "0" saved only when it loaded and its
        // created and updated timestamps are equal.
        XAppProfile query = getXAppProfile(CoreConstants.DEFAULT_XAPPS.XDMCP_QUERY.getXappId());
        // user didn't change anything after fresh install
        if (query != null && query.getCreated() != null && query.getCreated().compareTo(query.getUpdated()) == 0)
            insertOrUpdateProfileAttrValue(CoreConstants.COLLECTION.XDMCP_QUERY, Meta.MultipleWindowMode, "0", false);

        // Set RunOnNode setting for Windows Desktop - Direct profiles - collection
        attributes = EtxCore.get().xAppProfiles().getAttrValues(Meta.Mode.getId());
        // Every collection whose Mode value equals "windowsdirect", ignoring case, gets RunOnNode
        // "1" saved when it has no RunOnNode or a different value. Collections already at "1" are
        // neither written nor logged.
        if (attributes != null && attributes.size() > 0)
        {
            for (AttributeEntity ae : attributes)
            {
                if (Mode.windowsdirect.name().equalsIgnoreCase(ae.getValue()))
                {
                    AttributeEntity attrRunOnNode = EtxCore.get().xAppProfiles().getAttrValue(ae.getCollectionId(), Meta.RunOnNode.getId());
                    if (attrRunOnNode == null || !"1".equalsIgnoreCase(attrRunOnNode.getValue()))
                    {
                        EtxCore.get().xAppProfiles().saveAttrValue(ae.getCollectionId(), Meta.RunOnNode, "1");
                        logger.info("UPDATE: RunOnNode set for Windows Desktop - Direct profile collection {}", ae.getCollectionId());
                    }
                }
            }
        }
        // Fix for ExitOnReset: remove ExitOnReset setting and update ActionOnLastWindowClosed
        attributes = EtxCore.get().xAppProfiles().getAttrValues(Meta.ExitOnReset.getId());
        // Only ExitOnReset values of exactly "1" are converted. ActionOnLastWindowClosed becomes
        // "terminate", locked for the two default Windows templates and unlocked elsewhere, and
        // the ExitOnReset value is then deleted. Rows with other values stay in place and are not
        // converted.
        if (attributes != null && attributes.size() > 0)
        {
            for (AttributeEntity ae : attributes) {
                if ("1".equals(ae.getValue())) {
                    ETXID collectionId = ae.getCollectionId();
                    if (collectionId.equals(CoreConstants.COLLECTION.DEFAULT_WINDOWS_DESKTOP_TEMPLATE) || (collectionId.equals(CoreConstants.COLLECTION.DEFAULT_WINDOWS_DIRECT_TEMPLATE)))
                        insertOrUpdateProfileAttrValue(collectionId, Meta.ActionOnLastWindowClosed, "terminate", true);
                    else
                        insertOrUpdateProfileAttrValue(collectionId, Meta.ActionOnLastWindowClosed, "terminate", false);
                    EtxCore.get().xAppProfiles().deleteCollectionValue(ae.getCollectionId(), Meta.ExitOnReset);
                    logger.info("UPDATE: ActionOnLastWindowClosed set to 'terminate' for profile collection {}", ae.getCollectionId());
                }
            }
        }
        // Adjust stored attribute data
        EtxCore.get().xAppProfiles().adjustAttributes();
        // Fix the lock hierarchy of the templates
        EtxCore.get().xAppProfiles().fixTemplateLockHierarchy();
        // Fix the window mode settings for the GUI
        EtxCore.get().xAppProfiles().fixWindowModeSettingsForGUI();
        
        // add missing KbdSyncIME value for every template
        List<XAppTemplate> templates = EtxCore.get().xAppProfiles().getXAppTemplates("", null);
        // Any template whose collection has no KbdSyncIME value gets an unlocked "0", and
        // templates that already carry one keep it. This runs on every update, after the three
        // xAppProfiles adjustment calls above.
        if (templates != null)
        {
            for (XAppTemplate template : templates)
            {
                AttributeEntity ae = EtxCore.get().xAppProfiles().getAttrValue(template.getAttrCollectionId(), Meta.KbdSyncIME.getId());
                if(ae==null){
                    insertProfileAttrValue(template.getAttrCollectionId(), Meta.KbdSyncIME, "0", false);
                }
            }
         }
    }
    
    /**
     * Wraps the profile lookup so that any exception becomes a null result, logged only at trace
     * level. Callers treat null as a reason to skip their step, so an update continues when a
     * default profile is absent or fails to load.
     */
    private XAppProfile getXAppProfile(ETXID xappId)
    {
        XAppProfile xapp = null;
        try
        {
            xapp = EtxCore.get().xAppProfiles().getXAppProfile(xappId, false);
        }
        catch (Exception e)
        {
            // workaround to exit
            logger.trace("Cannot update etxdata. {}", e.getMessage());
        }
        return xapp;
    }

    /**
     * Clean up sessions associated with deleted nodes.
     * 
     * @param serverMain
     */
    private void cleanupOrphanedSessions(ServerMain serverMain)
    {
        // Removes every session whose node reports isDeleted(), announcing each one through
        // startupMessage. Each session's getNode() must be non-null, since isDeleted() is called
        // on it directly.
        XSessionsApi xSessionsApi = EtxCore.get().xSessions();
        XSessionApi xSessionApi = EtxCore.get().xSession();
        List<XSession> xsessions = xSessionsApi.getAllXSessions(false);
        for (XSession xsession : xsessions)
        {
            SimpleNode node = xsession.getNode();
            if (node.isDeleted())
            {
                serverMain.startupMessage("Removing orphaned session " + xsession.getId() + "...");
                xSessionApi.removeSession(xsession.getId());
            }
        }
    }

    /**
     * Fix invalid deleted user entries by adding the "z:id:" prefix to their
     * login names.
     * 
     * @param serverMain
     */
    private void fixInvalidDeletedUsers(ServerMain serverMain)
    {
        // Makes sure the built-in admin user exists. If the lookup returns null, it registers a
        // placeholder "etxadmin" with an unauthenticated context and the resolved server hostname.
        // It then prefixes the login of each invalid deleted user with "z:<id>:".
        UsersApi usersApi = EtxCore.get().users();
        // ensure etxadmin exists
        User etxadmin = usersApi.getUser(CoreConstants.BUILTIN_ADMIN_USER_ID);
        if (etxadmin == null) {
            // create placeholder
            etxadmin = new User("etxadmin", null, null);
            etxadmin.getContext().setAuthenticated(false);
            usersApi.registerUser(etxadmin, CoreUtils.resolve(ServerMain.getInstance().getServerHostname()), false);
        }
        // now look for affected users
        List<User> users = usersApi.getInvalidDeletedUsers();
        if (users.size() > 0)
        {
            serverMain.startupMessage("Fixing " + users.size() + " invalid (deleted) User(s)...");
            for (User u : users)
            {
                logger.info("UPDATE: fixing invalid (deleted) user: {}({})", u.getLogin(), u.getName());
                // else the prefix may have been updated multiple times...
                String prefix = "z:" + u.getId() + ":";
                // Example: user 42 with login "jdoe" becomes "z:42:jdoe". On a rerun, "z:42:jdoe"
                // already starts with "z:42:" and is not updated again.
                if (!u.getLogin().startsWith(prefix))
                {
                    u.setLogin(prefix + u.getLogin());
                    usersApi.updateDeletedUser(u);
                }
            }
        }
    }

    /**
     * Fix user settings from previous version.
     *
     * @param serverMain
     */
    private void fixObsoleteUserSettings(ServerMain serverMain)
    {
        // Replaces each obsolete duplicateProfile setting whose value is "0" with
        // copyPersonalProfile "0" and copyGroupProfile "0" for the same user. The delete query
        // afterwards filters on the name only, so duplicateProfile settings with any value are
        // removed, including ones that were not replaced. Nothing is deleted when no "0" setting
        // was found.
        UsersApi usersApi = EtxCore.get().users();
        // list all settings with OBSOLETE 'duplicateProfile': 0
        Query query = new Query();
        query.setFilter("name", "UserSettings.duplicateProfile");
        query.setFilter("value", "0");
        // and replace those with those with current user settings
        List<UserSetting> userSettings = usersApi.searchUserSettings(query);
        if (userSettings.size() > 0) {
            for (UserSetting duplicateProfile : userSettings)
            {
                // replace by two new settings
                List<UserSetting> newUserSettings = new ArrayList<UserSetting>();
                UserSetting copyPersonalProfile = new UserSetting(duplicateProfile.getUserId(), "UserSettings.copyPersonalProfile", "0");
                newUserSettings.add(copyPersonalProfile);
                UserSetting copyGroupProfile = new UserSetting(duplicateProfile.getUserId(), "UserSettings.copyGroupProfile", "0");
                newUserSettings.add(copyGroupProfile);
                usersApi.saveUserSettings(duplicateProfile.getUserId(), newUserSettings);
            }
            // now delete old setting
            query = new Query();
            query.setFilter("name", "UserSettings.duplicateProfile");
            int deleted = usersApi.deleteUserSettings(query);
            logger.debug("deleted {} obsolete user settings", deleted);
        }
    }

    /**
     * Add clientType User Settings if missing.
     *
     * @param serverMain
     */
    private void ensureClientTypeUserSettingsAvailable(ServerMain serverMain)
    {
        UsersApi usersApi = EtxCore.get().users();
        // Casts to UsersApiImpl for its migration helpers, so users() must return that
        // implementation here. Each setting is looked up with a null user id, and a missing one is
        // created for GLOBAL_SETTINGS_USER_ID with NativeOnly. populateUserSettings runs only when
        // at least one of the two was missing, so once both exist a rerun writes nothing.
        UserSetting allowedClientSetting = ((UsersApiImpl)usersApi).migrateLookupOneUserSetting(null, "UserSettings.allowedClient");
        if (allowedClientSetting == null) {
            logger.debug("UserSettings.allowedClient missing - ensure default user settings exist.");
            ((UsersApiImpl)usersApi).migrateUserSetting(CoreConstants.GLOBAL_SETTINGS_USER_ID, "UserSettings.allowedClient", CoreConstants.ClientOptions.NativeOnly.name(), false);
        }
        UserSetting clientPreferenceSetting = ((UsersApiImpl)usersApi).migrateLookupOneUserSetting(null, "UserPrefSettings.clientPreference");
        if (clientPreferenceSetting == null) {
            logger.debug("UserSettings.clientPreference missing - ensure default user settings exist.");
            ((UsersApiImpl)usersApi).migrateUserSetting(CoreConstants.GLOBAL_SETTINGS_USER_ID, "UserPrefSettings.clientPreference", CoreConstants.ClientOptions.NativeOnly.name(), false);
        }
        if (allowedClientSetting == null || clientPreferenceSetting == null)
            ((UsersApiImpl)usersApi).populateUserSettings();
    }

    /**
     * Ensure the separate authentication prompt label property is maintained as configured.
     * @param serverMain
     */
    private void fixAdjustedAuthenticationSettings(ServerMain serverMain) {
        // Uses a CoreSettings.pamPasswordLabel row as the marker that this conversion has run.
        // That row is inserted last, so a failure before that point leaves the marker absent and
        // the next update tries again. Without the marker, authPromptShow and authPrompt decide
        // pamPasswordPrompt. Example: authPromptShow "1" with authPrompt "Passcode:" gives
        // "Passcode", while authPromptShow missing or not "1" gives "Password". authPromptShow "1"
        // with no authPrompt row leaves pamPasswordPrompt as it is.
        boolean updateRequired = true;
        boolean authPromptShowChecked = false;
        
        // One statement serves both queries; each ResultSet is closed by its own try block before
        // the statement runs again.
        try (Connection conn = Etxdb.getConnection();
             Statement statement = conn.createStatement();) {
            // Check whether the variable CoreSettings.pamPasswordLabel is used
            String sql = "select * from site_config where name = 'CoreSettings.pamPasswordLabel'";
            try (ResultSet rs = statement.executeQuery(sql)) {
                if (rs.next()) {
                    updateRequired = false;
                }
            }
            // If this variable is not present an update is required
            if (updateRequired) {
                String promptAdjustment = null;
                logger.debug("CoreSettings.pamPasswordLabel missing - check for authentication prompt adjustments.");
                sql = "select * from site_config where (name = 'CoreSettings.authPromptShow' or name = 'CoreSettings.authPrompt')";
                try (ResultSet rs = statement.executeQuery(sql)) {
                    while (rs.next()) {
                        String name = rs.getString("name");
                        if ("CoreSettings.authPromptShow".compareToIgnoreCase(name) == 0) {
                            String value = rs.getString("value");
                            // A null value is compared as an empty string, so only exactly "1"
                            // counts as checked.
                            authPromptShowChecked = ("1").compareTo(value != null ? value : "") == 0;
                        } else if ("CoreSettings.authPrompt".compareToIgnoreCase(name) == 0) {
                            promptAdjustment = rs.getString("value");
                            // Strips one trailing colon when the row is read, and the second check
                            // before the update strips one more, so "Passcode::" ends up as
                            // "Passcode".
                            if (promptAdjustment.endsWith(":")) {
                                promptAdjustment = promptAdjustment.substring(0, promptAdjustment.length() - 1);
                            }
                        }
                    }
                }
                // CoreSettings.authPromptShow has been checked and a prompt value exists <- adjustment required
                if (authPromptShowChecked && promptAdjustment != null) {
                    logger.info("CoreSettings authentication prompt adjustments are required.");
                    // Set CoreSettings.pamPasswordPrompt to the adjusted prompt value
                    try (PreparedStatement pstmt = conn.prepareStatement("UPDATE site_config set value = ? where name = 'CoreSettings.pamPasswordPrompt'");) {
                        if (promptAdjustment.endsWith(":")) {
                            promptAdjustment = promptAdjustment.substring(0, promptAdjustment.length() - 1);
                        }
                        pstmt.setString(1, promptAdjustment);
                        pstmt.executeUpdate();
                    }
                } else if (!authPromptShowChecked) {
                    // Reset pamPasswordPrompt to 'Password'
                    try (PreparedStatement pstmt = conn.prepareStatement("UPDATE site_config set value = ? where name = 'CoreSettings.pamPasswordPrompt'");) {
                        pstmt.setString(1, "Password");
                        pstmt.executeUpdate();
                    }
                }
                // Finally add pamPasswordLabel entry
                try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO site_config (name, value) VALUES(?,?)");) {
                    pstmt.setString(1, "CoreSettings.pamPasswordLabel");
                    pstmt.setString(2, "Password");
                    pstmt.executeUpdate();
                }
            }
       
        } catch (SQLException e) {
            // SQL errors are logged as a warning and not rethrown to the caller.
            logger.warn("Failed to convert PAM Password Prompt value from Password Prompt: {}", Etxdb.getJdbcError(e));
        }
    }
    /**
     * Adds a new column to the input table
     * 
     * @param serverMain
     * @param replicationActive 
     * @param tableName
     * @param columnName
     * @param columnType
     */
    private void alterTableColumn(ServerMain serverMain, boolean replicationActive, String tableName, String columnName, String columnType)
    {
        // Adds a column or changes its nullability, depending on what information_schema reports.
        // If no row comes back, the column is added with columnType as its full definition. If the
        // column exists, only the markers "DROP NOT NULL" or "SET NOT NULL" inside columnType
        // matter, and only when they differ from the current state. Example: is_nullable "NO" with
        // columnType "integer DROP NOT NULL" runs the DROP NOT NULL statement, while is_nullable
        // "YES" with the same columnType runs nothing. Errors are logged and not rethrown.
        AdminApi admin = EtxCore.get().admin();

        String getColumnSql = String.format(SQLGetTableColumn, tableName, columnName);
        String addColumnSql = String.format(SQLAddColumn, tableName, columnName, columnType);

        try
        {
            List<HashMap> result = admin.executeSELECT(getColumnSql);
            if (result != null && result.size() > 0) {
                // column exists, checking nullable status
                String isNullable = (String)result.get(0).get("is_nullable");
                String alterColumnSql = null;
                if ("NO".equalsIgnoreCase(isNullable) && columnType.contains("DROP NOT NULL")) {
                    alterColumnSql = String.format(SQLAlterColumnDropNotNull, tableName, columnName);
                } else if ("YES".equalsIgnoreCase(isNullable) && columnType.contains("SET NOT NULL")) {
                    alterColumnSql = String.format(SQLAlterColumnSetNotNull, tableName, columnName);
                }
                if (alterColumnSql != null) {
                    logger.info("UPDATE: alter column {}({}) to table {}", columnName, columnType, tableName);
                    executeDDL(serverMain, replicationActive, tableName, alterColumnSql);
                }
            } else {
                logger.info("UPDATE: adding column {}({}) to table {}", columnName, columnType, tableName);
                executeDDL(serverMain, replicationActive, tableName, addColumnSql);
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to add a new column to table: ", e);
        }
    }

    /**
     * Executes DDL
     * @param serverMain
     * @param replicationActive - affects whether Startup Message is displayed for slow BDR only
     * @param tableName - table name for Startup Message
     * @param alterConstraintSql - DDL to be executed
     */
    private void executeDDL(ServerMain serverMain, boolean replicationActive, String tableName, String alterConstraintSql) {
        // replicationActive only decides whether the startup message is shown; the statement runs
        // through the admin API in both cases.
        AdminApi admin = EtxCore.get().admin();
        if (replicationActive) {
        	serverMain.startupMessage("+Updating " + tableName + " table (requires all ETX Servers in a cluster available)...");
        }
        admin.executeDDL(alterConstraintSql);
    }
    
    /**
     * Make table modifications in replication environment 
     * @param statement
     * @throws SQLException
     */
    private void stopDDLReplication(Statement statement) throws SQLException
    {
        // SET LOCAL settings last only until the current transaction ends. Callers must therefore
        // have auto-commit off and apply them again after each commit, which fixUnloggedTables
        // does after every table.
        statement.execute("SET LOCAL bdr.skip_ddl_replication = true;");
        statement.execute("SET LOCAL bdr.skip_ddl_locking = true;");
        statement.execute("SET LOCAL bdr.permit_unsafe_ddl_commands = true;");
    }
    
    /**
     * Converts unlogged tables to persistent ones without replication 
     * 
     * @param tables
     * @param replicationActive 
     */
    private void fixUnloggedTables(List<String> tables, boolean replicationActive)
    {
        // Turns the unlogged tables in the list into ordinary ones by rebuilding each. With
        // auto-commit off, a table whose pg_class relpersistence is "u" is copied into
        // "<table>_copy" with LIKE ... INCLUDING ALL and filled by INSERT ... SELECT. The table is
        // then dropped, the copy is renamed to the table's name, and the transaction is committed;
        // other tables are left as they are. After the loop the scratch table is created if absent
        // while auto-commit is still off, and setAutoCommit(true) commits that work, as JDBC does
        // when auto-commit is switched on mid-transaction.
        try (Connection conn = Etxdb.getConnection(); Statement statement = conn.createStatement();)
        {
            conn.setAutoCommit(false);
            for (String table : tables) {
                // The name goes into a string literal, and relname stores unquoted names in lower
                // case, so table names must be lower-case plain identifiers. No schema filter is
                // applied, so the first pg_class row with that name decides.
                String sql = String.format("select relpersistence from pg_class where relname = '%s'", table);
                try (ResultSet rs = statement.executeQuery(sql);) {
                    if (rs.next()) {
                        String persistence = rs.getString("relpersistence");
                        if ("u".equals(persistence)) {
                            logger.info("UPDATE: converting table {} to persistent", table);
                            if (replicationActive) {
                                stopDDLReplication(statement);
                            }
                            // make sure auxiliary objects and relations are also copied
                            statement.execute(String.format("CREATE TABLE %s_copy(LIKE %s INCLUDING ALL)", table, table));
                            statement.execute(String.format("INSERT INTO %s_copy SELECT * FROM %s", table, table));
                            if ("log_data_node".equals(table)) {
                                // log_data_all is a view over log_data_node, so it is dropped
                                // before the DROP TABLE and recreated after the rename. Any other
                                // view on a converted table would make the DROP TABLE fail, since
                                // it is issued without CASCADE.
                                statement.execute("DROP VIEW log_data_all");
                            }
                            // The conversion copies, drops and renames. CREATE TABLE ... LIKE ...
                            // INCLUDING ALL copies columns, defaults, constraints and indexes, and
                            // the rows are copied by the INSERT above.
                            statement.execute(String.format("DROP TABLE %s", table));
                            statement.execute(String.format("ALTER TABLE %s_copy RENAME TO %s", table, table));
                            // add new table to replication set
                            if (replicationActive) {
                                // Gives the renamed table an empty replication-set list, passed as
                                // the array literal '{}'.
                                statement.execute(String.format("SELECT bdr.table_set_replication_sets('%s', '{}')", table));
                            }
                            if ("log_data_node".equals(table)) {
                                // The view is recreated with this fixed definition, a UNION ALL of
                                // log_data_server and log_data_node.
                                statement.execute("CREATE VIEW log_data_all AS SELECT * FROM log_data_server UNION ALL SELECT * FROM log_data_node");
                            }
                            // and commit
                            conn.commit();
                        }
                    }
                }
                // apply the replication skip settings again after each table
                stopDDLReplication(statement);
            }
            // ensure the scratch table exists
            statement.execute("CREATE UNLOGGED TABLE IF NOT EXISTS session_event_scratch ( LIKE session_event_archive INCLUDING all )");
            // be sure to reset auto-commit to previous setting
            conn.setAutoCommit(true);
        }
        catch (SQLException e)
        {
            // The first SQL error ends the loop, and tables committed before it stay converted.
            logger.error("Failed to convert table to persistent: {}", Etxdb.getJdbcError(e));
        }
    }

    /**
     * Drops three named indexes from the scratch table; IF EXISTS turns a rerun, or an index that
     * is absent, into a no-op.
     */
    private void fixIndexesOfSsessionEventScratchTable() {
        String ddl= "DROP INDEX IF EXISTS session_event_scratch_timesessionend_idx, session_event_scratch_timesessionstart_idx, session_event_scratch_xsessionid_idx;";
        EtxCore.get().admin().executeDDL(ddl);
    }
    
    /**
     * Update DS schema for ETX after updating to a newer version
     * 
     * @param serverMain
     */
    private void updateSchema(ServerMain serverMain) {
        // fix unlogged tables
        ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
        // Replication counts as active only when bdrGetAllNodes returns a non-empty list. A null
        // or empty list means the rebuilds skip the pre-rebuild settings and the replication-set
        // call.
        boolean replicationActive = nodes != null && nodes.size() > 0;
        fixUnloggedTables(Replication.getListLocalTables(), replicationActive);
        // Runs after the table conversion, so it acts on the scratch table that the conversion
        // creates when it is missing.
        fixIndexesOfSsessionEventScratchTable();
    }

    /**
     * Update Datastore for ETX after updating to a newer version
     */
    public void updateData()
    {
        // Runs the upgrade steps in a fixed order, announcing each group through startupMessage;
        // the client-type settings check shares the user-settings message. Exceptions that a step
        // does not catch itself end updateData and skip the steps after it.
        ServerMain serverMain = ServerMain.getInstance();
        serverMain.startupMessage("Updating Schema...");
        updateSchema(serverMain);
        serverMain.startupMessage("Updating Roles/Permissions...");
        updateRolesAndPermissionsOnlyOnce();
        serverMain.startupMessage("Updating Templates...");
        updateTemplatesAndProfiles();
        serverMain.startupMessage("Verifying Sessions...");
        cleanupOrphanedSessions(serverMain);
        serverMain.startupMessage("Verifying Users...");
        fixInvalidDeletedUsers(serverMain);
        serverMain.startupMessage("Verifying User Settings...");
        fixObsoleteUserSettings(serverMain);
        ensureClientTypeUserSettingsAvailable(serverMain);
        serverMain.startupMessage("Verifying Authentication Settings...");
        fixAdjustedAuthenticationSettings(serverMain);
    }
}
