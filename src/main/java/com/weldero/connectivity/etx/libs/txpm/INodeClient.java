/*
 * Declares what callers can do with a client for one node. They set it up through init with the
 * node, its config, the service settings and an executor. They then connect, enqueue queries,
 * reconnect, disconnect and shut it down. Read-only getters report status, counters and timestamps
 * for monitoring. Launch replies can be cached and later checked for a failed launch within a
 * given number of seconds. Because it extends TXPMConstants, implementers see every protocol
 * constant and enum unqualified.
 */
package com.weldero.connectivity.etx.libs.txpm;

import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreSimpleNode;
import com.weldero.connectivity.etx.core.model.LaunchReply;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeConnectionError;
import com.weldero.connectivity.etx.core.model.SimpleNode;

import io.netty.channel.ChannelFuture;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public interface INodeClient extends TXPMConstants
{
    /**
     * Returns an INodeClient, so a client can be created and initialised in one expression.
     */
    INodeClient init(CoreSimpleNode node, NodeConfig config, CoreSettings serviceSettings, ExecutorService executorService);
    void updateConfiguration(CoreSettings serviceSettings, NodeConfig nodeConfig);
    void enqueue(TXPMQuery query);
    /**
     * connect hands back Netty's ChannelFuture so callers can attach listeners or wait on it,
     * while disconnect gives only a plain Future.
     */
    ChannelFuture connect();
    Future disconnect();
    void reconnect();
    void shutdown();
    boolean isConnected();
    boolean isReady();
    SimpleNode getNode();
    void onEnable();
    void updateNode(CoreSimpleNode node);
    String getName();
    int getQueueLength();
    int getReconnectCount();
    int getNumPendingReplies();
    String getStatusString();
    NodeConnectionError getConnectionError();
    CoreConstants.NodeState getSubstate();
    long getTotalTime();
    long getTotalCommands();
    Date getConnectedSince();
    Date getReadySince();
    String getNodeCertFingerPrint();
    void setNodeCertFingerPrint(String nodeCertFingerPrint);

    void addLaunchReplyToCache(LaunchReply launchReply);
    boolean wasLaunchFailedInSeconds(long seconds);
}
