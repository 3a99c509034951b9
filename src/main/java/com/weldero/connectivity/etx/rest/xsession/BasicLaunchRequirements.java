/*
 * Plain mutable holder for seven string values, each filled and read through a getter and setter
 * pair with no checks or derived logic. An instance starts with every value null and is passed
 * around as a whole, for example as the requirements part of ClientLaunchParameters.
 */
package com.weldero.connectivity.etx.rest.xsession;

public class BasicLaunchRequirements {
    /**
     * These fields have no access modifier, so classes in this package can read and write them
     * directly without using the setters.
     */
    String launch_cmdline;
    String runtime_version;
    String uri_runtimeguiitem;
    String uri_client_xmlfile;
    String client_xmlfile_hash;
    String uri_etxlauncher;
    String uri_etxcwebclient;
    /**
     * The no-argument constructor leaves all seven values null until setters fill them.
     */
    public BasicLaunchRequirements() {

    }

    public String getRuntime_version() {
        return runtime_version;
    }

    public void setRuntime_version(String runtime_version) {
        this.runtime_version = runtime_version;
    }

    public String getClient_xmlfile_hash() {
        return client_xmlfile_hash;
    }

    public void setClient_xmlfile_hash(String client_xmlfile_hash) {
        this.client_xmlfile_hash = client_xmlfile_hash;
    }

    public String getUri_client_xmlfile() {
        return uri_client_xmlfile;
    }

    public void setUri_client_xmlfile(String uri_client_xmlfile) {
        this.uri_client_xmlfile = uri_client_xmlfile;
    }

    public String getLaunch_cmdline() {
        return launch_cmdline;
    }

    public void setLaunch_cmdline(String launch_cmdline) {
        this.launch_cmdline = launch_cmdline;
    }

    public String getUri_runtimeguiitem() {
        return uri_runtimeguiitem;
    }

    public void setUri_runtimeguiitem(String uri_runtimeguiitem) {
        this.uri_runtimeguiitem = uri_runtimeguiitem;
    }

    public String getUri_etxlauncher() {
        return uri_etxlauncher;
    }

    public void setUri_etxlauncher(String uri_etxlauncher) {
        this.uri_etxlauncher = uri_etxlauncher;
    }

    public String getUri_etxcwebclient() {
        return uri_etxcwebclient;
    }

    public void setUri_etxcwebclient(String uri_etxcwebclient) {
        this.uri_etxcwebclient = uri_etxcwebclient;
    }
}
