/*
 * Reads the reply value as bit flags for a configuration update. Only when the database or update
 * bit is set does it read the list of rejected entries from the payload.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXPMServerSetConfigReply extends TXPMReply {
    private List<String> rejected;

    public boolean isRestart() {
        return (this.getValue() & 0x01) != 0;
    }

    public boolean isRestartFail() {
        return (this.getValue() & 0x08) != 0;
    }

    public boolean isDbFail() {
        return (this.getValue() & 0x04) != 0;
    }

    public boolean isUpdateFail() {
        return (this.getValue() & 0x02) != 0;
    }

    public TXPMServerSetConfigReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        this.rejected = new ArrayList<String>();
        // Value 0x05 sets restart and database failure, so the payload is parsed; value 0x09 sets
        // neither 0x04 nor 0x02, so rejected stays empty.
        if (payload != null && (this.isDbFail() || this.isUpdateFail())) {
            parsePayload(payload);
        }
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        // Count of rejected strings; zero or a negative count reads none.
        int count = dis.readInt();
        while (count-- > 0) {
            rejected.add(dis.readPString());
        }
    }

    public List<String> getRejected() {
        return rejected;
    }
}
