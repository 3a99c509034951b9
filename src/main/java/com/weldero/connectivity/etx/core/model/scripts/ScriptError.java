/*
 * Represents one script failure as an ErrorType plus its parameters, stored as strings. Each
 * ErrorType holds a String.format template, and getMessage fills it with the stored parameters.
 * Exceptions given as parameters are reduced to their root message through ExceptionHelper.
 */
package com.weldero.connectivity.etx.core.model.scripts;

import com.weldero.connectivity.etx.core.utils.ExceptionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScriptError implements Serializable {
    private ErrorType type;

    private List<String> parameters;

    /**
     * The count of %s markers in a template sets how many parameters getMessage uses. For example,
     * ParamWrongFormat takes two, and EmptyInput takes none.
     */
    public enum ErrorType {
        EmptyInput("Script XML can't be empty"),
        MalformedXML("Can't parse XML: %s"),
        BadSignature("Script's signature is not valid"),
        EmptyScript("Script text can't be empty"),
        UnknownLanguage("Unsupported script language %s"),
        BlankUserOrPassword("Schema owner login and password can't be empty"),
        ExecError("Script execution failed. %s"),
        ParamNameEmpty("Parameters with index %s has empty name"),
        ParamMissed("Parameters with name %s missed in parameter descriptors"),
        ParamBlankNotAllowed("Parameter %s can't be blank"),
        ParamWrongFormat("Can't parse parameter %s, exception: %s"),
        BlobParamWrongFormat("BLOB value should be hexadecimal string with two characters per byte"),
        ParamTooLong("Parameter %s value too long");

        private String message;

        ErrorType(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public ScriptError() {
    }

    public ScriptError(ErrorType type) {
        this.type = type;
    }

    /**
     * A single-argument call resolves to the constructor above, so this one runs only when at
     * least one parameter is passed.
     */
    public ScriptError(ErrorType type, Object... parameters) {
        this.type = type;
        addParameters(parameters);
    }

    public ErrorType getType() {
        return type;
    }

    public void setType(ErrorType type) {
        this.type = type;
    }

    public List<String> getParameters() {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        return parameters;
    }

    /**
     * A null array is ignored, a null element becomes the string "null", and a Throwable is
     * replaced by its root message instead of its toString.
     */
    public void addParameters(Object... parameters) {
        if (parameters == null) return;

        for (Object parameter : parameters) {
            if (parameter instanceof Throwable) {
                getParameters().add(ExceptionHelper.getRootMessage((Throwable) parameter));
            } else {
                getParameters().add(String.valueOf(parameter));
            }
        }
    }

    /**
     * If ExecError has the parameter "timeout", this returns "Script execution failed. timeout".
     * Extra parameters are ignored by String.format, while too few raise a
     * MissingFormatArgumentException.
     */
    public String getMessage() {
        return String.format(type.getMessage(), getParameters().toArray());
    }
}
