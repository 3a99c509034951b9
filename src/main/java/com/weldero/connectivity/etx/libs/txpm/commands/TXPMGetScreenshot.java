/*
 * Requests a screenshot of the session whose id is parameter 0, sent as the only payload field
 * under command code 22. No reply override is present, so the base query decides how the answer is
 * built.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMGetScreenshot extends TXPMQuery implements TXPMConstants
{
    public TXPMGetScreenshot(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }

    @Override
    public String getSessionId()
    {
        return getStrParam(0);
    }
    
    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String sessionId = getSessionId();
        os.writeHeader(getRequestId(), (byte)22, lenPString(sessionId));
        os.writePString(sessionId);
    }
}
