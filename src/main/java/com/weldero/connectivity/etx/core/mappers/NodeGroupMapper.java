/*
 * Declares the MyBatis statements for node groups: group rows, node membership in groups,
 * per-group key/value configuration, and filtered counting and loading by Query.
 * NodeGroupMapperWrapper calls these statements, supplies the ready-node list and turns
 * configuration pairs into bean fields. Each @Param name is the name the mapped statement uses for
 * that argument, so renaming one here needs the same rename in the statement mapping.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.SimpleNode;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NodeGroupMapper {

	/**
	 * The list bound as tempTable is the set of ready node ids that the wrapper fetches just
	 * before the call.
	 */
	List<NodeGroup> getAllNodeGroup(@Param("tempTable") List<ETXID> readyNodeIds); 
	NodeGroup getNodeGroupById(@Param("groupId") ETXID groupId, @Param("tempTable") List<ETXID> readyNodeIds); 
	NodeGroup getNodeGroupByName(String nodeGroupName); 
	void insertNodeGroup(NodeGroup nodeGroup);
	int updateNodeGroup(NodeGroup nodeGroup);
	int deleteNodeGroup(ETXID groupId);
	
	String isGroupUsedByProfile(@Param("firstN") int firstN, @Param("profileValue") String profileValue); 
	
	void addNodeToGroup(@Param("nodeId") ETXID nodeId, @Param("groupId") ETXID groupId);
	void removeNodeFromGroup(@Param("nodeId") ETXID nodeId, @Param("groupId") ETXID groupId);
	void removeNodeFromGroups(ETXID nodeId); 
	
	List<SimpleNode> getNodesInGroup(@Param("groupId") ETXID groupId, @Param("hideDisabled") boolean hideDisabled);
	List<SimpleNode> getNodesOutGroup(@Param("groupId") ETXID groupId, @Param("hideDisabled") boolean hideDisabled);
	
	
	
	List<NodeGroup> getNodesGroups(ETXID nodeId); 
	
	List<KeyValuePair> readNodeGroupConfig (ETXID nodeId); 
	/**
	 * The first argument is bound as id even though the parameter is named nodeId, and the clear
	 * and insert config statements use the same name.
	 */
	int updateNodeGroupConfig(@Param("id") ETXID nodeId, @Param("data") KeyValuePair data);
	int clearNodeGroupConfig(@Param("id") ETXID nodeId,  @Param("name") String name);  
	int insertNodeGroupConfig (@Param("id") ETXID nodeId, @Param("data") KeyValuePair data);
	int countNodeGroups (Query query);
	List<NodeGroup> getNodeGroups (Query query);
}
