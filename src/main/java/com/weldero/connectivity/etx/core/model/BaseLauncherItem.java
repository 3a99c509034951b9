/*
 * Serializable holder of a launcher installer's name, platform and download URI, filled only
 * through its setters; nothing is checked or derived.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A launcher installer file offered for download on one platform.
 */
public class BaseLauncherItem implements Serializable {

    /**
     * Fixed stream version, so serialized copies stay readable across builds while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String platform;
    private String uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
