package com.weldero.connectivity.etx.utils;

import com.weldero.connectivity.etx.config.ServerDir;

import java.io.File;

/**
 * Log locations and thread names.
 */
public final class LoggerHelper {

    private static final int MAX_HOST_LENGTH = 16;

    private LoggerHelper() {
    }

    public static File getLogDir() {
        return new File(ServerDir.getLogsPath());
    }

    /** A short thread name: prefix, host name cut to its first label and 16 characters, port. */
    public static String abbrThreadName(String prefix, String hostname, int port) {
        String host = hostname == null ? "" : hostname;
        if (host.indexOf('.') > 0 && !Character.isDigit(host.charAt(0))) {
            host = host.substring(0, host.indexOf('.'));
        }
        if (host.length() > MAX_HOST_LENGTH) {
            host = host.substring(0, MAX_HOST_LENGTH);
        }
        return prefix + host + ":" + port;
    }
}
