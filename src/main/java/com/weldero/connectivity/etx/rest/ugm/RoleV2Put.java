package com.weldero.connectivity.etx.rest.ugm;

/**
 * PUT body of a role, also the role inside UserV2Put. On a role update the path id wins over any
 * id given here.
 */
public class RoleV2Put extends RoleDetailV2 {
}
