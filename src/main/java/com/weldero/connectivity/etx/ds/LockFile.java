package com.weldero.connectivity.etx.ds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads the lock file etxdb (PostgreSQL) keeps in its data directory: postmaster.pid, whose first
 * line is the pid and fourth line the port.
 */
public final class LockFile {

    private static final String NAME = "postmaster.pid";

    private LockFile() {
    }

    /** The pid of the running etxdb, or -1 when there is no readable lock file. */
    public static int getPID(String etxdataDir) {
        return readLine(etxdataDir, 0);
    }

    /** The port etxdb listens on, or -1 when there is no readable lock file. */
    public static int getPort(String etxdataDir) {
        return readLine(etxdataDir, 3);
    }

    private static int readLine(String etxdataDir, int index) {
        Path path = Paths.get(etxdataDir, NAME);
        try {
            List<String> lines = Files.readAllLines(path);
            return lines.size() > index ? Integer.parseInt(lines.get(index).trim()) : -1;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }
}
