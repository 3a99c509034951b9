/*
 * Response body for the V2 runtime endpoints: a serializable bean that the endpoints receive from
 * toRuntimeGuiItemV2 and hand to the response builders. Fields marked JsonIgnore (rttype and
 * tempStagePackageName) are kept for server-side use, but Jackson leaves them out of the JSON. The
 * flags are boxed Booleans, so each can be null, which is distinct from false.
 */
package com.weldero.connectivity.etx.rest.runtime;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/*Runtime response entity*/
public class RuntimeGuiItemV2 implements Serializable{
	
    private String runtime_version;
    private Boolean enabled;
    /**
     * Its accessors are named isDefault and setDefault, not after the field name.
     */
    private Boolean isdefault;
    private Boolean deleted;
    
    private String client_package_id;
    private String client_platform;
    private String proxy_package_id;
    private String proxy_platform;

    /**
     * The documentation example shows the install date as epoch milliseconds.
     */
    @ApiModelProperty(example="1636992723597")
    private Date installdate;    

    /**
     * Hidden from JSON output, but still settable and readable through its accessors.
     */
    @JsonIgnore
    private String rttype;
    
    private String description;

    /**
     * Hidden from JSON like rttype. Callers inside the server can still read and write it.
     */
    @JsonIgnore
    private String tempStagePackageName;
    private String proxyAPILevel;

    public String getRuntime_version() {
        return runtime_version;
    }

    public void setRuntime_version(String runtime_version) {
        this.runtime_version = runtime_version;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns a boxed Boolean, so callers must handle null before unboxing.
     */
    public Boolean isDefault() {
        return isdefault;
    }

    public void setDefault(Boolean isdefault) {
        this.isdefault = isdefault;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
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

	public String getRttype() {
		return rttype;
	}

	public void setRttype(String rttype) {
		this.rttype = rttype;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTempStagePackageName() {
		return tempStagePackageName;
	}

	public void setTempStagePackageName(String tempStagePackageName) {
		this.tempStagePackageName = tempStagePackageName;
	}

	public String getProxyAPILevel() {
		return proxyAPILevel;
	}

	public void setProxyAPILevel(String proxyAPILevel) {
		this.proxyAPILevel = proxyAPILevel;
	}

}
