/*
 * REST form of a HostLicense that gives siteId a Swagger example value and marks the consumer id
 * and consumer version @JsonIgnore. It declares no accessors of its own.
 */
package com.weldero.connectivity.etx.rest.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.model.ETXID;

import io.swagger.annotations.ApiModelProperty;

public class HostLicenseV2 extends HostLicense {

	@ApiModelProperty(example="12345678-1234-5678-1234-567812345678" )
    private String siteId;
    @JsonIgnore
    private ETXID licenseConsumerId;
    @JsonIgnore
    private String licenseConsumerVersion;
}
