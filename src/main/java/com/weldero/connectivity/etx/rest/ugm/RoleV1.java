package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * V1 role: marshalled as its bare name, like RoleMixIn does for Role.
 */
public class RoleV1 implements Serializable {

    private String name;

    @JsonValue
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
