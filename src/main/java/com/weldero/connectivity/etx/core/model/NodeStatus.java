package com.weldero.connectivity.etx.core.model;

/**
 * Marks a record that reports the live connection state of a node.
 */
public interface NodeStatus {
}
