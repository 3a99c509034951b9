package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.rest.node.NodeGroupRecordV2;

/**
 * A node group record for the launch page.
 */
public class NodeGroupRecordV2GUI extends NodeGroupRecordV2 {

    private static final long serialVersionUID = 1L;
}
