/*
 * Describes one application seen on a node, through plain field accessors plus value equality over
 * six fields. The node, names, path, arguments and working directory are writable here, while
 * parameters, platform and enabled have getters only in this class. equals and hashCode use the
 * same six values, so instances can serve as keys in hash-based sets and maps as long as those
 * fields are not changed after insertion.
 */
package com.weldero.connectivity.etx.core.model.appdiscovery;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Entity;
import com.weldero.connectivity.etx.core.model.PlatformType;

import java.util.Objects;

/**
 * An application found on a node by an application scan. When read for a published application,
 * parameters and enabled come from its target. Equality covers id, node, name, path, arguments
 * and working directory, so a stored row (id cleared) matches a freshly scanned one.
 */
public class NodeApplication extends Entity {

    private static final long serialVersionUID = 1L;

    private ETXID nodeId;
    private String appName;
    private String displayName;
    private String path;
    private String arguments;
    private String workDir;
    /**
     * No setter in this class writes parameters, platform or enabled, so on an object built
     * through these setters they stay null, null and false.
     */
    private String parameters;
    private PlatformType platform;
    private boolean enabled;

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    public String getParameters() {
        return parameters;
    }

    public PlatformType getPlatform() {
        return platform;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeApplication)) {
            return false;
        }
        NodeApplication a = (NodeApplication) o;
        // Display name, parameters, platform and enabled are left out, so two entries that differ
        // only in those, such as the same path and arguments under a new display name, are equal;
        // Objects.equals makes two null fields match.
        return Objects.equals(getId(), a.getId()) && Objects.equals(nodeId, a.nodeId)
                && Objects.equals(appName, a.appName) && Objects.equals(path, a.path)
                && Objects.equals(arguments, a.arguments) && Objects.equals(workDir, a.workDir);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects always get equal hash codes.
        return Objects.hash(getId(), nodeId, appName, path, arguments, workDir);
    }
}
