/*
 * Sits between callers and the injected SimpleNodeMapper, passing most calls straight through and
 * adding logic to a few of them. Hostnames are normalised with CoreUtils.trimHostnameOrIPAddr
 * before they are stored or looked up. A node update is written only when the incoming Node
 * differs from the stored row. Proxy selection asks TXPMService for ready node ids, drops those in
 * the current user's session-limit lists and hands the rest to the balanced query, while a host
 * lookup can fall back from an IP literal to its reverse-resolved name.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.NodeSelection;
import com.weldero.connectivity.etx.core.model.CoreSimpleNode;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleNodeMapperWrapper {
	private static Logger logger = LoggerFactory.getLogger(SimpleNodeMapperWrapper.class);

    /**
     * Filled by Guice field injection, so every method relies on the instance being obtained from
     * the injector rather than built with new.
     */
    @Inject
    private SimpleNodeMapper _mapper;

    /**
     * The normalised hostname is written back onto the caller's Node before the insert, so the
     * caller's object carries the value that was stored.
     */
    public void createNode(Node data) {
        data.setHostname(CoreUtils.trimHostnameOrIPAddr(data.getHostname()));
        _mapper.createNode(data);
    }


    /**
     * Reads the stored row by id and compares it field by field. When getNode returns null for the
     * id, the mapper's updateNode is not called at all.
     */
    public void updateNode(Node data) {
        data.setHostname(CoreUtils.trimHostnameOrIPAddr(data.getHostname()));
        // Calls the mapper's getNode, not this class's, so no auth count is attached to the copy
        // used for comparison.
        Node dataOld = _mapper.getNode(data.getId());
        // Only write to the database when a stored field actually differs
        if (dataOld != null && data != null) {
            // Strings are compared with the null-safe StringUtils.equals and dates with
            // CoreUtils.equals, and each boolean pair is tested in both directions, which amounts
            // to an inequality check. Example: stored port 8080 and incoming port 8443 trigger the
            // write even when every other field matches. A node flagged deleted is always written,
            // even when the stored row is already deleted.
            if (data.isDeleted()
                    || !StringUtils.equals(dataOld.getHostname(), data.getHostname())
                    || !StringUtils.equals(dataOld.getPlatform(), data.getPlatform())
                    || !StringUtils.equals(dataOld.getFeatureAuth(), data.getFeatureAuth())
                    || !StringUtils.equals(dataOld.getFeatureProxy(), data.getFeatureProxy())
                    || !StringUtils.equals(dataOld.getFeatureWindowsServer(), data.getFeatureWindowsServer())
                    || !StringUtils.equals(dataOld.getFeatureRemoteApp(), data.getFeatureRemoteApp())
                    || !StringUtils.equals(dataOld.getFeatureWebAdaptor(), data.getFeatureWebAdaptor())
                    || !StringUtils.equals(dataOld.getAddedBy(), data.getAddedBy())
                    || !StringUtils.equals(dataOld.getHomeDir(), data.getHomeDir())
                    || !StringUtils.equals(dataOld.getPmVersion(), data.getPmVersion())
                    || !StringUtils.equals(dataOld.getAuthVersion(), data.getAuthVersion())
                    || !StringUtils.equals(dataOld.getXstartVersion(), data.getXstartVersion())
                    || !StringUtils.equals(dataOld.getScanVersion(), data.getScanVersion())
                    || !StringUtils.equals(dataOld.getRdpVersion(), data.getRdpVersion())
                    || !StringUtils.equals(dataOld.getSecurityToken(), data.getSecurityToken())
                    || !StringUtils.equals(dataOld.getProxyApiLevel(), data.getProxyApiLevel())
                    || !StringUtils.equals(dataOld.getPmApiLevel(), data.getPmApiLevel())
                    || !StringUtils.equals(dataOld.getTxpmApiLevel(), data.getTxpmApiLevel())
                    || !StringUtils.equals(dataOld.getRegistrationToken(), data.getRegistrationToken())
                    || dataOld.getPort() != data.getPort()
                    || !CoreUtils.equals(dataOld.getAdded(), data.getAdded())
                    || !CoreUtils.equals(dataOld.getUpdated(), data.getUpdated())
                    || (dataOld.isFipsEnabled() && !data.isFipsEnabled())
                    || (!dataOld.isFipsEnabled() && data.isFipsEnabled())
                    || (dataOld.isEnabled() && !data.isEnabled())
                    || (!dataOld.isEnabled() && data.isEnabled())
                    || (dataOld.isAllowNewSession() && !data.isAllowNewSession())
                    || (!dataOld.isAllowNewSession() && data.isAllowNewSession())
                    || (dataOld.isDeleted() && !data.isDeleted())
                    || (!dataOld.isDeleted() && data.isDeleted())
                    || dataOld.getRegistrationState() != data.getRegistrationState()
                    ) {
                _mapper.updateNode(data);
            }
        }
    }
    

    public List<Node> getAllNodes() {
        return _mapper.getAllNodes();
    }

    public List<SimpleNode> getAllSimpleNodes() {
        return _mapper.getAllSimpleNodes();
    }

    /**
     * Each ready id is checked for membership in the limit lists with ETXID.equals by a linear
     * scan. Example: ready ids A, B and C, with A in the per-node list and C in the per-user list,
     * leave only B for the mapper.
     */
    public List<SimpleNode> getProxyNodesBalanced(int firstN, NodeSelection filter, String balanced) {
    	// Ready nodes that reached a per-node or per-user session limit are left out
    	
        ArrayList<ETXID> readyNodeIds = null;
        ArrayList<ETXID> allowedNodeIds = new ArrayList<ETXID>();
        // A null result here skips the filter loop, and allowedNodeIds stays empty.
        readyNodeIds = TXPMService.getInstance().getReadyNodes();
        
        List<SimpleNode> limitSessionsPerNodeNodes = null;
        // Both limit lookups use the caller's user id from SecurityContext and a null node id, so
        // the result depends on who is calling.
        ETXID currentUser = SecurityContext.getCurrentUserId();
        limitSessionsPerNodeNodes = _mapper.getLimitSessionsPerNodeNodes(currentUser, null);
        List<SimpleNode> limitSessionsPerUserNodes = null;
        limitSessionsPerUserNodes = _mapper.getLimitSessionsPerUserNodes(currentUser, null);
        
        if (readyNodeIds != null) {
	        for (ETXID nodeId: readyNodeIds) {
	        	boolean allow = true;
	        	
			    if (allow && limitSessionsPerNodeNodes != null) {
			    	for (SimpleNode node: limitSessionsPerNodeNodes) {
			    		if (node.getId().equals(nodeId)) {
			    			allow = false;
			    		}
			    	}
			    }
			    if (allow && limitSessionsPerNodeNodes != null) {
			    	for (SimpleNode node: limitSessionsPerUserNodes) {
			    		if (node.getId().equals(nodeId)) {
			    			allow = false;
			    		}
			    	}
			    }
	        	 
	            if (allow) {
	            	allowedNodeIds.add(nodeId);
	            }
	        }
        }
        
        // Because an empty list becomes null, the mapper gets the same value whether TXPMService
        // returned null, no node was ready, or every ready node was limited.
        if (allowedNodeIds.isEmpty()) {
        	allowedNodeIds = null;
        }
        
        return _mapper.getProxyNodesBalanced(firstN, filter, balanced, allowedNodeIds);
    }

    /**
     * Only a non-empty host is lower-cased and normalised, and a null or empty host is forwarded
     * as it is. Example: "PROXY01" is looked up as "proxy01".
     */
    public SimpleNode getProxySimpleNodeByHost(String host, int port) {
        if(StringUtils.isNotEmpty(host)){
            host = host.toLowerCase();
            host = CoreUtils.trimHostnameOrIPAddr(host);
        }
        
        return _mapper.getProxySimpleNodeByHost(host, port);
    }


    /**
     * The value is tried as a hostname first. Only on a miss, and only when the normalised value
     * is a valid IPv4 or IPv6 literal according to commons-validator, is the address
     * reverse-resolved with InetAddress and the lookup retried under that name. An
     * UnknownHostException is logged and the method returns null.
     */
    public SimpleNode getProxySimpleNodeByHostOrIPAddr(String hostOrIPAddr, int port) {
        SimpleNode simpleNode = getProxySimpleNodeByHost(hostOrIPAddr, port);
        if(simpleNode == null) {
	        if(StringUtils.isNotEmpty(hostOrIPAddr)) {
                hostOrIPAddr = CoreUtils.trimHostnameOrIPAddr(hostOrIPAddr);
            }
	        if(InetAddressValidator.getInstance().isValid(hostOrIPAddr)) {
				try {
                    InetAddress inetAddress = InetAddress.getByName(hostOrIPAddr);
                    String hostname = inetAddress.getHostName();
					logger.debug("getProxySimpleNodeByHostOrIPAddr ip address={} hostname={}", hostOrIPAddr, hostname);
                    if(StringUtils.isNotEmpty(hostname)) {
                        simpleNode = getProxySimpleNodeByHost(hostname, port);
                    }
                } catch (UnknownHostException e) {
					logger.error("error", e);
				}
	        }
		}
		return simpleNode;
    }


    /**
     * When readyOnly is set, the ready list from TXPMService restricts the query, and a null list
     * returns an empty result without a database call. Unlike getProxyNodesBalanced there is no
     * session-limit filter, and an empty ready list is passed on as an empty list, not as null.
     */
    public List<SimpleNode> getAuthNodesBalanced(int firstN, boolean readyOnly) {
        ArrayList<ETXID> nodeIds = null;
        if (readyOnly) {
	        nodeIds = TXPMService.getInstance().getReadyNodes();
	        if (nodeIds == null) {
	        	return new ArrayList<SimpleNode>();
	        }
        }
        return _mapper.getAuthNodesBalanced(firstN, nodeIds);
    }

    public void setNodeEnabled(SimpleNode node) {
        _mapper.setNodeEnabled(node);
    }

    public SimpleNode getSimpleNode(ETXID nodeId) {
        return _mapper.getSimpleNode(nodeId);
    }
    
    public CoreSimpleNode getCoreSimpleNode(ETXID nodeId) {
        return _mapper.getCoreSimpleNode(nodeId);
    }

    public String getSecurityToken(SimpleNode node) {
        return _mapper.getSecurityToken(node);
    }

    public List<KeyValuePair> readNodeConfig(ETXID nodeId) {
        return _mapper.readNodeConfig(nodeId);
    }

    public int updateNodeConfig(ETXID nodeId, KeyValuePair data) {
        return _mapper.updateNodeConfig(nodeId, data);
    }

    public int clearNodeConfig(ETXID nodeId, String name) {
        return _mapper.clearNodeConfig(nodeId, name);
    }

    public int insertNodeConfig(ETXID nodeId, KeyValuePair data) {
        return _mapper.insertNodeConfig(nodeId, data);
    }

    /**
     * The auth count comes from a second query that takes no node id, so every node fetched here
     * gets the same value.
     */
    public Node getNode(ETXID nodeId) {
        Node node = _mapper.getNode(nodeId);
        if(node != null){
            node.setAuthCount(getAuthCount());
        }
        return node;
    }

    public int getAuthCount() {
        return _mapper.getAuthCount();
    }

    public Node getRegisteredNode(ETXID nodeId) {
        return _mapper.getRegisteredNode(nodeId);
    }

    /**
     * The host is passed as given, with none of the lower-casing or trimming that
     * getProxySimpleNodeByHost applies.
     */
    public Node getRegisteredNodeByHost(String host, int port){
        return _mapper.getRegisteredNodeByHost(host, port);
    }


    public int updateNodeOptions(Node node) {
        return _mapper.updateNodeOptions(node);
    }

    public int updateNodeProxyOption(Node node) {
        return _mapper.updateNodeProxyOption(node);
    }

    public void disableAllAuthenticators() {
        _mapper.disableAllAuthenticators();
    }

    public int countNodeHealth(ETXID nodeId) {
        return _mapper.countNodeHealth(nodeId);
    }


    /**
     * The hostname is passed as given, without the CoreUtils normalisation that createNode and
     * updateNode apply.
     */
    public void updateNodeAddress(ETXID nodeId, String hostname, int port) {
        _mapper.updateNodeAddress(nodeId, hostname, port);
    }

    public List<SimpleNode> getLimitSessionsPerNodeNodes(ETXID userId, ETXID nodeId){
        return _mapper.getLimitSessionsPerNodeNodes(userId, nodeId);
    }

    public List<SimpleNode> getLimitSessionsPerUserNodes(ETXID userId, ETXID nodeId){
        return _mapper.getLimitSessionsPerUserNodes(userId, nodeId);
    }

    public int countNodes(Query q) {
        return _mapper.countNodes(q);
    }

    public List<Node> getNodes(Query q) {
        return _mapper.getNodes(q);
    }

	public List<Node> getDeletedNodes(Date fromDate, Date toDate) {
		return _mapper.getDeletedNodes(fromDate, toDate);
	}


	public void purgeNode(ETXID nodeId) {
		_mapper.purgeNode(nodeId);
	}
}
