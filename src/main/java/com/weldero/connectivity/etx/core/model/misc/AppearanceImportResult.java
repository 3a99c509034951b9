/*
 * Reports only whether an appearance import succeeded or failed, through one enum field.
 */
package com.weldero.connectivity.etx.core.model.misc;

import java.io.Serializable;

/**
 * Outcome of importing an appearance settings package.
 */
public class AppearanceImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Error {
        Success,
        GeneralError
    }

    /**
     * Null until setError is called, which is neither Success nor GeneralError.
     */
    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
