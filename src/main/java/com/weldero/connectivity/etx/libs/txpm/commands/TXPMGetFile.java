/*
 * Requests a file from a node under command code 43, with parameter 0 as the header flag byte and
 * parameter 1 as the file name, and wraps the answer in a TXPMGetFileReply.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMGetFileReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.io.IOException;

public class TXPMGetFile extends TXPMQuery implements TXPMConstants
{
    public TXPMGetFile(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        byte flag = getByteParam(0);
        String filename = getStrParam(1);
        // The length counts only the file name, because the flag travels in the header rather than
        // the payload.
        os.writeHeader(getRequestId(), (byte)43, flag, lenPString(filename));
        os.writePString(filename);
    }

    @Override
    public TXPMReply createReply(int status, int requestId, byte[] additionalData)
    {
        ReplyCode replyCode = ReplyCode.fromOrdinal(status);

        // Additional data is kept only on SUCCESS; for any other status the reply is created with
        // null data, so callers must check the status before reading file contents.
        switch(replyCode)
        {
            case SUCCESS:
                return new TXPMGetFileReply(status, getRequestId(), requestId, additionalData);
            default:
                return new TXPMGetFileReply(status, getRequestId(), requestId, null);
        }
    }
}
