package com.weldero.connectivity.etx.core.model.misc;

import java.io.Serializable;

/**
 * One problem found while importing users from a CSV file, with where it was found: line number
 * and text, character position and the offending value.
 */
public class UserImportError implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Error {
        UploadError,
        EmptyFile,
        ParseError,
        GeneralError,
        EmptyUserName,
        EmptyFullName,
        EmptyEmail,
        IncorrectEmail,
        WrongRole,
        UnsupportedLanguage,
        GroupNotFound,
        DuplicateUserName,
        UserAlreadyExists
    }

    private Error error;
    private int lineNum;
    private int charNum;
    private String line;
    private String data;

    public UserImportError(Error error) {
        this.error = error;
    }

    public UserImportError(Error error, int lineNum, String line, String data) {
        this.error = error;
        this.lineNum = lineNum;
        this.line = line;
        this.data = data;
    }

    public UserImportError(Error error, int lineNum, int charNum, String line, String data) {
        this(error, lineNum, line, data);
        this.charNum = charNum;
    }

    public Error getError() {
        return error;
    }

    public int getLineNum() {
        return lineNum;
    }

    public int getCharNum() {
        return charNum;
    }

    public String getLine() {
        return line;
    }

    /**
     * The value at fault, such as the login, group name or token.
     */
    public String getData() {
        return data;
    }
}
