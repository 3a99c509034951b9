/*
 * MyBatis mapper for application discovery. It covers per-node scan state, the applications found
 * on each node, the published applications with their names and targets, and the user and group
 * views of those applications. Each method is bound by name to a mapped statement, and methods
 * with several arguments name their values with @Param for that statement.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.appdiscovery.Application;
import com.weldero.connectivity.etx.core.model.appdiscovery.ApplicationName;
import com.weldero.connectivity.etx.core.model.appdiscovery.ApplicationTarget;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeApplication;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeScan;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppDiscoveryMapper {
    /**
     * Scans are read by node id and written only through updateNodeScan; this interface has no
     * separate insert for them.
     */
    void updateNodeScan(NodeScan scan);

    NodeScan getNodeScan(ETXID nodeId);

    void insertNodeApplication(NodeApplication nodeApplication);

    void deleteNodeApplication(ETXID id);

    void deleteNodeApplicationByNode(ETXID nodeId);

    List<NodeApplication> getNodeApplicationByNode(ETXID nodeId);

    List<NodeApplication> getNodeApplicationByName(@Param("appName") String name, @Param("platform") String platform);

    List<NodeApplication> getNodeApplicationAppId(@Param("appId") ETXID appId, @Param("enabled") boolean enabled);

    List<NodeApplication> getEnabledNodeApplicationAppId(@Param("appId") ETXID appId, @Param("nodeId") ETXID nodeId);

    List<NodeApplication> getAvailableApplications(@Param("platform") PlatformType platform);

    void insertApplication(Application application);

    void updateApplication(Application application);

    void deleteApplication(ETXID id);

    Application getApplicationById(ETXID id);

    List<Application> getUserApplications(ETXID userId);

    List<Application> getGroupApplications(ETXID groupId);

    List<Application> getGroupApplicationsIncludingAllUsers(@Param("groupId") ETXID groupId);

    Application getUserApplication(@Param("id") ETXID id, @Param("userId") ETXID userId);

    void updateApplicationName(@Param("appId") ETXID appId, @Param("appName") String appName);

    List<ApplicationName> getAllApplicationNames();

    String getApplicationName(ETXID appId);

    /**
     * Targets are inserted one at a time but deleted all together by application id.
     */
    void insertApplicationTarget(ApplicationTarget applicationTarget);

    void deleteApplicationTargets(ETXID applicationId);
}
