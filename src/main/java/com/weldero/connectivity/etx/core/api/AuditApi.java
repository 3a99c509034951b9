/*
 * Writes audit entries through logEvent overloads that differ in which optional fields they carry:
 * user, remote IP, numeric and string parameters, object, node, display number, session and text.
 * Every overload except the last takes a LogMessage; the last accepts a prebuilt LogEvent.
 * EtxApi.shouldLogEvent(int) tells whether a given message id is logged under the current
 * settings.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogEvent;
import com.weldero.connectivity.etx.core.model.LogMessage;

/**
 * Writes audit log events.
 */
public interface AuditApi {

    void logEvent(LogMessage message, ETXID userId, String remoteIP, String strParam, ETXID objectId, String messageText);

    void logEvent(LogMessage message, ETXID userId, String remoteIP, String strParam, ETXID objectId);

    void logEvent(LogMessage message, ETXID userId, String remoteIP, long longParam, String strParam, ETXID objectId);

    void logEvent(LogMessage message, ETXID userId, String remoteIP, ETXID objectId);

    void logEvent(LogMessage message, ETXID userId, String remoteIP, long longParam, String strParam);

    void logEvent(LogMessage message, ETXID userId, String remoteIP, long longParam, String strParam, String messageText);

    void logEvent(LogMessage message, ETXID userId, String remoteIP);

    void logEvent(LogMessage message, ETXID userId, String remoteIP, ETXID nodeId, Integer displayNumber, ETXID sessionId, long longParam, String strParam, ETXID objectId);

    void logEvent(LogMessage message, ETXID userId, String remoteIP, ETXID nodeId, String strParam);

    /**
     * This is the only overload without a user or a remote IP; it is keyed by node.
     */
    void logEvent(LogMessage message, ETXID nodeId, long longParam, String strParam);

    void logEvent(LogEvent e);
}
