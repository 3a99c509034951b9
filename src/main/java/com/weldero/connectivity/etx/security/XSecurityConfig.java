/*
 * Wraps an existing JAAS Configuration and answers the application name "XLoginModule" with one
 * REQUIRED entry for the XLoginModule class. Every other name, and all provider, type, parameter
 * and refresh calls, go straight to the wrapped configuration.
 */
package com.weldero.connectivity.etx.security;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class XSecurityConfig extends Configuration {
    /**
     * Options map for the entry; it is empty and shared by every instance, so the login module
     * gets no options from here.
     */
    private static final Map<String, String> JAAS_PARAMS = new HashMap<String, String>() {};

    private Configuration conf;
    private AppConfigurationEntry[] xLoginModule;

    public XSecurityConfig(Configuration c) {
        this.conf = c;
        this.xLoginModule = new AppConfigurationEntry[] {
                new AppConfigurationEntry("com.weldero.connectivity.etx.security.XLoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, JAAS_PARAMS) };
    }


    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The match is exact and case-sensitive. The same array instance is returned on every
        // call, so a caller that changes it changes later lookups too.
        if ("XLoginModule".equals(name)) {
            return this.xLoginModule;
        } else {
            return this.conf.getAppConfigurationEntry(name);
        }
    }


    public Provider getProvider() {
        return this.conf.getProvider();
    }


    public String getType() {
        return this.conf.getType();
    }

    public Parameters getParameters() {
        return this.conf.getParameters();
    }

    public void refresh() {
        this.conf.refresh();
    }
}
