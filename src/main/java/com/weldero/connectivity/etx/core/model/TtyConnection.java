/*
 * Holds the SSH login details and terminal size a caller supplies, together with the connection
 * id, update id and user session id set on it. Every field is a plain settable value with no
 * checks. The numeric fields are zero for a new instance and the others are null.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * An interactive SSH terminal: where to log in, the terminal size, and the ids the server gives
 * it. userSessionId names the "/user/" event topic told about new output.
 */
public class TtyConnection implements Serializable {

    private static final long serialVersionUID = 1L;

    private ETXID connectionId;
    private String host;
    private int port;
    private String login;
    /**
     * Not marked transient, so it is serialized along with the other fields.
     */
    private String password;
    /**
     * The terminal width in columns and height in lines. Nothing here enforces a lower bound, so
     * both stay 0 until set.
     */
    private int columns;
    private int lines;
    /**
     * A long counter starting at 0. Nothing in this class advances it, so the caller keeps it
     * current.
     */
    private long updateId;
    private String userSessionId;

    public ETXID getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(ETXID connectionId) {
        this.connectionId = connectionId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public long getUpdateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }
}
