/*
 * Marker subtype of AttributeV2 for update payloads, adding no members.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

public class AttributeV2Put extends AttributeV2 {
}
