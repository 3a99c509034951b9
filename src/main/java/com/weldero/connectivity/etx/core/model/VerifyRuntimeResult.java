/*
 * Gathers what a check of one runtime folder found. That is the runtime described by item, the
 * folder's parent path and version folder name, the two declared XML hashes, and the check's
 * TaskResult.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * Outcome of checking a runtime folder: the runtime read from its runtime.properties, where the
 * folder lies, the manifest hashes it declares, and the check result.
 */
public class VerifyRuntimeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * item and result start as fresh objects, so they can be filled or queried without a null
     * check. The path and hash fields stay null until set.
     */
    private RuntimeGuiItem item = new RuntimeGuiItem();
    private String parentPath;
    private String versionFolder;
    private String clientXmlHash;
    private String proxyXmlHash;
    private TaskResult result = new TaskResult();

    public RuntimeGuiItem getItem() {
        return item;
    }

    public void setItem(RuntimeGuiItem item) {
        this.item = item;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getVersionFolder() {
        return versionFolder;
    }

    public void setVersionFolder(String versionFolder) {
        this.versionFolder = versionFolder;
    }

    public String getClientXmlHash() {
        return clientXmlHash;
    }

    public void setClientXmlHash(String clientXmlHash) {
        this.clientXmlHash = clientXmlHash;
    }

    public String getProxyXmlHash() {
        return proxyXmlHash;
    }

    public void setProxyXmlHash(String proxyXmlHash) {
        this.proxyXmlHash = proxyXmlHash;
    }

    public TaskResult getResult() {
        return result;
    }

    public void setResult(TaskResult result) {
        this.result = result;
    }
}
