/*
 * Holds the fixed folder and file names the server uses, as string constants with no logic.
 */
package com.weldero.connectivity.etx.server;

public class ServerConstants {
    /**
     * Folder names are single path segments with no separators.
     */
    public static final String SERVER_FOLDER_CONF = "conf";
    public static final String SERVER_FOLDER_BIN = "bin";
    public static final String SERVER_FOLDER_RUN = "run";
    public static final String SERVER_FOLDER_LIB = "lib";
    public static final String SERVER_FOLDER_LIBEXEC = "libexec";
    public static final String SERVER_FOLDER_SCRIPTS = "scripts";
    public static final String SERVER_FOLDER_FILEDEPOT = "filedepot";
    public static final String SERVER_FOLDER_WEBAPP = "webapp";
    public static final String SERVER_FOLDER_LOGS = "logs";
    public static final String SERVER_FOLDER_DATA = "data";
    public static final String SERVER_FOLDER_NODEPACKAGES = "nodepackages";
    public static final String SERVER_FOLDER_RUNTIME = "runtimes";
    public static final String SERVER_FOLDER_CUSTOM = "custom";
    public static final String SERVER_FOLDER_ETXDATA = "etxdata";
    public static final String SERVER_FOLDER_SCREENSHOTS = "screenshots";
    public static final String SERVER_FOLDER_LAUNCHERS = "clientlaunchers";

    /**
     * File names for the server's TLS certificate and private key.
     */
    public static final String SERVER_SSL_CRT_FILE = "server.crt";
    public static final String SERVER_SSL_KEY_FILE = "server.key";
    /**
     * The leading dot hides this file in listings on Unix-like systems.
     */
    public static final String SERVER_BUILTIN_ACCOUNT_FILE = ".etxpasswd";
    public static final String SERVER_PROPERTIES_FILE = "server.properties";
    /**
     * File name for the server process id.
     */
    public static final String SERVER_PID_FILE = "etxsvr.pid";

    /**
     * File name for an additional web.xml override.
     */
    public static final String SERVER_OVERRIDE_WEB_XML = "override-web.xml";


}
