/*
 * Marker subtype of AttributeV2 for create payloads, adding no members.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

public class AttributeV2Post extends AttributeV2 {
}
