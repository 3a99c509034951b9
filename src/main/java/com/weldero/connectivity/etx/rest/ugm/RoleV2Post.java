package com.weldero.connectivity.etx.rest.ugm;

/**
 * POST body of a role, also the role inside UserV2Post. Any id given is dropped on create.
 */
public class RoleV2Post extends RoleDetailV2 {
}
