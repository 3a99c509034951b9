/*
 * A mutable bean for one runtime entry in the administrator list, filled through setters, with
 * each getter returning its field unchanged. Field names keep their underscores, and the accessors
 * follow them except for isdefault and deleted, which are read through isDefault and getDeleted.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * A runtime as listed to administrators: version, client and proxy packages with their
 * platforms, and its enabled, default and deleted flags.
 */
public class RuntimeGuiItem extends Entity {

    private static final long serialVersionUID = 1L;

    private String runtime_version;
    /**
     * A new item starts enabled. Only disable or setEnabled(false) turn it off, and only
     * setEnabled(true) turns it back on.
     */
    private boolean enabled = true;
    /**
     * Defaults to false, like deleted, so a new item is neither the default nor deleted.
     */
    private boolean isdefault;
    private boolean deleted;
    private String client_package_id;
    private String client_platform;
    private String proxy_package_id;
    private String proxy_platform;
    /**
     * The Date is stored and returned as the same object, not a copy.
     */
    private Date installdate;
    private String type;
    private String description;
    /**
     * Held as a String rather than a number, so comparing levels needs parsing by the caller.
     */
    private String proxyAPILevel;

    /**
     * Has the same effect as setEnabled(false); there is no matching enable method.
     */
    public void disable() {
        enabled = false;
    }

    public String getRuntime_version() {
        return runtime_version;
    }

    public void setRuntime_version(String runtime_version) {
        this.runtime_version = runtime_version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefault() {
        return isdefault;
    }

    public void setDefault(boolean isdefault) {
        this.isdefault = isdefault;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getClient_package_id() {
        return client_package_id;
    }

    public void setClient_package_id(String client_package_id) {
        this.client_package_id = client_package_id;
    }

    public String getClient_platform() {
        return client_platform;
    }

    public void setClient_platform(String client_platform) {
        this.client_platform = client_platform;
    }

    public String getProxy_package_id() {
        return proxy_package_id;
    }

    public void setProxy_package_id(String proxy_package_id) {
        this.proxy_package_id = proxy_package_id;
    }

    public String getProxy_platform() {
        return proxy_platform;
    }

    public void setProxy_platform(String proxy_platform) {
        this.proxy_platform = proxy_platform;
    }

    public Date getInstalldate() {
        return installdate;
    }

    public void setInstalldate(Date installdate) {
        this.installdate = installdate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProxyAPILevel() {
        return proxyAPILevel;
    }

    public void setProxyAPILevel(String proxyAPILevel) {
        this.proxyAPILevel = proxyAPILevel;
    }
}
