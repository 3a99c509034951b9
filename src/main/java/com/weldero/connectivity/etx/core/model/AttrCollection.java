/*
 * Adds the row's name, owning user and version to the attribute values, reference id and id
 * inherited from AttributeCollection; version stays 0 until set.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * A stored attribute collection row: its name, owner and version besides the values.
 */
public class AttrCollection extends AttributeCollection {

    private static final long serialVersionUID = 1L;

    private String name;
    private ETXID userOwnerId;
    private int version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ETXID getUserOwnerId() {
        return userOwnerId;
    }

    public void setUserOwnerId(ETXID userOwnerId) {
        this.userOwnerId = userOwnerId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
