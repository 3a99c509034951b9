/*
 * Holds the Kerberos service login as a serializable bean: the service name, the keytab file
 * location and whether Kerberos is configured.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * The Kerberos service login the server is configured with (from the JAAS configuration).
 */
public class KerberosSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false; nothing here ties it to the other two fields being set.
     */
    private boolean configured;
    private String kerberosServiceName;
    private String keyTabFileLocation;

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public String getKerberosServiceName() {
        return kerberosServiceName;
    }

    public void setKerberosServiceName(String kerberosServiceName) {
        this.kerberosServiceName = kerberosServiceName;
    }

    public String getKeyTabFileLocation() {
        return keyTabFileLocation;
    }

    public void setKeyTabFileLocation(String keyTabFileLocation) {
        this.keyTabFileLocation = keyTabFileLocation;
    }
}
