package com.weldero.connectivity.etx.core.model;

/**
 * The operating system family a profile targets or a node runs.
 */
public enum PlatformType {
    Any, Linux, Unix, Windows;

    /** A profile's target platform by name, ignoring case; Any when empty or unknown. */
    public static PlatformType parse(String value) {
        if (value != null) {
            for (PlatformType t : values()) {
                if (t.name().equalsIgnoreCase(value.trim())) {
                    return t;
                }
            }
        }
        return Any;
    }

    /**
     * A node's platform name such as "windows-x64" or "linux-aarch64": Windows, Linux, any other
     * name Unix, and Any when empty.
     */
    public static PlatformType parseNodeValue(String platform) {
        if (platform == null || platform.trim().isEmpty()) {
            return Any;
        }
        String p = platform.trim().toLowerCase();
        if (p.startsWith("win")) {
            return Windows;
        }
        return p.startsWith("linux") ? Linux : Unix;
    }
}
