/*
 * Carries one node-reported history row for a session as plain properties with no logic; it is not
 * Serializable and has no equals. Which fields are filled depends on the event kind: state and
 * dateTime for a state change, sharingToken with timeStart and timeEnd for a sharing
 * participation.
 */
package com.weldero.connectivity.etx.core.model.node;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.util.Date;

/**
 * A session history event reported by a node: a state change (3 suspended, 4 resumed) at
 * dateTime, or a sharing participation between timeStart and timeEnd under sharingToken.
 */
public class NmXsessionHistory {

    /**
     * Identifies the event itself; xsessionId below names the session it belongs to.
     */
    private ETXID historyId;
    private ETXID xsessionId;
    /**
     * Only 3 and 4 are named by the class comment; other values pass through unchecked.
     */
    private int state;
    private Date dateTime;
    private String sharingToken;
    private Date timeStart;
    private Date timeEnd;

    public ETXID getHistoryId() {
        return historyId;
    }

    public void setHistoryId(ETXID historyId) {
        this.historyId = historyId;
    }

    public ETXID getXsessionId() {
        return xsessionId;
    }

    public void setXsessionId(ETXID xsessionId) {
        this.xsessionId = xsessionId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getSharingToken() {
        return sharingToken;
    }

    public void setSharingToken(String sharingToken) {
        this.sharingToken = sharingToken;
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

    /**
     * Like the other Date setters, it stores the given object without copying it.
     */
    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }
}
// end of NmXsessionHistory
