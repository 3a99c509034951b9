/*
 * Declares the MyBatis mapper for node records: inserts and updates, lookups by id or by host and
 * port, per-node key/value configuration, option and address updates, session-limit lookups,
 * Query-driven listing and counting, and retrieval and purge of deleted nodes. MyBatis binds each
 * method to a mapped statement at runtime, and methods with more than one argument name each value
 * with @Param so the SQL can refer to it. SimpleNodeMapperWrapper holds an injected instance and
 * adds hostname normalisation, change detection and ready-node filtering before it delegates.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.api.NodeSelection;
import com.weldero.connectivity.etx.core.model.CoreSimpleNode;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SimpleNode;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SimpleNodeMapper {

    void createNode(Node node);
    void updateNode(Node node);
    List<Node> getAllNodes();
    List<SimpleNode> getAllSimpleNodes();
    /**
     * The wrapper passes as tempTable the ready node ids that are left after its session-limit
     * filter, or null when none are left.
     */
    List<SimpleNode> getProxyNodesBalanced(@Param("firstN") int firstN, @Param("filter") NodeSelection filter, @Param("balanced") String balanced, @Param("tempTable") List<ETXID> tempTable);
    SimpleNode getProxySimpleNodeByHost(@Param("host") String host, @Param("port") int port);
    /**
     * The wrapper passes a null tempTable when the caller does not restrict the result to ready
     * nodes.
     */
    List<SimpleNode> getAuthNodesBalanced(@Param("firstN") int firstN, @Param("tempTable") List<ETXID> tempTable);
    void setNodeEnabled(SimpleNode node);
    SimpleNode getSimpleNode(ETXID nodeId);
    CoreSimpleNode getCoreSimpleNode(ETXID nodeId);
    String getSecurityToken(SimpleNode node);
    List<KeyValuePair> readNodeConfig(ETXID nodeId);
    int updateNodeConfig(@Param("id") ETXID nodeId, @Param("data") KeyValuePair data);
    int clearNodeConfig(@Param("id") ETXID nodeId, @Param("name") String name);
    int insertNodeConfig(@Param("id") ETXID nodeId, @Param("data") KeyValuePair data);
    Node getNode(ETXID nodeId);
    int getAuthCount();
    Node getRegisteredNode(ETXID nodeId);
    Node getRegisteredNodeByHost(@Param("host") String host, @Param("port") int port);
    int updateNodeOptions(Node node);
    int updateNodeProxyOption(Node node);
    void disableAllAuthenticators();
    int countNodeHealth(ETXID nodeId);
    void updateNodeAddress(@Param("nodeId") ETXID nodeId, @Param("hostname") String hostname, @Param("port") int port);
    List<SimpleNode> getLimitSessionsPerNodeNodes(@Param("userId") ETXID userId, @Param("nodeId") ETXID nodeId);
    List<SimpleNode> getLimitSessionsPerUserNodes(@Param("userId") ETXID userId, @Param("nodeId") ETXID nodeId);
    int countNodes(Query q);
    List<Node> getNodes(Query q);
    List<Node> getDeletedNodes(@Param("fromDate") Date fromDate, @Param("toDate") Date toDate);
    void purgeNode(@Param("nodeId") ETXID nodeId);
}
