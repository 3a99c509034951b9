/*
 * A bean naming the node by id, hostname and port, with a getter and setter for each field so
 * Jackson can read and write it.
 */
package com.weldero.connectivity.etx.rest.xsession;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * The node a session runs on, inside XSessionV2.
 */
public class XSessionNodeV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String hostname;
    /**
     * A primitive int, so a node whose port was never set reads as 0 rather than null.
     */
    private int port;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
