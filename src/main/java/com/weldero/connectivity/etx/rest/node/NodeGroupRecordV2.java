/*
 * Holds a node group's id, name, description, member list and two member counts as a flat
 * serializable bean. Each value goes in and out only through its plain getter and setter, with no
 * checks and no derived values.
 */
package com.weldero.connectivity.etx.rest.node;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Short node group view for lists and node group choosers.
 */
public class NodeGroupRecordV2 implements Serializable {

    /**
     * The example only shapes the generated API docs; the stored id is whatever the setter
     * receives, including null.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String name;
    private String description;

    /** Comma-separated ids of the member nodes. */
    private String members;
    /**
     * Both counts are Integer rather than int, so a count can be null instead of defaulting to
     * zero, and nothing here checks them against the member list.
     */
    private Integer membersCount;
    private Integer activeMembersCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Integer getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(Integer membersCount) {
        this.membersCount = membersCount;
    }

    public Integer getActiveMembersCount() {
        return activeMembersCount;
    }

    public void setActiveMembersCount(Integer activeMembersCount) {
        this.activeMembersCount = activeMembersCount;
    }
}
