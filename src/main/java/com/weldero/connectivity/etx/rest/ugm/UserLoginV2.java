package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

/**
 * Extended @{@link UserV2} object used for user log in.
 */
public class UserLoginV2 extends UserV2 {

    /**
     * The name of the session id.
     */
    @JsonProperty("ETX_SESSIONID_NAME")
    @ApiModelProperty(name = "ETX_SESSIONID_NAME")
    private String ETX_SESSIONID_NAME;

    public void setETX_SESSIONID_NAME(String ETX_SESSIONID_NAME) {
        this.ETX_SESSIONID_NAME = ETX_SESSIONID_NAME;
    }

}
