/*
 * Serves application discovery. It reads the applications and scan data found on each node through
 * the mapper, and starts node scans by sending a TXPM ScanLaunch query. It also stores application
 * definitions together with their node targets. Whenever a node's scan data changes, it publishes
 * a NodeScanUpdated event on "/core/nodes". The AllowOnlyWith annotations attach a required
 * permission to each call.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.AppDiscoveryMapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.appdiscovery.Application;
import com.weldero.connectivity.etx.core.model.appdiscovery.ApplicationTarget;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeApplication;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeScan;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.nio.client.AppScanHelper;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.util.List;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDiscoveryApiImpl implements AppDiscoveryApi {

    private static Logger logger = LoggerFactory.getLogger(AdminApiImpl.class);

    /**
     * Guice injects these fields after the no-arg constructor runs, so they are still null while
     * the constructor executes.
     */
    @Inject
    private AppDiscoveryMapper discoveryMapper;
    @Inject
    private EtxCore _core;
    @Inject
    private SimpleNodeMapperWrapper nodeMapper;

    public AppDiscoveryApiImpl() {
    }

    @Override
    public List<NodeApplication> getAppListForNode(ETXID nodeId) {
        return discoveryMapper.getNodeApplicationByNode(nodeId);
    }
    
    @AllowOnlyWith(Permission.SMAccess)
    public NodeScan loadScanInfo(ETXID nodeId) {
        return discoveryMapper.getNodeScan(nodeId);
    }

    @AllowOnlyWith(Permission.SMAccess)
    public void refreshScanInfo(ETXID nodeId, boolean forced) {        
        // Each call gets a fresh AppScanHelper from the injector and initialises it with this
        // node's SimpleNode and NodeConfig.
        SimpleNode node = nodeMapper.getSimpleNode(nodeId);
        NodeConfig nodeCfg = _core.nodes().getNodeConfig(nodeId);
        AppScanHelper helper = GuiceInjector.get().getInstance(AppScanHelper.class).init(node, nodeCfg);
        // Setting forced bypasses the helper's isScanAllowed check.
        if (forced || helper.isScanAllowed()) {
            // The query runs asynchronously with a reply timeout of 30*1000 = 30000, so this
            // method returns before any scan result arrives.
            _core.getCoreNodesApi().executeTXPM(QueryType.ScanLaunch, node).setReplyTimeout(30*1000).run(new TXPMQuery.IOnReply() {
                @Override
                public void onReply(TXPMQuery q, TXPMReply response) {
                    // The event is published only when processResult reports that the reply was
                    // handled successfully.
                    if (helper.processResult(response))
                        _core.coreEventsService().publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeScanUpdated, nodeId));
                }
            });
        } else if (helper.isDeleted())
            _core.coreEventsService().publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeScanUpdated, nodeId));
    }    

    @AllowOnlyWith(Permission.SMAccess)
    public void deleteScanInfo(ETXID nodeId) {
        SimpleNode node = nodeMapper.getSimpleNode(nodeId);
        NodeConfig nodeCfg = _core.nodes().getNodeConfig(nodeId);
        AppScanHelper helper = GuiceInjector.get().getInstance(AppScanHelper.class).init(node, nodeCfg);
        // Listeners are notified only when delete returns true.
        if (helper.delete())
            _core.coreEventsService().publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeScanUpdated, nodeId));
    }        

    //------------ Application configuration

    @AllowOnlyWith(Permission.SMAccess)
    public Application loadApplication(ETXID applicationId) {
        // An unknown id yields null. Otherwise the display name is looked up separately and set on
        // the returned object.
        Application app = discoveryMapper.getApplicationById(applicationId);
        if (app == null)
            return null;
        app.setAppName(discoveryMapper.getApplicationName(applicationId));
        return app;
    }

    public List<Application> loadUserApplications(ETXID userId) {
        // A null userId means the current user's applications.
        if (userId == null)
            userId = SecurityContext.getCurrentUserId();
        Role r = _core.roles().getCurrentUserRole();
        // Access is granted when the role has SMAccess or when the caller asks for their own list.
        // If there is no role, the call is always denied.
        if (r != null && (r.hasPermission(Permission.SMAccess) || SecurityContext.getCurrentUserId().equals(userId)))
            return discoveryMapper.getUserApplications(userId);
        else
            throw ApiErrors.PermissionDenied.throwBusiness("loadUserApplications");
    }

    public List<Application> loadGroupApplications(ETXID groupId) {
        return discoveryMapper.getGroupApplications(groupId);
    }

    public List<Application> loadGroupApplicationsIncludingAllUsers(ETXID groupId) {
        return discoveryMapper.getGroupApplicationsIncludingAllUsers(groupId);
    }
    
    public List<NodeApplication> loadApplicationTargets(ETXID applicationId,
            boolean enabledOnly) {
        return discoveryMapper.getNodeApplicationAppId(applicationId, enabledOnly);
    }

    @AllowOnlyWith(Permission.SMAccess)
    public List<NodeApplication> loadNodeApplications(String appName, PlatformType platform) {
        // The platform is passed as its enum name, and a null platform is passed on as null.
        return discoveryMapper.getNodeApplicationByName(appName, platform == null ? null : platform.name());
    }

    /**
     * Insert or update, target removal and target inserts all run in a single transaction, so a
     * failure at any step rolls back the whole save.
     */
    @Transactional
    @AllowOnlyWith(Permission.ManageApplications)
    public void saveApplication(Application application, List<NodeApplication> targets) {
        // New applications are inserted first. The loop below reads application.getId(), so the id
        // must be present on the object after the insert.
        if (application.getId() == null) 
            discoveryMapper.insertApplication(application);
        else {
            discoveryMapper.updateApplication(application);
            // An existing application's targets are deleted and then rebuilt from the list, so the
            // save replaces them completely. An empty list leaves the application with no targets.
            discoveryMapper.deleteApplicationTargets(application.getId());
        }
        for (NodeApplication target : targets) {
            // Each target row links this application to a NodeApplication id and copies that
            // entry's parameters and enabled flag.
            ApplicationTarget appTarget = new ApplicationTarget();
            appTarget.setApplicationId(application.getId());
            appTarget.setNodeApplicationId(target.getId());
            appTarget.setParameters(target.getParameters());
            appTarget.setEnabled(target.isEnabled());
            discoveryMapper.insertApplicationTarget(appTarget);
        }        
    }

    @AllowOnlyWith(Permission.ManageApplications)
    public void deleteApplication(ETXID applicationId) {
        discoveryMapper.deleteApplication(applicationId);        
    }

    @AllowOnlyWith(Permission.SMAccess)
    public List<NodeApplication> getAllHostedApplications(PlatformType platform) {        
        // Unlike loadNodeApplications, this passes the PlatformType enum to the mapper directly.
        return discoveryMapper.getAvailableApplications(platform);
    }

}
