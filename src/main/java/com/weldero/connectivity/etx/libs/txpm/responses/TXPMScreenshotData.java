/*
 * Reads a screenshot in three sizes: all three lengths come first, then the thumbnail, medium and
 * large images in that order.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;

public class TXPMScreenshotData {
    private int thumbLen;
    private int mediumLen;
    private int largeLen;

    private byte[] thumb;
    private byte[] medium;
    private byte[] large;

    public TXPMScreenshotData(TXPMDataInputStream dis) throws IOException {
        thumbLen = dis.readInt();
        mediumLen = dis.readInt();
        largeLen = dis.readInt();
        // A zero or negative length reads no bytes and leaves that image null, so the next image
        // follows directly; lengths 100, 0, 500 read 100 bytes and then 500.
        if (thumbLen > 0) {
            thumb = dis.readBinary(thumbLen);
        }
        if (mediumLen > 0) {
            medium = dis.readBinary(mediumLen);
        }
        if (largeLen > 0) {
            large = dis.readBinary(largeLen);
        }
    }

    public int getThumbLen() {
        return thumbLen;
    }

    public int getMediumLen() {
        return mediumLen;
    }

    public int getLargeLen() {
        return largeLen;
    }

    public byte[] getThumb() {
        return thumb;
    }

    public byte[] getMedium() {
        return medium;
    }

    public byte[] getLarge() {
        return large;
    }
}
