/*
 * Carries either a node's status report table or the reason none was obtained. The no-argument
 * constructor marks the node Connected, the one-string constructor marks it Disconnected with that
 * text, and the two-argument one takes any state. State and status text are fixed once the object
 * is built, while the error kind and the table are filled through setters and stay null until
 * then.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * A node's own status report (a table of key/value rows), or why it could not be had.
 */
public class NodeStatusReport implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ConnectionState {
        Connected,
        Disconnected,
        Reconnecting
    }

    private ConnectionState connectionState;
    private String status;
    private NodeConnectionError connectionError;
    /**
     * These are the column heads of the report, and each array in reportData is one row read
     * against them.
     */
    private String[] reportHead;
    private List<String[]> reportData;

    /**
     * A report received from a connected node.
     */
    public NodeStatusReport() {
        this.connectionState = ConnectionState.Connected;
    }

    /**
     * No report, for the given reason.
     */
    public NodeStatusReport(String status) {
        this(ConnectionState.Disconnected, status);
    }

    public NodeStatusReport(ConnectionState connectionState, String status) {
        this.connectionState = connectionState;
        this.status = status;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public String getStatus() {
        return status;
    }

    public NodeConnectionError getConnectionError() {
        return connectionError;
    }

    public void setConnectionError(NodeConnectionError connectionError) {
        this.connectionError = connectionError;
    }

    public String[] getReportHead() {
        return reportHead;
    }

    public void setReportHead(String[] reportHead) {
        this.reportHead = reportHead;
    }

    public List<String[]> getReportData() {
        return reportData;
    }

    public void setReportData(List<String[]> reportData) {
        this.reportData = reportData;
    }
}
