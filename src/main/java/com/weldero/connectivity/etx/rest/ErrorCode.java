package com.weldero.connectivity.etx.rest;

/**
 * List of all the backend error codes.
 */
public interface ErrorCode {
    /**
     * 0 means success and 1 means an unclassified failure.
     */
    int OK                              = 0;

    int GENERAL_ERROR                   = 1;
}
