/*
 * Forwards node-group operations to the injected NodeGroupMapper, mostly with one call per method
 * and the result returned unchanged. Two reads first ask the TXPMService singleton for its ready
 * node list and pass that list into the query. getNodeGroups post-processes each returned group,
 * building a NodeGroupConfig bean from the group's raw key/value list. The class keeps no state
 * besides the mapper.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NodeGroupConfig;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * All node group related methods are here
 * 
 */

public class NodeGroupMapperWrapper {
	/**
	 * Guice fills this field after construction, so a wrapper created with new instead of through
	 * the injector has a null mapper and fails on its first call.
	 */
	@Inject
	private NodeGroupMapper _mapper;
	public List<NodeGroup> getAllNodeGroup() {
		// The ready list is read again on every call, so two calls can pass different node sets to
		// the query.
		ArrayList<ETXID> nodeIds = TXPMService.getInstance().getReadyNodes();
		return _mapper.getAllNodeGroup(nodeIds); 
	}
	public NodeGroup getNodeGroupById(ETXID id) {
		ArrayList<ETXID> nodeIds = TXPMService.getInstance().getReadyNodes();
		return _mapper.getNodeGroupById(id, nodeIds);  
	}
	public  NodeGroup getNodeGroupByName(String name) {
		return _mapper.getNodeGroupByName(name);  
	}
	public  void insertNodeGroup(NodeGroup nodeGroup) {
		_mapper.insertNodeGroup(nodeGroup); 
	}

	public  int updateNodeGroup(NodeGroup nodeGroup) {
		return  _mapper.updateNodeGroup(nodeGroup);		
	}
	public  int deleteNodeGroup(ETXID groupId) {
		return _mapper.deleteNodeGroup(groupId);  
	}

	public  String isGroupUsedByProfile(int firstN, String profileValue) {
		return _mapper.isGroupUsedByProfile(firstN, profileValue);  
	}
	//Node group - for node  

	public  void addNodeToGroup(ETXID nodeId, ETXID groupId) {
		_mapper.addNodeToGroup(nodeId, groupId); 
	}

	public  void removeNodeFromGroup(ETXID nodeId, ETXID groupId) {
		_mapper.removeNodeFromGroup(nodeId, groupId);		
	}

	public  void removeNodeFromGroups(ETXID nodeId) {
		_mapper.removeNodeFromGroups(nodeId);		
	}
	public  List<SimpleNode> getNodesInGroup(ETXID groupId, boolean hideDisabled) {
		return _mapper.getNodesInGroup(groupId, hideDisabled);  
	}

	public  List<SimpleNode> getNodesOutGroup(ETXID groupId, boolean hideDisabled) {
		return _mapper.getNodesOutGroup(groupId, hideDisabled);  
	}

	public  List<NodeGroup> getNodesGroups(ETXID nodeId) {
		return _mapper.getNodesGroups(nodeId);  
	}

	//Configuration for NodeGroup
	public  List<KeyValuePair> readNodeGroupConfig (ETXID nodeId) {
		return _mapper.readNodeGroupConfig(nodeId);  
	}
	public  int updateNodeGroupConfig(ETXID nodeId, KeyValuePair data) {
		return _mapper.updateNodeGroupConfig(nodeId, data);  
	}
	public  int clearNodeGroupConfig(ETXID nodeId,  String name) {
		return _mapper.clearNodeGroupConfig(nodeId, name);  
	}
	public  int insertNodeGroupConfig (ETXID nodeId, KeyValuePair data) {
		return _mapper.insertNodeGroupConfig(nodeId, data);  
	}
	// query by filter
	public  int countNodeGroups (Query query) {
		return _mapper.countNodeGroups(query);  
	}
	public  List<NodeGroup> getNodeGroups (Query query) {
		List<NodeGroup> results = _mapper.getNodeGroups(query);

		// A null result list is returned as null, not as an empty list.
		if (results != null) {
			for (NodeGroup nodeGroup : results) {
				// Groups whose config list is null keep whatever config they were loaded with.
				if (nodeGroup.getConfigList() != null) {
					NodeGroupConfig nodeGroupConfig = new NodeGroupConfig();
					nodeGroupConfig.setId(nodeGroup.getId());
					//unMarshall BEAN setter;	
					Map<String, String> tmp = new HashMap<String, String>();
					// Each pair goes both into the map and through addUndocWithCheck. With pairs
					// (a,1) then (a,2), the map ends up holding a=2 while addUndocWithCheck is
					// called twice.
					for(KeyValuePair pair : nodeGroup.getConfigList()) {
						tmp.put(pair.getKey(), pair.getValue());
						nodeGroupConfig.addUndocWithCheck(pair.getKey(), pair.getValue());
					}
					// The collected map is copied into the bean in one call after every pair has
					// been seen, and that bean then replaces the group's config.
					BeanUtils.unMarshal(nodeGroupConfig, tmp, false); 
					nodeGroup.setConfig(nodeGroupConfig);
				}
			}
		}
		return results; 
	}
}
