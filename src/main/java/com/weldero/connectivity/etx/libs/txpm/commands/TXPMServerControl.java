/*
 * Sends the single byte from param 0 with no body: the byte is passed in the header call and the
 * payload length is 0.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMServerControl extends TXPMQuery implements TXPMConstants {
	public TXPMServerControl(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	public byte getOperation() { return getByteParam(0); }
	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final byte op = getOperation();		
		// The four-argument header form carries the operation byte, and no body bytes follow,
		// which matches the zero length.
		os.writeHeader(getRequestId(), (byte) 30, op, 0);
	}
}
