package com.weldero.connectivity.etx.core.model;

/**
 * How the node queries order candidate nodes: fewest sessions, lowest CPU load or lowest memory
 * load first. The name is passed to the query.
 */
public enum LoadBalancingTypes {
    Sessions,
    Cpu,
    Memory
}
