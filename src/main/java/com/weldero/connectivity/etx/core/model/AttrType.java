package com.weldero.connectivity.etx.core.model;

/**
 * Value type of an attribute; LOCK attributes hold "0" or "1" and lock a group of other
 * attributes.
 */
public enum AttrType {
    INTEGER(1),
    STRING(2),
    LOCK(3),
    DOUBLE(4),
    INT_ARRAY(5),
    STR_ARRAY(6),
    MAP(7),
    NON_LOCKABLE_INTEGER(8),
    NON_LOCKABLE_STRING(9);

    private final int id;

    AttrType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Null for an unknown id.
     */
    public static AttrType parse(int id) {
        for (AttrType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
