/*
 * Returns the applications recorded for one node, looked up by its ETXID; bound to
 * AppDiscoveryApiImpl.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeApplication;

import java.util.List;

/**
 * Applications discovered on nodes.
 */
public interface AppDiscoveryApi {

    List<NodeApplication> getAppListForNode(ETXID nodeId);
}
