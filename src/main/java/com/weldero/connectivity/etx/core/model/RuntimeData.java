/*
 * Holds the columns of one runtime package row as fixed values, all passed through a single
 * constructor and read only through getters. No argument is checked or defaulted, so each getter
 * returns exactly what was given, including null. apiLevel is a Long rather than a primitive, so
 * it may be null too.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the runtime packages table as written when a runtime is imported: the list entry
 * ("gui-" + version), an XML manifest or a zip package.
 */
public class RuntimeData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are final and there are no setters, so changing any value means building a new
     * instance.
     */
    private final String name;
    private final String appName;
    private final String version;
    private final String flags;
    private final String packageId;
    private final String label;
    private final String clientPlatform;
    private final String proxyPlatform;
    private final String hash;
    private final String hashType;
    private final String pkType;
    private final String description;
    private final Long apiLevel;
    private final Date created;

    /**
     * The arguments are positional and most are Strings, so swapping two of them, such as
     * clientPlatform and proxyPlatform, still compiles and goes unnoticed. The parameters follow
     * the order of the fields.
     */
    public RuntimeData(String name, String appName, String version, String flags, String packageId, String label,
            String clientPlatform, String proxyPlatform, String hash, String hashType, String pkType,
            String description, Long apiLevel, Date created) {
        this.name = name;
        this.appName = appName;
        this.version = version;
        this.flags = flags;
        this.packageId = packageId;
        this.label = label;
        this.clientPlatform = clientPlatform;
        this.proxyPlatform = proxyPlatform;
        this.hash = hash;
        this.hashType = hashType;
        this.pkType = pkType;
        this.description = description;
        this.apiLevel = apiLevel;
        this.created = created;
    }

    public String getName() {
        return name;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersion() {
        return version;
    }

    public String getFlags() {
        return flags;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getLabel() {
        return label;
    }

    public String getClientPlatform() {
        return clientPlatform;
    }

    public String getProxyPlatform() {
        return proxyPlatform;
    }

    public String getHash() {
        return hash;
    }

    public String getHashType() {
        return hashType;
    }

    public String getPkType() {
        return pkType;
    }

    public String getDescription() {
        return description;
    }

    public Long getApiLevel() {
        return apiLevel;
    }

    /**
     * Returns the same Date object that was passed in, so changing that object changes this row's
     * created time.
     */
    public Date getCreated() {
        return created;
    }
}
