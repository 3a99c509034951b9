/*
 * Keeps one network client per node, keyed by the node's "name:port" string, plus two background
 * threads. One thread drains a query queue and hands each query to its node's client, creating and
 * connecting that client on demand, or rejects the query. The other thread drains an event queue
 * and passes each event to the registered listeners. The static init wires the Guice singleton,
 * registers for settings and node-replication events, starts the threads, then begins connecting
 * every eligible node without waiting. Replication events on the node table become connect,
 * disconnect or delete calls plus posted events, and the shared stopped flag ends both loops when
 * shutdown runs.
 */
package com.weldero.connectivity.etx.libs.txpm;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.CoreEventsServiceImpl;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.api.NodeSelection;
import com.weldero.connectivity.etx.core.api.NodesApi;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.events.ReplicationEvent;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.CoreSimpleNode;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LaunchReply;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeConnectionError;
import com.weldero.connectivity.etx.core.model.NodeId;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.libs.txpm.nio.INodeClientInternal;
import com.weldero.connectivity.etx.libs.txpm.nio.client.TXPMClientImpl;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.utils.FutureUtil;

import io.netty.channel.ChannelFuture;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice singleton; the static instance is set only by init, so getInstance throws until init has
 * run.
 */
@Singleton
public class TXPMService implements CoreEventsApi.Listener {
	private static Logger logger = LoggerFactory.getLogger(TXPMService.class);
	/**
	 * Assigned in init and read by getInstance and by startupConnectAll.
	 */
	private static TXPMService instance;

	/**
	 * Replaced in init, and by updateConfiguration when it is given non-null settings; handed to
	 * each newly created client.
	 */
	protected CoreSettings settings;
	private ExecutorService threadExecutor;

	@Inject SimpleNodeMapperWrapper nodeMapper;

	// events
	@Inject CoreEventsServiceImpl eventsService;
	// nodes
	@Inject NodesApi nodesApi;

	/**
	 * Filled by run() and consumed only by the worker thread in processQueue; unbounded, so adding
	 * never blocks.
	 */
	private BlockingQueue<TXPMQuery> queue = new LinkedBlockingQueue<TXPMQuery>();
	/**
	 * Keyed by name-and-port, not by node id, so a node id that changes for the same host and port
	 * reuses the client. Lookups take no lock; creation and insertion are guarded by clientLock in
	 * getClient.
	 */
	private Map<String, INodeClient> clients = new ConcurrentHashMap<String, INodeClient>();
	/**
	 * Starts true so that the compareAndSet in init starts the threads at most once; shutdown and
	 * preShutdown set it back to true, which ends both loops within about one poll second.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(true);

	/**
	 * Filled by postEvent and drained only by the broker thread.
	 */
	private BlockingQueue<TXPMEvent> events = new LinkedBlockingQueue<TXPMEvent>();
	/**
	 * Copy-on-write so processEvents can iterate while listeners are added or removed from other
	 * threads.
	 */
	private List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	private Timer timeoutTimer;

	/**
	 * Upper bound on waiting for the socket connect when getClient is called with wait set to
	 * true.
	 */
	private static final long PM_OPEN_SOCKET_TIMEOUT_MS = 20000L;

	/**
	 * Must run before getInstance. Settings and executor are assigned before the instance init, so
	 * clients created by startupConnectAll receive them.
	 */
	public static void init(CoreSettings settings, ExecutorService threadExecutor) {
		instance = GuiceInjector.get().getInstance(TXPMService.class);
		instance.settings = settings;
		instance.threadExecutor = threadExecutor;
		instance.init();
	}

	private void init() {
		eventsService.registerTXPM();
		eventsService.registerListener("/core/settings", this);
		eventsService.registerListener("/core/replication/node", this);
		// Only the call that flips stopped from true to false starts threads and connections; a
		// repeated init while running only re-registers the listeners.
		if (stopped.compareAndSet(true, false)) {
			// start the TXPM main queue worker.
			startup();
			startupConnectAll();
		}
	}

	@Override
	public void onEvent(CoreEvent event) {
		// A settings change only refreshes the client query timeout; node settings are pushed
		// separately through updateConfiguration.
		if (event.getType() == EventType.CoreSettingsChanged) {
			TXPMClientImpl.updateQueryTimeout();
		} else if (event.getType() == EventType.Replication) {
			ReplicationEvent replication = (ReplicationEvent) event;
			// replication
			if ("node".equals(replication.getTable())) {
				// The replicated row must already be readable through the mapper; otherwise the
				// RuntimeException propagates out of this listener call.
				ETXID nodeid = ETXID.fromString(replication.getColumnValue("node_id"));
				SimpleNode node = nodeMapper.getSimpleNode(nodeid);
				if (node == null) {
					throw new RuntimeException("Cannot read node "+nodeid+" from db");
				}
				INodeClient client = getClient(nodeid);
				// Used only for log messages.
				String nodeName = replication.getColumnValue("hostname") + ":" + replication.getColumnValue("tcp_port");
				// Flag columns count as set only for the exact string "1"; any other value,
				// including null, counts as false.
				boolean isEnabled = "1".equals(replication.getColumnValue("enabled"));
				boolean isDeleted = "1".equals(replication.getColumnValue("deleted"));
				if (replication.getOperation() == ReplicationEvent.Operation.UPDATE) {
					// updated
					if (isDeleted) {
						logger.info("REPLICATION: node removal detected: node={}:{}", nodeid, nodeName);
						if (client != null && client.isConnected()) {
							nodesApi.disconnectNode(node);
						}
						// The node is deleted whether or not a client was connected.
						nodesApi.deleteNode(nodeid, true);
						postEvent(new TXPMEvent(TXPMConstants.EventType.NodeDisconnected.getCode(), node));
					} else if (replication.isColumnUpdated("registration_state")) {
						if ("Success".equals(replication.getColumnValue("registration_state"))) {
							logger.info("REPLICATION: (new) node registered. node={}:{}, enabled={}", 
								nodeid, nodeName, isEnabled);
							if (isEnabled && (client == null || !client.isConnected())) {
								nodesApi.connectNewNode(node);
							}
						}
						postEvent(new TXPMEvent(TXPMConstants.EventType.NodeConnected.getCode(), node));
					} else if (replication.isColumnUpdated("enabled")) {
						if (isEnabled && (client == null || !client.isConnected())) {
							logger.info("REPLICATION: node enabled from remote, node={}:{}", nodeid, nodeName);
							nodesApi.connectNode(node);
						} else if (!isEnabled) {
							logger.warn("REPLICATION: node disabled from remote, node={}:{}", nodeid, nodeName);
							nodesApi.disconnectNode(node);
						} else {
							logger.warn("REPLICATION: node {} from remote (already {}), node={}:{}", 
								isEnabled ? "enabled" : "disabled", 
								client != null && client.isConnected() ? "connected" : "disconnected", 
								nodeid, nodeName);
						}
					}
				} else if ("node".equals(replication.getTable()) && replication.getOperation() == ReplicationEvent.Operation.INSERT) {
					logger.info("REPLICATION: new node detected. node={}:{}, enabled={}", nodeid, nodeName, isEnabled);
					postEvent(new TXPMEvent(TXPMConstants.EventType.NodeDisconnected.getCode(), node));
				}
			}
		}
	}
	
	/**
	 * Scans a snapshot of all clients and matches by node id rather than by the map key; a null id
	 * yields null.
	 */
	private INodeClient getClient(ETXID nodeid) {
		if (nodeid != null) {
			for (INodeClient client : getClients()) {
				if (client.getNode().getId().equals(nodeid)) {
					return client;
				}
			}
		}
		return null;
	}

	/**
	 * Start connection with the node.  
	 * @param node
	 */
	public void markTrustedAndConnect(SimpleNode node) {
		INodeClient c = clients.get(node.getNameAndPort());
		CoreSimpleNode n = nodeMapper.getCoreSimpleNode(node.getId());
		if (n == null) {
			logger.debug("Node with id {} not found", node.getId());
			if (c != null) {
				logger.debug("Disconnecting node {}", node.getNameAndPort());
				java.util.concurrent.Future f = c.disconnect();
				if (f != null) {
					FutureUtil.waitFor(f);
				}
				logger.debug("node {} disconnected", node.getNameAndPort());
			}
			return;
		}
		if (c == null) {
			try{
				// Resolving the host first makes an unknown host fail before any client is
				// created.
				checkHostname(n.getHostname());
				logger.debug("Getting client for node {}", node.getNameAndPort());
				// Blocks up to 20 seconds for the socket connect; returns null when the node is
				// not registered, not enabled or not API-compatible.
				c = getClient(n, true);
				if (c != null) {
					logger.debug("Got client for node {}, isConnected={}", node.getNameAndPort(), c.isConnected());
					c.onEnable();
				} else {
					logger.debug("Failed to get client for node {}", node.getNameAndPort());
				}
			}catch(Exception e){
				if(e instanceof TimeoutException){
					throw ApiErrors.NodeConnectionTimeout.throwBusiness();
				}else if(e instanceof UnknownHostException){
					throw ApiErrors.NodeUnknownHost.throwBusiness("");
				}else{
					throw ApiErrors.NodeStartFailed.throwBusiness();
				}
			}
		} else {
			logger.debug("Client for node {} already exists", node.getNameAndPort());
			// Same key but a different id: the client is switched to the freshly read node.
			if (c.getNode().getId() != null && !c.getNode().getId().equals(n.getId())) {
				logger.debug("Updating {} to {}}", node, n);
				c.updateNode(n);
			}
			c.onEnable();
		}
		logger.debug("markTrustedAndConnect() for node with id {} completed", node.getId());
	}

	/**
	 * Hook for actions around a change of the trusted status; currently does nothing.
	 */
	private void makeTrusted(SimpleNode node, char state) {
	}
	
	/**
	 * Here and in isReady a null node gives false; the getters below do not check for null.
	 */
	public boolean isConnected(NodeId node) {
		if (node != null) {
			INodeClient c = clients.get(node.getNameAndPort());
			return c != null && c.isConnected();
		}
		return false;
	}
	
	public boolean isReady(NodeId node) {
		if (node != null) {
			INodeClient c = clients.get(node.getNameAndPort());
			return c != null && c.isReady();
		}
		return false;
	}
	public java.util.Date getConnectedSince(NodeId node) {
		INodeClient c = clients.get(node.getNameAndPort());
		return c != null ? c.getConnectedSince() : null;
	}
	
	public java.util.Date getReadySince(NodeId node) {
		INodeClient c = clients.get(node.getNameAndPort());
		return c != null ? c.getReadySince() : null;
	}

	public String getStatusString(NodeId node) {
		INodeClient c = clients.get(node.getNameAndPort());
		if( c != null ) {
			return c.getStatusString();
		}
		return null;
	}
	
	public CoreConstants.NodeState getSubstate(NodeId node) {
		INodeClient c = clients.get(node.getNameAndPort());
		if( c != null ) {
			return c.getSubstate();
		}
		return null;
	}

	public NodeConnectionError getConnectionError(NodeId node) {
		INodeClient c = clients.get(node.getNameAndPort());
		if( c != null ) {
			return c.getConnectionError();
		}
		return null;
	}

	/**
	 * disconnect the node client, keeping it in clients
	 * @param node
	 * @return true if a client for the node was found
	 */
	public boolean disconnect(NodeId node) {
		INodeClient c = clients.get(node.getNameAndPort());
		if (c != null) {
			logger.debug("Disconnecting node {}", node.getNameAndPort());
			java.util.concurrent.Future f = c.disconnect();
			if (f != null) {
				FutureUtil.waitFor(f);
			}
			logger.debug("Disconnected node {}", node.getNameAndPort());
			return true;
		}
		logger.debug("Node {} not found", node.getNameAndPort());
		return false;
	}

	/**
	 * Removes the map entry before shutting the client down; a later getClient for the same key
	 * builds a new client.
	 */
	public void removeNode(NodeId node) {
		INodeClient client = clients.get(node.getNameAndPort());
		if (client != null) {
			clients.remove(node.getNameAndPort());
			client.shutdown();
		}
	}

	/**
	 * Throws IllegalStateException until init has assigned instance.
	 */
	public static TXPMService getInstance() {
		EtxCore core = GuiceInjector.get().getInstance(EtxCore.class);
        if (instance == null) {
            throw new IllegalStateException("TXPM getInstance called before init()");
        }
        return instance;
    }

	/**
	 * Replaces any previous timer. Both threads are non-daemon and keep the JVM alive until
	 * stopped is set.
	 */
	private void startup() {
		if(timeoutTimer != null) {
			timeoutTimer.stop();
		}
		timeoutTimer = new HashedWheelTimer();
		// start main worker thread
		Thread txpmWorker = new Thread("TXPM Worker") {
			public void run() {
				processQueue();
			}
		};
		txpmWorker.setDaemon(false);
		txpmWorker.start();
		Thread txpmBroker = new Thread("TXPM Events Broker") {
			public void run() {
				processEvents();
			}
		};
		txpmBroker.setDaemon(false);
		txpmBroker.start();

		TXPMClientImpl.updateQueryTimeout();
	}

	/**
	 * Opens connections without waiting for them. The stopped flag is checked before each node so
	 * a shutdown during startup skips the rest. Disabled nodes, nodes with an incompatible API
	 * level and nodes registered with another server are skipped. Failures are only logged.
	 */
	private void startupConnectAll() {
		// connect each node
		List<Node> nodes = nodesApi.getAllNodes(null);
		logger.info("### TXPM Service startup: {} nodes found", nodes.size());
		for(Node n:nodes){
			if (isStopped()) {
				logger.info("### TXPM Service startup: service stopped");
				return;
			}
			if (!n.isEnabled()) {
				logger.info("### TXPM Service startup: node {} not enabled", n.getNameAndPort());
				continue;
			}
			if (!n.isPmApiLevelCompatible()) {
				logger.warn("### TXPM Service startup: Node {} has incompatible API level {}, required {}", 
					n.getNameAndPort(), n.getPmApiLevel(), n.getCompatiblePmApiLevel());
				continue;
			}
			if (n.getRegistrationState() == NodeRegistration.AlreadyRegistered) {
				logger.warn("### TXPM Service startup: Node {} already registered with another server", n.getNameAndPort());
				continue;
			}
			logger.info("### TXPM Service startup: starting client for node {}", n.getNameAndPort());
			try {
				// let connect in asynchronous way
				instance.getClient(n, false);
			} catch (Throwable t) {
				logger.error("Cannot initialize client connection {} {}. Will try again later.", n, t.getMessage());
			}
		}
		logger.debug("Completed all ({}) node connection attempts....", nodes.size());
	}
	
	/**
	 * Uses the same eligibility filter as startupConnectAll; returns true when every eligible node
	 * is ready, including when there are no nodes.
	 */
	public boolean isAllNodesReady() {
		List<Node> nodes = nodesApi.getAllNodes(null);
		for (Node n : nodes) {
			if (n.isEnabled() && n.isPmApiLevelCompatible() && 
					n.getRegistrationState() != NodeRegistration.AlreadyRegistered && !n.isReady()) {
				return false;
			}
		}
		return true;
	}

	public boolean isStopped() {
		return stopped.get();
	}

	/**
	 * Sets stopped first so both loops exit. It then starts every disconnect and collects the
	 * futures, shuts each client down, clears the map, and only then waits for the disconnects.
	 * The finally block unregisters the listeners even if an earlier step threw.
	 */
	public void shutdown() {
		try {
			stopped.set(true); // triggered the node client to stop at first
			java.util.List<java.util.concurrent.Future> l = new java.util.ArrayList<java.util.concurrent.Future>();
			for(INodeClient c:clients.values()) {
				java.util.concurrent.Future f = c.disconnect();
				if (f != null) {
					l.add(f);
				}
			}
			for (INodeClient client:clients.values()) {
				client.shutdown();
				client = null;
			}
			clients.clear();
			FutureUtil.waitForAll(l);
			if(timeoutTimer != null) {
				timeoutTimer.stop();
				timeoutTimer = null;
			}
		} catch (Exception e) {
			logger.warn("### TXPMService shutdown failure {}", e.getMessage());
		} finally {
			if (eventsService != null) {
				eventsService.unRegisterListener("/core/settings", this);
				eventsService.unRegisterListener("/core/replication/node", this);
			}
		}
	}

	/**
	 * Guards only client creation and insertion; reads of the map happen outside it.
	 */
	private final Object clientLock = new Object(); 

	/**
	 * Checks the map without the lock, reads the registered node and config outside it, then
	 * checks again under the lock, so concurrent callers for one key get a single client. If
	 * connect throws, the client is removed and the exception rethrown. Returns null for nodes
	 * that are unregistered, disabled or API-incompatible.
	 */
	private INodeClient getClient(SimpleNode node, boolean wait) throws Exception {
		String key = node.getNameAndPort();
		INodeClient client = clients.get(key);
		if (client != null) {
			return client;
		}
		Node n = nodeMapper.getRegisteredNode(node.getId());
		if (n != null && n.isEnabled() && n.isPmApiLevelCompatible()) {
			CoreSimpleNode coreSimpleNode = nodeMapper.getCoreSimpleNode(node.getId());
			NodeConfig nodeConfig = nodesApi.getNodeConfig(node.getId());
			// The config is adjusted before the client is initialised with it.
			nodesApi.adjustNodeConfig(nodeConfig);

			synchronized(clientLock) {
				client = clients.get(key);
				if (client != null) {
					return client;
				}
				client = GuiceInjector.get().getInstance(TXPMClientImpl.class).
						init(coreSimpleNode, nodeConfig, settings, threadExecutor);
				clients.put(key, client);
			}
			try {
				ChannelFuture f = client.connect();
				if (wait) {
					// wait 20 seconds for connection, no matter what happen
					f.awaitUninterruptibly(PM_OPEN_SOCKET_TIMEOUT_MS);
				}
				return client;
			} catch(Exception e) {
				logger.error("connection error:{} because of {}",key,e);
				removeNode(node);
				throw e;
			}
		}
		return null;
	}

	public int getCommandsQueueLength() {
		return queue.size();
	}

	public int getEventsQueueLength() {
		return events.size();
	}

	/**
	 * Only builds the query; the caller submits it with run. An unknown type throws.
	 */
	public TXPMQuery query(QueryType e, SimpleNode node) {
		TXPMQuery ret = e.newInstance(node);
		if (ret == null) {
			throw new RuntimeException("Unknown TXPM request/query type:"+e.name());
		}
		return ret;
	}

	/**
	 * Returns at once; the result, including a rejection, arrives through the query's onReply
	 * callback.
	 */
	public void run(TXPMQuery q) {
		queue.add(q);
	}

	/**
	 * New settings go to every client; a node config goes only to the client whose node id matches
	 * the config's id. Null arguments are skipped.
	 */
	public void updateConfiguration(CoreSettings settings, NodeConfig nodeCfg) {
		if (settings != null) {
			this.settings = settings;
		}
		for (INodeClient n : getClients()) {
			if (settings != null) {
				n.updateConfiguration(settings, null);
			}
			if (nodeCfg != null && nodeCfg.getId().equals(n.getNode().getId())) {
				n.updateConfiguration(null, nodeCfg);
			}
		}
	}

	public int getNumConnectedClients() {
		int ret = 0; 
		for (INodeClient c:clients.values()) {
			ret += c.isConnected() ? 1 : 0;
		}
		return ret;
	}

	/**
	 * Returns a copy; later changes to the map are not reflected.
	 */
	public List<INodeClient> getClients() {
		return new ArrayList<INodeClient>(clients.values());
	}
	
	public INodeClient getClient(NodeId node) {
		return clients.get(node.getNameAndPort());
	}

	public INodeClient getClient(String nameAndPort) {
		return clients.get(nameAndPort);
	}

	/**
	 * Delivered later by the broker thread to the listeners in registration order.
	 */
	public void postEvent(TXPMEvent event) {
		events.add(event);
	}

	public void registerEventListener(TXPMService.EventListener e) {
		listeners.add(e);
	}

	public void unregisterEventListener(TXPMService.EventListener e) {
		listeners.remove(e);
	}

	public static interface EventListener {
		void onEvent(TXPMEvent event);
	}

	/**
	 * Polls with a one-second timeout so the stop flag is rechecked at least once a second. A
	 * query polled after the flag is set is not dispatched.
	 */
	private void processQueue() {
		TXPMQuery q = null;
		while (!isStopped()) {
			try {
				q = queue.poll(1, TimeUnit.SECONDS);
				if (isStopped() || q == null) {
					continue;
				}
				SimpleNode n = q.getNode();
				if (n == null) {
					logger.error("Command rejected, node unknown. {}", q);
					rejectQuery(q);
					continue;
				}
				try{
					// With wait set to true, connecting a new client blocks this single worker for
					// up to 20 seconds, delaying queued queries for all other nodes.
					INodeClient client = getClient(n, true);
					if (client == null) {
						logger.error("Command rejected:{}, node is unavailable.", q);
						rejectQuery(q);
						continue;
					}
					client.enqueue(q);
				}catch(Exception e){
					logger.error("Command rejected:{} because of {}",q,e);
					rejectQuery(q);
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Sends the shared REJECTED_REPLY to the callback; a callback failure is logged so the worker
	 * keeps running.
	 */
	private void rejectQuery(TXPMQuery q) {
		try {
			if (q.getOnReply() != null) {
				q.getOnReply().onReply(q, TXPMReply.REJECTED_REPLY );
			}
		} catch(Throwable t) {
			logger.error("Error in onReady during query rejection", t);
		}
	}
	
	/**
	 * A RuntimeException from one listener is logged, and the remaining listeners still receive
	 * the event.
	 */
	private void processEvents() {
		while (!isStopped()) {
			try {
				TXPMEvent r = events.poll(1, TimeUnit.SECONDS);
				if (isStopped() || r == null) {
					continue;
				}
				for (EventListener listener : listeners) {
					try {
						listener.onEvent(r);
					} catch (RuntimeException e) {
						logger.error("Error in event listener", e);
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Null before startup and after shutdown.
	 */
	public Timer getTimeoutTimer() {
		return timeoutTimer;
	}

	public int getNodeHealthSize() {
		return nodeMapper.countNodeHealth(null);
	}

	/**
	 * A node without a client gives false.
	 */
	public boolean isSessionInTransit(NodeId node, String xSessionId) {
		INodeClientInternal client = (INodeClientInternal)getClient(node);
		return client != null && client.isSessionInTransit(xSessionId);
	}
	
	/**
	 * Computed lazily and cached on the client: SHA-256 of the first peer certificate from the
	 * pipeline handler named "SSL", hex-encoded. Any failure leaves the cached value unchanged,
	 * and that value is returned. An unknown key gives null.
	 */
	public String getNodeCertFingerPrint(String nodeNameAndPort) {
		INodeClient c = clients.get(nodeNameAndPort);
		if(c!=null) {
			if(StringUtils.isEmpty(c.getNodeCertFingerPrint())) {
				try {
					SslHandler sslhandler = (SslHandler)((INodeClientInternal)c).getConnector().pipeline().get("SSL");
					Certificate []cert = sslhandler.engine().getSession().getPeerCertificates();
					java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
					md.reset();
					md.update(cert[0].getEncoded());
					String fp =  Crypto.bytesToHex(md.digest());
					c.setNodeCertFingerPrint(fp);
				}catch(Exception e) {}
			}
			return c.getNodeCertFingerPrint();
		}
		return null;
	}

	/**
	 * Sets stopped and shuts the clients down, but leaves them in the map and keeps the listeners
	 * registered; shutdown does the rest.
	 */
	public void preShutdown() {
		try {
			stopped.set(true); // triggered the node client to stop querying/backoff etc
			for (INodeClient client:clients.values()) {
				client.shutdown();
			}
		} catch (Exception e) {
			logger.warn("### TXPMService stop clients failure {}", e.getMessage());
		} 
	}

	/**
	 * A client must exist for the reply's name and port.
	 */
	public void addLaunchReplyToCache(LaunchReply launchReply) {
		INodeClient client = clients.get(launchReply.getNameAndPort());
		client.addLaunchReplyToCache(launchReply);
		
	}
	
	/**
	 * Drops nodes whose client reports a failed launch within the exclusion window, 60 seconds by
	 * default. The flag is in minutes, so "5" gives 300 seconds, "0" turns exclusion off, and an
	 * unparsable value falls back to 60. If every node was dropped, the dropped list is returned
	 * instead. Null or empty input is returned unchanged.
	 */
	public List<SimpleNode> filterNodes(NodeSelection constraints, List<SimpleNode> nodes) {
		if (nodes != null && nodes.size() > 0) {
			
			long disableDuration = 60L;
			try{
				String duration = settings.getUndocFlag(CoreConstants.ServerUndoc.ExcludeDurationLastLaunchFailedNode);
				if ( duration != null) {
					disableDuration = Long.valueOf(duration)*60L;
				}				
			}catch(Exception e){
				disableDuration = 60L;
			}

			List<SimpleNode> filteredNodes = new ArrayList<SimpleNode>();
			List<SimpleNode> disabledNodes = new ArrayList<SimpleNode>();
			for (SimpleNode n : nodes) {
				INodeClient client = clients.get(n.getNameAndPort());
				if (client != null) {
					// Copies the client's last launch reply onto the node so the comparator can
					// read its launch time.
					n.setLastLaunchReply(client.getNode().getLastLaunchReply());
					if (disableDuration != 0 && client.wasLaunchFailedInSeconds(disableDuration)) {
						disabledNodes.add(n);
						continue;
					}
				}
				filteredNodes.add(n);
			}
			
			Comparator<SimpleNode> comparator = new Comparator<SimpleNode>() {
				@Override
				public int compare(SimpleNode n1, SimpleNode n2) {
					Long n1LastLaunchTime = -1L;
					Long n2LastLaunchTime = -1L;
					if (n1.getLastLaunchReply() != null && n1.getLastLaunchReply().getLaunchTime() != null) {
						n1LastLaunchTime = n1.getLastLaunchReply().getLaunchTime();
					}
					if (n2.getLastLaunchReply() != null && n2.getLastLaunchReply().getLaunchTime() != null) {
						n2LastLaunchTime = n2.getLastLaunchReply().getLaunchTime();
					}
					// Ascending by last launch time, with nodes without one as -1 first; for
					// example times 500, none and 200 sort as none, 200, 500.
					return n1LastLaunchTime.compareTo(n2LastLaunchTime);
				}
			};
			
			if (filteredNodes.size() <= 0 && disabledNodes.size() > 0) {
				filteredNodes = disabledNodes;
			}
			
			// Sorting happens only when at least one node was dropped; otherwise the input order
			// is kept.
			if (disabledNodes != null && !disabledNodes.isEmpty()) {
				filteredNodes.sort(comparator);
			}

			return filteredNodes;
		}
		return nodes;
	}
	
	/**
	 * DNS lookup whose result is discarded; it throws UnknownHostException when the name does not
	 * resolve.
	 */
	public void checkHostname(String hostname) throws java.net.UnknownHostException{
		InetAddress.getByName(hostname);
	}
	
	/**
	 * Returns null rather than an empty list when no client is ready.
	 */
	public java.util.ArrayList<ETXID> getReadyNodes() {
		java.util.ArrayList<ETXID> nodeIds = new java.util.ArrayList<ETXID>();
		if( clients != null ) {
			for(INodeClient client:clients.values()) {
				if (client.isReady()) {
					nodeIds.add(client.getNode().getId());
				}
			}
		}
		if(nodeIds.size()==0) {
			return null;
		}
		return nodeIds;
	}
}
