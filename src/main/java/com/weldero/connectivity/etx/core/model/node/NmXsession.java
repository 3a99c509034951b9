/*
 * Plain data holder for one XSession record. It carries owner, node and xApp ids with their names,
 * the display number and state codes, and client connection details. It also holds suspend and
 * sharing details, lifecycle timestamps, idle and suspend totals, and resource usage figures. The
 * ETXID constructor sets the id inherited from NodeObject, while the no-arg form leaves every
 * field at null or 0. No accessor validates, converts or copies its value, and Date fields are
 * shared as the same mutable instances.
 */
package com.weldero.connectivity.etx.core.model.node;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.util.Date;

/**
 * XSession
 */
public class NmXsession extends NodeObject {

    private ETXID ownerId; // user ID

    private ETXID nodeId; // node ID

    private ETXID xappId; // xApp ID

    /**
     * Distinct from the id inherited from NodeObject, which the ETXID constructor sets; nothing
     * here ties the two together.
     */
    private int displayNumber; //primary key

    /**
     * The state code, like suspendReason, sharingState and endState, is stored raw; this class
     * defines no meaning for its values.
     */
    private int state;

    /**
     * The owner name, xApp name and digest sit next to their ids, and nothing here keeps them
     * consistent with those ids.
     */
    private String ownerName;

    private String xappName;

    private String xappDigest;

    /**
     * Application Version
     */
    private String version;
    /**
     * Process ID
     */
    private int pid;
    /**
     * Unsigned char
     */
    private int clientType;
    private String clientVersion;
    private String clientIp;
    private int clientPort;
    /**
     * No accessor clears the suspend fields together, so each keeps whatever value was last set
     * until it is overwritten.
     */
    private int suspendReason;
    private String suspendDesc;
    private String suspendUsername;
    private String suspendRemoteIp;
    private String sharingControl;
    private int sharingState;
    private int endState;
    /**
     * The six timestamps are null until set; getters hand back the stored Date itself, so a caller
     * that mutates it changes this session.
     */
    private Date timeStart;
    private Date timeEnd;
    private Date timeLastSuspend;
    private Date timeLastResume;
    private Date timeIdleStarted;
    private Date timeLastHang;
    /**
     * Totals default to 0; this class does not fix their unit.
     */
    private int totalIdle;
    private int totalSuspend;
    /**
     * usageUpdated is separate from updated, so the usage figures and the record can carry
     * different update times.
     */
    private Date usageUpdated;
    private int usageCpu;
    private int usageMem;
    private int usageVm;
    private int responseTime;
    private int bandWidth;
    private Date updated;

    /**
     * Sets the inherited id through setId; every other field keeps its default.
     */
    public NmXsession(ETXID id) {
        setId(id);
    }

    /**
     * Leaves the id and every other object field null; ints start at 0.
     */
    public NmXsession() {
    }

    public ETXID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(ETXID ownerId) {
        this.ownerId = ownerId;
    }

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * displayNumber is an int that defaults to 0, so a session whose number was never set reads as
     * display 0.
     */
    public int getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(int displayNumber) {
        this.displayNumber = displayNumber;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getClientType() {
        return clientType;
    }

    /**
     * Stores any int as given; the field is described as an unsigned char, whose whole 0 to 255
     * range an int holds, whereas a Java byte would turn 200 into -56.
     */
    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * clientPort is stored unchecked, so values outside 0 to 65535 pass through unchanged.
     */
    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public int getSuspendReason() {
        return suspendReason;
    }

    public void setSuspendReason(int suspendReason) {
        this.suspendReason = suspendReason;
    }

    public String getSuspendDesc() {
        return suspendDesc;
    }

    public void setSuspendDesc(String suspendDesc) {
        this.suspendDesc = suspendDesc;
    }

    public String getSuspendUsername() {
        return suspendUsername;
    }

    public void setSuspendUsername(String suspendUsername) {
        this.suspendUsername = suspendUsername;
    }

    public String getSuspendRemoteIp() {
        return suspendRemoteIp;
    }

    public void setSuspendRemoteIp(String suspendRemoteIp) {
        this.suspendRemoteIp = suspendRemoteIp;
    }

    public String getSharingControl() {
        return sharingControl;
    }

    public void setSharingControl(String sharingControl) {
        this.sharingControl = sharingControl;
    }

    public int getSharingState() {
        return sharingState;
    }

    public void setSharingState(int sharingState) {
        this.sharingState = sharingState;
    }

    public int getEndState() {
        return endState;
    }

    public void setEndState(int endState) {
        this.endState = endState;
    }

    public Date getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    public Date getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public Date getTimeLastSuspend() {
        return timeLastSuspend;
    }

    public void setTimeLastSuspend(Date timeLastSuspend) {
        this.timeLastSuspend = timeLastSuspend;
    }

    public Date getTimeLastResume() {
        return timeLastResume;
    }

    public void setTimeLastResume(Date timeLastResume) {
        this.timeLastResume = timeLastResume;
    }

    public Date getTimeIdleStarted() {
        return timeIdleStarted;
    }

    public void setTimeIdleStarted(Date timeIdleStarted) {
        this.timeIdleStarted = timeIdleStarted;
    }

    public Date getTimeLastHang() {
        return timeLastHang;
    }

    public void setTimeLastHang(Date timeLastHang) {
        this.timeLastHang = timeLastHang;
    }

    public int getTotalIdle() {
        return totalIdle;
    }

    public void setTotalIdle(int totalIdle) {
        this.totalIdle = totalIdle;
    }

    public int getTotalSuspend() {
        return totalSuspend;
    }

    public void setTotalSuspend(int totalSuspend) {
        this.totalSuspend = totalSuspend;
    }

    public Date getUsageUpdated() {
        return usageUpdated;
    }

    public void setUsageUpdated(Date usageUpdated) {
        this.usageUpdated = usageUpdated;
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

    public int getUsageVm() {
        return usageVm;
    }

    public void setUsageVm(int usageVm) {
        this.usageVm = usageVm;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * The xApp id accessors sit apart from the other id accessors but behave the same way, storing
     * and returning the reference unchanged.
     */
    public ETXID getXappId() {
        return xappId;
    }

    public void setXappId(ETXID xappId) {
        this.xappId = xappId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getXappName() {
        return xappName;
    }

    public void setXappName(String xappName) {
        this.xappName = xappName;
    }

    public String getXappDigest() {
        return xappDigest;
    }

    public void setXappDigest(String xappDigest) {
        this.xappDigest = xappDigest;
    }

    /**
     * responseTime and bandWidth are plain ints with no unit set here, and they read 0 until set.
     */
    public int getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    public int getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(int bandWidth) {
        this.bandWidth = bandWidth;
    }
}
// end of NmXsession
