package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The outcome of a maintenance task: success (false until set), an error text and an output text.
 */
public class TaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean result;
    private String error;
    private String resultString;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** Appends text to the error. */
    public void appendError(String text) {
        this.error = error == null ? text : error + text;
    }

    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }
}
