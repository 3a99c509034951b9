/*
 * Decodes the reply to an event subscription: a 64-bit table count followed by that many table
 * snapshots. Each snapshot is read by TXPMDbData and kept in order.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXPMSubscribeEventsReply extends TXPMReply {
    private List<TXPMDbData> dbData;

    public TXPMSubscribeEventsReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        this.dbData = new ArrayList<TXPMDbData>();
        if (payload != null) {
            parsePayload(payload);
        }
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        // A zero or negative count reads no tables, leaving the list empty but not null.
        long tablesCount = dis.readLong();
        for (int count = 0; count < tablesCount; count++) {
            TXPMDbData db = new TXPMDbData(dis);
            dbData.add(db);
        }
    }

    public List<TXPMDbData> getDbData() {
        return dbData;
    }
}
