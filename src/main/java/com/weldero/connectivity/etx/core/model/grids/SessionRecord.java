package com.weldero.connectivity.etx.core.model.grids;

import com.weldero.connectivity.etx.core.model.XSession;

/**
 * A row of the sessions grid. It is a session, so the session list helpers can fill in its sharing
 * and node state.
 */
public class SessionRecord extends XSession {

    private static final long serialVersionUID = 1L;
}
