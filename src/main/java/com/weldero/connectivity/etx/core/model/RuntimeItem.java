/*
 * Plain bean for one runtime package row, whose getters and setters store and return values with
 * no checks; anything else it carries is inherited from Entity.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * A runtime package as stored in the packages table: id, version, target (client or proxy) and
 * the hash and name of its XML manifest.
 */
public class RuntimeItem extends Entity {

    private static final long serialVersionUID = 1L;

    private String packageId;
    private String version;
    /**
     * Boxed, so it reads as null until setTarget is called; setTarget takes a primitive int, so
     * once set it cannot be put back to null through this class.
     */
    private Integer target;
    private String proxyApiLevel;
    private String xmlFilename;
    private String xmlFileHash;
    /**
     * Defaults to false, so a new item reads as disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public String getProxyApiLevel() {
        return proxyApiLevel;
    }

    public void setProxyApiLevel(String proxyApiLevel) {
        this.proxyApiLevel = proxyApiLevel;
    }

    public String getXmlFilename() {
        return xmlFilename;
    }

    public void setXmlFilename(String xmlFilename) {
        this.xmlFilename = xmlFilename;
    }

    public String getXmlFileHash() {
        return xmlFileHash;
    }

    public void setXmlFileHash(String xmlFileHash) {
        this.xmlFileHash = xmlFileHash;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
