/*
 * Sends a header-only request with the fixed byte 27 and no payload; it reads no parameters.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMStartSsl extends TXPMQuery implements TXPMConstants {
	public TXPMStartSsl(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		// A payload length of 0 means nothing is written after the header for this query.
		os.writeHeader(getRequestId(), (byte) 27, 0);
	}

}
