/*
 * Decodes an authentication reply payload and exposes its fields according to the reply code. The
 * constructor hands the payload to parsePayload, which calls parse here. parse first reads the
 * base reply text, then reads a ticket on SUCCESS or a prompt type and message on AUTH_CONTINUE.
 * getErrorMessage, getUserInfo and getToPropagate then interpret those fields.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;

public class TXPMAuthReply extends TXPMReply {
    private String message;
    private byte promptType;
    private String kerberosTicket;

    public TXPMAuthReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        if (payload != null) {
            parsePayload(payload);
        }
    }

    public String getMessage() {
        return message;
    }

    public byte getPromptType() {
        return promptType;
    }

    public String getKerberosTicket() {
        return this.kerberosTicket;
    }

    public String getErrorMessage() {
        // The reply text counts as an error message for any code other than these two, where it
        // holds ordinary data.
        if (getReplyCode() == ReplyCode.SUCCESS || getReplyCode() == ReplyCode.AUTH_CONTINUE) {
            return null;
        }
        return getReplyData();
    }

    public String getUserInfo() {
        if (getReplyCode() == ReplyCode.SUCCESS) {
            return getReplyData();
        }
        return null;
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        // The base reply text comes first in the payload, so it must be consumed before the
        // code-specific fields.
        super.parse(dis);
        // Other reply codes carry nothing after the reply text, so the ticket, message and prompt
        // type keep their defaults.
        switch (this.getReplyCode()) {
            case SUCCESS:
                this.kerberosTicket = dis.readPString();
                break;
            case AUTH_CONTINUE:
                this.promptType = dis.readByte();
                this.message = dis.readPString();
        }
    }

    /**
     * Returns null for trace results, so callers pass on only the other AUTH_CONTINUE replies;
     * both paths are logged.
     */
    public TXPMAuthReply getToPropagate() {
        // Prompt type 5 is a trace result
        if(getPromptType() == 5) {
            // Don't have to notify client; log it nevertheless
            logger.debug("<< AUTH_RESULT_TRCE: {} - {}", getReplyData(), this.getMessage());
            return null;
        }
        logger.debug("<< AUTH_CONTINUE({})  {} - {}", getPromptType(), getReplyData(), this.getMessage());
        return this;
    }
}
