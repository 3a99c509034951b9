package com.weldero.connectivity.etx.core.model;

/**
 * Settings of one node group, stored as key/value rows of the group, with its undocumented flags.
 * Unset values fall back to the site settings.
 */
public class NodeGroupConfig extends ExtendedSettings {

    private static final long serialVersionUID = 1L;

    @PropertyMapOp
    private LoadBalancingTypes loadBalancing;
    /**
     * Most sessions the group's nodes may run together.
     */
    @PropertyMapOp
    private Integer limitSessionsPerUserNum;

    public LoadBalancingTypes getLoadBalancing() {
        return loadBalancing;
    }

    public void setLoadBalancing(LoadBalancingTypes loadBalancing) {
        this.loadBalancing = loadBalancing;
    }

    public Integer getLimitSessionsPerUserNum() {
        return limitSessionsPerUserNum;
    }

    public void setLimitSessionsPerUserNum(Integer limitSessionsPerUserNum) {
        this.limitSessionsPerUserNum = limitSessionsPerUserNum;
    }
}
