package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A runtime package as deployed to nodes.
 */
public class NodePackage implements Serializable {

    private static final long serialVersionUID = 1L;
}
