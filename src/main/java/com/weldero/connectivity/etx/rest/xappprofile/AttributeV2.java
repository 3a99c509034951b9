/*
 * A serializable bean with a getter and setter for each of id, name and value, so Jackson can both
 * read and write it. The value stays a string whatever the attribute means.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import java.io.Serializable;

/**
 * Profile or xstart attribute: id, name and value as text.
 */
public class AttributeV2 implements Serializable {

    private String id;
    private String name;
    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
