/*
 * Parses and compares four-part version numbers. toVersion turns text into major, minor, beta and
 * build, filling parts from the left and leaving the rest 0. compare orders part by part from
 * major down. equals, compareTo, hashCode and isEmpty build on the same four ints, so equal
 * versions also hash alike.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * A dotted version major.minor.beta.build; missing or unreadable parts are 0.
 */
public class VersionNumber implements Serializable, Comparable<VersionNumber> {

    private static final long serialVersionUID = 1L;

    /** The client version text sent by internal (unversioned) builds. */
    public static final String INTERNALBUILD = "InternalBuild";

    private int major;
    private int minor;
    private int beta;
    private int build;

    /**
     * Parses "12.0.4.7300" (dots or commas). Each part is read up to its first non-digit, and
     * parsing stops at a part without leading digits, so "DEV" gives an empty version. Null gives
     * null.
     */
    public static VersionNumber toVersion(String version) {
        if (version == null) {
            return null;
        }
        VersionNumber result = new VersionNumber();
        // Dots and commas both split, and at most four parts are read, so "1.2.3.4.5" ignores the
        // 5. An empty string gives one empty part, stops at once and yields 0.0.0.0.
        String[] parts = version.trim().split("[.,]");
        for (int i = 0; i < parts.length && i < 4; i++) {
            String part = parts[i].trim();
            int len = 0;
            // Counts leading digits only: "4beta" reads as 4, while "b4" stops parsing and leaves
            // this and every later part 0.
            while (len < part.length() && Character.isDigit(part.charAt(len))) {
                len++;
            }
            if (len == 0) {
                break;
            }
            // At most 18 digits are parsed so Long.parseLong cannot overflow, then the value is
            // capped at Integer.MAX_VALUE. Example: "99999999999" becomes 2147483647.
            int value = (int) Math.min(Integer.MAX_VALUE, Long.parseLong(part.substring(0, Math.min(len, 18))));
            switch (i) {
                case 0: result.major = value; break;
                case 1: result.minor = value; break;
                case 2: result.beta = value; break;
                // The default branch is taken only for i == 3, because the loop stops before i
                // reaches 4.
                default: result.build = value; break;
            }
        }
        return result;
    }

    /**
     * Returns -1, 0 or 1 comparing part by part; null counts as an empty version.
     */
    public int compare(VersionNumber other) {
        VersionNumber o = other == null ? new VersionNumber() : other;
        int c = Integer.compare(major, o.major);
        if (c == 0) c = Integer.compare(minor, o.minor);
        if (c == 0) c = Integer.compare(beta, o.beta);
        if (c == 0) c = Integer.compare(build, o.build);
        // signum pins the result to exactly -1, 0 or 1, whatever magnitude Integer.compare
        // returns.
        return Integer.signum(c);
    }

    @Override
    public int compareTo(VersionNumber other) {
        return compare(other);
    }

    public boolean isEmpty() {
        return major == 0 && minor == 0 && beta == 0 && build == 0;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getBeta() {
        return beta;
    }

    public void setBeta(int beta) {
        this.beta = beta;
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public void clearMajor() {
        major = 0;
    }

    public void clearMinor() {
        minor = 0;
    }

    public void clearBeta() {
        beta = 0;
    }

    public void clearBuild() {
        build = 0;
    }

    @Override
    public boolean equals(Object o) {
        // Uses compare, so equals agrees with compareTo and with the part-wise hashCode. It gives
        // false for null because instanceof fails.
        return o instanceof VersionNumber && compare((VersionNumber) o) == 0;
    }

    @Override
    public int hashCode() {
        // Example: 12.0.4.7300 gives ((12*31+0)*31+4)*31+7300 = 364916.
        return ((major * 31 + minor) * 31 + beta) * 31 + build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + beta + "." + build;
    }
}
