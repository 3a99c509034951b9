/*
 * Serializable description of the server's operating system name, its architecture and a Windows
 * flag, all set through the setters.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The operating system and architecture the server runs on.
 */
public class CorePlatform implements Serializable {

    private static final long serialVersionUID = 1L;

    private String osName;
    private String osArch;
    /**
     * Stored on its own rather than worked out from osName, so a caller has to set it to agree
     * with osName.
     */
    private boolean windows;

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public boolean isWindows() {
        return windows;
    }

    public void setWindows(boolean windows) {
        this.windows = windows;
    }
}
