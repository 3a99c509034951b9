/*
 * Plain data holder for one crash report, adding a crash id, node, session, text fields and two
 * dates to the id inherited from NodeObject. No accessor copies or checks its value.
 */
package com.weldero.connectivity.etx.core.model.node;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.util.Date;

/**
 * Crash report
 */
public class NmCrashReport extends NodeObject {

    private ETXID crashId; // Node ID:Seq
    /**
     * Held apart from crashId and from the inherited id; nothing here keeps these consistent.
     */
    private ETXID nodeId;
    private ETXID sessionId; //possibly NULL
    private String source;
    private String problem;
    private String backtrace;
    private String reportName;
    /**
     * Both dates are stored and returned as the same mutable Date instance, so a caller that
     * changes one alters this report.
     */
    private Date crashDate;
    private Date readDate;

    public ETXID getCrashId() {
        return crashId;
    }

    public void setCrashId(ETXID crashId) {
        this.crashId = crashId;
    }

    public ETXID getSessionId() {
        return sessionId;
    }

    public void setSessionId(ETXID sessionId) {
        this.sessionId = sessionId;
    }

    public ETXID getNodeId() {
        return nodeId;
    }

    public void setNodeId(ETXID nodeId) {
        this.nodeId = nodeId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getProblem() {
        return problem;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }

    public String getBacktrace() {
        return backtrace;
    }

    public void setBacktrace(String backtrace) {
        this.backtrace = backtrace;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public Date getCrashDate() {
        return crashDate;
    }

    public void setCrashDate(Date crashDate) {
        this.crashDate = crashDate;
    }

    /**
     * Null until setReadDate is called, because construction sets no field.
     */
    public Date getReadDate() {
        return readDate;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }
}
// end of NmCrashReport
