/*
 * Declares runtime-package management: listing available client and proxy runtimes and matching
 * one to a target version, reading and setting the default, enabling, disabling and removing
 * packages, serving their XML and zip data and hashes, clearing staging, and installing from an
 * upload.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.RuntimeItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Runtime packages: install, activation, default and staging.
 */
public interface RuntimeApi {

    List<String> getAvailClientRuntimeList();

    String getMatchingClientRuntimeList(String targetversion);

    List<String> getAvailProxyRuntimeList();

    String getMatchingProxyRuntimeList(String targetversion);

    String getDefaultRuntime();

    List<String> getActiveRuntimeVersionList();

    List<RuntimeGuiItem> getActiveRuntimeGUIList();

    boolean setDefaultRuntime(String runtime_version);

    int removeRuntime(String package_id);

    void enableRuntime(String package_id);

    void disableRuntime(String package_id);

    RuntimeItem getRuntimeItem(String package_id);

    RuntimeItem getDefaultRuntimeItem(int target);

    byte[] getXmlFileData(String XmlFilename);

    byte[] getZipFileData(String ZipPackagename);

    String getXmlHash(String XmlFilename);

    void cleanupAllRuntimeStaging();

    RuntimeGuiItem getRuntimePackageGUI(String target_version);

    List<String> getFileNamesByVersion(String runtime_version);

    /**
     * Takes the runtime as a String and wraps the outcome in a Result of RuntimeGuiItem;
     * uploadRuntime below reads a stream into a File and may throw IOException.
     */
    Result<RuntimeGuiItem> installRuntime(String runtime, Boolean makeDefault);

    File uploadRuntime(InputStream runtimeInput) throws IOException;
}
