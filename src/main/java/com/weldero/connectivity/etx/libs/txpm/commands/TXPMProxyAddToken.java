/*
 * Adds an authentication token to a proxy session under command code 23. The session id and token
 * are sent as strings, followed by one byte giving the token type from parameter 2.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMProxyAddToken extends TXPMQuery implements TXPMConstants {

    public TXPMProxyAddToken (TXPMService svc, QueryType cmd, SimpleNode node) {
        super(svc, cmd, node);
    }
    
    @Override
    public String getSessionId () {
        return getStrParam(0);
    }
    
    public String getAuthToken () {
        return getStrParam(1);
    }
    
    public byte getTokenType () {
        return getByteParam(2);
    }

    @Override
    public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException 
    {
        String sessionId = getSessionId();
        String authtoken = getAuthToken();
        short tokentype = (short)getTokenType();
        // The trailing 1 in the length accounts for the single token type byte written last; the
        // two strings are counted through lenPString in the same order they are written.
        os.writeHeader(getRequestId(), 
                (byte)23,
                lenPString(sessionId)+lenPString(authtoken)+1);
        
        os.writePString(sessionId);
        os.writePString(authtoken);
        os.writeByte(tokentype);
    }
    
}
