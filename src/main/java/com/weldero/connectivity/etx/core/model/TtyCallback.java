package com.weldero.connectivity.etx.core.model;

/**
 * Receives the terminal lines changed by new output of an SSH session.
 */
public interface TtyCallback {

    void onUpdate(TtyData data);
}
