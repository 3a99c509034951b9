package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The 128-bit id of every row, laid out as a time-ordered UUID version 6: the 60-bit Gregorian
 * timestamp (100 ns units since 1582-10-15) leads, so ids sort by creation time. Its text form is
 * the canonical lowercase UUID text.
 */
public final class ETXID implements Serializable, Comparable<ETXID> {

    private static final long serialVersionUID = 1L;

    /** 100 ns intervals between 1582-10-15 and 1970-01-01. */
    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
    private static final String CANONICAL = "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long NODE_AND_SEQ = 0x8000000000000000L | (RANDOM.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x0000010000000000L;
    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();

    public static final ETXID NIL = new ETXID(0L, 0L);

    public enum Validity {
        Valid, Partial, Invalid
    }

    private final long msb;
    private final long lsb;
    /** The prefix this id was filled from by minFromString/maxFromString, else null. */
    private final String rawValue;

    public ETXID(long msb, long lsb) {
        this(msb, lsb, null);
    }

    private ETXID(long msb, long lsb, String rawValue) {
        this.msb = msb;
        this.lsb = lsb;
        this.rawValue = rawValue;
    }

    public static ETXID generate() {
        long now = System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET;
        long ts = LAST_TIMESTAMP.updateAndGet(last -> Math.max(now, last + 1));
        long msb = ((ts >>> 12) << 16) | 0x6000L | (ts & 0xFFFL);
        return new ETXID(msb, NODE_AND_SEQ);
    }

    /** A new id as 32 hex digits without dashes, for tokens. */
    public static String generateCompactId() {
        return generate().toString().replace("-", "");
    }

    /**
     * Parses the canonical text. Null or empty text gives null; anything else that is not a full
     * id throws IllegalArgumentException.
     */
    @JsonCreator
    public static ETXID fromString(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (validate(value) != Validity.Valid) {
            throw new IllegalArgumentException("Invalid ETXID: " + value);
        }
        return parse(value, '0', null);
    }

    /**
     * A full id, a prefix of one (missing digits read as 0, the raw prefix kept), or null when the
     * text is neither.
     */
    public static ETXID minFromString(String value) {
        return fromPrefix(value, '0');
    }

    /** Like minFromString with the missing digits read as f: the highest id with that prefix. */
    public static ETXID maxFromString(String value) {
        return fromPrefix(value, 'f');
    }

    private static ETXID fromPrefix(String value, char fill) {
        Validity v = validate(value);
        if (v == Validity.Invalid) {
            return null;
        }
        return parse(value, fill, v == Validity.Partial ? value : null);
    }

    /** Valid for a full canonical id, Partial for a non-empty prefix of one, else Invalid. */
    public static Validity validate(String value) {
        if (value == null || value.isEmpty() || value.length() > CANONICAL.length()) {
            return Validity.Invalid;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean ok = CANONICAL.charAt(i) == '-' ? c == '-' : Character.digit(c, 16) >= 0;
            if (!ok) {
                return Validity.Invalid;
            }
        }
        return value.length() == CANONICAL.length() ? Validity.Valid : Validity.Partial;
    }

    private static ETXID parse(String value, char fill, String rawValue) {
        StringBuilder hex = new StringBuilder(32);
        for (int i = 0; i < CANONICAL.length(); i++) {
            if (CANONICAL.charAt(i) != '-') {
                hex.append(i < value.length() ? value.charAt(i) : fill);
            }
        }
        return new ETXID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                Long.parseUnsignedLong(hex.substring(16), 16), rawValue);
    }

    public long getMostSignificantBits() {
        return msb;
    }

    public long getLeastSignificantBits() {
        return lsb;
    }

    public String getRawValue() {
        return rawValue;
    }

    /** The creation time held in the id's timestamp. */
    public Date toDate() {
        long ts = ((msb >>> 16) << 12) | (msb & 0xFFFL);
        return new Date((ts - GREGORIAN_OFFSET) / 10000);
    }

    @Override
    public int compareTo(ETXID o) {
        int c = Long.compareUnsigned(msb, o.msb);
        return c != 0 ? c : Long.compareUnsigned(lsb, o.lsb);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ETXID && ((ETXID) o).msb == msb && ((ETXID) o).lsb == lsb;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(msb) * 31 + Long.hashCode(lsb);
    }

    @JsonValue
    @Override
    public String toString() {
        String h = String.format("%016x%016x", msb, lsb);
        return h.substring(0, 8) + '-' + h.substring(8, 12) + '-' + h.substring(12, 16) + '-'
                + h.substring(16, 20) + '-' + h.substring(20);
    }
}
