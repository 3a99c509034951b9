/*
 * Wraps a licence server's register or unregister reply as a serializable bean whose error field
 * alone decides success, while message carries the accompanying text.
 */
package com.weldero.connectivity.etx.core.licensing.impl.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * The reply of a licence server to a register or unregister call: no error on success.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Error {
        Unknown, EmptyHostName, AlreadyRegistered, NotRegistered, isConnected, WrongTarget
    }

    private Error error;
    private String message;

    /** A successful result. */
    public Result() {
    }

    public Result(Error error, String message) {
        this.error = error;
        this.message = message;
    }

    /**
     * Kept out of JSON so only error and message travel; a null error counts as success whatever
     * the message holds.
     */
    @JsonIgnore
    public boolean isError() {
        return error != null;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
