/*
 * Implements node-group operations on top of the core API held by RestApi: listing, reading,
 * creating, updating, deleting, and adding or removing one member. @AllowOnlyWith attaches the
 * required permissions to the guarded operations. Group membership travels as a comma-separated
 * string of node ids: populateNodeGroupMembers builds that string from the core, and toNodes
 * parses it back into SimpleNode objects, reporting unknown or deleted nodes as not found. Full
 * updates work out which nodes to add and which to remove by comparing the requested members with
 * the current ones. The v2 converters copy properties between the REST beans and the core
 * NodeGroup, handling config as a separate object.
 */
package com.weldero.connectivity.etx.rest.node;

import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NodeGroupConfig;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.grids.NodeGroupRecord;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeGroupsRestApi extends RestApi {

    private static Logger logger = LoggerFactory.getLogger(NodeGroupsRestApi.class);

    /*********************************************get group list **********************************************************/
    public List<NodeGroup> getNodeGroups() {
        return core.nodeGroups().getGroupList();
    }

    @AllowOnlyWith(Permission.APINodeGroupRead)
    public NodeGroup getNodeGroup(String id) {
        ETXID nodeGroupId = toETXID(id, "group id");
        NodeGroup ng = core.nodeGroups().getGroup(nodeGroupId);
        // checkNotFound has to stop a missing group here, or the ng.setMembers call below would
        // dereference null.
        checkNotFound(ng, ApiErrors.notFoundNodeGroup, nodeGroupId);
        ng.setMembers(populateNodeGroupMembers(ng.getId()));
        ng.setConfig(core.nodeGroups().getNodeGroupConfig(nodeGroupId));
        return ng;
    }

    @AllowOnlyWith(Permission.APINodeGroupDelete)
    public int deleteNodeGroup(String id) {
        ETXID nodeGroupId = toETXID(id, "group id");
        // Returns the core's int result as is; no not-found check runs first.
        return core.nodeGroups().removeGroup(nodeGroupId);
    }

    @AllowOnlyWith(Permission.APINodeGroupRead)
    public List<NodeGroupRecordV2> getSimpleNodeGroups(String nodeId) {
        // A null nodeId produces a query with no node filter, so every group is listed.
        Query query = getNodeGroupsQuery(nodeId);
        QueryResult<NodeGroupRecord> queryResult = core.admin().getNodeGroup(query);

        List<NodeGroupRecord> results = queryResult.getData();
        List<NodeGroupRecordV2> finalResult = new ArrayList<>();
        if (results != null) {
            for (NodeGroupRecord ngr : results) {
                NodeGroupRecordV2 nodeGroupRecordV2 = convertToNodeGroupRecodeV2(ngr);
                // Each group costs one more core call to build its members string, so the time
                // taken grows with the number of groups.
                nodeGroupRecordV2.setMembers(populateNodeGroupMembers(ngr.getId()));
                finalResult.add(nodeGroupRecordV2);
            }
        }

        // finalResult is an empty list rather than null when the query returned no data.
        checkNotFound(finalResult, ApiErrors.NotFound);
        return finalResult;
    }

    @AllowOnlyWith(Permission.APINodeGroupRead)
    public List<NodeGroupV2> getNodeGroups(String nodeId) {
        Query query = getNodeGroupsQuery(nodeId);
        QueryResult<NodeGroup> queryResult = core.nodeGroups().getNodeGroups(query);

        List<NodeGroup> results = queryResult.getData();
        List<NodeGroupV2> finalResult = new ArrayList<>();
        if (results != null) {
            for (NodeGroup ngr : results) {
                NodeGroupV2 nodeGroupV2 = convertToNodeGroupV2(ngr);
                nodeGroupV2.setMembers(populateNodeGroupMembers(ngr.getId()));
                finalResult.add(nodeGroupV2);
            }
        }

        checkNotFound(finalResult, ApiErrors.NotFound);
        return finalResult;
    }

    private Query getNodeGroupsQuery(String id) {
        ETXID nodeId = toETXID(id, "Node id");
        Query query = new Query();
        query.setPageSize(0);
        if (id != null)
            query.setETXUUIDSubFilter("nodeId", nodeId);
        return query;
    }

    private String populateNodeGroupMembers(ETXID nodeGroupId) {
        List<SimpleNode> members = core.nodes().getNodesInGroup(nodeGroupId, false);
        // Stays empty when the core returns null or no members.
        String membersStr = "";
        if (members != null) {
            // Prefixes each id with a comma: for ids 7 and 9 the string becomes ",7", then ",7,9",
            // and ends as "7,9" after the leading comma is stripped.
            for (SimpleNode node : members)
                membersStr += "," + node.getId();
            // replaceFirst takes a regex, but a lone comma matches itself literally, and on an
            // empty string the call changes nothing.
            membersStr = membersStr.replaceFirst(",", "");
        }
        return membersStr;
    }

    /**
     * Returns null rather than an empty list for a null or empty string, which updateNodeGroup
     * treats as no change to membership.
     */
    private List<SimpleNode> toNodes(String nodes) {
        List<SimpleNode> result = null;
        if (!StringUtils.isEmpty(nodes)) {
            String[] nodesArray = nodes.split(",");
            // For the input "," split returns an empty array, so this check leaves the result
            // null.
            if (nodesArray.length > 0) {
                result = new ArrayList<>();
                for (String nid : nodesArray) {
                    ETXID nodeId = toETXID(nid, "Node id");
                    SimpleNode node = core.nodes().getSimpleNode(nodeId);
                    // A deleted node counts as missing, and the error reports the raw id string
                    // from the request.
                    if (node == null || node.isDeleted()) {
                        checkNotFound(null, ApiErrors.notFoundNode, nid);
                    }
                    result.add(node);
                }
            }
        }
        return result;
    }

    /**
     * A linear search that relies on SimpleNode.equals, so the update diff makes one equals call
     * for each pair of requested and current members.
     */
    private Boolean existNode(List<? extends SimpleNode> nodes, SimpleNode node) {
        for (SimpleNode n : nodes) {
            if (node.equals(n))
                return true;
        }
        return false;
    }

    /**********************************************create group************************************************************/
    @AllowOnlyWith({Permission.APINodeGroupCreate, Permission.ManageNode})
    public NodeGroup createNodeGroup(NodeGroup nodeGroup) {
        // Validation runs before the members string is parsed, so node lookups happen only after
        // validateRequestBody returns.
        validateRequestBody(nodeGroup, "");
        String members = nodeGroup.getMembers();
        NodeGroup ng = core.nodeGroups().insertGroup(nodeGroup, toNodes(members));
        // Echoes the requested members string back instead of rereading membership from the core.
        ng.setMembers(members);
        return ng;
    }

    /**********************************************update node group*******************************************************/
    @AllowOnlyWith({Permission.APINodeGroupUpdate, Permission.ManageNode})
    public NodeGroup updateNodeGroup(String id, NodeGroup nodeGroup) {
        validateRequestBody(nodeGroup, "");
        ETXID nodeGroupId = toETXID(id, "Node group id");
        NodeGroup ng = core.nodeGroups().getGroup(nodeGroupId);
        checkNotFound(ng, ApiErrors.notFoundNodeGroup, nodeGroupId);

        if (nodeGroup.getName() != null)
            ng.setName(nodeGroup.getName());

        if (nodeGroup.getDescription() != null)
            ng.setDescription(nodeGroup.getDescription());
        // Config is replaced unconditionally, even with null, whereas name and description change
        // only when the request supplies them.
        ng.setConfig(nodeGroup.getConfig());


        List<SimpleNode> addedNodeList = new ArrayList<>();
        List<SimpleNode> removedNodeList = new ArrayList<>();

        List<SimpleNode> currentMembers = core.nodes().getNodesInGroup(nodeGroupId, false);
        String members = nodeGroup.getMembers();
        List<SimpleNode> newMembers = toNodes(members);
        // When the request sends no members, both lists stay empty and membership is left as it
        // is.
        if (newMembers != null && newMembers.size() > 0) {
            // With current members {1,2} and requested "2,3", node 3 goes into the added list and
            // node 1 into the removed list.
            for (SimpleNode n : newMembers) {
                boolean existNode = existNode(currentMembers, n);
                if (!existNode) {
                    addedNodeList.add(n);
                }
            }

            for (SimpleNode n : currentMembers) {
                boolean existNode = existNode(newMembers, n);
                if (!existNode) {
                    removedNodeList.add(n);
                }
            }
        }

        ng = core.nodeGroups().updateGroup(ng, removedNodeList, addedNodeList);
        // Returns the members string exactly as the request sent it, not membership reread from
        // the core.
        ng.setMembers(members);
        // Config is reread from the core so the response shows the stored value rather than the
        // value the request sent.
        ng.setConfig(core.nodeGroups().getNodeGroupConfig(nodeGroupId));
        return ng;
    }

    @AllowOnlyWith({Permission.APINodeGroupUpdate, Permission.ManageNode})
    public NodeGroup updateNodeGroupMember(String flag, String id, String memberId) {
        ETXID nodeGroupId = toETXID(id, "Node group id");
        ETXID nodeId = toETXID(memberId, "Node id");
        NodeGroup ng = core.nodeGroups().getGroup(nodeGroupId);
        checkNotFound(ng, ApiErrors.notFoundNodeGroup, nodeGroupId);

        SimpleNode simpeleNode = core.nodes().getSimpleNode(nodeId);
        if (simpeleNode == null || simpeleNode.isDeleted()) {
            checkNotFound(null, ApiErrors.notFoundNode, nodeId);
        }

        List<SimpleNode> nodeList = new ArrayList<>();
        nodeList.add(simpeleNode);
        // The flag is compared case-insensitively with "add": "ADD" adds the node, while "remove"
        // or any other value removes it.
        if ("add".equalsIgnoreCase(flag))
            ng = core.nodeGroups().updateGroup(ng, null, nodeList);
        else
            ng = core.nodeGroups().updateGroup(ng, nodeList, null);

        // Membership is rebuilt from the core after the change, unlike updateNodeGroup, which
        // echoes the request.
        String members = populateNodeGroupMembers(nodeGroupId);
        ng.setMembers(members);
        return ng;
    }

    /******************************v2*****************************************************************************************/

    public NodeGroup convertToNodeGroup(NodeGroupV2Post nodeGroupCreate) {
        // Returns null for a null input. The config is converted first, into a fresh
        // NodeGroupConfig, and then detached from the request before the remaining properties are
        // copied, so copying the top-level fields cannot overwrite the converted config.
        NodeGroup nodeGroup = null;

        if (nodeGroupCreate != null) {
            nodeGroup = new NodeGroup();
            NodeGroupConfigV2Post nodeGroupConfigValue = nodeGroupCreate.getConfig();
            NodeGroupConfig nodeGroupConfig = new NodeGroupConfig();

            //Add the undoc prefix to undocFlags if sent
            if (nodeGroupConfigValue != null
                    && nodeGroupConfigValue.getUndocFlags() != null) {
                // This replaces the map on the request's own config object, so the caller's object
                // is changed.
                nodeGroupConfigValue.setUndocFlags(addUndocPrefix(nodeGroupConfigValue.getUndocFlags()));
            }

            BeanUtils.copyProperties(nodeGroupConfig, nodeGroupConfigValue);

            // Leaves the caller's request object without a config once this returns.
            nodeGroupCreate.setConfig(null);
            BeanUtils.copyProperties(nodeGroup, nodeGroupCreate, true);
            nodeGroup.setConfig(nodeGroupConfig);
        }

        return nodeGroup;
    }

    /**
     * Follows the same steps as the NodeGroupV2Post overload; because NodeGroupV2Put extends
     * NodeGroupV2Post, this overload is chosen only when the argument's static type is
     * NodeGroupV2Put.
     */
    public NodeGroup convertToNodeGroup(NodeGroupV2Put nodeGroupUpdate) {
        NodeGroup nodeGroup = null;

        if (nodeGroupUpdate != null) {
            nodeGroup = new NodeGroup();
            NodeGroupConfigV2Post nodeGroupConfigValue = nodeGroupUpdate.getConfig();
            NodeGroupConfig nodeGroupConfig = new NodeGroupConfig();

            //Add the undoc prefix to undocFlags if sent
            if (nodeGroupConfigValue != null
                    && nodeGroupConfigValue.getUndocFlags() != null) {
                nodeGroupConfigValue.setUndocFlags(addUndocPrefix(nodeGroupConfigValue.getUndocFlags()));
            }

            BeanUtils.copyProperties(nodeGroupConfig, nodeGroupConfigValue);

            nodeGroupUpdate.setConfig(null);
            BeanUtils.copyProperties(nodeGroup, nodeGroupUpdate, true);
            nodeGroup.setConfig(nodeGroupConfig);
        }

        return nodeGroup;
    }

    /**
     * Unlike the request converters, this has no null guard, so a null nodeGroup throws
     * NullPointerException at getConfig. It also sets config to null on the NodeGroup passed in.
     */
    public NodeGroupV2 convertToNodeGroupV2(NodeGroup nodeGroup) {
        NodeGroupV2 nodeGroupGet = new NodeGroupV2();

        NodeGroupConfigV2 nodeGroupConfigGet = new NodeGroupConfigV2();
        BeanUtils.copyProperties(nodeGroupConfigGet, nodeGroup.getConfig());

        nodeGroup.setConfig(null);
        BeanUtils.copyProperties(nodeGroupGet, nodeGroup, true);
        nodeGroupGet.setConfig(nodeGroupConfigGet);

        return nodeGroupGet;
    }

    /**
     * A straight property copy with no config handling; getSimpleNodeGroups sets the members
     * afterwards.
     */
    private NodeGroupRecordV2 convertToNodeGroupRecodeV2(NodeGroupRecord ngr) {
        NodeGroupRecordV2 nodeGroupRecordV2 = new NodeGroupRecordV2();
        BeanUtils.copyProperties(nodeGroupRecordV2, ngr);
        return nodeGroupRecordV2;
    }

}
