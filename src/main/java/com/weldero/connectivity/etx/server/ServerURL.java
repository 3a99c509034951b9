package com.weldero.connectivity.etx.server;

import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ServerSettings;

import java.util.ArrayList;

/**
 * Base URLs of this server's web app ("/etx") from the connector settings. The servlet path
 * "/admin" uses the server manager (admin) connectors, any other path the dashboard ones.
 */
public final class ServerURL {

    private static final String CONTEXT = "/etx";

    private ServerURL() {
    }

    /** The URL on this host; see getBaseURL(String, ServerSettings, String, SCHEME). */
    public static String getBaseURL(ServerSettings settings, String servletPath, CoreConstants.SCHEME preferred) {
        return getBaseURL(ServerMain.getInstance().getServerHostnameFQDN(), settings, servletPath, preferred);
    }

    /**
     * e.g. "https://host:8444/etx/admin". The preferred scheme is used when its connector is
     * enabled, else the other one; "any" prefers https. "/" and "" give the context alone. A
     * connector bound to a specific address (with bindAddresses) is reached on that address.
     */
    public static String getBaseURL(String serverName, ServerSettings settings, String servletPath,
            CoreConstants.SCHEME preferred) {
        boolean admin = "/admin".equalsIgnoreCase(servletPath);
        boolean httpsEnabled = admin ? settings.isAdminHttpsEnable() : settings.isDashboardHttpsEnable();
        boolean httpEnabled = admin ? settings.isAdminHttpEnable() : settings.isDashboardHttpEnable();
        boolean https = preferred == CoreConstants.SCHEME.http ? !httpEnabled && httpsEnabled : httpsEnabled || !httpEnabled;
        return url(serverName, settings, admin, https, servletPath);
    }

    /** The server manager URLs of the enabled admin connectors, https first. */
    public static ArrayList<String> getBaseURLAdminList(ServerSettings settings) {
        ArrayList<String> urls = new ArrayList<>();
        String host = ServerMain.getInstance().getServerHostnameFQDN();
        if (settings.isAdminHttpsEnable()) {
            urls.add(url(host, settings, true, true, "/admin"));
        }
        if (settings.isAdminHttpEnable()) {
            urls.add(url(host, settings, true, false, "/admin"));
        }
        return urls;
    }

    private static String url(String serverName, ServerSettings settings, boolean admin, boolean https, String servletPath) {
        int port;
        String bindAddr;
        if (admin) {
            port = https ? settings.getAdminHttpsPort() : settings.getAdminHttpPort();
            bindAddr = https ? settings.getAdminHttpsBindAddr() : settings.getAdminHttpBindAddr();
        } else {
            port = https ? settings.getDashboardHttpsPort() : settings.getDashboardHttpPort();
            bindAddr = https ? settings.getDashboardHttpsBindAddr() : settings.getDashboardHttpBindAddr();
        }
        String host = settings.isBindAddresses() && bindAddr != null && !bindAddr.trim().matches("|0\\.0\\.0\\.0|::")
                ? bindAddr.trim() : serverName;
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        String path = servletPath == null || servletPath.equals("/") ? "" : servletPath;
        return (https ? "https" : "http") + "://" + host + ":" + port + CONTEXT + path;
    }
}
