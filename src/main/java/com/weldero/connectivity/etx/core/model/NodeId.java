package com.weldero.connectivity.etx.core.model;

/**
 * Anything that names a node by "host:port", the key of the node clients.
 */
public interface NodeId {

    String getNameAndPort();
}
