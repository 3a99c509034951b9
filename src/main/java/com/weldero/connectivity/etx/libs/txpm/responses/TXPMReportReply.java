/*
 * Decodes a report reply into a header and rows of comma-separated text. A non-null payload goes
 * to parsePayload at construction; parse reads an entry count, a comma-split header, then up to
 * 1024 row strings.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXPMReportReply extends TXPMReply {
    private String[] header;
    private List<String[]> data;

    public TXPMReportReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        if (payload != null) {
            parsePayload(payload);
        }
    }

    public String[] getReportHeader() {
        return this.header;
    }

    public List<String[]> getReportData() {
        return this.data;
    }

    /**
     * Each row yields at most header-length fields, the last keeping any further commas: with
     * header a,b,c, row 1,2,3,4 gives fields 1, 2 and 3,4, while row 1 gives just 1.
     */
    protected void parse(TXPMDataInputStream dis) throws IOException {
        int nEntries = dis.readInt();
        String h = dis.readPString();
        this.header = h.split(",");
        this.data = new ArrayList<String[]>();
        if (nEntries > 0) {
            // Max of 1K entries
            if (nEntries > 1024) {
                // Entries past 1024 are left unread in the stream.
                nEntries = 1024;
            }
            int idx = 0;
            int nextIdx;
            for (int i = 0; i < nEntries; i++) {
                String s = dis.readPString();
                int n = 1;
                nextIdx = 0;
                ArrayList<String> row = new ArrayList<String>();
                while (n < this.header.length) {
                    idx = nextIdx;
                    nextIdx = s.indexOf(',', idx) + 1;
                    n++;
                    if (nextIdx > 0) {
                        row.add(s.substring(idx, nextIdx - 1));
                    } else {
                        row.add(s.substring(idx));
                        break;
                    }
                }
                // Adds the remainder only when the last cut found a comma, or when a one-field
                // header kept the loop from running.
                if (nextIdx > 0 || n == 1) {
                    row.add(s.substring(nextIdx));
                }

                this.data.add(row.toArray(new String[row.size()]));
            }
        }
    }
}
