/*
 * Inherits every NodeV2Post field, accessor and Jackson annotation unchanged.
 */
package com.weldero.connectivity.etx.rest.node;

public class NodeV2Put extends NodeV2Post {
}
