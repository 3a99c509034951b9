/*
 * Declares the node operations: lookup by id, by host and port, by filter string or by Query,
 * connection and disconnection, option and configuration updates, registration, deletion and
 * purging of deleted nodes, and session-total checks against a destination node.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SimpleNode;

import java.util.List;

/**
 * Nodes: registration, connection, configuration and removal; CoreNodesApi adds TXPM access.
 */
public interface NodesApi {

    List<Node> getAllNodes(String filterNodes);

    QueryResult<Node> getNodes(Query q);

    SimpleNode getSimpleNode(ETXID nodeId);

    Node getNode(ETXID nodeId);

    /**
     * Overload that finds a node by its network address instead of by ETXID.
     */
    Node getNode(String host, int port);

    void updateNodeOptions(Node node);

    void updateNodeAuthOption(Node node);

    void updateNodeProxyOption(Node node);

    Node changeNodeAvailability(ETXID id, boolean enableNode);

    void connectNode(SimpleNode n);

    void connectNewNode(SimpleNode n);

    void disconnectNode(SimpleNode n);

    NodeConfig getNodeConfig(ETXID id);

    void saveNodeConfig(NodeConfig cfg);

    Node registerNode(Node node);

    Node updateNode(Node node);

    Node registerNodeAndRun(Node node);

    void deleteNode(ETXID nodeId, boolean fromRemote);

    void updateNodeConfiguration(CoreSettings settings, NodeConfig nodeCfg);

    /**
     * Two overloads check total sessions on a destination node, one with and one without the
     * session and user it concerns.
     */
    void validateTotalSessions(SimpleNode dstNode, ETXID sessionId, ETXID userId);

    void validateTotalSessions(SimpleNode dstNode);

    List<SimpleNode> getNodesInGroup(ETXID groupId, boolean hideDisabled);

    /**
     * Pairs with purgeNode below: both take a day count, and purgeNode also takes the purging
     * user's id and IP address.
     */
    List<Node> getDeletedNodes(int daysAgao);

    void purgeNode(ETXID nodeId, int daysAgo, ETXID purgerId, String purgerIP);

    void adjustNodeConfig(NodeConfig ncfg);

    void updateClientsConfiguration(NodeGroup ng);
}
