/*
 * Exposes node management as REST operations: listing, looking up, registering, updating, enabling
 * or disabling and deleting nodes, plus suspending or terminating a node's sessions. Each public
 * method gets the core EtxApi, turns string ids into ETXID, checks that the node exists and hands
 * the work to the core nodes, admin or session services. Bad input is reported through the
 * inherited throw helpers. Update methods compare requested values with the current Node or
 * NodeConfig and call the core only for what changed. V2 request and response beans are mapped to
 * and from Node and NodeConfig with BeanUtils.copyProperties, with the config copied apart from
 * the node.
 */
package com.weldero.connectivity.etx.rest.node;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.api.NodesApi;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConfig;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodesRestApi extends RestApi {

	/**
	 * Used only to log a failure while suspending one session in suspendNodeSessions.
	 */
	private static Logger logger = LoggerFactory.getLogger(NodesRestApi.class);

	/**
	 * Returns the list of all nodes.
	 * 
	 * @return list of all Nodes
	 */
	@AllowOnlyWith(Permission.APINodesRead)
	public List<Node> getAllNodes() {
		EtxApi core = CoreFactory.getInstance();
		return core.nodes().getAllNodes("");
	}

	/** Returns the node registered with the given host and port. */
	@AllowOnlyWith(Permission.APINodesRead)
	public Node getNode(String host, int port) {
		EtxApi core = CoreFactory.getInstance();
		return core.nodes().getNode(host, port);
	}

	/**
	 * Returns the node with the given id.
	 * 
	 * @param withConfig : when set to true - include also configuration
	 */
	@AllowOnlyWith(Permission.APINodesRead)
	public Node getNode(String id, boolean withConfig) {
		EtxApi core = CoreFactory.getInstance();
		ETXID nodeId = toETXID(id, "Node id");
		Query query = new Query();
		// The node is found through a filtered query rather than a direct fetch, and only the
		// first row of the result is used.
		query.setETXUUIDFilter("nodeId", nodeId);

		Node node = null;
		QueryResult<Node> queryResult = core.nodes().getNodes(query);
		// A null result, null data or an empty list all leave node null, which is then reported as
		// not found.
		if (queryResult != null && queryResult.getData() != null && queryResult.getData().size() > 0) {
			node = queryResult.getData().get(0);
		}

		if (node == null)
			throwNotFoundException("Node " + id);

		if (withConfig) {
			// The config is fetched by node id and attached only on request, so a plain lookup
			// makes a single query call.
			node.setConfig(core.nodes().getNodeConfig(nodeId));
		}
		return node;
	}

	/**
	 * Updates a node found either by id or, when no id is given, by host and port.
	 * 
	 * @param nodeId            - (optional) node id
	 * @param host              - used with port when no id is given
	 * @param port              - node port
	 * @param enabled           - 0 - disabled, 1 - enabled - no other values
	 *                          accepted
	 * @param auth              - auth feature value
	 * @param proxy             - proxy feature value
	 * @param altServerHost     - (optional) alternative server hostname
	 * @param altClientHost     - (optional) alternative client hostname
	 * @param startingDisplayId - (optional) starting display number on node
	 * @param scanApp           - (optional) 1 allows application scanning
	 */
	public Node updateNode(Long nodeId, String host, int port, String enabled, String auth, String proxy,
			String altServerHost, String altClientHost, String startingDisplayId, String scanApp, String flags) {
		EtxApi core = CoreFactory.getInstance();
		this.checkPort(port);
		// Both equals checks fail for null, so a missing enabled value is rejected just like "2"
		// or "yes".
		if (!"0".equals(enabled) && !"1".equals(enabled))
			this.throwBadReqeustException("Bad request parameters");

		Node node = null;
		// An id takes precedence; host and port are used for the lookup only when nodeId is null.
		if (nodeId != null) {
			node = getNode(String.valueOf(nodeId), false);
			if (node == null)
				this.throwNotExistParamException("Node " + nodeId);
		} else {
			node = core.nodes().getNode(host, port);
			if (node == null)
				this.throwNotExistParamException("Node " + host + ":" + port);
		}

		// update enablement
		boolean enableNode = "1".equals(enabled);
		// Availability is changed only when it differs. For example, an enabled node with enabled
		// "1" makes no core call.
		if (node.isEnabled() != enableNode) {// update is needed
			core.nodes().changeNodeAvailability(node.getId(), enableNode);
			node.setEnabled(enableNode);
		}
		// update auth/proxy
		boolean needUpdateAuth = false;
		boolean needUpdateProxy = false;
		// A feature changes only when both the node's current value and the parsed request are
		// available and they differ. A node whose auth is NotAvailable keeps it whatever is sent.
		NodeFeature authFeature = NodeFeature.parse(auth);
		if ((node.getAuth() != NodeFeature.NotAvailable && authFeature != NodeFeature.NotAvailable)
				&& (authFeature != node.getAuth())) {
			node.setAuth(authFeature);
			needUpdateAuth = true;
		}
		NodeFeature proxyFeature = NodeFeature.parse(proxy);
		if ((node.getProxy() != NodeFeature.NotAvailable && proxyFeature != NodeFeature.NotAvailable)
				&& (proxyFeature != node.getProxy())) {
			node.setProxy(proxyFeature);
			needUpdateProxy = true;
		}
		// One combined call is made when both features changed, a single-option call when only one
		// did, and no call when neither did.
		if (needUpdateAuth && needUpdateProxy) {
			core.nodes().updateNodeOptions(node);
		} else if (needUpdateAuth) {
			core.nodes().updateNodeAuthOption(node);
		} else if (needUpdateProxy) {
			core.nodes().updateNodeProxyOption(node);
		}

		// update config on node - if needed
		if (altServerHost != null || altClientHost != null || startingDisplayId != null || scanApp != null) {
			NodeConfig nc = core.nodes().getNodeConfig(node.getId());
			boolean needUpdate = false;
			if (altServerHost != null) {
				// The override is compared with the stored value, so resending the same host does
				// not force a save.
				if (!altServerHost.equals(nc.getHostOverrideServer())) {
					nc.setHostOverrideServer(altServerHost);
					needUpdate = true;
				}
			}
			if (altClientHost != null) {
				if (!altClientHost.equals(nc.getHostOverrideClient())) {
					nc.setHostOverrideClient(altClientHost);
					needUpdate = true;
				}
			}

			// The display number is parsed here without prior checks. Text that is not a number
			// throws after the enablement and feature changes have already been sent.
			if (startingDisplayId != null) {
				// ignore old value
				nc.setStartingDisplay(Integer.valueOf(startingDisplayId));
				needUpdate = true;
			}

			if (scanApp != null) {
				// Any value other than "1" turns scanning off, for example "0" or "yes".
				boolean scanAppAllowed = "1".equals(scanApp);
				nc.setAppScanAllowed(scanAppAllowed);
				needUpdate = true;
			}
			// All config changes go out in one save, and only if at least one value differed.
			if (needUpdate) {
				// store the new config on server
				core.nodes().saveNodeConfig(nc);
			}
		} // config update - not needed

		return node;

	}

	/**
	 * Registers a new node with the given host and port; when run is "1" the node
	 * is also started.
	 */
	public Node registerNode(String host, int port, String run, String altServerHost, String altClientHost) {
		EtxApi core = CoreFactory.getInstance();
		this.checkPort(port);
		// A null run is allowed and behaves like "0", registering without starting. Any other
		// value must be "0" or "1".
		if (!"0".equals(run) && !"1".equals(run) && run != null)
			this.throwBadReqeustException("Bad request parameters");

		Node node = new Node();
		node.setHostname(host);
		node.setPort(port);

		boolean updateConfig = false;
		// A fallback config is created and initialised when the new node has none, so the
		// overrides always have a target.
		NodeConfig nc = node.getConfig();
		if (nc == null) {
			nc = new NodeConfig();
			nc.init();
		}
		if (altServerHost != null) {
			nc.setHostOverrideServer(altServerHost);
			updateConfig = true;
		}
		if (altClientHost != null) {
			nc.setHostOverrideClient(altClientHost);
			updateConfig = true;
		}
		// The config is attached only when an override was given. Otherwise the node is registered
		// with whatever config it already had.
		if (updateConfig) {
			node.setConfig(nc);
		}
		// The node returned by the core replaces the local one and is what the caller receives.
		if ("1".equals(run)) {
			node = core.nodes().registerNodeAndRun(node);
		} else {
			node = core.nodes().registerNode(node);
		}

		return node;
	}

	/** Deletes the node; returns 1 */
	@AllowOnlyWith(Permission.APINodesDelete)
	public int deleteNode(String id) {
		ETXID nodeId = toETXID(id, "Node id");

		NodesApi nodesApi = CoreFactory.getInstance().nodes();
		nodesApi.deleteNode(nodeId, false);

		// Returns the constant 1 whenever deleteNode returns normally.
		return 1;
	}
	/**
	 * Verifies hostname, port, run action and optional flags
	 */
	private void validateNodeRegisterUpdateArguments(String host, Integer port, String altServerHost,
			String altClientHost, String firstDisplayId, String appScanning, String authRole, String proxyRole,
			HashMap<String, String> optionalValues, String run) {
		// Null values skip the length checks here and below. Only values over 255 characters are
		// rejected.
		if (host != null && host.length() > 255) {
			throwBadReqeustException(
					"Bad parameters - hostname is too long to be a valid hostname (RFC1035 states max 255 characters)");
		}
		checkPort(port);

		// run and appScanning may be null or exactly "0" or "1". The role checks below also accept
		// "-".
		if (!"0".equals(run) && !"1".equals(run) && run != null)
			this.throwBadReqeustException("Bad parameter - run must be 0 or 1");

		if (!"0".equals(appScanning) && !"1".equals(appScanning) && appScanning != null)
			this.throwBadReqeustException("Bad parameter - appScanning must be 0 or 1");

		if (!"0".equals(authRole) && !"1".equals(authRole) && !"-".equals(authRole) && authRole != null)
			this.throwBadReqeustException("Bad parameter - authRole must be 0 or 1");

		if (!"0".equals(proxyRole) && !"1".equals(proxyRole) && !"-".equals(proxyRole) && proxyRole != null)
			this.throwBadReqeustException("Bad parameter - proxyRole must be 0 or 1");

		Integer convertedFirstDisplayId = null;
		// firstDisplayId must parse as an integer within 1..65535. For example, "0" fails the
		// range check and "abc" fails the parse.
		if (firstDisplayId != null) {
			try {
				convertedFirstDisplayId = Integer.valueOf(firstDisplayId);
				if (convertedFirstDisplayId < 1 || convertedFirstDisplayId > 65535) {
					throwBadReqeustException("Bad parameters - firstDisplayId is invalid (1 - 65535)");
				}
			} catch (NumberFormatException ne) {
				throwBadReqeustException("Bad parameters - firstDisplayId is not valid Integer (1 - 65535)");
			}
		}

		if (altServerHost != null && altServerHost.length() > 255) {
			throwBadReqeustException(
					"Bad parameters - altServerHost is too long to be a valid hostname (RFC1035 states max 255 characters)");
		}

		if (altClientHost != null && altClientHost.length() > 255) {
			throwBadReqeustException(
					"Bad parameters - altClientHost is too long to be a valid hostname (RFC1035 states max 255 characters)");
		}

		// Keys are matched ignoring case, so "APPSCANALLOWED" is rejected too, because these
		// settings are set through their own parameters.
		if (optionalValues != null) {
			Set<Map.Entry<String, String>> set = optionalValues.entrySet();
			Iterator<Map.Entry<String, String>> itr = set.iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = itr.next();
				// these settings have their own parameters
				if (entry.getKey().compareToIgnoreCase("appScanAllowed") == 0
						|| entry.getKey().compareToIgnoreCase("HostnameOverrideC") == 0
						|| entry.getKey().compareToIgnoreCase("HostnameOverrideS") == 0) {
					throwBadReqeustException(
							"Bad parameters - OptionalSettings may not contain item: " + entry.getKey());
				}
			}

		}
	}

	/** Updates a node. */
	public Node updateNodeAdvanced(long nodeId, String enabled, String run, String altServerHost, String altClientHost,
			String firstDisplayId, String appScanning, String authRole, String proxyRole,
			HashMap<String, String> optionalValues) {
		EtxApi core = CoreFactory.getInstance();

		// The node is loaded with its config because the config changes below edit
		// node.getConfig() directly.
		Node node = getNode(String.valueOf(nodeId), true);
		if (node == null) {
			this.throwNotExistParamException("NodeId " + nodeId);
		}
		// check if any parameters entered are valid - if not it should create a
		// exception
		validateNodeRegisterUpdateArguments(null, null, altServerHost, altClientHost, firstDisplayId, appScanning,
				authRole, proxyRole, optionalValues, run);

		// With no altServerHost, enablement is applied first. Otherwise it waits until after the
		// config save further down.
		if (enabled != null && altServerHost == null) {
			// update enablement
			boolean enableNode = "1".equals(enabled);
			if (node.isEnabled() != enableNode) {// update is needed
				core.nodes().changeNodeAvailability(node.getId(), enableNode);
				node.setEnabled(enableNode);
			}
		}
		// update auth/proxy
		if (authRole != null || proxyRole != null) {
			boolean needUpdateAuth = false;
			boolean needUpdateProxy = false;
			NodeFeature authFeature = NodeFeature.parse(authRole);
			if ((node.getAuth() != NodeFeature.NotAvailable && authFeature != NodeFeature.NotAvailable)
					&& (authFeature != node.getAuth())) {
				// The platform test is case-sensitive. On a match only the auth change is skipped,
				// and proxy can still change.
				if (node.getPlatform().contains("windows")) {
					// auth option is not editable on Windows nodes
				} else {
					node.setAuth(authFeature);
					needUpdateAuth = true;
				}
			}
			NodeFeature proxyFeature = NodeFeature.parse(proxyRole);
			if ((node.getProxy() != NodeFeature.NotAvailable && proxyFeature != NodeFeature.NotAvailable)
					&& (proxyFeature != node.getProxy())) {
				node.setProxy(proxyFeature);
				needUpdateProxy = true;
			}
			if (needUpdateAuth && needUpdateProxy) {
				core.nodes().updateNodeOptions(node);
			} else if (needUpdateAuth) {
				core.nodes().updateNodeAuthOption(node);
			} else if (needUpdateProxy) {
				core.nodes().updateNodeProxyOption(node);
			}
		}

		// update config on node - if needed
		if (altServerHost != null || altClientHost != null || firstDisplayId != null || appScanning != null
				|| optionalValues != null) {
			// The config loaded with the node is edited in place instead of being fetched again.
			NodeConfig nc = node.getConfig();
			boolean updateConfig = false;

			if (altServerHost != null) {
				if (!altServerHost.equals(nc.getHostOverrideServer())) {
					nc.setHostOverrideServer(altServerHost);
					updateConfig = true;
				}
			}
			if (altClientHost != null) {
				if (!altClientHost.equals(nc.getHostOverrideClient())) {
					nc.setHostOverrideClient(altClientHost);
					updateConfig = true;
				}
			}

			if (firstDisplayId != null) {
				// ignore old value
				nc.setStartingDisplay(Integer.valueOf(firstDisplayId));
				updateConfig = true;
			}

			if (appScanning != null) {
				boolean scanAppAllowed = "1".equals(appScanning);
				nc.setAppScanAllowed(scanAppAllowed);
				updateConfig = true;
			}

			if (optionalValues != null) {
				// Collects keys that map to no dedicated field. These become the config's
				// undocumented flags.
				Map<String, String> undoc = new HashMap<String, String>();
				Set<Map.Entry<String, String>> set = optionalValues.entrySet();
				Iterator<Map.Entry<String, String>> itr = set.iterator();
				while (itr.hasNext()) {
					Map.Entry<String, String> entry = itr.next();
					// Either key name sets the same field, matched ignoring case. KerberosLib and
					// ETXKRB5Library below work the same way.
					if (entry.getKey().compareToIgnoreCase("GssLib") == 0
							|| entry.getKey().compareToIgnoreCase("ETXGSSLibrary") == 0) {
						nc.setGssLib(entry.getValue());
						updateConfig = true;
					} else if (entry.getKey().compareToIgnoreCase("KerberosLib") == 0
							|| entry.getKey().compareToIgnoreCase("ETXKRB5Library") == 0) {
						nc.setKerberosLib(entry.getValue());
						updateConfig = true;
					} else if (entry.getKey().compareToIgnoreCase("SshCommand") == 0) {
						nc.setSshCommand(entry.getValue());
						updateConfig = true;
					} else {
						// any other flag is stored as an undocumented flag
						undoc.putIfAbsent(entry.getKey(), entry.getValue());
					}
				}
				// The undocumented flags are replaced only when at least one unmapped key was
				// given. Setting them does not mark the config for saving by itself, so they are
				// stored only if another change set updateConfig.
				if (undoc != null && undoc.size() > 0) {
					nc.setUndocFlags(undoc);
				}
			}

			if (updateConfig) {
				// store the new config on server
				core.nodes().saveNodeConfig(nc);
			}
		} // config update - not needed

		// when the server host changed, apply enablement after the config update
		if (enabled != null && altServerHost != null) {

			// Same compare-then-change rule as the early branch, here run after the config save.
			boolean enableNode = "1".equals(enabled);
			if (node.isEnabled() != enableNode) {// update is needed
				core.nodes().changeNodeAvailability(node.getId(), enableNode);
				node.setEnabled(enableNode);
			}

		}

		return node;

	}

	/**
	 * Lists nodes as lightweight records from the admin service, using the same filters as
	 * getNodes, and converts each record to NodeRecordV2.
	 */
	@AllowOnlyWith(Permission.APINodesRead)
	public List<NodeRecordV2> getSimpleNodes(String function, String status, String platform, Integer portNumber,
			String nodeGroupId) {
		EtxApi core = CoreFactory.getInstance();

		Query query = getNodesQuery(function, status, platform, portNumber, nodeGroupId);
		// Overrides the page size of 0 set by getNodesQuery, so every matching row is requested.
		query.setPageSize(Integer.MAX_VALUE);

		QueryResult<NodeRecord> queryResult = core.admin().getNodes(query);
		List<NodeRecord> result = queryResult.getData();
		List<NodeRecordV2> finalResult = new ArrayList<NodeRecordV2>();

		// An empty or null result is reported as no content instead of returning an empty list.
		if (result == null || result.size() <= 0) {
			this.throwNoContentException();
		} else {
			NodeRecordV2 nodeRecordV2;
			for (NodeRecord nodeRecord : result) {
				nodeRecordV2 = convertToNodeRecordV2(nodeRecord);
				finalResult.add(nodeRecordV2);
			}
		}

		return finalResult;
	}

	/**
	 * Lists full nodes from the nodes service with the given filters, keeping the page size of 0
	 * set by getNodesQuery, and converts each node to NodeV2.
	 */
	@AllowOnlyWith(Permission.APINodesRead)
	public List<NodeV2> getNodes(String function, String status, String platform, Integer portNumber,
			String nodeGroupId) {
		EtxApi core = CoreFactory.getInstance();
		Query query = getNodesQuery(function, status, platform, portNumber, nodeGroupId);
		QueryResult<Node> queryResult = core.nodes().getNodes(query);
		List<Node> result = queryResult.getData();
		List<NodeV2> finalResult = new ArrayList<NodeV2>();

		if (result == null || result.size() <= 0) {
			this.throwNoContentException();
		} else {
			NodeV2 nodeV2;
			for (Node node : result) {
				nodeV2 = convertToNodeV2(node);
				finalResult.add(nodeV2);
			}
		}

		return finalResult;
	}

	private Query getNodesQuery(String function, String status, String platform, Integer portNumber,
			String nodeGroupId) {

		// Each null argument adds no filter, so with all arguments null the query has no filters.
		Query query = new Query();
		query.setPageSize(0);

		// filter out nodes
		if (function != null)
			query.setFilter("function", function, null);
		if (status != null)
			query.setFilter("nodeStatus", status, null);
		if (platform != null)
			query.setFilter("platform", platform, null);
		if (portNumber != null)
			query.setIntegerFilter("portNumber", portNumber);

		// set sub-filter to groupId in query
		if (nodeGroupId != null) {
			// The group id goes through the same ETXID conversion as node ids before it is set as
			// a sub-filter.
			query.setETXUUIDSubFilter("groupId", toETXID(nodeGroupId, "Node group id"));
		}
		return query;
	}

	@AllowOnlyWith({ Permission.APINodesCreate, Permission.ManageNode })
	public NodeV2 registerNode(NodeV2Post nodeV2Post, HttpServletRequest httpRequest) {
		String action = httpRequest.getParameter("action");

		// A body is required when the request has no action parameter. With an action present, a
		// missing body fails as an invalid node id with status 400.
		if (action == null) {
			checkNotNullRequest(nodeV2Post, ApiErrors.emptyJsonBody);
		} else if (nodeV2Post == null) {
			throw ApiErrors.invalidNodeId.throwBusinessWithHttpError(400);
		}

		Node node = convertToNode(nodeV2Post);

		// A null or true enabled value forces the action to "start", whatever the request said.
		// Only enabled=false keeps the request's action, which may be null.
		if (nodeV2Post.getEnabled() == null || nodeV2Post.getEnabled()) {
			// enabled nodes are started after registration
			action = "start";
		}

		node = registerNode(action, node);
		return convertToNodeV2(node);
	}

	/** Registers the node; the "start" action also starts it. */
	@AllowOnlyWith({ Permission.APINodesCreate, Permission.ManageNode })
	public Node registerNode(String action, Node registerNode) {

		/*
		 * create a new Node with all values set
		 */
		registerNode.setId(null); // ensures that an Id is NOT set

		// The action is matched ignoring case. Any other value, including null, only registers the
		// node.
		if ("start".equalsIgnoreCase(action)) {
			registerNode = core.nodes().registerNodeAndRun(registerNode);
		} else {
			registerNode = core.nodes().registerNode(registerNode);
		}

		// The config is read with the id of the node returned by registration, since the id is
		// cleared beforehand.
		registerNode.setConfig(core.nodes().getNodeConfig(registerNode.getId()));

		return registerNode;

	}

	/**
	 * Looks up the node, merges the V2 config into the stored config and the V2 fields into the
	 * node, saves both in one update, and then applies the enabled value.
	 */
	@AllowOnlyWith({ Permission.APINodesUpdate, Permission.ManageNode })
	public Node updateNode(String id, NodeV2Put nodeUpdate) {
		ETXID nodeId = toETXID(id, "Node id");
		Node node = this.core.nodes().getNode(nodeId);
		EtxApi core = CoreFactory.getInstance();

		// A deleted node is reported as not found, the same as a missing one.
		if (node == null || node.isDeleted()) {
			this.throwNotFoundException("Node " + id);
		}

		/* get the node config and update the values */
		NodeConfig targetNodeConfig = core.nodes().getNodeConfig(nodeId);

		NodeConfigV2Post nodeConfigValue = nodeUpdate.getConfig();

		// Undocumented flags get their prefix before the config is copied.
		if (nodeConfigValue != null && nodeConfigValue.getUndocFlags() != null) {
			nodeConfigValue.setUndocFlags(addUndocPrefix(nodeConfigValue.getUndocFlags()));
		}

		BeanUtils.copyProperties(targetNodeConfig, nodeConfigValue, true);

		/* now copy the node properties into the node for update */
		nodeUpdate.setConfig(null); /* ensure the config is not updated as an extension of the node */
		BeanUtils.copyProperties(node, nodeUpdate, true);

		/* now need to set the configuration into the NODE */
		node.setConfig(targetNodeConfig);

		// The node returned by the update replaces the local one. Its id is used for the
		// availability call.
		node = core.nodes().updateNode(node); // updates node+config

		// Availability is set whenever enabled is present, even if it matches the current state.
		if (nodeUpdate.getEnabled() != null) {
		  core.nodes().changeNodeAvailability(node.getId(), nodeUpdate.getEnabled() );
		}
		
		return node;
	}

	/**
	 * Suspends every session on the node that is not already suspended and returns those it
	 * suspended.
	 */
	@AllowOnlyWith(Permission.APINodeSessionsUpdate)
	public List<XSession> suspendNodeSessions(String id, String description) {
		ETXID nodeId = toETXID(id, "Node id");
		Node node = null;
		EtxApi core = CoreFactory.getInstance();

		node = core.nodes().getNode(nodeId);

		if (node == null || node.isDeleted()) {
			this.throwNotFoundException("Node " + id);
		}

		List<XSession> results = new ArrayList<XSession>();

		List<XSession> nodeSessions = core.xSessions().getXSessionsByNodeId(nodeId);

		// A null session list gives an empty result.
		if (nodeSessions != null) {
			for (XSession session : nodeSessions) {
				// A failure on one session is logged and the loop goes on. That session is left
				// out of the result.
				try {
					if (!session.isSuspended()) {
						session.setSuspendDescription(description);
						core.xSession().suspendSession(session);
						results.add(session);
					}
				} catch (Exception e) {
					logger.error("error", e);
				}
			}
		}

		return results;
	}

	/**
	 * Terminates the sessions running on the given Node; returns the number of
	 * sessions terminated
	 */
	@AllowOnlyWith(Permission.APINodeSessionsUpdate)
	public int terminateAllSessions(String id) {
		ETXID nodeId = toETXID(id, "Node id");
		return core.xSession().terminateSessions(nodeId, true, true, false, true, true);
	}

	@AllowOnlyWith(Permission.APINodesUpdate)
	public Node changeNodeAvailability(String id, boolean enableNode) {
		ETXID nodeId = toETXID(id, "Node id");
		Node node = null;
		EtxApi core = CoreFactory.getInstance();

		node = core.nodes().getNode(nodeId);

		// Existence is checked first. The node returned by the core availability call is what the
		// caller gets.
		if (node == null || node.isDeleted()) {
			this.throwNotFoundException("Node " + id);
		}

		return core.nodes().changeNodeAvailability(nodeId, enableNode);
	}

	/*
	 * Conversions between Node and its V2 representations
	 */
	public Node convertToNode(NodeV2Post nodeRegister) {
		Node node = null;

		// A null request gives a null Node.
		if (nodeRegister != null) {
			node = new Node();
			NodeConfig nodeConfig = new NodeConfig();

			NodeConfigV2Post nodeConfigValue = nodeRegister.getConfig();

			// Prefixes the undocumented flags on the request object itself before copying.
			if (nodeConfigValue != null && nodeConfigValue.getUndocFlags() != null) {
				nodeConfigValue.setUndocFlags(addUndocPrefix(nodeConfigValue.getUndocFlags()));
			}
			BeanUtils.copyProperties(nodeConfig, nodeConfigValue, true);

			/* now copy the node properties into the node */
			nodeRegister.setConfig(null); /* ensure the config is not copied as an extension of the node */
			// After this call the request no longer carries its config, because it was cleared
			// just above.
			BeanUtils.copyProperties(node, nodeRegister, true);

			/* now need to set the configuration into the NODE */
			node.setConfig(nodeConfig);
		}
		return node;
	}

	public NodeV2 convertToNodeV2(Node node) {
		NodeV2 nodeGet = new NodeV2();

		NodeConfigV2 nodeConfigGet = new NodeConfigV2();
		// The config is copied before the node's config is cleared below.
		BeanUtils.copyProperties(nodeConfigGet, node.getConfig());

		// Clears the config on the caller's Node so the copy below skips it. The Node passed in is
		// left without its config.
		node.setConfig(null);
		BeanUtils.copyProperties(nodeGet, node, true);

		/* now need to set the configuration into the NODE */
		nodeGet.setConfig(nodeConfigGet);

		return nodeGet;

	}

	private NodeRecordV2 convertToNodeRecordV2(NodeRecord nodeRecord) {
		NodeRecordV2 nodeRecordV2 = new NodeRecordV2();
		// A plain property copy with no field mapping of its own.
		BeanUtils.copyProperties(nodeRecordV2, nodeRecord);

		return nodeRecordV2;
	}

}
