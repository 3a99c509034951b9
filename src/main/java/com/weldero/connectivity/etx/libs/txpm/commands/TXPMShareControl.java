/*
 * Sends a sharing operation for one session. The op byte from param 2 is passed to the header, and
 * the body is the session id (param 0) followed by the sharing token (param 1), both as prefixed
 * strings.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMShareControl extends TXPMQuery implements TXPMConstants {
	public TXPMShareControl(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	@Override
	public String getSessionId() { return getStrParam(0); }

	public String getSharingToken() { return getStrParam(1); }

	public byte getOperation() { return getByteParam(2); }

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final String sessionId = getSessionId();
		final String sharingToken = getSharingToken();
		final byte op = getOperation();
		
		// The length counts only the two strings; the op byte is passed separately and is not
		// counted.
		os.writeHeader(getRequestId(), (byte) 33, op, lenPString(sessionId) + lenPString(sharingToken));
		os.writePString(sessionId);
		os.writePString(sharingToken);
	}
}
