package com.weldero.connectivity.etx.core.model.appdiscovery;

import com.weldero.connectivity.etx.core.model.Entity;
import com.weldero.connectivity.etx.core.model.PlatformType;

/**
 * A published application: a name offered to users, on one platform, served by the node
 * applications targeted for it.
 */
public class Application extends Entity {

    private static final long serialVersionUID = 1L;

    private String appName;
    private PlatformType platform;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public PlatformType getPlatform() {
        return platform;
    }

    public void setPlatform(PlatformType platform) {
        this.platform = platform;
    }
}
