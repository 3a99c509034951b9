/*
 * Settings bean for the web connectors, access log, datastore, heap, logging and maintenance. Its
 * field defaults apply until stored values are set, and each stored field carries PropertyMapOp.
 * Beyond the accessors, javaHeapSizeSettingInvalid parses a heap size string, and
 * portsSettingsInvalid looks for bad or clashing ports among the enabled connectors.
 * isRestartServer, using anyPortChanged, compares two instances to decide whether the connectors
 * must restart. The checks return a message instead of throwing, so null means the value passed.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The settings of data/conf/server.properties: the four web connectors (dashboard and admin, HTTP
 * and HTTPS), the access log, the datastore process, the Java heap (in MB), logging, the EULA and
 * maintenance mode.
 */
public class ServerSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Message key of the refusal to change ports on a cluster member. */
    public static final String I18N_INVALID_PORT_CLUSTER_CONFIGURED = "invalidPortClusterConfigured";

    /** The smallest heap the server starts with, in MB. */
    private static final int MIN_HEAP_MB = 512;

    /**
     * Connector defaults are dashboard on 8080 and 8443 and admin on 8081 and 8444, all four
     * enabled, so a fresh instance passes portsSettingsInvalid with four distinct ports.
     */
    @PropertyMapOp
    private boolean dashboardHttpEnable = true;
    @PropertyMapOp
    private int dashboardHttpPort = 8080;
    /**
     * An empty bind address counts as equal to null in isRestartServer, through same; the same
     * holds for the other three addresses and the cipher list.
     */
    @PropertyMapOp
    private String dashboardHttpBindAddr = "";
    @PropertyMapOp
    private boolean dashboardHttpsEnable = true;
    @PropertyMapOp
    private int dashboardHttpsPort = 8443;
    @PropertyMapOp
    private String dashboardHttpsBindAddr = "";
    @PropertyMapOp
    private boolean adminHttpEnable = true;
    @PropertyMapOp
    private int adminHttpPort = 8081;
    @PropertyMapOp
    private String adminHttpBindAddr = "";
    @PropertyMapOp
    private boolean adminHttpsEnable = true;
    @PropertyMapOp
    private int adminHttpsPort = 8444;
    @PropertyMapOp
    private String adminHttpsBindAddr = "";
    @PropertyMapOp
    private boolean bindAddresses;
    @PropertyMapOp
    private String httpsCipherSuites = "";
    @PropertyMapOp
    private boolean accessLogEnable;
    @PropertyMapOp
    private boolean accessLogCompress;
    @PropertyMapOp
    private String accessLogFormat = "";
    /**
     * Default of 30 days; no range is checked here.
     */
    @PropertyMapOp
    private int accessLogRetainDays = 30;
    /**
     * Datastore defaults are 8 worker processes, shared memory 128 and work memory 4; no unit or
     * range is checked here.
     */
    @PropertyMapOp
    private int etxdbMaxWorkerProcess = 8;
    @PropertyMapOp
    private int etxdbShmSize = 128;
    @PropertyMapOp
    private int etxdbWorkMemory = 4;
    /**
     * Kept as text so it can carry an m or g suffix; javaHeapSizeSettingInvalid checks it and
     * reads a bare number as MB.
     */
    @PropertyMapOp
    private String maxJavaHeapSize = "2048";
    @PropertyMapOp
    private String logLevel = "INFO";
    @PropertyMapOp
    private String logFilter = "";
    @PropertyMapOp
    private boolean eulaAccepted;
    @PropertyMapOp
    private boolean maintenanceMode;
    @PropertyMapOp
    private String maintenanceModeMessage = "";

    /**
     * Why a heap size ("2048", "2048m" or "2g") cannot be used, or null when it can.
     */
    public static String javaHeapSizeSettingInvalid(String value) {
        // After trimming, the regex takes digits with an optional m or g in either case, so null,
        // blank, negative, decimal or '2gb' are refused here; the message quotes the input
        // untrimmed.
        if (value == null || !value.trim().matches("(?i)\\d+[mg]?")) {
            return "Invalid Java heap size '" + value + "': expected a size in MB such as 2048, or 2g.";
        }
        // Lower-casing lets the suffix tests below match 'G' and 'M' as well.
        String v = value.trim().toLowerCase();
        long mb;
        try {
            // For example, '2g' gives 2 * 1024 = 2048 MB, while '2048m' and '2048' both give 2048
            // MB.
            mb = v.endsWith("g") ? Long.parseLong(v.substring(0, v.length() - 1)) * 1024
                    : Long.parseLong(v.endsWith("m") ? v.substring(0, v.length() - 1) : v);
        } catch (NumberFormatException e) {
            // The regex has already passed only digits, so this catches digit strings beyond the
            // range of a long, such as twenty nines.
            return "Invalid Java heap size '" + value + "'.";
        }
        // Under 512 MB is refused: '256m' and '0' get the minimum message, while '512' and '1g'
        // return null.
        return mb < MIN_HEAP_MB ? "Java heap size " + value + " is below the minimum of " + MIN_HEAP_MB + " MB." : null;
    }

    /** Whether other differs in a connector setting, so the connectors must restart. */
    public boolean isRestartServer(ServerSettings other) {
        // Only ports and connector settings count; access log, datastore, heap, logging, EULA and
        // maintenance fields do not, so a change to those alone returns false. Addresses and the
        // cipher list go through same, so null against an empty string is not a change. other must
        // not be null.
        return anyPortChanged(other)
                || dashboardHttpEnable != other.dashboardHttpEnable || dashboardHttpsEnable != other.dashboardHttpsEnable
                || adminHttpEnable != other.adminHttpEnable || adminHttpsEnable != other.adminHttpsEnable
                || bindAddresses != other.bindAddresses
                || !same(dashboardHttpBindAddr, other.dashboardHttpBindAddr) || !same(dashboardHttpsBindAddr, other.dashboardHttpsBindAddr)
                || !same(adminHttpBindAddr, other.adminHttpBindAddr) || !same(adminHttpsBindAddr, other.adminHttpsBindAddr)
                || !same(httpsCipherSuites, other.httpsCipherSuites);
    }

    public boolean anyPortChanged(ServerSettings other) {
        // Compares the four port numbers whether or not each connector is enabled, so a changed
        // port on a disabled connector still returns true.
        return dashboardHttpPort != other.dashboardHttpPort || dashboardHttpsPort != other.dashboardHttpsPort
                || adminHttpPort != other.adminHttpPort || adminHttpsPort != other.adminHttpsPort;
    }

    /** Why the enabled connectors cannot start (a port out of range or used twice), or null. */
    public String portsSettingsInvalid() {
        // Only ports of enabled connectors go into the set, so a disabled connector may share a
        // port with any other without error.
        Set<Integer> used = new HashSet<>();
        int[] ports = {dashboardHttpPort, dashboardHttpsPort, adminHttpPort, adminHttpsPort};
        boolean[] enabled = {dashboardHttpEnable, dashboardHttpsEnable, adminHttpEnable, adminHttpsEnable};
        for (int i = 0; i < ports.length; i++) {
            if (!enabled[i]) {
                continue;
            }
            // Checked before the duplicate test, so a port of 0 is reported as invalid even when
            // it appears twice.
            if (ports[i] < 1 || ports[i] > 65535) {
                return "Invalid port " + ports[i] + ".";
            }
            // add returns false for a port already in the set. Example: dashboard HTTPS and admin
            // HTTP both enabled on 8443 give 'Port 8443 is used by more than one connector.' The
            // first problem in the order dashboard HTTP, dashboard HTTPS, admin HTTP, admin HTTPS
            // is the one returned.
            if (!used.add(ports[i])) {
                return "Port " + ports[i] + " is used by more than one connector.";
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        // Null and empty count as equal; otherwise the comparison is case-sensitive with no
        // trimming, so ' x' differs from 'x'.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    public boolean isDashboardHttpEnable() {
        return dashboardHttpEnable;
    }

    public void setDashboardHttpEnable(boolean dashboardHttpEnable) {
        this.dashboardHttpEnable = dashboardHttpEnable;
    }

    public int getDashboardHttpPort() {
        return dashboardHttpPort;
    }

    public void setDashboardHttpPort(int dashboardHttpPort) {
        this.dashboardHttpPort = dashboardHttpPort;
    }

    public String getDashboardHttpBindAddr() {
        return dashboardHttpBindAddr;
    }

    public void setDashboardHttpBindAddr(String dashboardHttpBindAddr) {
        this.dashboardHttpBindAddr = dashboardHttpBindAddr;
    }

    public boolean isDashboardHttpsEnable() {
        return dashboardHttpsEnable;
    }

    public void setDashboardHttpsEnable(boolean dashboardHttpsEnable) {
        this.dashboardHttpsEnable = dashboardHttpsEnable;
    }

    public int getDashboardHttpsPort() {
        return dashboardHttpsPort;
    }

    public void setDashboardHttpsPort(int dashboardHttpsPort) {
        this.dashboardHttpsPort = dashboardHttpsPort;
    }

    public String getDashboardHttpsBindAddr() {
        return dashboardHttpsBindAddr;
    }

    public void setDashboardHttpsBindAddr(String dashboardHttpsBindAddr) {
        this.dashboardHttpsBindAddr = dashboardHttpsBindAddr;
    }

    public boolean isAdminHttpEnable() {
        return adminHttpEnable;
    }

    public void setAdminHttpEnable(boolean adminHttpEnable) {
        this.adminHttpEnable = adminHttpEnable;
    }

    public int getAdminHttpPort() {
        return adminHttpPort;
    }

    public void setAdminHttpPort(int adminHttpPort) {
        this.adminHttpPort = adminHttpPort;
    }

    public String getAdminHttpBindAddr() {
        return adminHttpBindAddr;
    }

    public void setAdminHttpBindAddr(String adminHttpBindAddr) {
        this.adminHttpBindAddr = adminHttpBindAddr;
    }

    public boolean isAdminHttpsEnable() {
        return adminHttpsEnable;
    }

    public void setAdminHttpsEnable(boolean adminHttpsEnable) {
        this.adminHttpsEnable = adminHttpsEnable;
    }

    public int getAdminHttpsPort() {
        return adminHttpsPort;
    }

    public void setAdminHttpsPort(int adminHttpsPort) {
        this.adminHttpsPort = adminHttpsPort;
    }

    public String getAdminHttpsBindAddr() {
        return adminHttpsBindAddr;
    }

    public void setAdminHttpsBindAddr(String adminHttpsBindAddr) {
        this.adminHttpsBindAddr = adminHttpsBindAddr;
    }

    public boolean isBindAddresses() {
        return bindAddresses;
    }

    public void setBindAddresses(boolean bindAddresses) {
        this.bindAddresses = bindAddresses;
    }

    public String getHttpsCipherSuites() {
        return httpsCipherSuites;
    }

    public void setHttpsCipherSuites(String httpsCipherSuites) {
        this.httpsCipherSuites = httpsCipherSuites;
    }

    public boolean isAccessLogEnable() {
        return accessLogEnable;
    }

    public void setAccessLogEnable(boolean accessLogEnable) {
        this.accessLogEnable = accessLogEnable;
    }

    public boolean isAccessLogCompress() {
        return accessLogCompress;
    }

    public void setAccessLogCompress(boolean accessLogCompress) {
        this.accessLogCompress = accessLogCompress;
    }

    public String getAccessLogFormat() {
        return accessLogFormat;
    }

    public void setAccessLogFormat(String accessLogFormat) {
        this.accessLogFormat = accessLogFormat;
    }

    public int getAccessLogRetainDays() {
        return accessLogRetainDays;
    }

    public void setAccessLogRetainDays(int accessLogRetainDays) {
        this.accessLogRetainDays = accessLogRetainDays;
    }

    public int getEtxdbMaxWorkerProcess() {
        return etxdbMaxWorkerProcess;
    }

    public void setEtxdbMaxWorkerProcess(int etxdbMaxWorkerProcess) {
        this.etxdbMaxWorkerProcess = etxdbMaxWorkerProcess;
    }

    public int getEtxdbShmSize() {
        return etxdbShmSize;
    }

    public void setEtxdbShmSize(int etxdbShmSize) {
        this.etxdbShmSize = etxdbShmSize;
    }

    public int getEtxdbWorkMemory() {
        return etxdbWorkMemory;
    }

    public void setEtxdbWorkMemory(int etxdbWorkMemory) {
        this.etxdbWorkMemory = etxdbWorkMemory;
    }

    public String getMaxJavaHeapSize() {
        return maxJavaHeapSize;
    }

    public void setMaxJavaHeapSize(String maxJavaHeapSize) {
        this.maxJavaHeapSize = maxJavaHeapSize;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogFilter() {
        return logFilter;
    }

    public void setLogFilter(String logFilter) {
        this.logFilter = logFilter;
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(boolean maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public String getMaintenanceModeMessage() {
        return maintenanceModeMessage;
    }

    public void setMaintenanceModeMessage(String maintenanceModeMessage) {
        this.maintenanceModeMessage = maintenanceModeMessage;
    }
}
