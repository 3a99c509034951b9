/*
 * Holds one session's screenshot as three separate image byte arrays under an id, with plain
 * getters and setters.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The last screenshot of a session, kept in three sizes.
 */
public class XSessionScreenshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID id;
    /**
     * Arrays are stored and returned by reference without copying, so a caller that changes one
     * changes the held image.
     */
    private byte[] large;
    private byte[] medium;
    private byte[] thumb;

    public ETXID getId() {
        return id;
    }

    public void setId(ETXID id) {
        this.id = id;
    }

    public byte[] getLarge() {
        return large;
    }

    public void setLarge(byte[] large) {
        this.large = large;
    }

    public byte[] getMedium() {
        return medium;
    }

    public void setMedium(byte[] medium) {
        this.medium = medium;
    }

    public byte[] getThumb() {
        return thumb;
    }

    public void setThumb(byte[] thumb) {
        this.thumb = thumb;
    }
}
