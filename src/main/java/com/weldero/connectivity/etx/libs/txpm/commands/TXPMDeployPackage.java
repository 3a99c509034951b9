/*
 * Deploys a runtime package under command code 28, taking the version and target from the
 * RuntimeItem in parameter 0 and the package bytes from parameter 1.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMDeployPackage 
        extends TXPMQuery implements TXPMConstants
{
    public TXPMDeployPackage(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
        // Raises the reply timeout to 60000 for this request.
        this.setReplyTimeout(60000);
    }

    public RuntimeItem getRuntime()
    {
        return (RuntimeItem)getParam(0);
    }

    public byte[] getRuntimePackageBytes()
    {
        return (byte[])getParam(1);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String version = getRuntime().getVersion();
        // The target is narrowed to one byte for the header flag, so values above 127 wrap; for
        // example, 200 is sent as -56.
        Byte flag = (byte)getRuntime().getTarget().intValue();
        byte[] zipbytes = getRuntimePackageBytes();
        // The payload length is the encoded version plus the package bytes, matching the two
        // writes that follow.
        os.writeHeader(getRequestId(),(byte)28,flag,lenPString(version)+lenPBinary(zipbytes));
        os.writePString(version);
        os.writePBinary(zipbytes);
    }
}
