/*
 * Checked exception that carries an error code and a default message. getMessage(Locale) returns
 * that default message whatever locale is passed, and getCode exposes the code.
 */
package com.weldero.connectivity.etx.core;

import java.util.Locale;

/**
 * ETnterprise X exception
 */
public class EtxException extends Exception {

    private Object[] arguments;
    private String code;
    private String message;

    public EtxException(String code, String defaultMessage, Object... arguments) {
        this.arguments = arguments;
        this.code = code;
        this.message = defaultMessage;
    }

    public String getMessage(Locale locale) {
        //TODO: build message per locale
        return message;
    }

    public String getCode() {
        return code;
    }
}
