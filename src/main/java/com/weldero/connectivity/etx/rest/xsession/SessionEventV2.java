package com.weldero.connectivity.etx.rest.xsession;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Session state change sent by the session poll: STARTED, SUSPENDED, RESUMED or TERMINATED.
 */
public class SessionEventV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
