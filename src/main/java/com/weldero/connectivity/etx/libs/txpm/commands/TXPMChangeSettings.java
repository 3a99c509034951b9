/*
 * Sends a session's modified settings to a node under command code 36. The session id from
 * parameter 0 goes first as a string, then the JSON text from parameter 1 as a binary field.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMChangeSettings extends TXPMQuery implements TXPMConstants
{
    public TXPMChangeSettings(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }
    
    @Override
    public String getSessionId()
    {
        return getStrParam(0);
    }
    
    private String getModifiedJson()
    {
        return getStrParam(1);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String sessionId = getSessionId();
        byte[] json = getModifiedJson().getBytes();
        // The declared payload length is the sum of both encoded fields and must stay in step with
        // the two writes below if either changes.
        os.writeHeader(getRequestId(), (byte)36, lenPString(sessionId)+lenPBinary(json));
        os.writePString(sessionId);
        os.writePBinary(json);
    }
}
