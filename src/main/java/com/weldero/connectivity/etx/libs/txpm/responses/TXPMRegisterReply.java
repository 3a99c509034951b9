/*
 * Reads a single registration token string from the reply payload; without a payload the token
 * stays null.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;

public class TXPMRegisterReply extends TXPMReply {
    private String registrationToken;

    public TXPMRegisterReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        if (payload != null) {
            parsePayload(payload);
        }
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        // Replaces the base parse, so the reply text is not read and getReplyData returns an empty
        // string.
        registrationToken = dis.readPString();
    }
}
