/*
 * Confirms a join to a session under command code 34, sending three strings taken from parameters
 * 0, 1 and 2.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMJoinConfirm extends TXPMQuery implements TXPMConstants
{
    public TXPMJoinConfirm(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }
    
    @Override
    public String getSessionId()
    {
        return getStrParam(0);
    }
    
    public String getUserStr()
    {
        return getStrParam(1);
    }
    
    public String getRequestToken()
    {
        return getStrParam(2);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String sessionId = getSessionId();
        String user = getUserStr();
        String token = getRequestToken();
        // Fields are written as session id, user, token, and the payload length is the sum of
        // their three encoded sizes. Reordering or adding a field means updating both this sum and
        // the writes.
        os.writeHeader(getRequestId(), (byte)34, lenPString(sessionId)+lenPString(user)+lenPString(token));
        os.writePString(sessionId);
        os.writePString(user);
        os.writePString(token);
    }
}
