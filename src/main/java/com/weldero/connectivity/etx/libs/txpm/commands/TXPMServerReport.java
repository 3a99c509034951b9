/*
 * Requests a report from the node with a header-only message and wraps the answer in a
 * TXPMReportReply.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReportReply;

import java.io.IOException;

public class TXPMServerReport extends TXPMQuery implements TXPMConstants {
	public TXPMServerReport(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		// It uses the fixed extra byte 3 and a zero payload length, and reads no parameters, so
		// report queries differ only in their request id.
		os.writeHeader(getRequestId(), (byte) 32, (byte) 3, 0);		
	}

	@Override
	public TXPMReply createReply(int replyCode, int seq, byte[] data) {
		// Only a SUCCESS reply keeps its payload; any other code gives a reply with null data, so
		// consumers must check the code before reading the data.
		final ReplyCode code = ReplyCode.fromOrdinal(replyCode);
		switch(code){
			case SUCCESS:
				return new TXPMReportReply(replyCode, getRequestId(), seq, data);
			default:
				return new TXPMReportReply(replyCode, getRequestId(), seq, null);
		}
	}


}
