/*
 * Base of all decoded server messages: it holds the header fields and turns a raw payload into
 * typed fields. Subclass constructors call super first and then parsePayload, which wraps the
 * bytes in a TXPMDataInputStream, runs the subclass parse and closes the stream. Any field that
 * parse fills must therefore be initialised in the subclass constructor before parsePayload is
 * called.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TXPMResponse implements TXPMConstants {
    protected static Logger logger = LoggerFactory.getLogger(TXPMResponse.class);

    private int value;
    protected int requestId; // available to subclasses
    private int reserved;
    private int length;

    protected TXPMResponse(int value, int requestId, int reserved, int length) {
        this.value = value;
        this.requestId = requestId;
        this.reserved = reserved;
        this.length = length;
    }

    public int getValue() {
        return value;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getReserved() {
        return reserved;
    }

    public int getLength() {
        return length;
    }

    public void parsePayload(byte[] payload) {
        TXPMDataInputStream pdis = new TXPMDataInputStream(new ByteArrayInputStream(payload));
        try {
            parse(pdis);
        } catch (IOException e) {
            // I/O errors from parse surface as unchecked exceptions, so constructors need not
            // declare IOException.
            throw new RuntimeException(e);
        } finally {
            if (pdis != null) {
                try {
                    pdis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    protected abstract void parse(TXPMDataInputStream dis) throws IOException;
}
