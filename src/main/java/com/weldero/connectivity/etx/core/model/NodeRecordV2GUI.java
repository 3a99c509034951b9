package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.rest.node.NodeRecordV2;

/**
 * A node record for the launch page, with the operating system name the node reports.
 */
public class NodeRecordV2GUI extends NodeRecordV2 {

    private static final long serialVersionUID = 1L;

    private String friendlyName;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
}
