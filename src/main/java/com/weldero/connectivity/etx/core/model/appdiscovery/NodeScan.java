package com.weldero.connectivity.etx.core.model.appdiscovery;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.Serializable;
import java.util.Date;

/**
 * The application scan state of a node: whether scanning is allowed, when it last ran, the hash
 * of the reported list and whether RDP was unavailable.
 */
public class NodeScan implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID nodeId;
    private boolean allowScan = true;
    private Date scanDate;
    private String hash;
    private boolean rdpDisabled;

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isAllowScan() {
        return allowScan;
    }

    public void setAllowScan(boolean allowScan) {
        this.allowScan = allowScan;
    }

    public Date getScanDate() {
        return scanDate;
    }

    public void setScanDate(Date scanDate) {
        this.scanDate = scanDate;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isRdpDisabled() {
        return rdpDisabled;
    }

    public void setRdpDisabled(boolean rdpDisabled) {
        this.rdpDisabled = rdpDisabled;
    }
}
