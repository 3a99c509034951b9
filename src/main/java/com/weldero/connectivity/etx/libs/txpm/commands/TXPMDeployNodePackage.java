/*
 * Sends a node package under command code 28. The package type from parameter 0 is carried as the
 * header's flag byte, followed by the version string (parameter 1) and the package bytes
 * (parameter 2).
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMDeployNodePackage 
      extends TXPMQuery implements TXPMConstants
{
    public TXPMDeployNodePackage(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }

    public Byte getPackageType()
    {
        return (Byte)getParam(0);
    }

    public String getVersion()
    {
        return (String)getParam(1);
    }
    
    public byte[] getPackageBytes()
    {
        return (byte[])getParam(2);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String version = getVersion();
        Byte packageType = getPackageType();
        byte[] zipbytes = getPackageBytes();
        
        // Uses the same command code as TXPMDeployPackage, but here the flag comes directly from
        // the caller instead of a runtime item's target; the length covers only the version and
        // package fields.
        os.writeHeader(getRequestId(),(byte)28,packageType,lenPString(version)+lenPBinary(zipbytes));
        os.writePString(version);
        os.writePBinary(zipbytes);
    }
}
