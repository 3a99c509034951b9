/*
 * Sends a request with command code 16 and a zero-length payload: only the header is written, and
 * no parameters are read.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMNOP extends TXPMQuery implements TXPMConstants
{
    public TXPMNOP(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
        // Sets the reply timeout to 60000, the same value TXPMDeployPackage uses.
        this.setReplyTimeout(60000);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        os.writeHeader(getRequestId(),(byte)16,0);
    }
}
