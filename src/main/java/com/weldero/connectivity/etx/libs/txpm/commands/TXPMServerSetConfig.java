/*
 * Uploads configuration held as CsvOutData in param 0 and builds a TXPMServerSetConfigReply from
 * the node's answer. The payload length comes from lenSCVData and has to match what writeCsv emits
 * for the same data.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMServerSetConfigReply;
import com.weldero.connectivity.etx.utils.csv.CsvOutData;

import java.io.IOException;

public class TXPMServerSetConfig extends TXPMQuery implements TXPMConstants {
	public TXPMServerSetConfig(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	private CsvOutData getData(){ return (CsvOutData)getParam(0);}

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		final CsvOutData data = getData();
		// The length is computed before anything is written because the header, which carries it,
		// comes before the CSV body.
		final int payloadLen = lenSCVData(data);
		os.writeHeader(getRequestId(), (byte) 39, payloadLen);
		os.writeCsv(data);
	}

	@Override
	public TXPMReply createReply(int replyCode, int seq, byte[] data) {
		// Only INVALID_DATA keeps the received payload. SUCCESS and every other code give a reply
		// with null data, so the received bytes are dropped on those paths.
		final ReplyCode code = ReplyCode.fromOrdinal(replyCode);
		switch(code){
			case SUCCESS:
				return new TXPMServerSetConfigReply(replyCode, getRequestId(), seq, null);
			case INVALID_DATA:
				return new TXPMServerSetConfigReply(replyCode, getRequestId(), seq, data);
			default:
				return new TXPMServerSetConfigReply(replyCode, getRequestId(), seq, null);
		}
	}
}
