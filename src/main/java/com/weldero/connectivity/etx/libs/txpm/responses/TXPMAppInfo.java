/*
 * Plain mutable bean with four string properties for one scanned application. Each property has
 * its own getter and setter with no checks or defaults, so any property that was never set reads
 * back as null.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

/**
 * An application found by a node's application scan: its name, executable path, arguments and
 * working directory.
 */
public class TXPMAppInfo {

    private String name;
    private String path;
    private String arguments;
    private String workDir;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
}
