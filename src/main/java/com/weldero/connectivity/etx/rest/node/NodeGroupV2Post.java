/*
 * Request body for creating a node group. It shadows NodeGroupV2's id, member counts and
 * usedByXApp with private @JsonIgnore fields, so JSON input cannot set them, and it narrows config
 * to NodeGroupConfigV2Post.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class NodeGroupV2Post extends NodeGroupV2 {

    @JsonIgnore
    private String id;

    @JsonIgnore
    private Integer membersCount;

    @JsonIgnore
    private Integer activeMembersCount;

    /**
     * profiles and templates are ignored in JSON as well, but this class declares no accessors for
     * them.
     */
    @JsonIgnore
    private Integer profiles;

    @JsonIgnore
    private Integer templates;

    @JsonIgnore
    private Boolean usedByXApp;

    private NodeGroupConfigV2Post config;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Integer getMembersCount() {
        return membersCount;
    }

    @Override
    public void setMembersCount(Integer membersCount) {
        this.membersCount = membersCount;
    }

    @Override
    public Integer getActiveMembersCount() {
        return activeMembersCount;
    }

    @Override
    public void setActiveMembersCount(Integer activeMembersCount) {
        this.activeMembersCount = activeMembersCount;
    }

    @Override
    public Boolean getUsedByXApp() {
        return usedByXApp;
    }

    @Override
    public void setUsedByXApp(Boolean usedByXApp) {
        this.usedByXApp = usedByXApp;
    }

    /**
     * A covariant override that returns the narrower config type; convertToNodeGroup reads this
     * value and then sets it to null before copying the remaining properties.
     */
    @Override
    public NodeGroupConfigV2Post getConfig() {
        return config;
    }

    /**
     * Takes NodeGroupConfigV2Post, so it overloads the parent's setConfig rather than overriding
     * it; a call that resolves to the parent's method would store config in the parent's field,
     * which getConfig here does not read.
     */
    public void setConfig(NodeGroupConfigV2Post config) {
        this.config = config;
    }

}
