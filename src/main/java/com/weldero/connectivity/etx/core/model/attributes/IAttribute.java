package com.weldero.connectivity.etx.core.model.attributes;

/**
 * A named attribute value with its lock flag, stored or exported.
 */
public interface IAttribute {

    String getName();

    String getValue();

    boolean isLocked();
}
