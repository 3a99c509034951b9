/*
 * Launches an application on a node under command code 17, using the session id, profile JSON,
 * runtime item and owner name from the positional parameters. Only the runtime item's version is
 * sent, not the item itself.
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

public class TXPMLaunchXApp extends TXPMQuery implements TXPMConstants
{
    public TXPMLaunchXApp(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }
    
    /*
     * params[0] = session id
     * params[1] = Profile data
     * params[2] = Runtime package
     * params[3] = launch owner (user name)
     */
    public String getProfileJson()
    {
        return getStrParam(1);
    }

    public RuntimeItem getRuntimePackage()
    {
        return (RuntimeItem)getParam(2);
    }
    
    public String getLaunchOwner()
    {
        return getStrParam(3);
    }
    
    @Override
    public String getSessionId()
    {
        return getStrParam(0);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        String version = getRuntimePackage().getVersion();
        String owner = getLaunchOwner();
        String xSessionId = getSessionId();
        // The length below is computed from this same byte array, so it matches what writePBinary
        // sends.
        byte[] json = getProfileJson().getBytes();

        os.writeHeader(getRequestId(),
                       (byte)17, 
                       lenPString(version)+lenPString(owner)+lenPBinary(json)+lenPString(xSessionId));
        // The wire order is version, owner, profile, session id, which differs from the parameter
        // order: the session id goes last although it is parameter 0.
        os.writePString(version);
        os.writePString(owner);
        os.writePBinary(json);
        os.writePString(xSessionId);
    }
}
