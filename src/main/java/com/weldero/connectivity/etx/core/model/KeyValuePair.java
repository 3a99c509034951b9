/*
 * A mutable, serializable pair of strings that can be built in one step through the two-argument
 * constructor or filled field by field through the setters after the no-argument one.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * One name/value row of a settings table.
 */
public class KeyValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    /**
     * Leaves both key and value null until the setters run.
     */
    public KeyValuePair() {
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
