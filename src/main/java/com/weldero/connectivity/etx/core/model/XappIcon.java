package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * A profile icon of the file depot: a 58x58 and a 128x128 PNG sharing a base URI, e.g.
 * "/global/x_58_b24.png" and "/global/x_128_b24.png" for base "global/x". A replaced custom icon
 * file carries a time stamp before its suffix ("/global/x_t1636992723597_128_b24.png").
 */
public class XappIcon extends Entity {

    private static final long serialVersionUID = 1L;

    public static final int SIZE_SMALL = 0;
    public static final int SIZE_LARGE = 1;
    public static final int IMAGE_MAX_SIZE_SMALL = 58;
    public static final int IMAGE_MAX_SIZE_BIG = 128;

    public enum ICON_SIZE {
        SMALL("_58_b24.png"), LARGE("_128_b24.png");

        private final String suffix;

        ICON_SIZE(String suffix) {
            this.suffix = suffix;
        }
    }

    public enum STATUS {
        NOT_AVAILABLE(0), AVAILABLE(1), NOT_READY(-1);

        private final int value;

        STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final String STAMP = "_t[0-9]+$";

    private String fileuribig;
    private String fileurismall;
    private String baseIconURI;
    private int status;
    private String addedby;
    private Date updated;
    private int size;
    private byte[] bytes;

    public XappIcon() {
    }

    public XappIcon(ETXID id, String fileuribig, String fileurismall, int status, String addedby) {
        setId(id);
        this.fileuribig = fileuribig;
        this.fileurismall = fileurismall;
        this.status = status;
        this.addedby = addedby;
        this.updated = new Date();
        setBaseIconURI();
    }

    /**
     * The small file URI of a profile icon URI: "global/x" gives "/global/x_58_b24.png".
     */
    public static String getSmallFileURI(String iconURI) {
        return "/" + iconURI + ICON_SIZE.SMALL.suffix;
    }

    /**
     * The base URI of the small file without leading slash, suffix and time stamp.
     */
    public void setBaseIconURI() {
        baseIconURI = fileurismall == null ? null : stripStamp(stripSuffix(fileurismall, ICON_SIZE.SMALL)).replaceFirst("^/", "");
    }

    public String getBaseIconURI() {
        return baseIconURI;
    }

    /**
     * Puts the time stamp into the file URI of the given size, replacing an earlier one.
     */
    public void timeStampFileURI(String timeStamp, ICON_SIZE iconSize) {
        if (iconSize == ICON_SIZE.LARGE) {
            fileuribig = stamp(fileuribig, timeStamp, iconSize);
        } else {
            fileurismall = stamp(fileurismall, timeStamp, iconSize);
        }
    }

    /**
     * The stamp FileDepotApiImpl.changeCustomIcon returns is the big file's, so only the big URI takes it; the small
     * URI keeps the stamp changeCustomIcon wrote its file under.
     */
    public void setURITimeStamp(String timeStamp, int size) {
        if (size == SIZE_LARGE) {
            timeStampFileURI(timeStamp, ICON_SIZE.LARGE);
        }
    }

    /**
     * The time stamp in the big file URI, or null when it has none.
     */
    public String getURITimeStampBig() {
        if (fileuribig == null) {
            return null;
        }
        String base = stripSuffix(fileuribig, ICON_SIZE.LARGE);
        String plain = stripStamp(base);
        return plain.length() < base.length() ? base.substring(plain.length() + 2) : null;
    }

    private static String stamp(String uri, String timeStamp, ICON_SIZE iconSize) {
        return uri == null ? null : stripStamp(stripSuffix(uri, iconSize)) + "_t" + timeStamp + iconSize.suffix;
    }

    private static String stripSuffix(String uri, ICON_SIZE iconSize) {
        return uri.endsWith(iconSize.suffix) ? uri.substring(0, uri.length() - iconSize.suffix.length()) : uri;
    }

    private static String stripStamp(String base) {
        return base.replaceFirst(STAMP, "");
    }

    public String getFileuribig() {
        return fileuribig;
    }

    public void setFileuribig(String fileuribig) {
        this.fileuribig = fileuribig;
    }

    public String getFileurismall() {
        return fileurismall;
    }

    public void setFileurismall(String fileurismall) {
        this.fileurismall = fileurismall;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAddedby() {
        return addedby;
    }

    public void setAddedby(String addedby) {
        this.addedby = addedby;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @JsonIgnore
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
