/*
 * Holds one export column name, which Entity uses both as the header text and as the bean property
 * read for each row value.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * One exported column: the bean property it reads.
 */
public class DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public DataColumn() {
    }

    public DataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
