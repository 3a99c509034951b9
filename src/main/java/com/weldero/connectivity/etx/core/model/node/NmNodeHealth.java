/*
 * Plain data holder for one node health sample: CPU, memory and free disk as ints, a map of CPU
 * averages, and added and updated dates, alongside the id from NodeObject.
 */
package com.weldero.connectivity.etx.core.model.node;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.util.Date;
import java.util.HashMap;

/**
 * Node health
 */
public class NmNodeHealth extends NodeObject {

    private ETXID nodeId;
    /**
     * Int fields default to 0, so an unset reading cannot be told from a real zero.
     */
    private int usageCpu;
    private int usageMem;
    private int diskFree;
    private Date updated;
    private Date added;
    /**
     * Average CPU usage in percent, keyed by the averaging period in minutes.
     */
    private HashMap<Integer, Integer> usageCpuMap;

    /**
     * Returns the stored map itself, not a copy, and null until a map is set; changes made through
     * it show in this object.
     */
    public HashMap<Integer, Integer> getUsageCpuMap() {
        return usageCpuMap;
    }

    public void setUsageCpuMap(HashMap<Integer, Integer> usageCpuMap) {
        this.usageCpuMap = usageCpuMap;
    }

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    public int getUsageCpu() {
        return usageCpu;
    }

    public void setUsageCpu(int usageCpu) {
        this.usageCpu = usageCpu;
    }

    public int getUsageMem() {
        return usageMem;
    }

    public void setUsageMem(int usageMem) {
        this.usageMem = usageMem;
    }

    public int getDiskFree() {
        return diskFree;
    }

    public void setDiskFree(int diskFree) {
        this.diskFree = diskFree;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public Date getAdded() {
        return added;
    }

    public void setAdded(Date added) {
        this.added = added;
    }

}
// end of NmNodeHealth
