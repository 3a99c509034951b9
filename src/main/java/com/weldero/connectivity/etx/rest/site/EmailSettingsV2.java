/*
 * Holds the mail server switch, host, port, SSL flag, login, password and sender address as
 * nullable wrapper and String values, with no checks on range or format.
 */
package com.weldero.connectivity.etx.rest.site;

import java.io.Serializable;

/**
 * SMTP part of the site settings, copied to and from CoreSettings by property name.
 */
public class EmailSettingsV2 implements Serializable {

    /**
     * The Boolean wrappers let each flag be null, which is distinct from false.
     */
    private Boolean enableEmailServer;
    private String smtpServer;
    /**
     * Integer with no range check, so a null or out-of-range port is stored exactly as given.
     */
    private Integer smtpPort;
    private Boolean smtpSsl;
    private String smtpUser;
    private String smtpPwd;
    /**
     * smtpFrom is a plain string with no address format check.
     */
    private String smtpFrom;

    public Boolean getEnableEmailServer() {
        return enableEmailServer;
    }

    public void setEnableEmailServer(Boolean enableEmailServer) {
        this.enableEmailServer = enableEmailServer;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public Integer getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(Integer smtpPort) {
        this.smtpPort = smtpPort;
    }

    public Boolean getSmtpSsl() {
        return smtpSsl;
    }

    public void setSmtpSsl(Boolean smtpSsl) {
        this.smtpSsl = smtpSsl;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
    }

    public String getSmtpPwd() {
        return smtpPwd;
    }

    public void setSmtpPwd(String smtpPwd) {
        this.smtpPwd = smtpPwd;
    }

    public String getSmtpFrom() {
        return smtpFrom;
    }

    public void setSmtpFrom(String smtpFrom) {
        this.smtpFrom = smtpFrom;
    }
}
