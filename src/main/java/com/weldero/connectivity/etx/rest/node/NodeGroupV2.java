/*
 * Holds the full set of node group values: identity and text fields, member ids and counts,
 * profile and template counts, a usage flag and a nested config object. Every property is a
 * private field reached through one getter and one setter, with no checks or derived values.
 * Jackson takes the JSON property names from these accessor names, so renaming an accessor renames
 * its key.
 */
package com.weldero.connectivity.etx.rest.node;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Full node group view, filled from NodeGroup by NodeGroupsRestApi.convertToNodeGroupV2; the
 * config is converted separately. NodeGroupV2Post hides the read-only fields by redeclaring them
 * with @JsonIgnore, so no field here may carry @JsonProperty.
 */
public class NodeGroupV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String name;
    private String description;

    /** Comma-separated ids of the member nodes. */
    private String members;
    private Integer membersCount;
    private Integer activeMembersCount;
    /**
     * profiles and templates hold numbers, not lists of profiles or templates, and as Integer
     * either can be null when no count was set.
     */
    private Integer profiles;
    private Integer templates;
    /**
     * usedByXApp is a Boolean wrapper, so null, true and false are three distinct states.
     */
    private Boolean usedByXApp;
    /**
     * The config is held by reference: getConfig returns the same object setConfig received, so
     * changes made through it show in this view too.
     */
    private NodeGroupConfigV2 config;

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

    public Integer getProfiles() {
        return profiles;
    }

    public void setProfiles(Integer profiles) {
        this.profiles = profiles;
    }

    public Integer getTemplates() {
        return templates;
    }

    public void setTemplates(Integer templates) {
        this.templates = templates;
    }

    public Boolean getUsedByXApp() {
        return usedByXApp;
    }

    public void setUsedByXApp(Boolean usedByXApp) {
        this.usedByXApp = usedByXApp;
    }

    public NodeGroupConfigV2 getConfig() {
        return config;
    }

    public void setConfig(NodeGroupConfigV2 config) {
        this.config = config;
    }
}
