/*
 * Suspends a session; through TXPMSessionTransitCommand the session in param 0 is marked in
 * transit before sending. Params 1 to 4 are the description, user login, user IP and a Boolean
 * owner flag.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMSuspend extends TXPMSessionTransitCommand implements TXPMConstants {
	public TXPMSuspend(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	public String getSuspendDescription(){ return getStrParam(1);}

	public String getUserLogin(){ return getStrParam(2); }

	public String getUserIP(){ return getStrParam(3); }

	/**
	 * Param 4 is cast and unboxed, so it must hold a non-null Boolean.
	 */
	public boolean isSuspendedByOwner(){ return (Boolean)getParam(4);}
	
	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final String userName = getUserLogin();
		final String ipAddr = getUserIP();
		String description = getSuspendDescription();
		// A null description is sent as an empty string, so lenPString and writePString always get
		// a value.
		if(description == null) description = "";
		final String sessionId = getSessionId();

		// The +1 is the single owner-flag byte written between the session id and the user login.
		os.writeHeader(getRequestId(), (byte) 24, 
				lenPString(sessionId)+1+lenPString(userName) + lenPString(ipAddr) + lenPString(description));
		os.writePString(sessionId);
		// 0 when suspended by the session owner, 1 otherwise
       if (this.isSuspendedByOwner())
            os.writeByte(0);
        else
            os.writeByte(1);			
		os.writePString(userName);
		os.writePString(ipAddr);
		os.writePString(description);
	}
}
