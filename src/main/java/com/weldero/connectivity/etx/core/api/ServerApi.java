package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ClusterServer;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ServerSettings;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Server-side services the core reaches through ServerFactory.
 */
public abstract class ServerApi {

    public abstract String getBaseURL(String servletPath, CoreConstants.SCHEME preferred);

    public abstract String getSiteBaseURL(String servletPath, CoreConstants.SCHEME preferred);

    public abstract ServerSettings getServerSettings();

    public abstract boolean isEulaAccepted();

    public abstract ArrayList<ClusterServer> getClusterServers();

    /**
     * Deletes the screenshot folders of all sessions but the given ones.
     */
    public abstract void cleanScreenshots(HashSet<String> exceptFolders);

    public abstract RESTClientApi initRESTClient();
}
