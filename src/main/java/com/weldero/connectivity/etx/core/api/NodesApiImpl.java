/*
 * Serves the core node-management API by reading node rows through the mapper wrappers and
 * decorating them with live connection state from the TXPMService singleton. It persists
 * registration, options and key/value node configuration, writing an audit entry for each change.
 * Deleting a node hides it by prefixing its hostname; the row itself is removed only later by
 * purgeNode. When a node is registered, updated or deleted, the session target strings are
 * rewritten to match. Target selection runs from getSimpleNodes (mapper ordering by load-balancing
 * method, then TXPMService.filterNodes) to getHealthyNode, which checks live clients and the
 * session limits enforced by the validateTotalSessions overloads. Most mutating calls carry
 * @AllowOnlyWith(ManageNode), and several run under @Transactional.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.AppDiscoveryMapper;
import com.weldero.connectivity.etx.core.mappers.NodeGroupMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.NodeModelWrapperMapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LoadBalancingTypes;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NodeGroupConfig;
import com.weldero.connectivity.etx.core.model.NodeRecordV2GUI;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SettingsBase;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.TargetNode;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.attributes.Mode;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.install.data.LocalNodePackageItem;
import com.weldero.connectivity.etx.install.data.NodePackageComponentItem;
import com.weldero.connectivity.etx.libs.txpm.INodeClient;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMReplyFuture;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.TXPMTimeoutException;
import com.weldero.connectivity.etx.libs.txpm.nio.INodeClientInternal;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMGetFileReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMListDirectoryReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.rest.RestApiErrors;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodesApiImpl extends BaseApiImpl implements CoreNodesApi {
	private static Logger logger = LoggerFactory.getLogger(NodesApiImpl.class);

	@Inject
	private EtxCore _core;

	@Inject
	private SimpleNodeMapperWrapper _nodeMapper;

	@Inject
	private NodeGroupMapperWrapper _nodeGroupMapper;

	/**
	 * Session storage: counted for the session limits and purged of a node's sessions in
	 * deleteNode.
	 */
	@Inject
	private XMapperWrapper _xMapper;

	@Inject
	private AppDiscoveryMapper discoveryMapper;

	/**
	 * Used here only to look up the latest log id of a node.
	 */
	@Inject
	private NodeModelWrapperMapper _nodeModelMapper;

	/**
	 * Returns every stored node with its connected and ready flags taken from the live TXPM client
	 * state. filterNodes is not consulted.
	 */
	@Override
	public List<Node> getAllNodes(String filterNodes) {
		List<Node> nodes = _nodeMapper.getAllNodes();
		for (Node node : nodes) {
			node.setConnected(TXPMService.getInstance().isConnected(node));
			node.setReady(TXPMService.getInstance().isReady(node));
		}

		// Returns 1 when only o2 has Enabled auth, so nodes with the authentication role come
		// before the others in the result.
		Comparator<Node> comparator = new Comparator<Node>() {
			@Override
			public int compare(Node o1, Node o2) {
				if (o1.getAuth() == o2.getAuth())
					return 0;
				return NodeFeature.Enabled.equals((o2.getAuth())) ? 1 : -1;

			}
		};

		// List.sort is stable, so nodes that compare as 0 keep the order the mapper returned.
		nodes.sort(comparator);

		return nodes;
	}

	@Override
	public QueryResult<Node> getNodes(Query q) {
		// Text filters must be folded into the query before countNodes runs, because the count and
		// the page are both built from the same q.
		processTextFilters(q, NODE_TEXT_SEARCH, new String[][] { NODE_GROUP_TEXT_SEARCH });
		processNodeSearchFilter(q, false);
		// The count is taken first, so an empty result skips the page query and the per-node
		// decoration entirely.
		int count = _nodeMapper.countNodes(q);
		List<Node> nodes;
		if (count > 0) {
			boolean disableUnixNodeProxyManager = false;
			LicenseData.Type licenseType = _core.getSettings().getLicenseType();
			// Under a Windows license, the proxy manager is reported as disabled on every node
			// whose platform does not parse to Windows. Only the returned objects change; nothing
			// is written back.
			if (licenseType == LicenseData.Type.Windows)
				disableUnixNodeProxyManager = true;

			nodes = _nodeMapper.getNodes(q);
			for (Node node : nodes) {
				if (disableUnixNodeProxyManager
						&& PlatformType.Windows != (PlatformType.parseNodeValue(node.getPlatform())))
					node.setProxy(NodeFeature.Disabled);

				node.setConnected(TXPMService.getInstance().isConnected(node));
				node.setReady(TXPMService.getInstance().isReady(node));
				node.setStatusString(TXPMService.getInstance().getStatusString(node));
				List<KeyValuePair> pairs = node.getConfigList();
				// Each node's raw key/value rows are turned into a typed NodeConfig through the
				// same path that getNodeConfig uses.
				NodeConfig nodeConfig = converToNodeConfig(node.getId(), pairs);
				node.setConfig(nodeConfig);
			}
		} else {
			nodes = new ArrayList<Node>();
		}
		return new QueryResult<Node>(count, nodes);
	}

	/**
	 * Builds a NodeConfig from stored key/value rows. Pairs are collected into a map and passed to
	 * BeanUtils.unMarshal, and each pair is also offered to addUndocWithCheck. A null pair list
	 * yields an initialised config with only the id set.
	 */
	private NodeConfig converToNodeConfig(ETXID nodeId, List<KeyValuePair> pairs) {
		NodeConfig nodeConfig = new NodeConfig();
		nodeConfig.init();
		nodeConfig.setId(nodeId);
		Map<String, String> tmp = new HashMap<String, String>();
		if (pairs != null)
			for (KeyValuePair pair : pairs) {
				// A WebAdaptorPort stored as null or as the text "null" becomes "0". That case
				// skips addUndocWithCheck and goes straight to the next pair.
				if (pair.getKey().compareTo("WebAdaptorPort") == 0) {
					if (pair.getValue() == null || pair.getValue().compareTo("null") == 0) {
						tmp.put(pair.getKey(), "0");
						continue;
					}
				}
				tmp.put(pair.getKey(), pair.getValue());
				nodeConfig.addUndocWithCheck(pair.getKey(), pair.getValue());
			}
		// The third argument is false, so values that do not fit a property are not treated as an
		// error here.
		BeanUtils.unMarshal(nodeConfig, tmp, false);

		// Session limits must be at least 1. A stored value of 0, a negative value or a missing
		// value all become 1; for example, "LimitTotalSessionsNum"="0" is read back as 1.
		if (nodeConfig.getLimitSessionsPerUserNum() == null || nodeConfig.getLimitSessionsPerUserNum() <= 0) {
			nodeConfig.setLimitSessionsPerUserNum(1);
		}
		if (nodeConfig.getLimitTotalSessionsNum() == null || nodeConfig.getLimitTotalSessionsNum() <= 0) {
			nodeConfig.setLimitTotalSessionsNum(1);
		}
		return nodeConfig;
	}

	public List<SimpleNode> getSimpleNodes() {
		return _nodeMapper.getAllSimpleNodes();
	}

	@Override
	public SimpleNode getSimpleNode(ETXID nodeId) {
		return _nodeMapper.getSimpleNode(nodeId);
	}

	@Override
	public Node getNode(ETXID nodeId) {
		// The stored row is decorated with live TXPM state: connected, ready, status string,
		// substate, last connection error, and the connected and ready timestamps.
		Node ret = getNodeImpl(nodeId);
		if (ret == null) {
			return null;
		}
		ret.setConnected(TXPMService.getInstance().isConnected(ret));
		ret.setReady(TXPMService.getInstance().isReady(ret));
		ret.setStatusString(TXPMService.getInstance().getStatusString(ret));
		ret.setSubstate(TXPMService.getInstance().getSubstate(ret));
		ret.setConnectionError(TXPMService.getInstance().getConnectionError(ret));
		ret.setConnectedDate(TXPMService.getInstance().getConnectedSince(ret));
		ret.setReadyDate(TXPMService.getInstance().getReadySince(ret));

		return ret;
	}

	@Override
	public Node getNode(String host, int port) {
		// Returns the raw mapper row with no live-state decoration and no LDAP adjustment.
		return _nodeMapper.getRegisteredNodeByHost(host, port);
	}

	private Node getNodeImpl(ETXID nodeId) {
		Node node = _nodeMapper.getNode(nodeId);
		if (node != null) {
			// Under LDAP authentication the auth count reported for a node is raised to at least
			// 2. The stored value is not changed.
			if (_core.getSettings().getAuthType() == CoreSettings.AuthTypes.LDAP && node.getAuthCount() < 2) {
				node.setAuthCount(2);
			}
		}
		return node;
	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	public void updateNodeOptions(Node node) {
		// The stored copy is read before the update so that later auth, proxy and new-session
		// changes can be detected for the audit. It is also the source when an auth request is
		// reverted.
		Node tmp = getNodeImpl(node.getId());

		// Under LDAP or OTDS, a request to enable the authentication role is logged and replaced
		// with the node's stored auth value; every other case sets authCount to -1.
		if (_core.getSettings().getAuthType() == CoreSettings.AuthTypes.LDAP
				|| _core.getSettings().getAuthType() == CoreSettings.AuthTypes.OTDS) {
			if (node.getAuth() == NodeFeature.Enabled) {
				logger.error(
						"User Id {} attempted to give Authentication Role to Node {} with LDAP Authentication enabled.  This request has been ignored.",
						SecurityContext.getCurrentUserId(), node.getNameAndPort());
				node.setAuth(tmp.getAuth());
			} else {
				node.setAuthCount(-1);
			}
		} else {
			node.setAuthCount(-1);
		}

		// The update count doubles as an existence check: zero rows means no audit entries are
		// written.
		int cnt = _nodeMapper.updateNodeOptions(node);

		// If cnt is 0, it means that the node in question has been deleted.
		if (cnt == 0) {
			return;
		}

		// One audit entry is written per changed field. These comparisons use ==/!= on the values,
		// measured against the copy read before the update.
		if (tmp.getAuth() != node.getAuth())
			_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), "auth=" + node.getAuth(), node.getId());
		if (tmp.getProxy() != node.getProxy())
			_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), "proxy=" + node.getProxy(), node.getId());
		if (tmp.isAllowNewSession() != node.isAllowNewSession())
			_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), "allowNewSession=" + node.isAllowNewSession(), node.getId());
	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	public void updateNodeAuthOption(Node node) {
		// Unlike updateNodeOptions, only LDAP (not OTDS) blocks enabling the role. Outside LDAP,
		// authCount is set to 0 rather than -1.
		Node tmp = getNodeImpl(node.getId());

		if (_core.getSettings().getAuthType() == CoreSettings.AuthTypes.LDAP) {
			if (node.getAuth() == NodeFeature.Enabled) {
				logger.error(
						"User Id {} attempted to give Authentication Role to Node {} with LDAP Authentication enabled.  This request has been ignored.",
						SecurityContext.getCurrentUserId(), node.getNameAndPort());
				node.setAuth(tmp.getAuth());
			} else {
				node.setAuthCount(-1);
			}
		} else {
			node.setAuthCount(0);
		}

		int cnt = _nodeMapper.updateNodeOptions(node);

		// If cnt is 0, it means that the node in question has been deleted.
		if (cnt == 0) {
			return;
		}

		if (tmp.getAuth() != node.getAuth())
			_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), "auth=" + node.getAuth(), node.getId());

	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	public void updateNodeProxyOption(Node node) {
		Node tmp = getNodeImpl(node.getId());
		// The update runs without checking the row count, so the audit below compares only against
		// the pre-update copy.
		_nodeMapper.updateNodeProxyOption(node);

		if (tmp.getProxy() != node.getProxy())
			_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), "proxy=" + node.getProxy(), node.getId());
	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	public Node changeNodeAvailability(ETXID id, boolean enableNode) {
		Node n = getNodeImpl(id);
		if (n == null) {
			logger.info("Cannot {} node ({}): node not found", enableNode ? "enable" : "disable", id);
			return null;
		}
		logger.info("{} node {} ({})", enableNode ? "Enabling" : "Disabling", n.getNameAndPort(), id);
		// The enabled flag is persisted before any connect or disconnect, so the stored state is
		// already correct if the connection step fails.
		n.setEnabled(enableNode);
		_nodeMapper.setNodeEnabled(n);
		TXPMService txpm = TXPMService.getInstance();
		if (enableNode) {
			_core.audit().logEvent(LogMessage.NODE_ENABLED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), n.getId(), null);
			// Enabling marks the node trusted and opens a connection through TXPMService.
			txpm.markTrustedAndConnect(n);
		} else {
			_core.audit().logEvent(LogMessage.NODE_DISABLED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), n.getId(), null);
			// Disabling disconnects first and then clears the NodeUnreachable notification history
			// for this node, so that alert can fire again after it is re-enabled.
			disconnectNode(n);
			_core.getNotificationHistory().reset(NotificationType.NodeUnreachable, n.getNameAndPort());
		}
		logger.info("Completed {} node {} ({})", enableNode ? "enabling" : "disabling", n.getNameAndPort(), id);
		return n;
	}

	@Override
	public void connectNode(SimpleNode n) {
		TXPMService.getInstance().markTrustedAndConnect(n);
	}

	/**
	 * Connects to a new node asynchronously and returns immediately. Before connecting, waits up to a
	 * minute for the node to report a package version at least as new as the server-side one.
	 *
	 * @param n the new node to connect to
	 */
	@Override
	public void connectNewNode(SimpleNode n) {
		// The wait runs on core.execute, so this method returns before the node is connected.
		core.execute(new Runnable() {
			@Override
			public void run() {
				ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
				LocalDateTime started = LocalDateTime.now();

				// will wait for a minute or 60 seconds
				while (ChronoUnit.SECONDS.between(started, LocalDateTime.now()) < 60L) {
					// we need to keep getting the node to update
					Node node = _nodeMapper.getRegisteredNode(n.getId());
					// The node is re-read on each pass because its PM version and platform are
					// filled in only after it reports them. A row that disappears ends the task
					// with no connect attempt.
					if (node == null) {
						logger.error("Cannot connect to new node {}({}): Node not found", n.getNameAndPort(), n.getId());
						return;
					}

					String nodePmVersion = node.getPmVersion();
					String nodePlatform = node.getPlatform();

					// Until both values are present the loop sleeps and polls again. Once 60
					// seconds pass, it falls through to connect anyway.
					if (StringUtils.isEmpty(nodePmVersion) || StringUtils.isEmpty(nodePlatform)) {
						// data not ready; we will either continue waiting or give up if we can't wait anymore
					} else {

						// The etxpm package for the node's platform is the reference. With no such
						// package there is nothing to compare against, so the connect proceeds at
						// once.
						LocalNodePackageItem thisPackage = activeRuntimeManager.getLocalNodePackageItemForSpecificComponentPlatform("etxpm", nodePlatform);
						if (thisPackage == null) {
							logger.warn("Cannot find Node Package version for '{}' platform", nodePlatform);

							// break to run the connect immediately
							break;
						}

						VersionNumber serversideNodePackageVersionNumber = thisPackage.getVersionNumber();
						VersionNumber nodePackageVersionNumber = NodePackageComponentItem.convertPackageVersionToVersionNumber(nodePmVersion);

						// Ready to connect
						if (serversideNodePackageVersionNumber.compareTo(nodePackageVersionNumber) <= 0) {
							// break to run the connect immediately
							break;

						}
					}

					// Polls about once per second. An interrupt stops the wait but still runs the
					// connect below.
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// break to run the connect immediately
						break;
					}
				}

				// we have finished waiting; now to connect the node
				TXPMService.getInstance().markTrustedAndConnect(n);

			}
		});
	}

	@Override
	public void disconnectNode(SimpleNode n) {
		TXPMService.getInstance().disconnect(n);
	}

	@Override
	public NodeConfig getNodeConfig(ETXID id) {
		// Reads the stored rows and applies the same defaults as getNodes, including session
		// limits floored at 1.
		List<KeyValuePair> pairs = _nodeMapper.readNodeConfig(id);
		return converToNodeConfig(id, pairs);
	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	@Transactional
	public void saveNodeConfig(NodeConfig cfg) {
		// A config for an id with no node row is logged and dropped without writing anything.
		SimpleNode node = _nodeMapper.getSimpleNode(cfg.getId());
		if (node == null) {
			logger.warn("Ignore node config fro unknown node id={}", cfg.getId());
			return;
		}
		checkPort(cfg.getWebAdaptorPort());

		// The old config must be read before any row is written, otherwise the audit diff below
		// would compare the new values with themselves.
		NodeConfig oldConfig = getNodeConfig(cfg.getId());

		// normal settings
		Map<String, String> data = BeanUtils.marshal(cfg, false, false);
		// Normal settings are upserted one key at a time. Keys that are missing from the
		// marshalled map keep their previous rows.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			insertNodeSetting(cfg, entry);
		}

		// undoc settings
		_nodeMapper.clearNodeConfig(cfg.getId(), "undoc%");
		// All rows matching "undoc%" are deleted before the current undoc flags are written, so a
		// flag removed from cfg disappears from storage.
		for (Map.Entry<String, String> entry : cfg.getUndocFlags().entrySet()) {
			insertNodeSetting(cfg, entry);
		}

		// Each entry in the diff becomes its own NODE_SETTINGS_CHANGED audit event against this
		// node.
		List<String> diff = BeanUtils.getDiffForAudit(cfg, oldConfig, true);

		for (String m : diff) {
			_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), m, cfg.getId());
		}
		// The new config is pushed to the node's live client last, after storage and audit. Any
		// failure there is logged inside updateClientConfiguration and not rethrown.
		updateClientConfiguration(node, cfg);
	}

	private void insertNodeSetting(SettingsBase cfg, Map.Entry<String, String> entry) {
		KeyValuePair tmp = new KeyValuePair(entry.getKey(), entry.getValue());
		// Values longer than 512 characters are cut to 512 before storing. The warning logs the
		// full original value.
		if (tmp.getValue() != null && tmp.getValue().length() > 512) {
			tmp.setValue(tmp.getValue().substring(0, 512));
			logger.warn("Node setting " + tmp.getKey() + " too long and was truncated. Original value is "
					+ entry.getValue());
		}
		// An upsert: when the update touches no row, the key is new and is inserted instead.
		if (_nodeMapper.updateNodeConfig(cfg.getId(), tmp) == 0) {
			_nodeMapper.insertNodeConfig(cfg.getId(), tmp);
		}
	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	@Transactional
	public Node registerNode(Node node) {
		// The hostname is validated, resolved and checked for duplicates before the transactional
		// insert in registerNodeImpl.
		checkHostname(node);
		return registerNodeImpl(node);
	}

	@AllowOnlyWith(Permission.ManageNode)
	@Transactional
	public void updateNodeAddress(Node node, String hostname, int port) {
		try {
			// A node without an id is skipped silently.
			if (node.getId() == null) {
				return;
			}

			// Throws 403 if the node currently has a connected client.
			canChangeHostnameAndPort(node);
			_nodeMapper.updateNodeAddress(node.getId(), hostname, port);

			// now we need to update all the sessions that are using this particular connection
			String oldTargetNode = SimpleNode.getEncodedTargetNode(TargetNode.Type.Single, node.getHostname(),
					node.getPort());
			String newTargetNode = SimpleNode.getEncodedTargetNode(TargetNode.Type.Single, hostname, port);
			// The old target is built from the address still held on node, so the caller must pass
			// the node before its address changes. Sessions whose target equals that string are
			// rewritten to the new address.
			updateAllSessionsTarget(oldTargetNode, newTargetNode);

			// The message joins hostname and port with no separator; for example, "hostA" and 5510
			// give "NodeAddress=hostA5510".
			_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), node.getId(), "NodeAddress=" + hostname + port);
		} catch (Exception e) {
			throw e;
		}
	}

	private void checkHostname(Node node) {
		// Accepts a dotted DNS-style name whose labels are 1–63 letters, digits or inner hyphens;
		// a dotted four-octet IPv4 address with each octet 0–255; or an IPv6 address that contains
		// "::", with or without square brackets. An empty hostname or any other form throws 400
		// InvalidHost.
		if (!StringUtils.isEmpty(node.getHostname())
				&& (node.getHostname().matches(
				"^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*$")
				|| node.getHostname().matches(
				"^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$")
				|| node.getHostname().matches(
				"^\\[((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)\\]$")
				|| node.getHostname().matches(
				"^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$"))) {
			// properly formatted
		} else {
			// empty or not properly formatted
			throw ApiErrors.InvalidHost.throwBusinessWithHttpError(400, node.getHostname());
		}

		// A name that is well formed but cannot be resolved is rejected with 400 NodeUnknownHost.
		String nodeAddress = CoreUtils.resolve(node.getHostname());

		if (nodeAddress == null) {
			throw ApiErrors.NodeUnknownHost.throwBusinessWithHttpError(400, node.getHostname());
		}

		// Deleted nodes and the node itself (same id) are skipped; every other node is compared by
		// hostname and port, then by resolved address and port, and each comparison triggers its
		// own DNS lookup.
		for (SimpleNode other : _nodeMapper.getAllSimpleNodes()) {
			if (other.isDeleted()) {
				continue;
			}
			if (other.getId().equals(node.getId()))
				continue;
			// The same hostname text and port gives 409 NodeAlreadyRegistered. A different name
			// that resolves to the same address on the same port gives 409
			// NodeAlreadyRegisteredIP.
			if (other.getHostname().equals(node.getHostname()) && other.getPort() == node.getPort()) {
				throw ApiErrors.NodeAlreadyRegistered.throwBusinessWithHttpError(409, node.getHostname(),
						node.getPort());
			}
			String otherAddress = CoreUtils.resolve(other.getHostname());
			if (nodeAddress != null) {
				if (nodeAddress.equals(otherAddress) && node.getPort() == other.getPort()) {
					throw ApiErrors.NodeAlreadyRegisteredIP.throwBusinessWithHttpError(409, other.getHostname(),
							other.getPort());
				}
			}
		}
	}

	/**
	 * Resolves a host to an address string and returns null for a plain integer such as "12345",
	 * or for two or three all-numeric dotted parts such as "10.1". Any lookup failure also returns
	 * null.
	 */
	private String resolve(String host) {
		try {
			InetAddress address = InetAddress.getByName(host);

			try {
				Integer.parseInt(host);
				// a plain number is not accepted
			} catch (Exception e) {
				try {
					String[] ipAddr = host.split("\\.");

					// a shortened numeric address (two or three parts) is not accepted
					if (ipAddr.length > 1 && ipAddr.length < 4) {
						for (String num : ipAddr) {
							Integer.parseInt(num);
						}

						return null;
					}
				} catch (Exception e1) {
				}
				// it is presumably a DNS name or a full address
				return address.getHostAddress();
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	@Transactional
	public Node updateNode(Node node) {
		// The hostname is validated only for enabled nodes, so a disabled node can be saved with
		// an address that would be rejected otherwise.
		if (node != null && node.isEnabled()) {
			checkHostname(node);
		}
		Date now = new Date();
		node.setUpdated(now);

		Node oldNode = _nodeMapper.getNode(node.getId());
		// Changing the name-and-port of a node with a connected client is refused with 403. The
		// comparison ignores case.
		if (oldNode != null && !oldNode.getNameAndPort().equalsIgnoreCase(node.getNameAndPort())) {
			canChangeHostnameAndPort(oldNode);
		}
		_nodeMapper.updateNode(node);
		// Session targets are rewritten whenever the old row exists, even when the address is
		// unchanged; in that case old and new strings are equal.
		if (oldNode != null) {
			String oldTargetNode = Node.getEncodedTargetNode(TargetNode.Type.Single, oldNode.getHostname(),
					oldNode.getPort());
			String newTargetNode = Node.getEncodedTargetNode(TargetNode.Type.Single, node.getHostname(), node.getPort());
			updateAllSessionsTarget(oldTargetNode, newTargetNode);
		}

		// An attached config is saved through saveNodeConfig, which adds its own audit entries and
		// pushes the config to the live client.
		NodeConfig config = node.getConfig();
		if (config != null) {
			saveNodeConfig(config);
		}

		_core.audit().logEvent(LogMessage.NODE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(),
				SecurityContext.getCurrentUserIP(), node.getId());

		// Listeners on "/core/nodes" receive NodeConfigChanged with the node id after each update.
		_core.coreEventsService().publishEvent("/core/nodes", new CoreUserEvent(EventType.NodeConfigChanged, node.getId()));
		return node;
	}

	private void canChangeHostnameAndPort(Node n) {
		// Only a client that exists and reports connected blocks an address change. A node with no
		// client can always be changed.
		INodeClient c = TXPMService.getInstance().getClient(n);
		if (c != null && c.isConnected()) {
			throw ApiErrors.NodeUpdateConnected.throwBusinessWithHttpError(403,
					n.getHostname());
		}
	}

	// We *MUST* call this from a transaction
	@Transactional
	private Node registerNodeImpl(Node node) {
		// Duplicate detection is by exact hostname and port. Resolved-address duplicates are
		// checked earlier by checkHostname in registerNode.
		Node tmp = _nodeMapper.getRegisteredNodeByHost(node.getHostname(), node.getPort());
		if (tmp != null) {
			throw ApiErrors.NodeAlreadyRegistered.throwBusinessWithHttpError(409, node.getHostname(), node.getPort());
		}
		checkPort(node.getPort());

		Date now = new Date();

		// The platform is always reset to empty, whatever the caller supplied. Nullable text
		// fields become empty strings before the insert.
		node.setPlatform("");
		if (node.getAddedBy() == null)
			node.setAddedBy("");
		if (node.getHomeDir() == null) {
			node.setHomeDir("");
		}
		if (node.getPmVersion() == null)
			node.setPmVersion("");
		if (node.getAuthVersion() == null)
			node.setAuthVersion("");
		if (node.getXstartVersion() == null)
			node.setXstartVersion("");
		if (node.getScanVersion() == null)
			node.setScanVersion("");
		if (node.getRdpVersion() == null)
			node.setRdpVersion("");
		if (node.getSecurityToken() == null)
			node.setSecurityToken("");

		// With LDAP authentication a node does not get the authentication role
		if (CoreSettings.AuthTypes.LDAP == _core.getSettings().getAuthType()) {
			node.setAuth(NodeFeature.Disabled);
		}

		// A new node starts with fixed API levels, registration state None, FIPS off, enabled and
		// not deleted. Added and updated share one timestamp.
		node.setProxyApiLevel("0");
		node.setPmApiLevel("4");
		node.setTxpmApiLevel("2");
		node.setRegistrationState(NodeRegistration.None); // "None" or blank means not registered.
		node.setAdded(now);
		node.setFipsEnabled(false);
		node.setUpdated(now);
		node.setEnabled(true);
		node.setDeleted(false);

		// A node registered without a config gets a freshly initialised default, which is attached
		// to the node and stored with it.
		NodeConfig config = node.getConfig();
		if (config == null) {
			config = new NodeConfig();
			config.init();
			node.setConfig(config);
		}
		checkPort(config.getWebAdaptorPort());

		// The node id is set during createNode, and the config rows below are keyed by that id.
		// The setId call must therefore follow the insert.
		_nodeMapper.createNode(node);

		config.setId(node.getId());
		Map<String, String> data = BeanUtils.marshal(config, false, false);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			insertNodeSetting(config, entry);
		}
		// undoc settings
		_nodeMapper.clearNodeConfig(config.getId(), "undoc%");
		// Undoc flags follow the same clear-then-insert pattern as saveNodeConfig.
		for (Map.Entry<String, String> entry : config.getUndocFlags().entrySet()) {
			insertNodeSetting(config, entry);
		}

		// now audit the event
		_core.audit().logEvent(LogMessage.NODE_REGISTERED, SecurityContext.getCurrentUserId(),
				SecurityContext.getCurrentUserIP(), node.getId(), null);

		return node;
	}

	@Override
	@AllowOnlyWith(Permission.ManageNode)
	public Node registerNodeAndRun(Node node) {
		node = registerNode(node);
		node = start(node);
		return node;
	}

	@AllowOnlyWith(Permission.ManageNode)
	public Node start(Node node) {
		// A disabled node is re-enabled and persisted before the connect attempt.
		if (node != null && !node.isEnabled()) {
			node.setEnabled(true);
			_nodeMapper.setNodeEnabled(node);
		}
		// No connect is started while the TXPM service is stopped. The readiness wait below still
		// runs if a client already exists.
		if (!TXPMService.getInstance().isStopped()) {
			TXPMService.getInstance().markTrustedAndConnect(node);
		}
		// we need to wait for a couple of seconds upon connecting.
		INodeClient client = TXPMService.getInstance().getClient(node);
		// Without a client the node is returned unchanged, with no wait.
		if (client != null) {
			int counter = 0;
			// Polls every 100 ms. The timeout branch runs once counter exceeds 150, after about 15
			// seconds, and the loop also ends early during core shutdown.
			int iterations = 150;
			while (!client.isReady()) {

				if (_core.isShuttingDown()) {
					break;
				}
				// On timeout, live status and connection error are copied onto the returned node
				// so the caller can see why it is not ready.
				if (counter > iterations) {
					node.setStatusString(TXPMService.getInstance().getStatusString(node));
					node.setConnectionError(TXPMService.getInstance().getConnectionError(node));
					node.setConnectedDate(TXPMService.getInstance().getConnectedSince(node));
					node.setReadyDate(TXPMService.getInstance().getReadySince(node));
					Node updatedNode = getNode(node.getId());
					// A node that reports AlreadyRegistered belongs to another server. It is
					// deleted locally and the call fails with NodeRegisteredWithOtherServer.
					NodeRegistration regState = updatedNode.getRegistrationState();
					if (regState == NodeRegistration.AlreadyRegistered) {

						deleteNode(updatedNode.getId(), false);
						throw ApiErrors.NodeRegisteredWithOtherServer.throwBusiness();
					}
					node.setRegistrationState(updatedNode.getRegistrationState());
					node.setRegistrationToken(updatedNode.getRegistrationToken());
					break;

				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				counter++;
			}
			// The returned node's connected flag reflects client readiness at the moment the wait
			// ends, not the socket state.
			node.setConnected(client.isReady());
			if (node.isConnected() && !node.isEnabled()) {
				node.setEnabled(true);
				_nodeMapper.setNodeEnabled(node);
			}
			return node;
		}

		return node;
	}

	@Override
	@Transactional
	public void deleteNode(ETXID nodeId, boolean fromRemote) {
		// A missing row, or a local request for a node already marked deleted, gives 404. A remote
		// request may repeat the deletion of a deleted node.
		Node node = _nodeMapper.getNode(nodeId);
		if (node == null || (!fromRemote && node.isDeleted()))
			throw ApiErrors.NodeNotExists.throwBusinessWithHttpError(404, nodeId);
		// A locally requested delete of a connected node is refused with 400. A remote request
		// disconnects the node first instead.
		if (TXPMService.getInstance().isConnected(node)) {
			if (!fromRemote) {
				throw ApiErrors.NodeDeleteConnected.throwBusinessWithHttpErrorCode(400,
						RestApiErrors.notAllowedDeleteConnectedNode.name());
			}
			disconnectNode(node);
		}

		node.setEnabled(false);
		node.setDeleted(true);
		// The node is dropped from TXPMService only while the service is running.
		if (!TXPMService.getInstance().isStopped()) {
			TXPMService.getInstance().removeNode(node);
		}

		// reset notification trigger for same node: either we lose connection to it or it was removed so reset its
		// trigger so we can re-trigger it if node is added back.
		_core.getNotificationHistory().reset(NotificationType.INTERNALHistoryNodeConnected, node.getNameAndPort());

		// we make this so that when a node is added with the same name, it can be painlessly done.

		String nameAndPort = node.getNameAndPort();
		// The hostname gets a "z:<id>:" prefix, so a new node can register the same host and port;
		// for example, id 42 and "hostA" become "z:42:hostA". The startsWith check keeps a
		// repeated delete from adding a second prefix.
		String prefix = "z:" + node.getId() + ":";
		if (!node.getHostname().startsWith(prefix)) {
			node.setHostname(prefix + node.getHostname());
		}
		node.setSecurityToken("");
		node.setRegistrationToken("");
		// The security and registration tokens are cleared and the row is updated, not removed.
		// The row stays until purgeNode.
		_nodeMapper.updateNode(node);

		// The target uses nameAndPort captured before the hostname was prefixed, so it matches the
		// strings that sessions actually stored.
		TargetNode targetNode = new TargetNode(TargetNode.Type.Single, nameAndPort);

		// clear the target of sessions that pointed at this node
		updateAllSessionsTarget(targetNode.getEncoded(), "");

		// Sessions of the node are deleted after their targets are cleared. Only a local deletion
		// is audited.
		int deletedSessions = _xMapper.deleteAllNodeSessions(nodeId, fromRemote);
		if (!fromRemote)
			_core.audit().logEvent(LogMessage.NODE_UNREGISTERED, SecurityContext.getCurrentUserId(),
					SecurityContext.getCurrentUserIP(), nodeId, null);
		logger.info("Deleted node {} (ID={}, remote={}, {} sessions removed)", nameAndPort, nodeId, fromRemote,
				deletedSessions);
	}

	@Override
	public TXPMQuery executeTXPM(QueryType type, NodeSelection constraints, Object... params) {
		// Candidates come from getSimpleNodes, which reads fields on constraints.
		List<SimpleNode> filteredNodes = getSimpleNodes(constraints);

		// When a node group has a per-user number configured, it is checked as a total against the
		// sessions on all candidate nodes. Reaching it throws NodeUnavailable before any query is
		// built.
		if (constraints != null && constraints.getGroup() != null && constraints.getGroup().getConfig() != null) {
			Integer limitSessionsOnNodeGroup = constraints.getGroup().getConfig().getLimitSessionsPerUserNum();
			if (limitSessionsOnNodeGroup != null) {
				validateTotalSessions(filteredNodes, limitSessionsOnNodeGroup);
			}
		}

		TXPMQuery query = null;
		// When targets are requested, the query is built without a node and carries the candidate
		// list: node groups for AnyGroup, nodes otherwise.
		if ( constraints != null && constraints.isAskForTargets()) {
			query = getTxpmQuery(null,type,constraints,params);
			if (constraints.targetType == TargetNode.Type.AnyGroup) {
				List<NodeGroup> filteredNodeGroups = getSimpleNodeGroups(filteredNodes);
				query.setNodeGroups(filteredNodeGroups);
			} else {
				query.setNodes(filteredNodes);
			}
		} else {
			// Otherwise a single healthy node is picked. If none is found, throwGetTargetErrors
			// always throws, so the query below never gets a null node.
			SimpleNode node = getHealthyNode(filteredNodes,constraints);
			if (node == null) {
				throwGetTargetErrors(constraints);
			}
			query = getTxpmQuery(node,type,constraints,params);
		}
		return query;
	}

	private TXPMQuery getTxpmQuery(SimpleNode node, QueryType type, NodeSelection constraints, Object[] params) {
		TXPMService service = TXPMService.getInstance();
		TXPMQuery query = service.query(type, node).params(params);
		// getTxpmQuery reads constraints without a null check, so both call sites need a non-null
		// NodeSelection.
		query.setProxyApiLevel(constraints.getProxyApiLevel());
		query.setNodeGroup(constraints.getGroup());
		query.setPlatform(constraints.getPlatform());
		query.setRdp(constraints.isRdp());
		query.setNode(node);
		return query;
	}

	private void throwGetTargetErrors(NodeSelection constraints) {
		// The most specific error wins. Windows apps map to one of two application errors
		// depending on isAppOnLocal, then windowsdirect mode, then RDP, and the generic
		// NodeUnavailable comes last.
		if (constraints != null) {
			if (constraints.isWindowsApp()) {
				if (constraints.isAppOnLocal()) {
					throw ApiErrors.ApplicationTargetNodeInvalid.throwBusinessWithHttpError(400);
				}
				throw ApiErrors.ApplicationOnServerTargetNodeInvalid.throwBusinessWithHttpError(400);
			}

			if (constraints.getMode() == Mode.windowsdirect) {
				throw ApiErrors.NodeUnavailable.throwBusinessWithHttpError(400);
			}

			if (constraints.isRdp()) {
				throw ApiErrors.RdpTargetNodeInvalid.throwBusinessWithHttpError(400);
			}
		}
		throw ApiErrors.NodeUnavailable.throwBusinessWithHttpError(400);
	}

	private List<NodeGroup> getSimpleNodeGroups(List<SimpleNode> nodes) {
		List<NodeGroup> nodeGroups = new ArrayList<>();
		if (nodes != null) {
			HashSet<NodeGroup> ngs = new HashSet<>();
			QueryResult<NodeGroup> result = core.nodeGroups().getNodeGroups(new Query());
			List<NodeGroup> groups = result.getData();
			// Every group is fetched unfiltered and its member list is tested against each
			// candidate, costing nodes × groups contains checks. The HashSet removes groups that
			// match several nodes.
			for (SimpleNode n : nodes) {
				for (NodeGroup ng : groups) {
					if (ng.getMemberList() != null && ng.getMemberList().contains(n))
						ngs.add(ng);
				}
			}

			Iterator<NodeGroup> iterator = ngs.iterator();
			while (iterator.hasNext()) {
				nodeGroups.add(iterator.next());
			}
			// Groups are ordered by name, ignoring case. A comparison that involves a null group
			// returns 0.
			Comparator<NodeGroup> comparator = new Comparator<NodeGroup>() {
				@Override
				public int compare(NodeGroup a, NodeGroup b) {
					if (a != null && b != null) {
						return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
					}
					return 0;
				}
			};
			Collections.sort(nodeGroups, comparator);
		}

		return nodeGroups;
	}

	@Override
	public TXPMQuery executeTXPM(QueryType type, SimpleNode node, Object... params) {
		// Sends to the given node directly, with no load balancing, health check or session-limit
		// validation.
		TXPMQuery q = TXPMService.getInstance().query(type, node).params(params);
		q.setNode(node);
		return q;
	}

	@Override
	public void updateNodeConfiguration(CoreSettings settings, NodeConfig nodeCfg) {
		TXPMService.getInstance().updateConfiguration(settings, nodeCfg);
	}

	/*
	 * Startup and other membership notifications
	 */
	@Override
	public void onNodeRemoved(SimpleNode n) {
		// Only logs the removal; no state is changed.
		logger.warn("Server detected node removal {}. ", n.getNameAndPort());


	}

	@Override
	public SimpleNode getProxyNodeBalanced(NodeSelection constraints) {
		List<SimpleNode> filteredNodes = getSimpleNodes(constraints);

		// Returns null when no candidate qualifies. Because constraints are passed, session limits
		// apply and the random fallback is skipped.
		return (getHealthyNode(filteredNodes,constraints));
	}

	private List<SimpleNode> getSimpleNodes(NodeSelection constraints) {
		// The global load-balancing method is the default. It is also used as is whenever an
		// application id is set.
		LoadBalancingTypes balancingMethod = _core.getSettings().getLoadBalancing();

		List<SimpleNode> nodes;

		if (constraints.getApplicationId() != null) {
			nodes = _nodeMapper.getProxyNodesBalanced(0,constraints,balancingMethod.name());
		} else {
			// A group's own load-balancing setting overrides the global one when present. For
			// AnyGroup without a group, the caller's constraints object is changed by setting
			// anyNodeGroup.
			if (constraints.getGroup() != null) {
				NodeGroupConfig groupConfig = _core.nodeGroups().getNodeGroupConfig(constraints.getGroup().getId());
				if (groupConfig.getLoadBalancing() != null) {
					balancingMethod = groupConfig.getLoadBalancing();
				}
			} else if (constraints.targetType == TargetNode.Type.AnyGroup) {
				// ignoring group
				constraints.setAnyNodeGroup(true);
			}
			nodes = _nodeMapper.getProxyNodesBalanced(0,constraints,balancingMethod.name());
		}
		// The mapper's ordered list is narrowed by TXPMService.filterNodes using the same
		// constraints.
		return TXPMService.getInstance().filterNodes(constraints, nodes);
	}

	@Override
	public SimpleNode getAuthNodeBalanced(boolean readyOnly) {
		// Auth nodes are chosen with no constraints, so session limits are skipped and the random
		// fallback in getHealthyNode applies.
		List<SimpleNode> nodes = _nodeMapper.getAuthNodesBalanced(5,readyOnly);
		return (getHealthyNode(nodes,null));
	}

	private SimpleNode getHealthyNode(List<SimpleNode> nodes, NodeSelection constraints) {
		// Session limits are checked only when a NodeSelection is given.
		boolean limitSessionsPerNode = constraints!=null;
		// First pass: the first ready node in mapper order that has no pending replies and is
		// under its session limits.
		for (SimpleNode n :nodes) {
			INodeClientInternal c = (INodeClientInternal) TXPMService.getInstance().getClient(n);
			if (c != null && c.isReady()) {
				if (c.getNumPendingReplies() == 0 && !(limitSessionsPerNode && reachTotalSessionsLimit(n)))
					return n;
			}
		}
		// Second pass accepts a ready node even while it has replies outstanding. For example,
		// with nodes A and B both ready and A waiting on one reply, the first pass returns B, and
		// this pass is reached only if B is over its limit.
		if (nodes.size() > 0) {
			for (SimpleNode n :nodes) {
				INodeClientInternal c = (INodeClientInternal) TXPMService.getInstance().getClient(n);
				if (c != null && c.isReady())
					if (!(limitSessionsPerNode && reachTotalSessionsLimit(n)))
						return n;
			}
			if (!limitSessionsPerNode) {
				// Without constraints, a random node is returned even if its client is missing or
				// not ready. An empty list returns null.
				return nodes.get((int) (Math.random() * nodes.size()));
			}
		}
		return null;
	}

	private boolean reachTotalSessionsLimit(SimpleNode n) {
		// Any exception from the validation, not just a limit breach, counts as the limit being
		// reached.
		try {
			validateTotalSessions(n);
		} catch(Exception e) {
			return true;
		}
		return false;
	}

	@Override
	public void validateTotalSessions(SimpleNode dstNode, ETXID sessionId, ETXID userId) {
		// Checks the node's total and per-user limits, then every group the node belongs to. Each
		// check throws on breach.
		List<SimpleNode> nodes = new ArrayList<>();
		nodes.add(dstNode);
		NodeConfig ncfg = getNodeConfig(dstNode.getId());
		if (ncfg.getLimitTotalSessions()!= null && ncfg.getLimitTotalSessions()) {
			int totalSessions = getTotalSessions(nodes, null);
			if (ncfg.getLimitTotalSessionsNum() != null) {
				int limit = ncfg.getLimitTotalSessionsNum();
				if (limit > 0) {
					// A null sessionId means a new session is being requested, so the limit is
					// already full at equality. For example, limit 3 with 3 sessions running
					// rejects a fourth.
					if (sessionId == null) {
						if (totalSessions >= limit) {
							logger.warn("SessionsLimitPerNode {}",dstNode.getNameAndPort());
							throw ApiErrors.NodeUnavailable.throwBusinessWithHttpErrorCode(403,
									ApiErrors.SessionsLimitPerNode.name());
						}
					} else {
						// For an existing session, which is already counted, only a count above
						// the limit is a breach. Even then isFirstOneOfOverLimits may allow this
						// session.
						if (totalSessions > limit) {
							if (!core.xSessions().isFirstOneOfOverLimits(limit,sessionId,null,dstNode.getId(),null)) {
								logger.warn("SessionsLimitPerNode {}",dstNode.getNameAndPort());
								throw ApiErrors.NodeUnavailable.throwBusinessWithHttpErrorCode(403,
										ApiErrors.SessionsLimitPerNode.name());
							}
						}
					}
				}

			}
		}
		if (ncfg.getLimitSessionsPerUser()!= null && ncfg.getLimitSessionsPerUser()) {
			// The per-user count filters by userId. It follows the same equal-versus-greater rule
			// as the total check above.
			int totalSessions = getTotalSessions(nodes, userId);
			if (ncfg.getLimitSessionsPerUserNum() != null) {
				int limit = ncfg.getLimitSessionsPerUserNum();
				if (limit > 0) {
					if (sessionId == null) {
						if (totalSessions >= limit) {
							logger.warn("SessionsLimitPerUserOnNode {}",dstNode.getNameAndPort());
							throw ApiErrors.NodeUnavailable.throwBusinessWithHttpErrorCode(403,
								ApiErrors.SessionsLimitPerUserOnNode.name());
						}
					} else {
						if (totalSessions > limit) {
							if (!core.xSessions().isFirstOneOfOverLimits(limit,sessionId,userId,dstNode.getId(),null)) {
								logger.warn("SessionsLimitPerUserOnNode {}",dstNode.getNameAndPort());
								throw ApiErrors.NodeUnavailable.throwBusinessWithHttpErrorCode(403,
										ApiErrors.SessionsLimitPerUserOnNode.name());
							}
						}
					}
				}
			}
		}
		// Group limits are checked after the node limits, so a node breach is reported first.
		List<NodeGroup> nodeGroups = core.nodeGroups().getNodeGroups(dstNode.getId());
		if (nodeGroups != null && nodeGroups.size()>0) {
			for (NodeGroup ng : nodeGroups) {
				validateTotalSessions(ng,sessionId);
			}
		}

	}

	public void validateTotalSessions(NodeGroup ng, ETXID sessionId) {
		// The group's per-user number is compared with the session count across the group's
		// enabled members, with no user filter applied.
		NodeGroupConfig ngcfg = core.nodeGroups().getNodeGroupConfig(ng.getId());
		if (ngcfg != null && ngcfg.getLimitSessionsPerUserNum() != null) {
			int limit = ngcfg.getLimitSessionsPerUserNum();
			List<SimpleNode> nodes = core.nodes().getNodesInGroup(ng.getId(), true);
			if (limit > 0) {
				int totalSessions = getTotalSessions(nodes, null);
				if (sessionId == null) {
					if (totalSessions >= limit) {
						throw ApiErrors.NodeUnavailable.throwBusiness();
					}
				} else {
					if (totalSessions > limit) {
						if (!core.xSessions().isFirstOneOfOverLimits(limit,sessionId,null,null,ng.getId())) {
							throw ApiErrors.NodeUnavailable.throwBusiness();
						}
					}
				}
			}
		}
	}

	@Override
	public void validateTotalSessions(SimpleNode dstNode) {
		validateTotalSessions(dstNode,null,SecurityContext.getCurrentUserId());
	}

	public void validateTotalSessions(List<SimpleNode> nodes, Integer limitTotal, ETXID sessionId) {
		// A null or non-positive limit disables the check.
		if (limitTotal != null && limitTotal > 0) {
			int totalSessions = getTotalSessions(nodes, null);
			if (sessionId == null) {
				if (totalSessions >= limitTotal) {
					throw ApiErrors.NodeUnavailable.throwBusiness();
				}
			} else {
				if (totalSessions > limitTotal) {
					List<ETXID> nodeIds = null;
					if (nodes != null) {
						// For an existing session the member node ids are passed on, so the
						// over-limit test considers only sessions on these nodes.
						nodeIds = nodes.stream().map(n -> n.getId()).collect(Collectors.toList());
					}
					if (!core.xSessions().isFirstOneOfOverLimits(limitTotal,sessionId,null,nodeIds)) {
						throw ApiErrors.NodeUnavailable.throwBusiness();
					}
				}
			}
		}
	}

	public void validateTotalSessions(List<SimpleNode> nodes, Integer limitTotal) {
		validateTotalSessions(nodes, limitTotal, null);
	}

	public int getTotalSessions(List<SimpleNode> nodes, ETXID currentUser) {
		// Sessions are counted through a temp table of node ids, with an optional userId filter. A
		// null or empty node list returns 0 without touching storage.
		Query q = new Query(0);
		if (currentUser != null) {
			q.setETXUUIDSubFilter("userId", currentUser);
		}
		if (nodes != null && nodes.size()>0) {
			ArrayList<ETXID> nodeIds = new ArrayList<>();
			for (SimpleNode n : nodes) {
				nodeIds.add(n.getId());
			}
			q.setTempTable(nodeIds);
			return (_xMapper.countSessions(q));
		}
		return 0;
	}

	// ==================== Node Management ==============================

	@Override
	public List<SimpleNode> getNodesInGroup(ETXID groupId, boolean hideDisabled) {
		return _nodeGroupMapper.getNodesInGroup(groupId, hideDisabled);
	}

	public List<SimpleNode> getNodesOutGroup(ETXID groupId, boolean hideDisabled) {
		return _nodeGroupMapper.getNodesOutGroup(groupId, hideDisabled);
	}

	@AllowOnlyWith(Permission.ManageNode)
	public void addNodeToGroup(ETXID nodeId, ETXID groupId) {
		_nodeGroupMapper.addNodeToGroup(nodeId, groupId);
	}

	@Transactional
	@AllowOnlyWith(Permission.ManageNode)
	public void saveNodeGroups(ETXID nodeId, List<ETXID> groupIds) {
		// All of the node's group memberships are removed and then rebuilt from groupIds within
		// one transaction. An empty list leaves the node in no group.
		_nodeGroupMapper.removeNodeFromGroups(nodeId);
		for (ETXID groupId : groupIds)
			_nodeGroupMapper.addNodeToGroup(nodeId, groupId);
	}

	@AllowOnlyWith(Permission.ManageNode)
	public void removeNodeFromGroup(ETXID nodeId, ETXID groupId) {
		_nodeGroupMapper.removeNodeFromGroup(nodeId, groupId);
	}

	@Override
	public List<String> getFileList(Node node, String folder, String subFolder, Boolean returnFullpath) {
		String pathDelimiter = node.getPathDelimiter();
		// The path is home directory, folder and sub-folder joined with the node's delimiter; for
		// example, "/opt/etx", "/", "logs" and "old" give "/opt/etx/logs/old".
		String absoluteNodePath = node.getHomeDir() + pathDelimiter + folder + pathDelimiter + subFolder;
		TXPMReplyFuture<TXPMListDirectoryReply> future = _core.getCoreNodesApi()
				.executeTXPM(QueryType.GetDirectoryList,node).params(absoluteNodePath).run();
		List<String> files = new ArrayList<>();
		TXPMReply response ;
		// Waits up to 30 seconds. A timeout or a runtime failure is replaced by the matching
		// placeholder reply, so no exception reaches the caller.
		try {
			response = future.getOrFail(30L, TimeUnit.SECONDS);
		} catch(TXPMTimeoutException te) {
			response = TXPMReply.TIMEOUT_REPLY;
		} catch (RuntimeException re) {
			response = TXPMReply.REJECTED_REPLY;
		}
		// Any reply other than SUCCESS gives an empty list.
		if (response.getReplyCode() ==  TXPMConstants.ReplyCode.SUCCESS) {
			for (TXPMListDirectoryReply.TXPMFileStat stat : ((TXPMListDirectoryReply) response).getFileList()) {
				// Only plain files are listed; directory entries are skipped. returnFullpath
				// chooses between full paths and bare names.
				if (!stat.isDirectory()) {
					if (returnFullpath) {
						files.add(absoluteNodePath + pathDelimiter + stat.getName());
					} else {
						files.add(stat.getName());
					}
				}
			}
		}
		return files;
	}

	@Override
	public InputStream getFileFromNode(byte type, Node node, String filename) {
		// The query goes straight to the node, with the same 30-second wait and error mapping as
		// getFileList.
		TXPMQuery query = QueryType.GetFile.newInstance(node);
		query.params(type,filename);
		TXPMReplyFuture<TXPMGetFileReply> future = query.run();
		TXPMReply reply;
		try {
			reply = future.getOrFail(30L, TimeUnit.SECONDS);
		} catch(TXPMTimeoutException te) {
			reply = TXPMReply.TIMEOUT_REPLY;
		} catch (RuntimeException re) {
			reply = TXPMReply.REJECTED_REPLY;
		}
		// The stream is returned only for a SUCCESS reply of the file-reply type. Every other
		// outcome returns null, and a SUCCESS of the wrong type is logged.
		if (reply.getReplyCode() == TXPMConstants.ReplyCode.SUCCESS) {
			if (reply instanceof TXPMGetFileReply) {
				return ((TXPMGetFileReply) reply).getInputStream();
			}
			logger.error("failed to get file {} from node {}",filename,node.getNameAndPort());
		}
		return null;
	}

	@Transactional
	public ETXID selectLastNodeLogId(ETXID nodeId) {
		return _nodeModelMapper.selectLastNodeLogId(nodeId);
	}

	public List<NodeRecordV2GUI> nodelistToNodeRecordList(List<ETXID> nodes) {
		// A null list gives null. An empty list adds no id filter to the query.
		if (nodes == null) {
			return null;
		}
		List<NodeRecordV2GUI> result = new ArrayList<>();
		Query query = new Query();
		ArrayList<ETXID> nodeIds = new ArrayList<>(nodes);
		if (nodeIds.size() > 0) {
			query.setTempTable(nodeIds);
		}
		// Each record is copied into the GUI type, and its friendly name is taken from the live
		// client when one exists. A lookup failure is logged and the record is still added.
		QueryResult<NodeRecord> queryResult = core.admin().unauth_selectNodes(query);
		for(NodeRecord nodeRecord : queryResult.getData()) {
			NodeRecordV2GUI nodeRecordV2 = new NodeRecordV2GUI();
			BeanUtils.copyProperties(nodeRecordV2, nodeRecord, true);
			try {
				INodeClient nodeClient = TXPMService.getInstance().getClient(nodeRecord.getNameAndPort());
				if (nodeClient != null) {
					nodeRecordV2.setFriendlyName(nodeClient.getNode().getFriendlyName());
				}

			} catch (Exception e) {
				logger.error("error",e);
			}
			result.add(nodeRecordV2);
		}
		return result;
	}

	@Override
	public List<Node> getDeletedNodes(int daysAgao) {
		// The cutoff is local midnight, daysAgao days before today. For example, 7 gives midnight
		// at the start of the day a week back, in the system time zone.
		LocalDate localDate = LocalDate.now().minusDays(daysAgao);
		LocalTime localTime = LocalTime.MIDNIGHT;
		LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);

		Date toDate = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
		return _nodeMapper.getDeletedNodes(null,toDate);
	}

	@Override
	public void purgeNode(ETXID nodeId, int daysAgo, ETXID purgerId, String purgerIP) {
		// The purge runs before the audit entry, which records the day count as text.
		purgeNode(nodeId);
		_core.audit().logEvent(LogMessage.NODE_PURGED, purgerId, purgerIP, String.valueOf(daysAgo), nodeId);

	}
	public void purgeNode(ETXID nodeId) {
		_nodeMapper.purgeNode(nodeId);
	}

	@Override
	public void adjustNodeConfig(NodeConfig ncfg) {
		if (ncfg != null) {
			// Finds the groups containing this node and keeps the smallest per-user number among
			// those that set one.
			Query q = new Query();
			q.setETXUUIDSubFilter("nodeId",ncfg.getId());
			QueryResult<NodeGroup> result = core.nodeGroups().getNodeGroups(q);
			if (result != null) {
				Integer limitSessionsPerUserNum = null;
				for(NodeGroup ng : result.getData()) {
					if (ng.getConfig().getLimitSessionsPerUserNum() != null) {
						if (limitSessionsPerUserNum == null) {
							limitSessionsPerUserNum = ng.getConfig().getLimitSessionsPerUserNum();
							continue;
						}
						if (ng.getConfig().getLimitSessionsPerUserNum() < limitSessionsPerUserNum) {
							limitSessionsPerUserNum = ng.getConfig().getLimitSessionsPerUserNum();
						}
					}
				}
				// That smallest group value replaces the node's value when the node has none or
				// has a larger one; for example, groups 5 and 3 with node 4 give 3.
				if (limitSessionsPerUserNum != null) {
					if (ncfg.getLimitSessionsPerUserNum() == null || limitSessionsPerUserNum < ncfg.getLimitSessionsPerUserNum()) {
						ncfg.setLimitSessionsPerUserNum(limitSessionsPerUserNum);
					}
				}
			}
		}
	}

	private void updateClientConfiguration(SimpleNode n, NodeConfig ncfg, String... values) {
		try {
			// Adjusts and pushes the per-user session limit to a node's live client. Any
			// exception, including a non-numeric values[0], is logged and swallowed.
			INodeClientInternal client = (INodeClientInternal) TXPMService.getInstance().getClient(n.getNameAndPort());
			if (client != null) {
				Integer limitSessionsPerUserNew = null;
				Integer limitSessionsPerUserExist = null;
				// Given a config, the new limit comes from it and the existing limit from the
				// client's current config.
				if (ncfg != null) {
					limitSessionsPerUserNew = ncfg.getLimitSessionsPerUserNum();
					limitSessionsPerUserExist = client.getNodeConfig().getLimitSessionsPerUserNum();
				} else {
					// With no config but a value, the client's own config object is taken and its
					// limit set to values[0].
					if (values != null && values.length >= 1) {
						if (values.length >= 1) {
							ncfg = client.getNodeConfig();
							limitSessionsPerUserNew = Integer.valueOf(values[0]);
							limitSessionsPerUserExist = ncfg.getLimitSessionsPerUserNum();
							ncfg.setLimitSessionsPerUserNum(limitSessionsPerUserNew);
						}
					} else {
						// With neither a config nor a value, the client's config is recomputed
						// from the node's groups through adjustNodeConfig.
						ncfg = client.getNodeConfig();
						adjustNodeConfig(ncfg);
					}
				}

				// The lower limit wins. For example, new 2 over existing 5 keeps 2, while new 8
				// over existing 3 reverts to 3.
				if (limitSessionsPerUserNew != null && limitSessionsPerUserExist != null && limitSessionsPerUserExist < limitSessionsPerUserNew) {
					ncfg.setLimitSessionsPerUserNum(limitSessionsPerUserExist);
				}
			}
			// Without a client, a supplied config is still sent to TXPMService.
			if (ncfg != null) {
				TXPMService.getInstance().updateConfiguration(null, ncfg);
			}
		} catch (Exception e) {
			logger.error("error", e);
		}
	}

	@Override
	public void updateClientsConfiguration(NodeGroup ng) {
        NodeGroupConfig ngcfg = ng.getConfig();
        // Each enabled member receives the group's per-user number when the group sets one.
        List<SimpleNode> nodes = getNodesInGroup(ngcfg.getId(), true);
        if (nodes != null) {
			for(SimpleNode n : nodes) {
				if (ngcfg.getLimitSessionsPerUserNum() != null) {
					updateClientConfiguration(n,null, String.valueOf(ngcfg.getLimitSessionsPerUserNum()));
				}
			}
		}
		// Nodes removed from the group get a config recomputed from their remaining groups, so
		// this group's limit no longer applies to them.
		List<SimpleNode> removedNodes = ng.getRemovedNodes();
		if (removedNodes != null) {
			// push the client config again to nodes removed from the group
			for(SimpleNode n : removedNodes) {
				updateClientConfiguration(n,null);
			}
		}
	}
}
