/*
 * Update request body that reuses every field and JSON rule of NodeGroupV2Post unchanged.
 */
package com.weldero.connectivity.etx.rest.node;

public class NodeGroupV2Put extends NodeGroupV2Post {
}
