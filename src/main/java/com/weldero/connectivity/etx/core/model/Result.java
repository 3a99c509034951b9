package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The outcome of an operation: a value, or an error text.
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T result;
    private String error;
    private String message;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** Sets the error to format, or to format filled with args when any are given. */
    public void setFormatError(String format, Object... args) {
        this.error = args.length == 0 ? format : String.format(format, args);
    }

    public boolean isError() {
        return error != null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
