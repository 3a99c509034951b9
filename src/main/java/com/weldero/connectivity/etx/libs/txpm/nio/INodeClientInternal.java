/*
 * Extends INodeClient with the internals a node connection needs: the Netty channel, executor,
 * data adapter, core node, node config, settings and site id. It also keeps a per-session
 * in-transit flag, written by setSessionInTransit and read back by isSessionInTransit.
 */
package com.weldero.connectivity.etx.libs.txpm.nio;

import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreSimpleNode;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.libs.txpm.INodeClient;
import com.weldero.connectivity.etx.libs.txpm.nio.client.INodeDataAdapter;

import io.netty.channel.Channel;

import java.util.concurrent.ExecutorService;

public interface INodeClientInternal extends INodeClient {
    public INodeDataAdapter getNodeAdapter();
    public Channel getConnector();
    public ExecutorService getExecutorService();
    public CoreSimpleNode getCoreNode();
    public NodeConfig getNodeConfig();
    public CoreSettings getCoreSettings();
    public String getSiteId();
    public void setSessionInTransit(String sessionId, boolean inTransit);
    public boolean isSessionInTransit(String sessionId);
}
