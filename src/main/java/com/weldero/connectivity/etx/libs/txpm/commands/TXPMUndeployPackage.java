/*
 * Asks the node to remove the package described by the RuntimeItem in param 0. Its package id is
 * sent as a prefixed string and its target is passed to the header as a byte.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import java.io.IOException;

public class TXPMUndeployPackage extends TXPMQuery implements TXPMConstants {
	public TXPMUndeployPackage(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	public RuntimeItem getRuntime(){ return (RuntimeItem)getParam(0);}

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException {
		String version = getRuntime().getPackageId();
		// The narrowing cast keeps only the low 8 bits, so a target of 200 is sent as -56; any
		// target above 127 wraps this way.
		Byte flag = (byte)getRuntime().getTarget().intValue();
		os.writeHeader(getRequestId(), (byte) 37, flag.byteValue(), lenPString(version));
		os.writePString(version);
	}
}
