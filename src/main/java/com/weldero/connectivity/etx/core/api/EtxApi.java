/*
 * Gives access to each core service and to core-wide settings and status. EtxCoreModule binds it
 * to EtxCore, which is registered in CoreFactory.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.CoreEventsServiceImpl;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.NtfSettings;

/**
 * Entry point to the core services, obtained from CoreFactory.getInstance().
 */
public interface EtxApi {

    CoreSettings getSettings();

    NtfSettings getNtfSettings();

    AppDiscoveryApi appdiscovery();

    AuditApi audit();

    GroupsApi groups();

    LauncherApi launcher();

    NodeGroupsApi nodeGroups();

    AuthenticateApi authenticate();

    UsersApi users();

    NodesApi nodes();

    RolesApi roles();

    MessagesApi messages();

    XSessionApi xSession();

    XSessionsApi xSessions();

    XAppProfileApi xAppProfile();

    XAppProfilesApi xAppProfiles();

    RuntimeApi runtime();

    RuntimePackageApi runtimePackages();

    /**
     * Returns the concrete FileDepotApiImpl rather than the FileDepotApi interface, so callers can
     * reach members beyond the interface.
     */
    FileDepotApiImpl fileDepot();

    /**
     * Returns the concrete class, which CoreEventsContext uses to publish events to a user topic.
     */
    CoreEventsServiceImpl coreEventsService();

    NamedListApi namedLists();

    AdminApi admin();

    boolean isInitialized();

    String getCoreVersion();

    String getLicenseVersion();

    void clearUserContext();

    String getSiteId();

    /**
     * Whether the audit message with this id is to be logged under the current settings.
     */
    boolean shouldLogEvent(int messageId);
}
