/*
 * REST form of a HostLicense that marks its max dynamic count, site id, availability date,
 * consumer id and consumer version with @JsonIgnore. Each of these is held in a field declared
 * here, and the overriding accessors read and write only those fields. licenseConsumerVersion has
 * no accessor in this class.
 */
package com.weldero.connectivity.etx.rest.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.model.ETXID;

import java.util.Date;

public class HostLicenseV1 extends HostLicense {

    @JsonIgnore
    private int maxDynamic;
    @JsonIgnore
    private String siteId;
    @JsonIgnore
    private Date licenseAvailable;
    @JsonIgnore
    private ETXID licenseConsumerId;
    @JsonIgnore
    private String licenseConsumerVersion;

    /**
     * Overridden so the inherited getter and setter use the field declared here.
     */
    @Override
    public ETXID getLicenseConsumerId() {
        return licenseConsumerId;
    }

    @Override
    public void setLicenseConsumerId(ETXID licenseConsumerId) {
        this.licenseConsumerId = licenseConsumerId;
    }

    @Override
    public String getSiteId() {
        return siteId;
    }

    @Override
    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

	@Override
	public Date getLicenseAvailable() {
		return licenseAvailable;
	}

	@Override
	public void setLicenseAvailable(Date licenseAvailable) {
		this.licenseAvailable = licenseAvailable;
	}

	@Override
	public int getMaxDynamic() {
		return maxDynamic;
	}

	@Override
	public void setMaxDynamic(int maxDynamic) {
		this.maxDynamic = maxDynamic;
	}

    
}
