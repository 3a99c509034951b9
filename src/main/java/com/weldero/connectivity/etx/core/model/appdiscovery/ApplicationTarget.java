/*
 * Holds one link between a published application and a node application, with the link's own
 * parameter string and enabled flag; it is filled only through setters, since the class has no
 * getters.
 */
package com.weldero.connectivity.etx.core.model.appdiscovery;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.Serializable;

/**
 * Links a published application to a node application that serves it.
 */
public class ApplicationTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID applicationId;
    private ETXID nodeApplicationId;
    private String parameters;
    /**
     * A primitive flag, so a target whose setter is never called starts disabled.
     */
    private boolean enabled;

    public void setApplicationId(ETXID applicationId) {
        this.applicationId = applicationId;
    }

    public void setNodeApplicationId(ETXID nodeApplicationId) {
        this.nodeApplicationId = nodeApplicationId;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
