package com.weldero.connectivity.etx.core.model.attributes;

/**
 * Startup modes, named as stored in the Mode attribute.
 */
public enum Mode {
    passive, query, broadcast, application, windowsdesktop, windowsdirect, windowsapp("application");

    private final String actual;

    Mode() {
        this.actual = name();
    }

    Mode(String actual) {
        this.actual = actual;
    }

    /**
     * The mode the proxy runs: a published Windows application starts like a published
     * application.
     */
    public String getActual() {
        return actual;
    }
}
