/*
 * Asks a node for the listing of the directory named by parameter 0, sent as a single string under
 * command code 29, and wraps the answer in a TXPMListDirectoryReply.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMListDirectoryReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.io.IOException;

public class TXPMGetDirectoryList extends TXPMQuery implements TXPMConstants
{
    public TXPMGetDirectoryList(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String dir = getStrParam(0);
        os.writeHeader(getRequestId(), (byte)29, lenPString(dir));
        os.writePString(dir);
    }

    @Override
    public TXPMReply createReply(int status, int requestId, byte[] additionalData)
    {
        ReplyCode replyCode = ReplyCode.fromOrdinal(status);

        // Only a SUCCESS status passes the reply data on to be parsed. Every other status builds
        // the reply through the constructor without additional data, so a failed request carries
        // only its status and request ids.
        switch(replyCode)
        {
            case SUCCESS:
                return new TXPMListDirectoryReply(status, getRequestId(), requestId, additionalData);
            default:
                return new TXPMListDirectoryReply(status, getRequestId(), requestId);
        }
    }
}
