/*
 * Request-body variant of NodeConfigV2 that redeclares several fields and overrides their
 * accessors, so reads and writes go to this class's private fields rather than the parent's. It
 * marks id, uuid, idProxy and services with @JsonIgnore, so Jackson leaves them out, while
 * startingDisplay stays bound to JSON.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.model.SettingsBase;

public class NodeConfigV2Post extends NodeConfigV2 {

    /**
     * Shadows the parent field of the same name; the overridden accessors use this copy, so the
     * parent's startingDisplay stays null on instances of this class.
     */
    private Integer startingDisplay;
    @JsonIgnore
    private SettingsBase.Service[] services;

    @JsonIgnore
    private String id;
    @JsonIgnore
    private String uuid;
    @JsonIgnore
    private String idProxy;

    @Override
    public Integer getStartingDisplay() {
        return startingDisplay;
    }

    @Override
    public void setStartingDisplay(Integer startingDisplay) {
        this.startingDisplay = startingDisplay;
    }

    @Override
    public SettingsBase.Service[] getServices() {
        return services;
    }

    @Override
    public void setServices(SettingsBase.Service[] services) {
        this.services = services;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getIdProxy() {
        return idProxy;
    }

    @Override
    public void setIdProxy(String idProxy) {
        this.idProxy = idProxy;
    }

}
