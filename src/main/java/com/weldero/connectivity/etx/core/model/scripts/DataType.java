/*
 * Enumerates SQL-style value kinds: character, numeric, date and time, and large-object types.
 */
package com.weldero.connectivity.etx.core.model.scripts;

public enum DataType {
    CHAR,
    VARCHAR,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    NUMERIC,
    DATE,
    TIME,
    TIMESTAMP,
    CLOB,
    BLOB
}
