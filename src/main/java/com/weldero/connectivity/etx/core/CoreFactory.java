package com.weldero.connectivity.etx.core;

import com.weldero.connectivity.etx.core.api.EtxApi;

/**
 * Holds the running core, registered by the EtxCore constructor.
 */
public class CoreFactory {

    private static volatile EtxCore core;

    public static EtxApi getInstance() {
        return core;
    }

    public static EtxCore getCore() {
        return core;
    }

    public static void setInstance(EtxCore instance) {
        core = instance;
    }
}
