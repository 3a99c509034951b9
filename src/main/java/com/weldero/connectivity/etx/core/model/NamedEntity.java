package com.weldero.connectivity.etx.core.model;

/**
 * A record with an id and a display name.
 */
public class NamedEntity extends Entity {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
