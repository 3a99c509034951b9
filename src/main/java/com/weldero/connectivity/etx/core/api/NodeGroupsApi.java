/*
 * Declares the node-group operations: lookup by group id, by member node id or by Query, insert,
 * update and removal together with member nodes, and reading or saving a group's NodeGroupConfig.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NodeGroupConfig;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SimpleNode;

import java.util.List;

/**
 * Node groups, their members and settings.
 */
public interface NodeGroupsApi {

    List<NodeGroup> getGroupList();

    NodeGroup getGroup(ETXID groupId);

    /**
     * Membership changes arrive as a delta, the nodes to drop and the nodes to add, not as the
     * full member list.
     */
    NodeGroup updateGroup(NodeGroup group, List<SimpleNode> removedNodes, List<SimpleNode> addedNodes);

    NodeGroup insertGroup(NodeGroup group, List<SimpleNode> members);

    int removeGroup(ETXID groupId);

    List<NodeGroup> getNodeGroups(ETXID nodeId);

    NodeGroupConfig getNodeGroupConfig(ETXID id);

    void saveNodeGroupConfig(NodeGroupConfig cfg);

    QueryResult<NodeGroup> getNodeGroups(Query query);
}
