/*
 * Carries a node group's configuration as a serializable JSON bean: its id, the undocFlags map, a
 * load-balancing type, a per-user session limit and the services array. NodeGroupsRestApi fills
 * one from a core NodeGroup's config when it builds responses.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.weldero.connectivity.etx.core.model.LoadBalancingTypes;
import com.weldero.connectivity.etx.core.model.SettingsBase;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NodeGroupConfigV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    /**
     * Starts empty, so getUndocFlags returns a map on a fresh instance; the request converters in
     * NodeGroupsRestApi pass a request's map through addUndocPrefix and store the result back.
     */
    private Map<String, String> undocFlags = new HashMap<String, String>();
    private LoadBalancingTypes loadBalancing;
    /**
     * In JSON and in Swagger the property is named maxSessionsPerUser, while the Java field and
     * accessors keep the name limitSessionsPerUserNum.
     */
    @JsonProperty("maxSessionsPerUser")
    @ApiModelProperty(name = "maxSessionsPerUser")
    private Integer limitSessionsPerUserNum;

    /**
     * Public, so it can be assigned directly as well as through setServices.
     */
    public SettingsBase.Service[] services;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getUndocFlags() {
        return undocFlags;
    }

    public void setUndocFlags(Map<String, String> undocFlags) {
        this.undocFlags = undocFlags;
    }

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

    public SettingsBase.Service[] getServices() {
        return services;
    }

    public void setServices(SettingsBase.Service[] services) {
        this.services = services;
    }

}
