/*
 * Base for commands that move a session. Before sending, it marks the session id in param 0 as in
 * transit on the node's client, and it clears that mark when the reply is not SUCCESS. Subclasses
 * keep param 0 for the session id.
 */
package com.weldero.connectivity.etx.libs.txpm.commands;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.INodeClientInternal;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

public abstract class TXPMSessionTransitCommand extends TXPMQuery {

	public TXPMSessionTransitCommand(TXPMService service, QueryType queryType, SimpleNode node) {
		super(service, queryType, node);
	}
	
	@Override
	public String getSessionId(){ return getStrParam(0);}

	/**
	 * The cast assumes the client returned for this node implements INodeClientInternal.
	 */
	@Override
	protected void beforeSend() {
		((INodeClientInternal)service.getClient(node)).setSessionInTransit(getSessionId(), true);
	}

	@Override
	protected void afterReply(TXPMReply reply) {
		// On SUCCESS the in-transit mark stays set; this class never clears it after a success.
		if(reply.getReplyCode() != TXPMConstants.ReplyCode.SUCCESS){
			((INodeClientInternal)service.getClient(node)).setSessionInTransit(getSessionId(), false);
		}
	}

}
