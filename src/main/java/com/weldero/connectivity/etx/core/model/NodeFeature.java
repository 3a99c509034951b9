package com.weldero.connectivity.etx.core.model;

/**
 * State of an optional node role (authenticator, proxy). The code is the stored and REST form:
 * "1" enabled, "0" disabled, "-" not available on the node.
 */
public enum NodeFeature {
    Enabled("1"),
    Disabled("0"),
    NotAvailable("-");

    private final String code;

    NodeFeature(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null or an unknown code gives NotAvailable, which callers treat as "leave unchanged".
     */
    public static NodeFeature parse(String code) {
        for (NodeFeature f : values()) {
            if (f.code.equals(code)) {
                return f;
            }
        }
        return NotAvailable;
    }
}
