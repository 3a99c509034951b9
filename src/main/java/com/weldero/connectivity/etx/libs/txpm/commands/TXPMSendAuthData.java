/*
 * Sends an authentication cookie and its reply text to the node and turns the node's answer into
 * an auth reply. Param 0 is the cookie and param 1 the reply text. writeTXPMBytes writes them as a
 * length-prefixed string and a length-prefixed binary block, and createReply maps each reply code
 * to a TXPMAuthReply.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMAuthReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.io.IOException;

public class TXPMSendAuthData extends TXPMQuery implements TXPMConstants {
	public TXPMSendAuthData(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}

	@Override
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
	
	@Override
	public String getAuthCookie() {
		return getStrParam(0);
	}

	public String getAuthReply() {
		return getStrParam(1);
	}

	@Override
	public TXPMReply createReply(int replyCode, int seqNo, byte[] payload) {
		ReplyCode code = ReplyCode.fromOrdinal(replyCode);
		// SUCCESS and the four auth failure codes each give a TXPMAuthReply tied to this request
		// id. Codes not listed here leave the switch and are handled by the base class.
		switch(code){
			case SUCCESS:
			case AUTH_FAILED:
			case AUTH_LAUNCH_FAILED:
			case  AUTH_CONN_FAILED:
			case  AUTH_NOT_FOUND:
				return new TXPMAuthReply(replyCode, getRequestId(), seqNo, payload);
			// For AUTH_CONTINUE the caller gets whatever getToPropagate returns from the built
			// reply, not the reply itself.
			case  AUTH_CONTINUE:
				TXPMAuthReply ret =  new TXPMAuthReply(replyCode, getRequestId(), seqNo, payload);
				return ret.getToPropagate();
		}
		return super.createReply(replyCode, seqNo, payload);
	}

	@Override
	public void writeTXPMBytes(TXPMDataOutputStream os) throws IOException  {
		final String authCookie = getAuthCookie();
		// %s turns a null reply into the text "null", and getBytes encodes with the platform
		// default charset.
		final byte[] authData = String.format("%s", getAuthReply()).getBytes();
		// The payload length is the sum of the two prefixed fields, so it must match the two
		// writes below in kind and order.
		os.writeHeader(getRequestId(), (byte) 21, lenPString(authCookie) + lenPBinary(authData));
		os.writePString(authCookie);
		os.writePBinary(authData);
	}

	@Override
	public String toString() {
		// The auth reply is printed as *** so only the cookie shows, and a missing node prints as
		// ?.
		return QueryType.SendAuthData + "@" + (getNode() != null ? getNode().getNameAndPort() : "?") + " " + getRequestId() + " [" + getAuthCookie() + ",***]";
	}
}
