/*
 * Holds a group's id and name as a two-field serializable bean with plain accessors and no checks.
 */
package com.weldero.connectivity.etx.rest.ugm;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Group reference inside UserSimpleV2.
 */
public class GroupSimpleV2 implements Serializable {

    /**
     * Either field may be null; nothing here requires an id or a name.
     */
    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
