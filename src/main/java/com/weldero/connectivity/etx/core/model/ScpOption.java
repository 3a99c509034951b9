package com.weldero.connectivity.etx.core.model;

/**
 * Options of an SCP transfer, mapped one to one on the SSH client's options.
 */
public enum ScpOption {
    Recursive,
    PreserveAttributes,
    TargetIsDirectory
}
