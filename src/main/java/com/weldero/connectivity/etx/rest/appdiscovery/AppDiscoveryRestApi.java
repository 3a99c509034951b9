/*
 * Returns the node application list from the core's app discovery API, which it gets through
 * CoreFactory, and passes null as the node argument.
 */
package com.weldero.connectivity.etx.rest.appdiscovery;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.model.appdiscovery.NodeApplication;
import com.weldero.connectivity.etx.rest.RestApi;

import java.util.List;

public class AppDiscoveryRestApi extends RestApi {

    public List<NodeApplication> getAppList() {
        EtxApi core = CoreFactory.getInstance();
        return core.appdiscovery().getAppListForNode(null);
    }
}
