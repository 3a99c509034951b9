/*
 * Terminates a session; as a TXPMSessionTransitCommand, it marks the session as in transit first.
 * The body is the session id, a one-byte reason code from param 1, then the user login from param
 * 2.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMTerminate extends TXPMSessionTransitCommand implements TXPMConstants {
	public TXPMTerminate(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	public byte getReasonCode(){ return getByteParam(1); }

	public String getUserLogin(){ return getStrParam(2); }

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final String sessionId = getSessionId();
		final String userName = getUserLogin();
		final Byte reasonCode = getReasonCode();

		// The +1 accounts for the reason byte between the two prefixed strings.
		os.writeHeader(getRequestId(), (byte) 25, lenPString(sessionId)+1+lenPString(userName));
		os.writePString(sessionId);
		os.writeByte(reasonCode.byteValue());
		os.writePString(userName);
	}
}
