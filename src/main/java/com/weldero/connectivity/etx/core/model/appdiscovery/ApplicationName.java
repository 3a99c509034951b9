package com.weldero.connectivity.etx.core.model.appdiscovery;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.PlatformType;

import java.io.Serializable;

/**
 * The name of a published application on a platform, and whether node applications found
 * later with that name are added to it automatically.
 */
public class ApplicationName implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID applicationId;
    private String appName;
    private PlatformType platform;
    private boolean autoNewHosts;

    public ETXID getApplicationId() {
        return applicationId;
    }

    public String getAppName() {
        return appName;
    }

    public PlatformType getPlatform() {
        return platform;
    }

    public boolean isAutoNewHosts() {
        return autoNewHosts;
    }
}
