/*
 * Decodes length-prefixed UTF-8 strings, byte blocks and 128-bit identifiers from a stream, on top
 * of DataInputStream's big-endian primitive reads. String and binary reads share one chunked
 * helper that returns fewer bytes if the stream ends early.
 */
package com.weldero.connectivity.etx.libs.txpm.nio;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TXPMDataInputStream extends DataInputStream {

    private static final int READ_CHUNK_SIZE = 8192;

    public TXPMDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * Fills the result in pieces of at most 8192 bytes, so a large declared length allocates no
     * big buffer up front.
     */
    private byte[] readBytes(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid data length: " + len);
        }
        int chunk = Math.min(len, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int ret = read(buf, 0, Math.min(remaining, buf.length));
            if (ret < 0) {
                break;
            }
            out.write(buf, 0, ret);
            remaining -= ret;
        }
        return out.toByteArray();
    }

    public String readPString() throws IOException {
        // The prefix counts the trailing zero byte: a prefix of 6 means 5 text bytes plus the
        // terminator, and a prefix of 0 means an empty string with nothing more to read.
        int len = readInt() - 1;
        if (len == -1) {
            return "";
        }

        byte[] data = readBytes(len);

        // The terminator is consumed only when every text byte arrived.
        if (data.length == len) {
            readByte(); // 0 string terminator
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    public byte[] readPBinary() throws IOException {
        int len = readInt();
        return readBytes(len);
    }

    public byte[] readBinary(int len) throws IOException {
        return readBytes(len);
    }

    public ETXID readETXUUID() throws IOException {
        ETXID uuid;
        long msb, lsb;

        msb = readLong();
        lsb = readLong();
        // A zero in either half gives null instead of an identifier.
        if (msb == 0 || lsb == 0) {
            uuid = null;
        } else {
            uuid = new ETXID(msb, lsb);
        }

        return uuid;
    }
}
