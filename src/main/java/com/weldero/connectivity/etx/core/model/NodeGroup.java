package com.weldero.connectivity.etx.core.model;

import java.util.List;

/**
 * A named group of nodes, with its members and its configuration.
 */
public class NodeGroup extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private String description;
    /**
     * Comma-separated member node ids, as the REST API sends and receives them.
     */
    private String members;
    private List<SimpleNode> memberList;
    private List<SimpleNode> removedNodes;
    private NodeGroupConfig config;
    /**
     * The stored configuration rows, turned into config by the mapper wrapper.
     */
    private List<KeyValuePair> configList;

    /**
     * The name as group names are compared for uniqueness: case does not count.
     */
    public String getUniqueName() {
        return getName() == null ? null : getName().toLowerCase();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public List<SimpleNode> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<SimpleNode> memberList) {
        this.memberList = memberList;
    }

    /**
     * Nodes just taken out of the group, whose clients need their configuration pushed again.
     */
    public List<SimpleNode> getRemovedNodes() {
        return removedNodes;
    }

    public void setRemovedNodes(List<SimpleNode> removedNodes) {
        this.removedNodes = removedNodes;
    }

    public NodeGroupConfig getConfig() {
        return config;
    }

    public void setConfig(NodeGroupConfig config) {
        this.config = config;
    }

    public List<KeyValuePair> getConfigList() {
        return configList;
    }

    public void setConfigList(List<KeyValuePair> configList) {
        this.configList = configList;
    }
}
