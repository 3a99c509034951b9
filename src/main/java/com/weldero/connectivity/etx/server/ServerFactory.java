package com.weldero.connectivity.etx.server;

import com.weldero.connectivity.etx.core.api.ServerApi;

/**
 * Holds the server services the core uses, registered at start-up.
 */
public final class ServerFactory {

    private static volatile ServerApi instance;

    private ServerFactory() {
    }

    public static ServerApi getInstance() {
        return instance;
    }

    public static void setInstance(ServerApi serverApi) {
        instance = serverApi;
    }
}
