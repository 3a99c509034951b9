/*
 * Like HostLicenseV2, except that only the consumer id is marked @JsonIgnore, so this class does
 * not exclude the consumer version.
 */
package com.weldero.connectivity.etx.rest.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.model.ETXID;

import io.swagger.annotations.ApiModelProperty;

public class HostLicenseV3 extends HostLicense {

	@ApiModelProperty(example="12345678-1234-5678-1234-567812345678" )
    private String siteId;
    @JsonIgnore
    private ETXID licenseConsumerId;
}
