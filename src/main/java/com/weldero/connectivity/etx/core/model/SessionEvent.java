/*
 * Mutable reporting row for session intervals. The copy constructor duplicates every field, so a
 * caller can take the shared session fields from one event and then change only the interval
 * fields to describe another interval. The Date and ETXID objects are shared between copy and
 * original, not duplicated. state, action and stateCode are separate fields, and nothing here
 * checks that they agree.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Date;

/**
 * One interval of a session for reporting: the session as a whole, a suspended or active period,
 * or a participant's time joined. The session fields are shared by all intervals of a session;
 * timeStart, timeEnd and timeFinal bound the interval.
 */
public class SessionEvent {

    public enum State {
        Active,
        Suspended,
        Joined
    }

    /**
     * Not tied to State by this class; a row may carry any pairing of the two, or null for either.
     */
    public enum Action {
        Start,
        Suspend,
        Resume,
        Join
    }

    private ETXID xsessionId;
    private ETXID xappId;
    private ETXID userId;
    private String userName;
    private State state;
    /**
     * Raw state code of a history row: 3 suspended, 4 resumed.
     */
    private int stateCode;
    private Action action;
    private Date timeStart;
    private Date timeEnd;
    private Date timeFinal;
    /**
     * These three bound the whole session and are meant to repeat on every interval of it, while
     * timeStart, timeEnd and timeFinal bound this interval.
     */
    private Date timeSessionStart;
    private Date timeSessionEnd;
    private Date timeSessionFinal;
    /**
     * The three totals start at 0 on a new event and are carried over, not reset, by the copy
     * constructor, so a copy keeps the source's totals until they are set again.
     */
    private int totalActive;
    private int totalIdle;
    private int totalSuspended;
    /**
     * Starts at 0 and is copied with the other fields.
     */
    private int licenses;

    public SessionEvent() {
    }

    /**
     * Shallow copy in which ETXID and Date references are shared, so mutating a Date through one
     * event shows in the other, while replacing a field with a setter does not. other must not be
     * null.
     */
    public SessionEvent(SessionEvent other) {
        xsessionId = other.xsessionId;
        xappId = other.xappId;
        userId = other.userId;
        userName = other.userName;
        state = other.state;
        stateCode = other.stateCode;
        action = other.action;
        timeStart = other.timeStart;
        timeEnd = other.timeEnd;
        timeFinal = other.timeFinal;
        timeSessionStart = other.timeSessionStart;
        timeSessionEnd = other.timeSessionEnd;
        timeSessionFinal = other.timeSessionFinal;
        totalActive = other.totalActive;
        totalIdle = other.totalIdle;
        totalSuspended = other.totalSuspended;
        licenses = other.licenses;
    }

    public ETXID getXsessionId() {
        return xsessionId;
    }

    public void setXsessionId(ETXID xsessionId) {
        this.xsessionId = xsessionId;
    }

    public ETXID getXappId() {
        return xappId;
    }

    public void setXappId(ETXID xappId) {
        this.xappId = xappId;
    }

    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    /**
     * Login of the user; for a sharing row, the sharing token.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        // Stored as given and not mapped to state, so state and stateCode can disagree.
        this.stateCode = stateCode;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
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
     * Set independently of timeFinal; nothing here requires timeEnd to be set first or to equal
     * timeFinal.
     */
    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    /**
     * End of the interval once it can no longer change; null while the session runs.
     */
    public Date getTimeFinal() {
        return timeFinal;
    }

    public void setTimeFinal(Date timeFinal) {
        this.timeFinal = timeFinal;
    }

    public Date getTimeSessionStart() {
        return timeSessionStart;
    }

    public void setTimeSessionStart(Date timeSessionStart) {
        this.timeSessionStart = timeSessionStart;
    }

    public Date getTimeSessionEnd() {
        return timeSessionEnd;
    }

    public void setTimeSessionEnd(Date timeSessionEnd) {
        this.timeSessionEnd = timeSessionEnd;
    }

    public Date getTimeSessionFinal() {
        return timeSessionFinal;
    }

    public void setTimeSessionFinal(Date timeSessionFinal) {
        this.timeSessionFinal = timeSessionFinal;
    }

    /**
     * Seconds active.
     */
    public int getTotalActive() {
        return totalActive;
    }

    public void setTotalActive(int totalActive) {
        this.totalActive = totalActive;
    }

    /**
     * Seconds idle.
     */
    public int getTotalIdle() {
        return totalIdle;
    }

    public void setTotalIdle(int totalIdle) {
        this.totalIdle = totalIdle;
    }

    /**
     * Seconds suspended.
     */
    public int getTotalSuspended() {
        return totalSuspended;
    }

    public void setTotalSuspended(int totalSuspended) {
        this.totalSuspended = totalSuspended;
    }

    /**
     * Licenses installed when the event was built.
     */
    public int getLicenses() {
        return licenses;
    }

    public void setLicenses(int licenses) {
        this.licenses = licenses;
    }
}
