/*
 * Sends a text message to one session. Param 0 is the session id, param 1 an Integer of flags and
 * param 2 the message, all written after a header whose length covers the three fields.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMSendMessage extends TXPMQuery implements TXPMConstants {
	/**
	 * These are flag values a caller can put in param 1; the class writes whatever int it gets
	 * without checking it.
	 */
	public static final int INFORMATIONAL=1;
	public static final int OWNER_ONLY=2;

	public TXPMSendMessage(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	@Override
	public String getSessionId(){
		return getStrParam(0);
	}
	
	public int getFlags() {
		return (Integer)getParam(1);
	}

	public String getMessage(){
		return getStrParam(2);
	}
	
	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final String sessionId = getSessionId();
		final int numMsg = getFlags();
		final String msg = getMessage();
		// The length is two prefixed strings plus Integer.BYTES (4) for the flags int, in the same
		// order as the writes below.
		os.writeHeader(getRequestId(), (byte) 35, lenPString(sessionId) + Integer.BYTES + lenPString(msg));
		os.writePString(sessionId);
		os.writeInt(numMsg);
		os.writePString(msg);
	}
}
