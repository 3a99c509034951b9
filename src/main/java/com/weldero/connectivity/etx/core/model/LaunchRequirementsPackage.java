/*
 * Gathers the launch inputs as plain fields that are set one by one, many of them only written
 * here and never read back. The command line format is the only field with logic. It grows through
 * appendToCommandLine, which adds an option's text only while the format does not yet hold that
 * option. The format works with cmdline_props, the map of names to values for its ${name}
 * replacements. The node addresses, readiness codes and browser details travel beside the format.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.Map;

/**
 * What a client needs to start or join a session: the client runtime, the command line format
 * with its ${name} replacements, environment variables and the node addresses.
 */
public class LaunchRequirementsPackage extends RuntimeItem {

    private static final long serialVersionUID = 1L;

    private String state;
    private String commandline_Format;
    /**
     * Map of replacement values for the format; the setter keeps the caller's map itself, so later
     * changes to that map show here.
     */
    private Map<String, String> cmdline_props;
    private Map<String, String> environment_props;
    private String nodeaddress;
    private String webNodeaddress;
    private String sessionId;
    private String launcher_version;
    private String URIPrefix;
    /**
     * The client type and both readiness fields are plain ints that start at 0 until set.
     */
    private int clientType;
    private int nativeClientReady;
    private int webClientReady;
    private String browser_osName;
    private String browser_arch;
    private String browser_dataModel;
    /**
     * The setter stores the caller's array reference, not a copy, so changes to that array show
     * through.
     */
    private byte[] xmlFileData;

    /**
     * Appends text to the command line format unless the format already holds the option.
     */
    public void appendToCommandLine(String option, String text) {
        // A null format becomes the text itself, whether or not the text holds the option.
        if (commandline_Format == null) {
            commandline_Format = text;
        } else if (!commandline_Format.contains(option)) {
            // The text is joined directly with no separator, so any space before the option has to
            // be part of the text.
            commandline_Format += text;
        }
    }

    public String getState() {
        return state;
    }

    public String getCommandline_Format() {
        return commandline_Format;
    }

    public void setCommandline_Format(String commandline_Format) {
        this.commandline_Format = commandline_Format;
    }

    public Map<String, String> getCmdline_props() {
        return cmdline_props;
    }

    public void setCmdline_props(Map<String, String> cmdline_props) {
        this.cmdline_props = cmdline_props;
    }

    public void setEnvironment_props(Map<String, String> environment_props) {
        this.environment_props = environment_props;
    }

    public String getNodeaddress() {
        return nodeaddress;
    }

    public void setNodeaddress(String nodeaddress) {
        this.nodeaddress = nodeaddress;
    }

    public String getWebNodeaddress() {
        return webNodeaddress;
    }

    public void setWebNodeaddress(String webNodeaddress) {
        this.webNodeaddress = webNodeaddress;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLauncher_version() {
        return launcher_version;
    }

    public void setLauncher_version(String launcher_version) {
        this.launcher_version = launcher_version;
    }

    public String getURIPrefix() {
        return URIPrefix;
    }

    public void setURIPrefix(String URIPrefix) {
        this.URIPrefix = URIPrefix;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public int getNativeClientReady() {
        return nativeClientReady;
    }

    public void setNativeClientReady(int nativeClientReady) {
        this.nativeClientReady = nativeClientReady;
    }

    public int getWebClientReady() {
        return webClientReady;
    }

    public void setWebClientReady(int webClientReady) {
        this.webClientReady = webClientReady;
    }

    public void setBrowser_osName(String browser_osName) {
        this.browser_osName = browser_osName;
    }

    public void setBrowser_arch(String browser_arch) {
        this.browser_arch = browser_arch;
    }

    public void setBrowser_dataModel(String browser_dataModel) {
        this.browser_dataModel = browser_dataModel;
    }

    public void setXmlFileData(byte[] xmlFileData) {
        this.xmlFileData = xmlFileData;
    }
}
