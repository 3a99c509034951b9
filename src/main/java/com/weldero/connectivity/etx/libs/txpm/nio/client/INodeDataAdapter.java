/*
 * Stores node data in four streams: X sessions, session history, log data and node health. Each
 * stream has an init method that takes bulk TXPMDbData and update methods that take a single
 * TXPMEvent. getXSessionId maps a server session id, and the getLast methods return the last
 * stored ids.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.node.NmNodeHealth;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMDbData;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;

public interface INodeDataAdapter {
    ETXID getXSessionId(ETXID serverSessionId);
    ETXID getLastXSessionHistoryId();
    ETXID getLastLogDataExtId();

    void initXSessionData(TXPMDbData data);
    ETXID insertXSessionData(TXPMEvent xsessionData);
    ETXID updateXSessionData(TXPMEvent xsessionData);

    void initXSessionHistoryData(TXPMDbData sessionHistoryData);
    ETXID updateXSessionHistoryData(TXPMEvent sessionHistoryData);
    ETXID updateXSessionScreenshot(TXPMEvent sessionHistoryData);

    void initLogData(TXPMDbData logData);
    void updateLogData(TXPMEvent logData);

    void initNodeHealth(TXPMDbData nodeHealthData);
    NmNodeHealth updateNodeHealth(TXPMEvent nodeHealthData);
}
