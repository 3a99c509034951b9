package com.weldero.connectivity.etx.core.model.grids;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.XSession;

import java.util.Date;

/**
 * A row of the sessions grid. It is a session, so the session list helpers can fill in its sharing
 * and node state. The session list copies its state, start, last suspend and owner as status,
 * start, lastSuspended and userId.
 */
public class SessionRecord extends XSession {

    private static final long serialVersionUID = 1L;

    public int getStatus() {
        return getState();
    }

    public Date getStart() {
        return getTimeStart();
    }

    public Date getLastSuspended() {
        return getTimeLastSuspend();
    }

    public ETXID getUserId() {
        return getOwnerId();
    }
}
