package com.weldero.connectivity.etx.core.model.attributes;

/**
 * The part of a profile an attribute belongs to: the XApp itself or one of its XStarts.
 */
public enum Component {
    XAPP(1), XSTART(2);

    private final int id;

    Component(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Null for an unknown id.
     */
    public static Component parse(int id) {
        for (Component c : values()) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }
}
