package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.RuntimeData;

/**
 * interface definition for server installation related methods.
 */
public interface CoreInstallApi {

    /**
     * The package is identified by application name, label and platform.
     */
    void deleteRuntimePackage(String appName, String label, String platform);

    void insertRuntimePackage(RuntimeData entry);
}
