/*
 * Registers with a node under command code 42, sending the site id from parameter 0 as the only
 * payload string, and turns the answer into a TXPMRegisterReply.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMRegisterReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.io.IOException;

public class TXPMRegister 
       extends TXPMQuery implements TXPMConstants
{
    public TXPMRegister(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }
    
    private String getSiteId()
    {
        return getStrParam(0);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String siteId = getSiteId();
        os.writeHeader(getRequestId(), (byte)42, lenPString(siteId));
        os.writePString(siteId);
    }

    @Override
    public TXPMReply createReply(int status, int requestId, byte[] additionalData)
    {
        ReplyCode replyCode = ReplyCode.fromOrdinal(status);

        // Reply data is handed over only for SUCCESS. Every other status produces a reply with
        // null data, so code reading the registration data must check the status first.
        switch(replyCode)
        {
            case SUCCESS:
                return new TXPMRegisterReply(status, getRequestId(), requestId, additionalData);
            default:
                return new TXPMRegisterReply(status, getRequestId(), requestId, null);
        }
    }
}
