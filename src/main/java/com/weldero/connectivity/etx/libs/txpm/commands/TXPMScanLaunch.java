/*
 * Sends a scan request under command code 40 whose payload is a count followed by each non-null
 * parameter converted to a string. Parameters are not fixed by position here; whatever the caller
 * passed is forwarded in order. Answers become a TXPMScanLaunchReply, which carries data only on
 * success.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMScanLaunchReply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXPMScanLaunch extends TXPMQuery implements TXPMConstants
{
    
    public TXPMScanLaunch(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        // Starts at 4 to cover the int count written before the strings.
        int payloadLen = 4;
        List<String> params = new ArrayList<String>();
        // With no parameter array the count written is 0 and the payload is just those 4 bytes.
        if (getParams() != null)
        {
            for (Object param : getParams())
            {
                // Null parameters are skipped in both the count and the length; for example,
                // parameters "a", null and 5 give a count of 2 and the strings "a" and "5".
                if (param != null)
                {
                    String val = String.valueOf(param);
                    payloadLen += lenPString(val);
                    params.add(val);
                }
            }
        }
        os.writeHeader(getRequestId(), (byte)40, payloadLen);
        os.writeInt(params.size());
        for (String param : params)
        {
            os.writePString(param);
        }
    }

    @Override
    public TXPMReply createReply(int status, int requestId, byte[] additionalData)
    {
        ReplyCode replyCode = ReplyCode.fromOrdinal(status);

        switch(replyCode)
        {
            case SUCCESS:
                return new TXPMScanLaunchReply(status, getRequestId(), requestId, additionalData);
            default:
                return new TXPMScanLaunchReply(status, getRequestId(), requestId, null);
        }
    }
}
