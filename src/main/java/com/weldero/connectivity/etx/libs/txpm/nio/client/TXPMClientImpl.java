/*
 * Keeps one network connection to a single node over a Netty channel, runs a login handshake on
 * it, then sends queued queries and routes the node's replies and events. Outgoing queries go
 * through sendMessage, which records them in pendingReplies by request id and arms a timer;
 * messageReceived matches replies by that id and runs the query's callback on the supplied
 * executor. Incoming events go on a queue that a dedicated thread applies to the node data
 * adapter, posts to the service and turns into admin notifications. init must run before connect,
 * because it stores the node, settings and executor and starts the event thread; channelConnected
 * then starts a per-connection thread that drives the handshake and afterwards drains clientQueue.
 * Connection errors, disconnects and reconnect attempts update the status text, the error kind and
 * the reconnect backoff counter.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.NodeSelection;
import com.weldero.connectivity.etx.core.daemons.ClusterManager;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreSimpleNode;
import com.weldero.connectivity.etx.core.model.LaunchReply;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeConnectionError;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.NtfSettings;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.node.NmNodeHealth;
import com.weldero.connectivity.etx.core.utils.Lru;
import com.weldero.connectivity.etx.libs.txpm.INodeClient;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMNOP;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMSendAuthData;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMServerAuth;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMStartSsl;
import com.weldero.connectivity.etx.libs.txpm.nio.INodeClientInternal;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMResponse;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.utils.FutureUtil;
import com.weldero.connectivity.etx.utils.LoggerHelper;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client instance, handshakes with server and processes queries
 * Note that protocol handlers provide state machina and may initiate reconnect or fail upon errors
 */
public class TXPMClientImpl implements INodeClientInternal, IReplyFactory, IChannelListener {
    protected static Logger logger = LoggerFactory.getLogger(TXPMClientImpl.class);

    /**
     * A heartbeat is considered only after this many milliseconds without any incoming message,
     * combined with the empty-poll counter in runQueue.
     */
    private static final long TXMPEVENT_MAX_IDLE = 30 * 1000;
    /**
     * Poll wait of the queue loop and also the unit for counting empty rounds; with the default
     * reply timeout of 15000 the heartbeat threshold is 15000 * 2 / 500 = 60 empty rounds.
     */
    private static final int EMPTY_QUEUE_SLEEP_MS = 500;
    private static final int DEFAULT_REPLY_TIMEOUT_MS = 15000;
    /**
     * Base timeout re-armed when a reply carries AUTH_CONTINUE, replacing the query's first timer
     * so a multi-step login can take longer.
     */
    private static final int PAM_REPLY_TIMEOUT_MS = 130000;
    public static final int DEPLOY_REPLY_TIMEOUT_MS = 60000;
    public static final int SCAN_REPLY_TIMEOUT_MS = 30000;
    public static final int ONDEMAND_REPORT_REPLY_TIMEOUT_MS = 30000;
    public static final int SLOW_SUBSCRIBE_REPLY_TIMEOUT_MS = 60000;
    /**
     * Static and volatile, so every client instance shares one value; updateQueryTimeout reloads
     * it from settings and sendMessage and the heartbeat threshold read it.
     */
    private static volatile int replyTimeout = DEFAULT_REPLY_TIMEOUT_MS;
    /**
     * Size bound passed to the in-transit session set.
     */
    private static final int MAX_IN_TRANSIT_SIZE = 1000;
    @Inject
    protected TXPMNodeDataAdapter nodeAdapter;
    /**
     * Unbounded queue filled from the network side by messageReceived and pushEvent and drained
     * only by the event processor thread started in init.
     */
    private BlockingQueue<TXPMEvent> events = new LinkedBlockingQueue<>();
    private Thread eventProcessor;
    /**
     * Session ids marked in transit; an id is removed when any session lifecycle event for it is
     * processed.
     */
    private Set<String> sessionsInTransit = Lru.syncLruSet(MAX_IN_TRANSIT_SIZE);
    private String name;
    protected CoreSimpleNode node;
    protected NodeConfig nodeCfg;
    protected CoreSettings settings;
    protected ExecutorService threadExecutor;
    /**
     * Drives the reconnect backoff in getReconnectDelay; incremented once per reconnect attempt
     * and reset to 0 after a successful handshake or a handshake Reconnect state.
     */
    private int reconnectCount;
    private String statusString = "Disconnected";
    private String lastError;
    private NodeConnectionError connectionError;
    protected NioEventLoopGroup eventLoopGroup;
    protected Channel connector;
    protected String nodeCertFingerPrint;
    /**
     * Set true only after a successful handshake and cleared on every disconnect, error, close or
     * stop; isReady also requires an active channel.
     */
    protected boolean ready;
    private Date connectedSince;
    /**
     * Set on init and on each disconnect, cleared on channelConnected after being copied to
     * lastDisconnectedTime, which the reconnect notification uses to report outage length.
     */
    private Date disconnectedTime;
    private Date lastDisconnectedTime;
    private Date readySince;
    private boolean terminated;
    private boolean running;
    /**
     * Capacity 5000; enqueue uses add, so a full queue makes it throw IllegalStateException
     * instead of blocking.
     */
    private final BlockingQueue<TXPMQuery> clientQueue = new LinkedBlockingQueue<>(5000);
    /**
     * Queries sent and awaiting a reply, keyed by request id; an entry leaves on a final reply, on
     * its timeout, or when the whole map is cleared on disconnect.
     */
    private ConcurrentMap<Integer /*requestid*/, TXPMQuery> pendingReplies = new
            ConcurrentHashMap<>(4096);
    /**
     * Sum of getProcessingTime over matched replies; totalCommands counts the same replies, so the
     * two give an average.
     */
    private long totalTime;
    private long totalCommands;
    /**
     * Refreshed on every incoming message; the queue loop compares it with TXMPEVENT_MAX_IDLE
     * before sending a heartbeat.
     */
    protected long lastTXPMEventReceivedTimestamp = 0;
    /**
     * A single encoder instance is added to every channel pipeline this client creates, while a
     * new decoder is made per channel.
     */
    protected TXPMEncoder txpmEncoder;
    /**
     * Read from the singleton at construction; the constructor throws if it is null.
     */
    protected TXPMService service = TXPMService.getInstance();
    private CoreConstants.NodeState substate;
    @Inject
    protected SimpleNodeMapperWrapper nodeMapper;
    @Inject
    protected EtxCore core;

    public void setSubstate(CoreConstants.NodeState substate) {
        this.substate = substate;
    }

    /**
     * The encoder is created through the overridable factory before the service check, and
     * construction fails with a RuntimeException when the service singleton is not yet available.
     */
    public TXPMClientImpl() {
        txpmEncoder = createEncoder();
        if (service == null) {
            throw new RuntimeException("Cannot run TXPM Client before initializing TXPM Service first");
        }
    }

    /**
     * Overridable so a subclass can supply its own encoder; called once from the constructor.
     */
    protected TXPMEncoder createEncoder() {
        return new TXPMEncoder();
    }

    /**
     * Called from initChannel, so each new channel gets its own decoder; it receives this client
     * as its reply factory, which routes reply creation through createReply.
     */
    protected TXPMDecoder createDecoder() {
        return new TXPMDecoder(this);
    }

    /**
     * Queries wait here until the handshake reaches Done, after which the queue processor polls
     * them; add throws when the queue already holds 5000 entries.
     */
    public void enqueue(TXPMQuery q) {
        clientQueue.add(q);
    }

    @Override
    public INodeClient init(CoreSimpleNode node, NodeConfig nodeCfg, CoreSettings settings, ExecutorService threadExecutor) {
        // running must be true before the event thread starts, since its loop exits as soon as it
        // reads false.
        running = true;
        name = node.toString();
        this.node = node;
        this.nodeCfg = nodeCfg;
        this.settings = settings;
        this.threadExecutor = threadExecutor;
        // A fresh init restarts the backoff, so the first reconnect attempt has no delay.
        reconnectCount = 0;
        setStatus("Disconnected", null);
        disconnectedTime = Calendar.getInstance().getTime();
        logger.info("|| TXPM init {}", node);
        nodeAdapter.init(this);
        // The event thread polls with a one-second timeout so a cleared running flag or a stopped
        // service is noticed within about a second even with no traffic; an interrupt ends it at
        // once, and leftover events are dropped by clearAllEvents.
        eventProcessor = new Thread(LoggerHelper.abbrThreadName("evt-", node.getHostname(), node.getPort())) {
            @Override
            public void run() {
                logger.debug("Event processor {} started", node.getNameAndPort());
                while (running && !service.isStopped()) {
                    try {
                        TXPMEvent event = events.poll(1, TimeUnit.SECONDS);
                        // Rechecked after the wait because shutdown may have happened while the
                        // poll was blocked.
                        if (running && !service.isStopped() && event != null) {
                            try {
                                processTXPM3(event);
                            } catch (Exception e) {
                                // Caught per event so one bad event does not end the thread and
                                // stall every later event.
                                logger.error("Event processing error", e);
                            }
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                clearAllEvents();
                logger.debug("Event processor {} stopped", node.getNameAndPort());
            }
        };
        // Non-daemon, so the thread keeps the JVM alive until running is cleared, the service
        // stops or it is interrupted.
        eventProcessor.setDaemon(false);
        eventProcessor.start();
        return this;
    }

    @Override
    public void shutdown() {
        // running is cleared first so the event thread, reply callbacks and queue loop stop taking
        // new work, then the interrupt wakes the blocked poll.
        running = false;
        eventProcessor.interrupt();
        if (eventLoopGroup != null) {
            // The graceful shutdown future is not waited on here, unlike stop, which returns it.
            eventLoopGroup.shutdownGracefully();
        }
        if (connector != null && connector.isOpen()) {
            connector.close();
        }
        clearAllEvents(); //if they are still left ...
        logger.info("|| TXPM shutdown {}", node);
        connector = null;
    }

    private void clearAllEvents() {
        // Events still queued are logged with their count and discarded, never processed.
        int remaining = events.size();
        if (remaining > 0) {
            logger.warn("{}: {} events dropped...", node.getNameAndPort(), remaining);
            events.clear();
        }
    }

    /**
     * Process one TXPM event .
     *
     * @param event
     */
    private void processTXPM3(TXPMEvent event) {

        // Session lifecycle events with a DB payload write the session table (Started inserts,
        // every other type updates) or the history table, then clear the in-transit mark and are
        // posted without their data. Sync events only update stored data and are not posted,
        // health also feeds the CPU and disk notifications, and any type not listed falls through
        // with no action.
        switch (event.getEventType()) {
            case Started:
            case Running:
            case Suspended:
            case Resumed:
            case Hang:
            case Unhang:
            case Terminated:
            case Failed:
            case LaunchTimeout:
            case JoinRequestPrompted:
            case JoinRequestAccepted:
            case JoinRequestDenied:
            case ShareConnected:
            case ShareDisconnected:
            case InputGrabbed:
            case ShareStateChanged:
                if (event.getPayloadType() == TXPMEvent.PayloadType.DB) {
                    // insert
                    switch (event.getDbData().getTableType()) {
                        case xsession:
                            // Started is the only lifecycle type that creates the session row; all
                            // later types update it.
                            if (event.getEventType() == TXPMConstants.EventType.Started) {
                                nodeAdapter.insertXSessionData(event);
                            } else {
                                nodeAdapter.updateXSessionData(event);
                            }
                            break;
                        case xsession_history:
                            // update
                            nodeAdapter.updateXSessionHistoryData(event);
                            break;
                        default:
                            // Any other table type in a lifecycle event is logged as a protocol
                            // error and nothing is stored, but the event is still posted below.
                            logger.error("TXPM protocol error: unknown {} with {}", event.getDbData().getTableType(), event.getEventType());
                    }
                }

                // Runs for every lifecycle event whether or not it carried a DB payload, so a
                // session stops being in transit on its first reported state change.
                setSessionInTransit(event.getSessionId().toString(), false);

                // frontend messages
                event.wipeEventData();
                // Data is wiped before posting so the service receives the event without the
                // payload already stored.
                service.postEvent(event);
                break;
            case ScreenshotUpdate:
                nodeAdapter.updateXSessionScreenshot(event);
                event.wipeEventData();
                service.postEvent(event);
                break;
            case SyncXSession:
                // Sync events only refresh stored data and, unlike lifecycle events, are not
                // posted to the service.
                nodeAdapter.updateXSessionData(event);
                break;
            case SyncXSessionHistory:
                nodeAdapter.updateXSessionHistoryData(event);
                break;
            case SyncHealth:
                // The health record returned by the adapter feeds both the CPU and the disk space
                // checks.
                NmNodeHealth nh = nodeAdapter.updateNodeHealth(event);
                sendCpuUsageNotification(nh);
                sendDiskSpaceUsageNotification(nh);
                break;
            case SyncLog:
                nodeAdapter.updateLogData(event);
                break;
        }
    }

    /**
     * Update stored node configuration. If there are node bundle, PM fieds or various node params
     * that influence runtime update, send the appropiate TXPM commands..
     *
     * @param settings
     */
    public void updateConfiguration(CoreSettings settings, NodeConfig nodeCfg) {
        // updateStored both compares and replaces the stored values, so the helper below is built
        // from the new this.settings and this.nodeCfg rather than the parameters, either of which
        // may be null.
        boolean needsUpdate = updateStored(settings, nodeCfg);
        if (needsUpdate) {
            final ConfigurationUpdateHelper helper = new ConfigurationUpdateHelper(node, this.settings, this.nodeCfg);
            Node nodeDetail = nodeMapper.getRegisteredNode(this.node.getId());
            helper.setNodeDetail(nodeDetail);

            // The reply is only logged; a failed configuration query is not retried here.
            helper.createQuery().run(new TXPMQuery.IOnReply() {
                public void onReply(TXPMQuery q, TXPMReply r) {
                    helper.logResponse(r);
                }
            });
        }
        // Host overrides are copied to the node whenever a node config is given, even when no
        // update query was sent.
        if (nodeCfg != null) {
            node.setHostOverrideServer(nodeCfg.getHostOverrideServer());
            node.setHostOverrideClient(nodeCfg.getHostOverrideClient());
        }
    }

    private TXPMHandshakeWorkflow createTxpmHandshakeWorkflow() {
        return GuiceInjector.get().getInstance(TXPMHandshakeWorkflow.class).init(this);
    }

    protected boolean updateStored(CoreSettings settings, NodeConfig nodeCfg) {
        // Comparison must happen before the assignments below; a null argument means unchanged.
        // Settings count as changed when any pm. undocumented flag, FIPS mode, either retention
        // period or the maintenance message flag, title or body differ; node config when equals or
        // the pm. flags differ. For example, changing only the maintenance title returns true.
        boolean updateNode =
                (settings != null && (!this.settings.equalUndoc(settings, "pm.")
                        || this.settings.isEnableFIPS() != settings.isEnableFIPS()
                        || this.settings.getRetentionReportingDays() != settings.getRetentionReportingDays()
                        || this.settings.getRetentionActivityLogDays() != settings.getRetentionActivityLogDays()
                        || this.settings.isShowMaintenanceMessage() != settings.isShowMaintenanceMessage()
                        || !StringUtils.equals(this.settings.getMaintenanceMessageTitle(), settings.getMaintenanceMessageTitle())
                        || !StringUtils.equals(this.settings.getMaintenanceMessageBody(), settings.getMaintenanceMessageBody())))
                        || (nodeCfg != null && (!this.nodeCfg.equals(nodeCfg)
                        || !this.nodeCfg.equalUndoc(nodeCfg, "pm.")));
        if (settings != null) {
            this.settings = settings;
        }
        if (nodeCfg != null) {
            this.nodeCfg = nodeCfg;
        }
        // A non-empty new default runtime version forces an update even when nothing else changed.
        if (settings != null && !StringUtils.isEmpty(settings.getDefaultRunTimeVersionNew())) {
            updateNode = true;
        }
        return updateNode;
    }

    @Override
    public ChannelFuture connect() {
        // Refuses a second start while the channel is active and returns null, so callers must
        // handle a null future.
        if (isConnected()) {
            logger.error("Cannot start client {} again without stopping first", node);
            return null;
        }
        logger.info("|| TXPM connecting to Node {}", node);

        // The group is created lazily and reused by later connects until stop shuts it down and
        // clears the field.
        if (eventLoopGroup == null) {
            // One thread per client, named from the node host and port.
            eventLoopGroup = new NioEventLoopGroup(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, LoggerHelper.abbrThreadName("nio-", node.getHostname(), node.getPort()));
                }
            });

        }
        return reconnect(eventLoopGroup);
    }

    public Future disconnect() {
        // Marks the channel as terminated for isChannelTerminated, stops the connection and
        // removes the node from the service; the returned future is the event loop shutdown, or
        // null if no group existed.
        terminated = true;
        Future ret = null;
        ret = stop();
        service.removeNode(this.node);
        return ret;
    }

    /**
     * Called from the queue processor when the handshake workflow requests a restart
     */
    private void restart() {
        // Runs on the queue processor thread; it waits for the event loop shutdown before asking
        // the service to mark the node trusted and connect again.
        terminated = true;
        Future f = stop();
        service.removeNode(this.node);

        if (f != null) {
            FutureUtil.waitFor(f);
        }
        service.markTrustedAndConnect(this.node);
    }

    public boolean isChannelTerminated() {
        return terminated;
    }

    public boolean isServiceStopped() {
        return service.isStopped();
    }

    public void reconnect() {
        // Only drops the current channel and clears ready; it opens no new connection itself.
        if (connector != null) {
            connector.disconnect();
        }
        //indicate that connection is not fully established yet
        ready = false;
    }

    public void onEnable() {
        // When connected just resets the status text; otherwise a NodeStopped event is posted.
        if (isConnected()) {
            setStatus("Connected", null);
        } else {
            //emit the node stopped event
            service.postEvent(new TXPMEvent(TXPMConstants.EventType.NodeStopped.getCode(), node));
        }
    }

    public boolean isConnected() {
        // Active means the channel is open and connected, which holds before and after the
        // handshake, unlike isReady.
        return connector != null && connector.isActive();
    }

    @Override
    public boolean isReady() {
        // True only after a successful handshake on a still active channel.
        return isConnected() && ready;
    }

    public String getName() {
        return name;
    }

    public String getStatusString() {
        // The last error is prefixed to the status, e.g. "Connection refused" and "Reconnect in
        // 1s" give "Connection refused Reconnect in 1s".
        return this.lastError == null ? this.statusString :
                this.lastError + " " + this.statusString;
    }

    public void updateNode(CoreSimpleNode n) {
        this.node = n;
    }

    public SimpleNode getNode() {
        return node;
    }

    public Channel getConnector() {
        return connector;
    }

    public ExecutorService getExecutorService() {
        return threadExecutor;
    }

    public CoreSimpleNode getCoreNode() {
        return node;
    }

    public NodeConfig getNodeConfig() {
        return nodeCfg;
    }

    public CoreSettings getCoreSettings() {
        return settings;
    }

    public int getQueueLength() {
        return clientQueue.size();
    }

    public int getNumPendingReplies() {
        return pendingReplies.size();
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getTotalCommands() {
        return totalCommands;
    }

    public Date getConnectedSince() {
        return connectedSince;
    }

    /**
     * Return date when the node is ready to receive queries.
     *
     * @return
     */
    public Date getReadySince() {
        return readySince;
    }

    public void messageReceived(final TXPMResponse response) {
        // Any incoming message counts as activity for the heartbeat check, even when the client is
        // no longer running.
        lastTXPMEventReceivedTimestamp = System.currentTimeMillis();
        // Replies are handled only while running; events are still queued after a stop but the
        // event thread ignores them.
        if (response instanceof TXPMReply && running) {
            final TXPMReply reply = (TXPMReply) response;
            final int reqId = reply.getRequestId();
            final TXPMQuery query = pendingReplies.get(reqId);

            if (query != null) {
                // Counted for every matched reply, so a login that passes through AUTH_CONTINUE
                // adds more than one entry for one query.
                totalTime += query.getProcessingTime();
                totalCommands++;
                //request: auth/agent
                //reply: auth_continue
                if (reply.getReplyCode() == TXPMConstants.ReplyCode.AUTH_CONTINUE) {
                    //cancel old timeout
                    query.cancelTimeout();
                    //create new timeout
                    query.setTimeout(createTimeout(PAM_REPLY_TIMEOUT_MS, query));
                } else {
                    // remove pending messages only with true reply code
                    pendingReplies.remove(reqId);
                    // After a final reply the entry is removed before the timer is cancelled, so a
                    // timer firing in between finds no entry but still calls the callback with a
                    // timeout reply.
                    query.cancelTimeout();
                }

                if (query instanceof TXPMNOP) {
                    logger.trace("<< INCOMING {}{}", query.getCmd(), response);
                } else {
                    logger.debug("<< INCOMING {}{}", query.getCmd(), response);
                }

                if(query.getOnReply() != null && running) {
                    // The callback runs on the shared executor rather than on the network thread
                    // that decoded the reply.
                    threadExecutor.execute(new Runnable() {
                        public void run() {
                            query.onReady((TXPMReply) response);
                        }
                    });
                }

            } else {
                // No pending entry means the id is unknown or was already removed, for example by
                // the timeout or a disconnect.
                logger.warn("<< INCOMING unexpected reply {}", response);
            }
        } else if (response instanceof TXPMEvent) {
            final TXPMEvent event = (TXPMEvent) response;
            // The node is attached before queuing so the event thread and the service know which
            // node the event came from.
            event.setNode(this.node);
            pushEvent(event);

            // don't log health events unless TRACE logger enabled
            if (event.getEventType() == TXPMConstants.EventType.SyncHealth) {
                logger.trace("<< INCOMING {}", response);
            } else {
                logger.debug("<< INCOMING {}", response);
            }
        }
        if (!running) {
            logger.debug("client {} is not running!", this.getName());
        }

    }


    public void pushEvent(TXPMEvent event) {
        events.add(event);
    }


    @Override
    public void channelDisconnected() {
        // Transferable queued requests are moved to other nodes before pending replies fail, so
        // they are not lost with this connection.
        ejectTransferableRequests();
        cancelPendingReplies();
        // filter out heartbeat reconnects, consider this calls as reconnect!
        if (this.getConnectionError() != NodeConnectionError.RegistrationReconnect) {
            service.postEvent(new TXPMEvent(TXPMConstants.EventType.NodeDisconnected.getCode(), node));
        }
        if (this.getConnectionError() != NodeConnectionError.RegistrationReconnect)
            logger.warn("|| TXPM Channel disconnected @ {} channel: {} error: {}", this.name, this.connector, this.lastError);
        else
            logger.info("|| TXPM Channel disconnected @ {} channel: {} error: {}", this.name, this.connector, this.lastError);

        // Starts the outage clock used by the unreachable notification and later copied to
        // lastDisconnectedTime.
        disconnectedTime = Calendar.getInstance().getTime();
    }

    private void cancelPendingReplies() {
        //cancel everything
        for (final TXPMQuery q : pendingReplies.values()) {
            // Heartbeat, StartSsl and ServerAuth queries get no disconnect reply and keep their
            // timers, so a registered callback still receives the timeout reply when the timer
            // fires.
            if (!(q instanceof TXPMNOP) && !(q instanceof TXPMStartSsl) && !(q instanceof TXPMServerAuth)) {
                final TXPMQuery query = q;
                q.cancelTimeout();
                if(q.getOnReply() != null && running) {
                    threadExecutor.execute(new Runnable() {
                        public void run() {
                            // Other callers get the DISCONNECTED_REPLY constant on the executor,
                            // and only while the client is running.
                            query.getOnReply().onReply(query, TXPMReply.DISCONNECTED_REPLY);
                        }
                    });
                }
            }
        }
        // Cleared after the loop; the concurrent map tolerates iteration over entries being
        // removed elsewhere.
        pendingReplies.clear();
    }

    @Override
    public void channelClosed() {
        // Resets every connection-scoped field so isConnected, isReady and both timestamps reflect
        // a closed channel.
        ready = false;
        connector = null;
        connectedSince = null;
        readySince = null;
    }

    // Netty connection was successful but still requires protocol handshake
    public void channelConnected(Channel newChannel) {
        // Records the new channel, posts NodeConnected and moves the outage start into
        // lastDisconnectedTime before clearing it; a new queue processor thread is started for
        // every connected channel.
        connectedSince = new Date();
        connector = newChannel;
        service.postEvent(new TXPMEvent(TXPMConstants.EventType.NodeConnected.getCode(), node));
        lastDisconnectedTime = disconnectedTime;
        disconnectedTime = null;
        logger.info("|| TXPM Channel connected @ {}  channel: {}", name, connector);
        startQueueProcessor();
    }


    /**
     * call by network handler
     */
    public void onError(Throwable t) {
        // The message is only logged; the status text comes from processConnectionError, which
        // builds its own message.
        String errorMessage;
        if (t instanceof UnresolvedAddressException) {
            errorMessage = "Host name " + node.getHostServer() + " cannot be resolved.";
        } else {
            errorMessage = t.getMessage();
        }
        logger.debug("Internal network error {}", errorMessage);
        processConnectionError(t);
        // Closing the channel hands recovery to the normal close path; ready is cleared even when
        // no channel was open.
        if (connector != null && connector.isOpen()) {
            connector.close();
        }

        ready = false;
    }

    /**
     * Before a reconnect: notifies about an unreachable node, drops the client if the node was removed or disabled
     * and returns the delay until the next attempt.
     */
    public int onReconnectAttempt() {
        //those values are changed in terminating through EventType.NodeStopped, should be cleaned here
        connectedSince = null;
        // The unreachable check runs first, then the node is looked up again; a missing node or
        // one with another id is reported as removed, and a missing, replaced or disabled node is
        // disconnected on the executor. The call then increments the backoff counter and returns
        // the delay.
        readySince = null;
        if (node != null) {
            sendNodeUnreachableAdminNotification();
            SimpleNode n = nodeMapper.getCoreSimpleNode(node.getId());
            if (n == null || !n.getId().equals(node.getId())) {
                core.getCoreNodesApi().onNodeRemoved(node);
            }
            if (n == null || !n.getId().equals(node.getId()) || !n.isEnabled()) {

                threadExecutor.execute(new Runnable() {
                    public void run() {
                        Future f = disconnect();
                        if (f != null) {
                            FutureUtil.waitFor(f);
                        }
                    }
                });
            }
        }

        return nextReconnectDelay();
    }

    /**
     * Status and last error are always set together, so passing null clears an earlier error.
     */
    private void setStatus(String statusString, String lastError) {
        this.statusString = statusString;
        this.lastError = lastError;
    }

    private void setStatusReconnect(String lastError) {
        // Shows the delay for the current counter in whole seconds, e.g. a count of 5 gives
        // "Reconnect in 1s".
        this.setStatus(String.format("Reconnect in %ss", getReconnectDelay() / 1000), lastError);
    }

    public NodeConnectionError getConnectionError() {
        return connectionError;
    }

    private void setConnectionError(NodeConnectionError connectionError) {
        this.connectionError = connectionError;
    }

    private int nextReconnectDelay() {
        // The counter is raised before the delay is read, so the first attempt after init or a
        // reset sees 1 and gets no delay.
        reconnectCount++;
        return getReconnectDelay();
    }

    private int getReconnectDelay() {
        // Backoff steps: counts 0 and 1 wait 0 ms, 2 to 11 wait 1000 ms, 12 to 41 wait 10000 ms,
        // 42 and above wait 60000 ms; so after one immediate attempt there are ten at one second,
        // thirty at ten seconds, then one per minute.
        if (reconnectCount <= 1) {
            return 0;
        } else if (reconnectCount <= 11) {
            return 1000;
        } else if (reconnectCount <= 41) {
            return 10000;
        } else {
            return 60000;
        }
    }

    /**
     * Creates the reply for a request; a still pending query builds its own reply
     */
    public TXPMReply createReply(int value, int requestId, int reserved, byte[] payload) {
        // A still pending query builds a reply of its own type from the raw fields; an unknown or
        // already removed id gets a plain reply.
        TXPMQuery q = pendingReplies.get(requestId);
        if (q != null) {
            return q.createReply(value, reserved, payload);
        } else {
            return new TXPMReply(value, requestId, reserved, payload);
        }
    }

    /**
     * Send the PM command. Returns true if the request was sent, otherwise false.
     *
     * @param query
     * @return
     */
    public boolean sendMessage(TXPMQuery query) {
        // The field is copied once so a concurrent close that nulls connector cannot change the
        // channel in the middle of the method.
        Channel ch = connector;
        if (ch != null && ch.isActive()) {
            if (!(query instanceof TXPMNOP)) {
                logger.debug(">> OUTGOING {}", query);
            } else if (logger.isTraceEnabled()) {
                logger.trace(">> OUTGOING {}", query);
            }

            /* Handle query timeout. If we don't get reply after this timeout,AND the query is already removed from pending replies, user will get REPLY_TIMEOUT. */
            if (service.isStopped()) {
                return false;
            }
            // Registered and given its timer before the write, so a fast reply always finds the
            // pending entry.
            pendingReplies.put(query.getRequestId(), query);

            // The query may adjust the shared timeout through getReplyTimeout, and the timer is
            // armed for that result.
            Timeout t = createTimeout(replyTimeout, query);
            query.setTimeout(t);

            // The write is asynchronous, so true means the write was issued, not that it reached
            // the node.
            ch.writeAndFlush(query);
            return true;
        }
        logger.error(">> OUTGOING Cannot send request, no socket connection. {}", query);
        return false;
    }

    private Timeout createTimeout(int timeoutMs, final TXPMQuery query) {
        // On expiry the pending entry is removed and the callback gets a reply with value -1, the
        // request id and no payload; this runs on the timer's thread, not on threadExecutor, and
        // even when the entry was already gone.
        return service.getTimeoutTimer().newTimeout(new TimerTask() {
            public void run(Timeout timeout) {
                if (pendingReplies.get(query.getRequestId()) != null) {
                    pendingReplies.remove(query.getRequestId());
                }
                if (query.getOnReply() != null) {
                    TXPMReply reply = new TXPMReply(-1, query.getRequestId(), 0, null);
                    query.getOnReply().onReply(query, reply);
                }
            }
        }, query.getReplyTimeout(timeoutMs), TimeUnit.MILLISECONDS);
    }

    public ChannelFuture reconnect(EventLoopGroup g) {
        Bootstrap b = configureBootstrap(new Bootstrap());
        // The bootstrap takes its event loop group from the field set by connect.
        ChannelFuture ret = b.connect(node.getHostServer(), node.getPortServer());
        ret.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                // On failure the error is recorded, connector and ready are cleared and a
                // half-open channel is closed; on success the new channel is stored and the
                // certificate fingerprint is cleared for the new connection.
                if (f.cause() != null) {
                    processConnectionError(f.cause());
                    if (running) {
                        logger.debug("|| TXPM Failed to connect to Node {}: {}.", node, lastError);
                    }
                    connector = null;
                    //just recognise the connector is null, not yet prepared for normal operataion
                    ready = false;
                    //if this channel is still open, close.
                    if (f.channel() != null && f.channel().isOpen()) {
                        f.channel().close();
                    }
                } else {
                    connector = f.channel();
                    setNodeCertFingerPrint(null);
                }
            }
        });
        return ret;
    }

    private void processConnectionError(Throwable t) {
        // The error kind comes from the exception type and, for ConnectException, from words in
        // its message. For example "Connection refused: no further information: host" maps to
        // ConnectionRefused and becomes "Connection refused: host", while a null message becomes
        // the error kind name plus the exception class. The status then shows the reconnect delay.
        String message = t.getMessage();
        if (t instanceof UnresolvedAddressException) {
            setConnectionError(NodeConnectionError.UnresolvedAddress);
        } else if (t instanceof ConnectException) {
            if (message == null) {
                setConnectionError(NodeConnectionError.ConnectionOther);
            } else if (message.contains("refused")) {
                message = message.replaceAll(": no further information:", ":");
                setConnectionError(NodeConnectionError.ConnectionRefused);
            } else if (message.contains("time")) {
                setConnectionError(NodeConnectionError.ConnectionTimeout);
            } else {
                setConnectionError(NodeConnectionError.ConnectionOther);
            }
        } else {
            setConnectionError(NodeConnectionError.GeneralError);
        }
        if (message == null) {
            message = getConnectionError().name() + " " + t.getClass();
        }
        setStatusReconnect(message);

    }

    protected Bootstrap configureBootstrap(Bootstrap b) {
        // Each channel gets keepalive and no-delay, then a new decoder, the shared encoder and
        // finally the handler that reports channel events back to this client.
        b.group(eventLoopGroup).channel(NioSocketChannel.class);
        b.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) {
                ch.config().setKeepAlive(true);
                ch.config().setTcpNoDelay(true);
                ChannelPipeline pipeline = ch.pipeline();
                pipeline.addLast("TXPMDecoder", createDecoder());
                pipeline.addLast("TXPMEncoder", txpmEncoder);
                //our custom last, send to queue message processing
                pipeline.addLast("UptimeHandler", new UptimeClientHandler(TXPMClientImpl.this));

            }
        });
        return b;

    }

    /**
     * Netty connection is established, but we also need to login.
     */
    private void startQueueProcessor() {
        // Started from channelConnected right after connector is set, one thread per connection;
        // it runs the handshake and then drains clientQueue.
        class queueProcessor extends Thread {
            private TXPMHandshakeWorkflow handshakeWorkflow;
            private TXPMClientImpl parent;
            /**
             * Captured at construction, so the loop watches the channel it was started for even if
             * connector is later replaced or cleared.
             */
            private final Channel channel = connector;

            public queueProcessor(TXPMClientImpl p) {
                parent = p;
                setName(LoggerHelper.abbrThreadName("qpr-", node.getHostname(), node.getPort()));
            }

            public void run() {
                logger.debug("Node {} message loop started", node);
                try {
                    handshakeWorkflow = createTxpmHandshakeWorkflow();
                    runQueue();
                } catch (Exception e) {
                    // Any exception ends the loop with status Fail and a stop that is waited for,
                    // which also shuts down the event loop group.
                    setStatus("Fail", e.getMessage());
                    logger.error("Node {} message loop fail {}", node, e);
                    FutureUtil.waitFor(parent.stop());
                }
                logger.debug("Node {} message loop stopped", node);
            }


            private void runQueue() throws Exception {
                TXPMQuery q;
                int emptyQCounter = 0;
                // While the handshake is unfinished the loop continues even on an inactive
                // channel, so the workflow can still reach its terminal state; after Done it runs
                // only while the captured channel is active.
                while (running && !service.isStopped() && ((channel != null && channel.isActive()) || handshakeWorkflow.getState() != TXPMHandshakeWorkflow.State.Done)) {
                    q = null;
                    if (handshakeWorkflow.getState() == TXPMHandshakeWorkflow.State.Done) {
                        try {
                            // Queries are taken only after Done; the 500 ms poll both paces the
                            // loop and counts toward the heartbeat threshold.
                            q = clientQueue.poll(EMPTY_QUEUE_SLEEP_MS, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            // An interrupt only restarts the round, which rechecks the loop
                            // condition.
                            continue;
                        }
                        long lastEventInterval = System.currentTimeMillis() - lastTXPMEventReceivedTimestamp;

                        // A heartbeat is sent only after more than replyTimeout * 2 / 500 empty
                        // rounds and no incoming message for 30 s; with 15000 ms that is 61 empty
                        // rounds, about 30 s of idle polling.
                        if (q == null && emptyQCounter > replyTimeout * 2 / EMPTY_QUEUE_SLEEP_MS &&
                                lastEventInterval > TXMPEVENT_MAX_IDLE) {
                            //socket seems to be dead, try heartbeat
                            q = new TXPMNOP(null, QueryType.Nop, node);
                            q.setOnReply(new TXPMQuery.IOnReply() {
                                @Override
                                public void onReply(TXPMQuery q, TXPMReply response) {
                                    // A heartbeat timeout closes the channel, so the close and
                                    // disconnect handlers take over recovery.
                                    if (response.isTimeout()) {
                                        logger.debug("Connection heartbeat timeout of {}ms detected. Will try to reconnect.", replyTimeout);
                                        if (connector != null) {
                                            connector.close();
                                        }
                                        ready = false;
                                    }
                                }
                            });
                        }
                    } else if (handshakeWorkflow.getState() == TXPMHandshakeWorkflow.State.Success) {
                        logger.debug("Handshake to Node {} finished successfully", node);
                        // Success resets the backoff, records readiness time, posts NodeReady and
                        // marks the workflow done; ready is set last so isReady turns true only
                        // after these steps.
                        reconnectCount = 0; //reset reconnect count
                        readySince = new Date();
                        setStatus("Connected", null);
                        setConnectionError(null);
                        service.postEvent(new TXPMEvent(TXPMConstants.EventType.NodeReady.getCode(), node));
                        handshakeWorkflow.done();
                        sendNodeConnEstablishedAdminNotification();
                        // till this point connection is prepared for normal operation
                        ready = true;
                    } else if (handshakeWorkflow.getState() == TXPMHandshakeWorkflow.State.Reconnect) {
                        logger.info("Reconnect to Node {} in handshake: {}", node, handshakeWorkflow.getError());
                        setStatus("Reconnect now", handshakeWorkflow.getError());
                        setConnectionError(handshakeWorkflow.getConnectionError());

                        // A zero count means the next attempt raises it to 1 and reconnects with
                        // no delay.
                        reconnectCount = 0; // exit with zero but re-launch client
                        if (connector != null) {
                            // The close is awaited so the channel is fully shut before the loop
                            // exits.
                            connector.close().awaitUninterruptibly();
                        }
                        // connection was start but there was some problem indicate not ready!
                        ready = false;
                        handshakeWorkflow.done();
                        return;
                    } else if (handshakeWorkflow.getState() == TXPMHandshakeWorkflow.State.Fail) {
                        logger.warn("Handshake to Node {} failed: {}, {}", node, handshakeWorkflow.getConnectionError(), handshakeWorkflow.getError());
                        // Unlike Reconnect, the count is kept, so repeated handshake failures move
                        // up the backoff steps.
                        setStatusReconnect(handshakeWorkflow.getError());
                        setConnectionError(handshakeWorkflow.getConnectionError());

                        if (connector != null) {
                            connector.close().awaitUninterruptibly();
                        }
                        // connection was start but there was some problem indicate not ready!
                        ready = false;
                        handshakeWorkflow.done();
                        return;
                    } else if (handshakeWorkflow.getState() == TXPMHandshakeWorkflow.State.Restart) {
                        setStatus("Disconnected", handshakeWorkflow.getError());
                        setConnectionError(handshakeWorkflow.getConnectionError());
                        handshakeWorkflow.done();
                        // restart blocks this thread until the event loop shutdown completes, then
                        // asks the service to reconnect the node.
                        restart();
                        return;
                    } else {
                        // In any other state the workflow supplies the next handshake query, or
                        // null when it has nothing to send this round.
                        q = handshakeWorkflow.next();
                    }
                    //normal executation phase
                    if (q != null) {
                        emptyQCounter = 0; //reset empty counter
                        // A token auth query takes the request id of the pending auth query with
                        // the same cookie and cancels that query's timer; sendMessage then
                        // replaces the map entry under that id, so the node's reply reaches the
                        // new query.
                        if (q instanceof TXPMSendAuthData && q.getAuthCookie() != null) {
                            //we are sending AUTH (token)
                            for (TXPMQuery qw : pendingReplies.values()) {
                                // there must be an AUTH request in the pending queue with same cookie as AUTH (token)
                                if (q.getAuthCookie().equals(qw.getAuthCookie())) {
                                    q.setRequestId(qw.getRequestId());
                                    qw.cancelTimeout();
                                    logger.trace("Replacing {} with {} in protocol", qw, q);
                                }
                            }
                        }
                        sendMessage(q);
                        continue;
                    }
                    // A running workflow with nothing to send copies its substate and sleeps 10 ms
                    // so the loop does not spin.
                    if (handshakeWorkflow.getState() == TXPMHandshakeWorkflow.State.Running) {
                        // workflow is running but not generating any commands
                        setSubstate(handshakeWorkflow.getSubstate());
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            //do nothing, readout will timeout the message
                        }
                    }
                    // nothing was sent in this round
                    emptyQCounter++;
                }
            }
        }

        new queueProcessor(this).start();
    }

    private boolean updateNodeConnection(char state) {
        return true;
    }

    public Future stop() {
        // The channel close is synchronous, the event loop group is shut down and cleared so the
        // next connect creates a new one, and NodeStopped is posted even when nothing was open;
        // the result is the shutdown future or null.
        logger.debug("|| TXPM stopping {}", name);
        if (connector != null) {
            logger.debug("|| TXPM closing {}. connector={}, isOpen={}", name, connector, connector.isOpen());
            if (connector.isOpen()) {
                //synchronous close
                connector.close().syncUninterruptibly();
            }
            connector = null;
        }
        Future ret = null;
        if (eventLoopGroup != null) {
            logger.debug("|| TXPM {} stopping event loop", name);
            ret = eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
        service.postEvent(new TXPMEvent(TXPMConstants.EventType.NodeStopped.getCode(), node));
        ready = false;
        logger.info("|| TXPM stopped {}", name);
        return ret;
    }

    /**
     * Schedule all queued requests that can be handled by another node(s). Done synchronously on the client queue.
     *
     */
    public void ejectTransferableRequests() {
        int count = 0;
        // Drain, reroute and re-add happen under the queue lock, so two concurrent calls cannot
        // interleave on the same entries.
        synchronized (clientQueue) {
            // An empty queue returns early without locking further work or logging.
            if (clientQueue.size() == 0) return;

            List<TXPMQuery> qList = new ArrayList<>(clientQueue.size() + 10);
            // Draining first lets each query be checked once; those not moved are added back in
            // their original order.
            clientQueue.drainTo(qList);
            for (TXPMQuery q : qList) {
                boolean transferred = false;
                if (q.isTransferable()) {
                    SimpleNode node;
                    if (q.getCmd() == QueryType.Authenticate) {
                        // Authenticate queries pick a balanced auth node; all others pick a
                        // balanced proxy node for the query.
                        node = core.getCoreNodesApi().getAuthNodeBalanced(true);
                    } else {
                        node = core.getCoreNodesApi().getProxyNodeBalanced(new NodeSelection(q));
                    }
                    // A query moves only when a node is found and it differs from the query's
                    // current node. For example, with three queued and one movable to another
                    // node, two are re-added and count is 1.
                    if (node != null && !node.equals(q.getNode())) {
                        q.setNode(node);
                        service.run(q);
                        transferred = true;
                        count++;
                    }
                }
                if (!transferred) {
                    clientQueue.add(q);
                }
            }
        }
        if (count > 0) {
            logger.debug("|| TXPM Transferred {} requests from {} to different node(s)", count, this.node);
        }
    }

    /**
     * Load query timeout setting from CoreSettings
     *
     */
    public static void updateQueryTimeout() {
        // Static, so a change applies to every client; without a core or settings it returns
        // quietly and the previous value stays.
        if (EtxCore.get() == null) {
            return;
        }
        CoreSettings settings = EtxCore.get().getSettings();
        if (settings == null) {
            return;
        }
        replyTimeout = settings.getUndocFlagInt(CoreConstants.ServerUndoc.TXPMReplyTimeout, DEFAULT_REPLY_TIMEOUT_MS);
    }

    public static int getReplyTimeout() {
        return replyTimeout;
    }

    @Override
    public TXPMNodeDataAdapter getNodeAdapter() {
        return nodeAdapter;
    }

    @Override
    public String getSiteId() {
        return core.getSiteId();
    }

    /**
     * Stores list of sessions that are in transit state with node.
     *
     * @param xSessionId
     * @param inTransit
     */
    @Override
    public void setSessionInTransit(String xSessionId, boolean inTransit) {
        // Marks or clears an id in the bounded in-transit set; clearing happens when a lifecycle
        // event for the session is processed.
        if (inTransit) {
            sessionsInTransit.add(xSessionId);
        } else {
            sessionsInTransit.remove(xSessionId);
        }
    }

    /**
     * Returns true if the session is in transit state.
     *
     * @param xSessionId
     * @return
     */
    @Override
    public boolean isSessionInTransit(String xSessionId) {
        // Membership is logged at debug each time a session is found in transit.
        if (sessionsInTransit.contains(xSessionId)) {
            logger.debug("Session {} in transit state now", xSessionId);
            return true;
        }
        return false;
    }

    @Override
    public String getNodeCertFingerPrint() {
        return nodeCertFingerPrint;
    }

    @Override
    public void setNodeCertFingerPrint(String nodeCertFingerPrint) {
        this.nodeCertFingerPrint = nodeCertFingerPrint;
    }

    @Override
    public void addLaunchReplyToCache(LaunchReply launchReply) {
        // Stamps the reply with the current time before storing it on the node, which
        // wasLaunchFailedInSeconds reads.
        launchReply.setLaunchTime(System.currentTimeMillis());
        node.setLastLaunchReply(launchReply);
    }

    @Override
    public boolean wasLaunchFailedInSeconds(long seconds) {
        // Zero or negative windows always return false; a missing or SUCCESS reply, matched
        // case-insensitively, also returns false. For example, with 60 seconds and a failed launch
        // 20 s ago, 20000 < 60000 gives true.
        if (seconds <= 0) return false;
        LaunchReply lastLaunchReply = node.getLastLaunchReply();
        //node has never launched   OR    last launch was successful
        if (lastLaunchReply == null || TXPMConstants.ReplyCode.SUCCESS.name().equalsIgnoreCase(lastLaunchReply.getReplyCode())) {
            return false;
        }

        Long lastLaunchTime = lastLaunchReply.getLaunchTime();
        if (lastLaunchTime != null) {
            return (System.currentTimeMillis() - lastLaunchTime) < seconds * 1000;
        }
        return false;
    }

    @Override
    public CoreConstants.NodeState getSubstate() {
        return substate;
    }

    public void sendNodeUnreachableAdminNotification() {
        // The limit is in minutes, converted to ms. While connected disconnectedTime is null and
        // the age stays -1. For example, a 5 minute limit is 300000 ms; an outage of 450000 ms
        // exceeds it and reports "7" minutes, but only when verifyAndSet accepts this node id.
        int limit = core.getNtfSettings().getNodeUnreachableLimit() * 60000; // in ms
        long unreachableTime = -1;
        if (getDisconnectedTime() != null) {
            unreachableTime = System.currentTimeMillis()- getDisconnectedTime().getTime();
        }
        if (unreachableTime > limit) {
            String nodeId = String.valueOf(getNode().getId());
            if (core.getNotificationHistory().verifyAndSet(NotificationType.NodeUnreachable, nodeId)) {
                // a node is down remove entry from NodeConnEstablished list
                core.getNotificationHistory().reset(NotificationType.NodeReConnectedAfterUnreachable, nodeId);
                String server = CoreUtils.trimUrl(ServerFactory.getInstance().getBaseURL("/admin", CoreConstants.SCHEME.https));
                core.getCoreMessagesApi().sendAdminNotification(NotificationType.NodeUnreachable, getNode().getNameAndPort(), server, getUnreachableTime(unreachableTime));
            }
        }
    }

    public void sendNodeConnEstablishedAdminNotification() {
        String nodeId = String.valueOf(getNode().getId());
        // node is up again remove from NodeUnreachable
        core.getNotificationHistory().reset(NotificationType.NodeUnreachable, nodeId);
        // The reconnected notice goes out only when the connected history entry was not newly set
        // and the reconnected entry was; the outage length comes from lastDisconnectedTime, or "0"
        // when there was none.
        if (!core.getNotificationHistory().verifyAndSet(NotificationType.INTERNALHistoryNodeConnected, nodeId)) {
            if (core.getNotificationHistory().verifyAndSet(NotificationType.NodeReConnectedAfterUnreachable, nodeId)) {
                String unreachableTime = lastDisconnectedTime == null ? "0" : getUnreachableTime(System.currentTimeMillis() - lastDisconnectedTime.getTime());
                String server = CoreUtils.trimUrl(ServerFactory.getInstance().getBaseURL("/admin", CoreConstants.SCHEME.https));
                core.getCoreMessagesApi().sendAdminNotification(NotificationType.NodeReConnectedAfterUnreachable, getNode().getNameAndPort(), server, unreachableTime);
            }
        }
    }

    /*
     * called every time when node health event is received
     */
    private void sendDiskSpaceUsageNotification(NmNodeHealth nh) {
        // Only the master node of the cluster sends disk space notifications.
        if (!ClusterManager.getInstance().isMaster()) {
            return;
        }
        NtfSettings settings = CoreFactory.getInstance().getNtfSettings();
        if (settings.isNodeFreeSpace()) {
            String nodeId = String.valueOf(getNode().getId());
            int freeSpaceBelow = settings.getNodeFreeSpaceBelowGB();
            int freeSpace = nh.getDiskFree();
            String runtimeDir = getCoreNode().getHomeDir();
            // Free space at or below the threshold triggers the notice, e.g. threshold 10 and free
            // 10; a value above it clears the history entry so a later drop is reported again.
            if (freeSpace <= freeSpaceBelow) {
                if (core.getNotificationHistory().verifyAndSet(NotificationType.NodeSpaceUsage, nodeId)) {
                    core.getCoreMessagesApi().sendAdminNotification(NotificationType.NodeSpaceUsage, getCoreNode().getHostname(), String.valueOf(getCoreNode().getPort()), String.valueOf(freeSpaceBelow), runtimeDir);
                }
            } else {
                core.getNotificationHistory().reset(NotificationType.NodeSpaceUsage, nodeId);
            }
        }
    }


    private void sendCpuUsageNotification(NmNodeHealth nh) {
        if (!ClusterManager.getInstance().isMaster()) {
            return;
        }
        NtfSettings settings = CoreFactory.getInstance().getNtfSettings();
        // The CPU usage map is keyed by the configured duration; a missing entry counts as below
        // the limit.
        int duration = settings.getCpuUsageDuration();
        int usagelimit = settings.getCpuUsageLimit();
        Integer usage = nh.getUsageCpuMap().get(duration);
        if (settings.isCpuUsage() && duration > 0) {
            String nodeId = String.valueOf(getNode().getId());
            // Usage must be strictly above the limit, e.g. 90 over a limit of 90 does not notify;
            // otherwise the history entry is reset.
            if ((usage != null && usage > usagelimit)) {
                if (core.getNotificationHistory().verifyAndSet(NotificationType.CpuUsage, nodeId)) {
                    core.getCoreMessagesApi().sendAdminNotification(NotificationType.CpuUsage, getCoreNode().getHostname(), String.valueOf(getCoreNode().getPort()),
                            String.valueOf(settings.getCpuUsageLimit()), String.valueOf(settings.getCpuUsageDuration()));
                }
            } else {
                core.getNotificationHistory().reset(NotificationType.CpuUsage, nodeId);
            }
        }
    }

    private String getUnreachableTime(long unreachableTime) {
        // Whole minutes rounded down, at least 1; e.g. 150000 ms gives "2" and 30000 ms gives "1".
        long unrachableTimeMin = unreachableTime / 60000;
        if (unrachableTimeMin < 1) {
            unrachableTimeMin = 1; // show at least one min
        }
        return String.valueOf(unrachableTimeMin);
    }

    public Date getDisconnectedTime() {
        return disconnectedTime;
    }
}
