/*
 * Request bean that Jackson fills from the POST body of a new API key. Both fields are raw
 * strings, and this class neither parses nor checks them.
 */
package com.weldero.connectivity.etx.rest.apikeys;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * POST body of an API key.
 */
public class ApiKeyV2Post implements Serializable {

    /**
     * Only the text is carried here; the documented expiry forms are not checked or parsed in this
     * class.
     */
    @ApiModelProperty(value = "never, 24 hours, 1 hour or a date as yyyy-MM-dd HH:mm:ss")
    private String expiry;

    @ApiModelProperty(allowableValues = "Single,Multiple")
    private String type;

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
