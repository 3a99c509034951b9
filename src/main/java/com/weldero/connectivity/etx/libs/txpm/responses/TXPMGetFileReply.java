/*
 * Reads the file size from a file download reply and, when the size is positive, keeps the stream
 * so callers can read the file bytes from it.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.DataInputStream;
import java.io.IOException;

public class TXPMGetFileReply extends TXPMReply {
    private DataInputStream inputStream;
    private long fileLength;

    public TXPMGetFileReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        if (payload != null) {
            parsePayload(payload);
        }
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        // The base reply text is not read here, so the length is the first field and getReplyData
        // returns an empty string.
        long length = dis.readLong();
        // A zero or negative length leaves fileLength at 0 and the stream null.
        if (length > 0) {
            fileLength = length;
            inputStream = dis;
        }
    }

    public DataInputStream getInputStream() {
        return inputStream;
    }

    public long getFileLength() {
        return fileLength;
    }
}
