/*
 * Builds a TXPMReply from a reply's size, code, id and raw body bytes.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

public interface IReplyFactory {
    TXPMReply createReply(int szReply, int replyCode, int replyId, byte[] body);
}
