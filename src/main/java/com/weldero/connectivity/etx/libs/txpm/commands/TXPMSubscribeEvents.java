/*
 * Subscribes to node events. Param 0 is the event type byte passed to the header, and param 1 (the
 * last ETXID) and param 2 (a purge date string) form the body. Every reply code is wrapped in a
 * TXPMSubscribeEventsReply with its full payload.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMSubscribeEventsReply;

import java.io.IOException;

public class TXPMSubscribeEvents extends TXPMQuery implements TXPMConstants {
	public TXPMSubscribeEvents(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final byte eventType = getByteParam(0);
		final ETXID lastId = (ETXID)getParam(1);
		final String purgeDate = (String)getParam(2);
		// The length is the encoded ETXID plus the prefixed date string, matching the two writes
		// below and their order.
		os.writeHeader(getRequestId(), (byte) 41, eventType, lenETXUUID(lastId) + lenPString(purgeDate));
		os.writeETXUUID(lastId);
		os.writePString(purgeDate);
	}
	
	@Override
	public TXPMReply createReply(int replyCode, int seq, byte[] data){
		return new TXPMSubscribeEventsReply(replyCode, getRequestId(), seq, data);
	}
}
