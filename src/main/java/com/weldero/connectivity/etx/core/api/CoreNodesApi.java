package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;

import java.io.InputStream;
import java.util.List;

/**
 * Interface for calling Node related methods
 */
public interface CoreNodesApi extends NodesApi {

    /**
     * Execute a TXPM query
     *
     * @param queryType TXPMQuery Type
     * @param node      NodeSelection
     * @return TXPMQuery object
     */
    TXPMQuery executeTXPM(QueryType queryType, NodeSelection node, Object... params);

    /**
     * Same as the NodeSelection overload, but for one given node.
     */
    TXPMQuery executeTXPM(QueryType queryType, SimpleNode node, Object... params);

    /**
     * perform 'onNodeRemoved' cleanup
     */
    void onNodeRemoved(SimpleNode node);

    /**
     * gets the load balanced Proxy Node
     */
    SimpleNode getProxyNodeBalanced(NodeSelection idList);

    /**
     * gets the load balanced Authentication Node
     */
    SimpleNode getAuthNodeBalanced(boolean forceRefresh);

    /**
     * recursive is a Boolean object and may be null.
     */
    List<String> getFileList(Node node, String folder, String pattern, Boolean recursive);

    /**
     * queryType is passed as a raw byte.
     */
    InputStream getFileFromNode(byte queryType, Node node, String fileName);
}
