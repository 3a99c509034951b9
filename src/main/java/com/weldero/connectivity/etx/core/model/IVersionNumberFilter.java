package com.weldero.connectivity.etx.core.model;

/**
 * A test that a version belongs to a set of versions (a range or a wildcard pattern).
 */
public interface IVersionNumberFilter {

    /**
     * 0 when the version matches; otherwise the sign tells on which side of the filter it lies.
     */
    int compareTo(VersionNumber version);

    boolean isMatch(String version);

    boolean isMatch(VersionNumber version);
}
