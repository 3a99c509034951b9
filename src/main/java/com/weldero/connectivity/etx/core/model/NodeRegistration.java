package com.weldero.connectivity.etx.core.model;

/**
 * Registration of a node with this site: None until the node hands out its token, Success after,
 * AlreadyRegistered when the node belongs to another site.
 */
public enum NodeRegistration {
    None,
    Success,
    AlreadyRegistered
}
