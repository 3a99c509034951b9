/*
 * Manages node groups: listing and fetching them, creating, updating and deleting them, and
 * reading and writing each group's settings as key/value rows. Each mutating method needs
 * ManageNode and audits its change. Rename and delete are refused while a profile references the
 * group. updateGroup retries its transactional helper on integrity errors. When a group carries a
 * config, it is saved through core.nodeGroups() and then pushed out with
 * core.nodes().updateClientsConfiguration. Config reads collect rows into a map and unmarshal them
 * into a NodeGroupConfig. Config writes marshal the bean back to a map and upsert each entry.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.mappers.AdminMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.NodeGroupMapperWrapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.LoadBalancingTypes;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NodeGroupConfig;
import com.weldero.connectivity.etx.core.model.NodeGroupRecordV2GUI;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SettingsBase;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.TargetNode;
import com.weldero.connectivity.etx.core.model.grids.NodeGroupRecord;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeGroupsApiImpl extends BaseApiImpl implements NodeGroupsApi {

    private static Logger logger = LoggerFactory.getLogger(NodeGroupsApiImpl.class);
    /**
     * Mapper wrapper behind every group, membership and config row read or written here.
     */
    @Inject
    private NodeGroupMapperWrapper nodeGroup;
    @Inject
    AdminMapperWrapper adminMapper;

    @Override
    public List<NodeGroup> getGroupList() {
        return nodeGroup.getAllNodeGroup();
    }

    @Override
    public NodeGroup getGroup(ETXID groupId) {
        return nodeGroup.getNodeGroupById(groupId);
    }

    public boolean isUsedByXApp(NodeGroup group) {
        TargetNode targetNode = new TargetNode(TargetNode.Type.Group, group.getName());
        // Encodes the group as a Group-type target node and reports use only when the mapper
        // returns exactly "1"; any other value, including null, counts as unused.
        return "1".equals(nodeGroup.isGroupUsedByProfile(1, targetNode.getEncoded()));
    }

    private void validateNodeGroup(NodeGroup group) {
        // The name must be non-empty and free of % * ; < = > ^ |, so "Edge-A" passes while "a;b"
        // or "" is rejected with HTTP 400.
        if (!StringUtils.isEmpty(group.getName()) && group.getName().matches("^[^%*;<=>^|]*$"))
            return;
        throw ApiErrors.InvalidNodeGroupName.throwBusinessWithHttpError(HttpURLConnection.HTTP_BAD_REQUEST);
    }

    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public NodeGroup updateGroup(NodeGroup group, List<SimpleNode> removedNodes, List<SimpleNode> addedNodes) {
        validateNodeGroup(group);
        int attemptsCount = 0;
        NodeGroup existing = nodeGroup.getNodeGroupById(group.getId());
        if (existing == null) {
            throw ApiErrors.NodeGroupNotAvailable.throwBusinessWithHttpError(HttpURLConnection.HTTP_NOT_FOUND, group.getName());
        }
        // The rename test ignores case, so changing "Edge" to "EDGE" skips the profile-usage
        // check.
        if (!existing.getName().equalsIgnoreCase(group.getName())) {
            if (isUsedByXApp(existing)) {
                throw ApiErrors.NodeGroupUsedByProfileUpdate.throwBusinessWithHttpError(HttpURLConnection.HTTP_FORBIDDEN);
            }
        }
        // Retries the transactional update while it fails with integrity errors. Because
        // attemptsCount++ compares before incrementing, counts 0 to 3 retry and the fifth failure
        // (count 4) throws 409, for at most five calls.
        while (true) {
            try {
                NodeGroup ret = txUpdateGroup(group, removedNodes, addedNodes);
                // Audited only after the transaction returned successfully.
                CoreFactory.getInstance().audit().logEvent(LogMessage.NODE_GROUP_UPDATED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), ret.getName(), ret.getId());
                return ret;
            } catch (Exception e) {
                if (ExceptionHelper.isIntegrity(e)) {
                    if (attemptsCount++ > 3) {
                        throw ApiErrors.DuplicateNodeGroupName.throwBusinessWithHttpError(HttpURLConnection.HTTP_CONFLICT);
                    }
                    continue;
                }
                throw e;
            }
        }
    }

    @Transactional
    protected NodeGroup txUpdateGroup(NodeGroup group, List<SimpleNode> removedNodes, List<SimpleNode> addedNodes) {
        try {
            nodeGroup.updateNodeGroup(group);
        } catch (Exception e) {
            if (ExceptionHelper.isIntegrity(e))
                throw ApiErrors.DuplicateNodeGroupName.throwBusinessWithHttpError(HttpURLConnection.HTTP_CONFLICT, group.getName());
            throw e;
        }
        if (removedNodes != null)
            for (SimpleNode n : removedNodes) nodeGroup.removeNodeFromGroup(n.getId(), group.getId());
        if (addedNodes != null)
            for (SimpleNode u : addedNodes) nodeGroup.addNodeToGroup(u.getId(), group.getId());

        if (group.getConfig() != null) {
            // The config's id is overwritten with the group id so its rows are keyed to this group
            // whatever id it arrived with.
            group.getConfig().setId(group.getId());
            core.nodeGroups().saveNodeGroupConfig(group.getConfig());
            core.nodes().updateClientsConfiguration(group);
        }

        return group;
    }

    @Override
    @Transactional
    @AllowOnlyWith(Permission.ManageNode)
    public NodeGroup insertGroup(NodeGroup group, List<SimpleNode> members) {
        try {
            validateNodeGroup(group);
            // The duplicate check looks up getUniqueName, while the error reports getName.
            NodeGroup ng = nodeGroup.getNodeGroupByName(group.getUniqueName());
            if (ng != null) {
                throw ApiErrors.DuplicateNodeGroupName.throwBusinessWithHttpError(HttpURLConnection.HTTP_CONFLICT, group.getName());
            }
            nodeGroup.insertNodeGroup(group);
            // group.getId() is read after insertNodeGroup, both here and for membership and
            // config, so the insert must leave the id set on the group.
            CoreFactory.getInstance().audit().logEvent(LogMessage.NODE_GROUP_CREATED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), group.getName(), group.getId());
            if (members != null) {
                for (SimpleNode n : members) nodeGroup.addNodeToGroup(n.getId(), group.getId());
            }

            if (group.getConfig() != null) {
                group.getConfig().setId(group.getId());
                core.nodeGroups().saveNodeGroupConfig(group.getConfig());
                core.nodes().updateClientsConfiguration(group);
            }

        } catch (Exception e) {
            // An integrity failure at any step, such as a name inserted concurrently after the
            // lookup above, is reported as a 409 duplicate name.
            if (ExceptionHelper.isIntegrity(e))
                throw ApiErrors.DuplicateNodeGroupName.throwBusinessWithHttpError(HttpURLConnection.HTTP_CONFLICT, group.getName());
            throw e;
        }
        return group;
    }

    @Override
    @Transactional
    @AllowOnlyWith(Permission.ManageNode)
    public int removeGroup(ETXID groupId) {
        int ret = 0;
        NodeGroup group = nodeGroup.getNodeGroupById(groupId);
        // A missing group is handled by checkNotFound before the profile check reads its name.
        checkNotFound(group, ApiErrors.notFoundNodeGroup, groupId);
        if (isUsedByXApp(group)) {
            throw ApiErrors.NodeGroupUsedByProfileDelete.throwBusinessWithHttpError(HttpURLConnection.HTTP_FORBIDDEN);
        }
        // Returns the count reported by deleteNodeGroup.
        ret = nodeGroup.deleteNodeGroup(group.getId());
        CoreFactory.getInstance().audit().logEvent(LogMessage.NODE_GROUP_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), group.getName(), group.getId());
        return ret;
    }

    @Override
    public List<NodeGroup> getNodeGroups(ETXID nodeId) {
        return nodeGroup.getNodesGroups(nodeId);
    }

    @Override
    public NodeGroupConfig getNodeGroupConfig(ETXID id) {
        // A group with no stored rows yields a config holding only the id. Every row is also
        // offered to addUndocWithCheck. For duplicate keys the later row wins in the map.
        NodeGroupConfig nodeGroupConfig = new NodeGroupConfig();
        nodeGroupConfig.setId(id);
        List<KeyValuePair> pairs = nodeGroup.readNodeGroupConfig(id);
        Map<String, String> tmp = new HashMap<>();
        for (KeyValuePair pair : pairs) {
            tmp.put(pair.getKey(), pair.getValue());
            nodeGroupConfig.addUndocWithCheck(pair.getKey(), pair.getValue());
        }

        // Fills bean fields from the collected key/value map.
        BeanUtils.unMarshal(nodeGroupConfig, tmp, false);
        return nodeGroupConfig;
    }

    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public void saveNodeGroupConfig(NodeGroupConfig cfg) {
        // The old config is read before any writes so the audit diff below compares against stored
        // values.
        NodeGroupConfig oldConfig = getNodeGroupConfig(cfg.getId());
        NodeGroup group = nodeGroup.getNodeGroupById(cfg.getId());
        checkNotFound(group, ApiErrors.notFoundNodeGroup, cfg.getId());

        LoadBalancingTypes lbt = core.getSettings().getLoadBalancing();
        String defLB = lbt != null ? lbt.name() : "";

        boolean saveWhenMatchDef = true;

        Map<String, String> data = BeanUtils.marshal(cfg, false, false);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // A null value, or the text "null" in any case, deletes the stored row instead of
            // storing it, so the setting reverts to having no row.
            if ("null".equalsIgnoreCase(entry.getValue()) || entry.getValue() == null) {
                nodeGroup.clearNodeGroupConfig(cfg.getId(), entry.getKey());
                continue;
            }
            if (!saveWhenMatchDef && defLB.equalsIgnoreCase(entry.getValue())) {
                continue;
            }
            insertNodeGroupSetting(cfg, entry);

        }

        // Clears every row under the undoc% key pattern, then rewrites the current undoc flags, so
        // flags missing from cfg are dropped.
        nodeGroup.clearNodeGroupConfig(cfg.getId(), "undoc%");
        for (Map.Entry<String, String> entry : cfg.getUndocFlags().entrySet()) {
            insertNodeGroupSetting(cfg, entry);
        }

        // One audit event per difference found between the new and old config.
        List<String> mods = BeanUtils.getDiffForAudit(cfg, oldConfig, true);
        for (String m : mods) {
            // A literal "null" in the audit text is shown as "Default".
            m = "null".equalsIgnoreCase(m) ? "Default" : m;
            CoreFactory.getInstance().audit().logEvent(LogMessage.NODE_GROUP_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(),
                    m, group.getId());
        }

    }

    @Override
    public QueryResult<NodeGroup> getNodeGroups(Query query) {
        // Text filters cover group, user and profile searches. Count and page then run against the
        // same prepared query.
        processTextFilters(query, GROUP_TEXT_SEARCH, USER_TEXT_SEARCH, PROFILE_TEXT_SEARCH);
        addConstants(query);
        List<NodeGroup> nodeGroups = nodeGroup.getNodeGroups(query);
        return new QueryResult<>(nodeGroup.countNodeGroups(query), nodeGroups);
    }

    private void insertNodeGroupSetting(SettingsBase cfg, Map.Entry<String, String> entry) {
        KeyValuePair tmp = new KeyValuePair(entry.getKey(), entry.getValue());
        // Values over 512 characters are cut to their first 512, so a 600-character value stores
        // 512 and the warning logs the full original.
        if (tmp.getValue() != null && tmp.getValue().length() > 512) {
            tmp.setValue(tmp.getValue().substring(0, 512));
            logger.warn("Node group setting " + tmp.getKey() + " too long and was truncated. Original value is " + entry.getValue());
        }
        // Upsert: update first, and insert only when no row was updated.
        if (nodeGroup.updateNodeGroupConfig(cfg.getId(), tmp) == 0) {
            nodeGroup.insertNodeGroupConfig(cfg.getId(), tmp);
        }
    }

    /**
     * Converts group ids to GUI records through an unauthenticated admin query, returning null for
     * a null list.
     */
    public List<NodeGroupRecordV2GUI> nodeGroupListToNodeGroupRecordList(List<ETXID> nodeGroups){
        if (nodeGroups==null) return null;
        List<NodeGroupRecordV2GUI> result = new ArrayList<>();
        Query query = new Query();
        ArrayList<ETXID> nodeGroupIds = new ArrayList<>(nodeGroups);
        // An empty list sets no temp table. The match loop then keeps nothing, so the result is
        // empty.
        if (nodeGroupIds.size()>0) query.setTempTable(nodeGroupIds);
        QueryResult<NodeGroupRecord> queryResult = core.admin().unauth_selectNodeGroups(query);
        for (NodeGroupRecord nodeGroupRecord:queryResult.getData()){
            boolean foundMatch = false;
            // Keeps only records whose id appears in the input. Each record is added at most once
            // even if its id repeats in the input.
            if (nodeGroups!=null&&nodeGroups.size()>0){
                for (ETXID id:nodeGroups){
                    if (Objects.equals(nodeGroupRecord.getId(), id)){
                        foundMatch=true;
                        break;
                    }
                }
            }

            if (foundMatch){
                NodeGroupRecordV2GUI nodeGroupRecordV2 = new NodeGroupRecordV2GUI();
                // Copies properties onto the new GUI record, which is the first argument, from the
                // grid record.
                BeanUtils.copyProperties(nodeGroupRecordV2,nodeGroupRecord,true);
                result.add(nodeGroupRecordV2);
            }
        }
        return result;
    }
}
