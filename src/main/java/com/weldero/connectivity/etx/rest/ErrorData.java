package com.weldero.connectivity.etx.rest;

import java.io.Serializable;

/**
 * JSON error body of the REST API: a code (see ErrorCode, or an HTTP status) and a message.
 */
public class ErrorData implements Serializable {

    private int code;
    private String message;

    public ErrorData() {
    }

    public ErrorData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
