/*
 * Starts an xstart configuration in a session under command code 19. It sends the session id
 * (parameter 0), a file name (parameter 2 when present) and the JSON configuration (parameter 1)
 * as binary.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMLaunchXStart extends TXPMQuery implements TXPMConstants 
{
    public TXPMLaunchXStart(TXPMService svc, QueryType cmd, SimpleNode node)
    {
        super(svc, cmd, node);
    }
    
    /*
     * params[0] - session id
     * params[1] - xstart JSON config
     */
    public String getXStartJSON()
    {
        return getStrParam(1);
    }
    
    @Override
    public String getSessionId()
    {
        return getStrParam(0);
    }
    
    /*
     * Optional params[2] names the xapp file; defaults to xstart.jcfg
     */
    public String getXappName () {
    	// Checks only the array length, so a null at index 2 is returned as null rather than
    	// replaced by the default.
    	return getParams().length > 2 ? (String)getParam(2) : "xstart.jcfg";
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException
    {
        byte[] xStartConfig = getXStartJSON().getBytes();
        String sessionId = getSessionId();
        String fileName = getXappName();
        
        os.writeHeader(getRequestId(), 
                      (byte)19, 
                      lenPString(sessionId)+lenPString(fileName)+lenPBinary(xStartConfig));
        
        // The write order is session id, file name, configuration, which matches the order in
        // which the three lengths are summed in the header.
        os.writePString(sessionId);
        os.writePString(fileName);
        os.writePBinary(xStartConfig);
    }
}
