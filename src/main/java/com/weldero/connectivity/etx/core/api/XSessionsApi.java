/*
 * Declares session listings: the current set or all sessions with optional detail, by user logins,
 * by user id, by node or by Query, one shared session, and limit checks.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.XSession;

import java.util.List;

/**
 * Lists of sessions.
 */
public interface XSessionsApi {

    List<XSession> getXSessions(boolean detailed);

    XSession getSharedXSession(ETXID xsessionId, ETXID userId);

    List<XSession> getAllXSessions(boolean detailed);

    List<XSession> getXSessions(String[] logins, boolean detailed);

    List<XSession> getXSessions(ETXID userId, boolean detailed);

    List<XSession> getXSessionsByNodeId(ETXID nodeId);

    QueryResult<XSession> getSessions(Query q);

    /**
     * isFirstOneOfOverLimits comes in two forms: against a list of node ids, or against one node
     * id and one node group id.
     */
    boolean isFirstOneOfOverLimits(int limit, ETXID sessionId, ETXID userId, List<ETXID> nodeIds);

    boolean isFirstOneOfOverLimits(int limit, ETXID sessionId, ETXID userId, ETXID nodeId, ETXID nodeGroupId);
}
