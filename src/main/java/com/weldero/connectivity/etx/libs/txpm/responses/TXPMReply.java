/*
 * Holds the reply code decoded from a response's value and the reply text read from the payload.
 * The shared TIMEOUT, REJECTED and DISCONNECTED instances use negative values to mark failures,
 * and the is-methods test the raw value against them. Unlike its subclasses, this constructor does
 * not parse the payload; it records only the payload's length.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

//  TXPM reply base. Specific TXPM reply objects are subclasses of this class
public class TXPMReply extends TXPMResponse implements TXPMConstants {
    //  some special "replies" that carry information about failure
    public final static int TIMEOUT = -1;
    /**
     * These are shared instances, so callers can compare by identity or use isTimeout and the
     * related methods.
     */
    public final static TXPMReply TIMEOUT_REPLY = new TXPMReply(TIMEOUT, 0,0, null);
    public final static int REJECTED = -2;
    public final static TXPMReply REJECTED_REPLY = new TXPMReply(REJECTED, 0,0, null);
    public final static int DISCONNECTED = -3;
    public final static TXPMReply DISCONNECTED_REPLY = new TXPMReply(DISCONNECTED, 0,0, null);

    private ReplyCode replyCode;
    private String replyData;

    public TXPMReply(int value, int requestId, int reserved, byte[] payload) {
        // A null payload records a length of 0.
        super(value, requestId, reserved, (payload != null) ? payload.length : 0);
        this.replyCode = ReplyCode.fromOrdinal(value);
    }

    public ReplyCode getReplyCode() {
        return replyCode;
    }

    public String getReplyData() {
        // Never returns null, so callers can format or compare the result without a check.
        return (replyData == null) ? "" : replyData;
    }

    public boolean isTimeout() {
        return getValue() == TIMEOUT;
    }

    public boolean isRejected() {
        return getValue() == REJECTED;
    }

    public boolean isDisconnected() {
        return getValue() == DISCONNECTED;
    }

    protected void parse(TXPMDataInputStream dis) throws java.io.IOException {
        replyData = dis.readPString();
    }

    public String toString() {
        return String.format("{reqId:%d, %s, len:%d, [%s]}", getRequestId(), getReplyCode(), getLength(), getReplyData());
    }
}
