/*
 * Serializable bean describing one platform's zip of a runtime package; fields are set and read
 * through plain accessors with no validation or derived values.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A zip package of a runtime, one per platform, with its hash and optionally its bytes.
 */
public class RuntimePackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String packageId;
    private String packagename;
    private String platform;
    private String zippackage;
    private String ziphash;
    /**
     * May stay null when only the name and hash are needed; the getter and setter hand out and
     * keep the same array reference, so a caller that changes the array changes this package too.
     */
    private byte[] zip_filedata;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getZippackage() {
        return zippackage;
    }

    public void setZippackage(String zippackage) {
        this.zippackage = zippackage;
    }

    public String getZiphash() {
        return ziphash;
    }

    public void setZiphash(String ziphash) {
        this.ziphash = ziphash;
    }

    public byte[] getZip_filedata() {
        return zip_filedata;
    }

    public void setZip_filedata(byte[] zip_filedata) {
        this.zip_filedata = zip_filedata;
    }
}
