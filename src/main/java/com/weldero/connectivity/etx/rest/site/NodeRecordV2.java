package com.weldero.connectivity.etx.rest.site;

/**
 * Node chooser record: the node record plus the friendly name the connected node reports.
 */
public class NodeRecordV2 extends com.weldero.connectivity.etx.rest.node.NodeRecordV2 {

    private String friendlyName;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
}
