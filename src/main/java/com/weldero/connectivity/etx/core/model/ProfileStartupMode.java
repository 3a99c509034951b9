/*
 * Each constant carries two fixed strings, a lowercase value and a display label. Neither is
 * derived from the constant's name: WindowsApp holds "windowsapp", so renaming a constant changes
 * neither string.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * Startup modes as offered to REST clients: the stored Mode value and its display name.
 */
public enum ProfileStartupMode {
    Passive("passive", "Custom startup"),
    Broadcast("broadcast", "XDMCP Broadcast"),
    Query("query", "XDMCP Query"),
    Windowsdesktop("windowsdesktop", "Windows Desktop - RDP"),
    Windowsdirect("windowsdirect", "Windows Desktop - Direct"),
    Application("application", "Published application"),
    WindowsApp("windowsapp", "Published Windows application");

    private final String value;
    private final String displayValue;

    ProfileStartupMode(String value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
