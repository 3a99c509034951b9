package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the settings beans. Each stored field is marked with PropertyMapOp and kept as a
 * "Class.field" row; the services name who must reload when the settings are saved.
 */
public class SettingsBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The parts of the server that reload a kind of settings. */
    public enum Service {
        Core, Notification, UserNotification
    }

    /** Stored keys written by the server itself, left out of the audit log. */
    private static final Set<String> NOT_AUDITED = new HashSet<>(Arrays.asList("lastActivityLogDate", "licenseServerVersion"));

    private ETXID id;
    private Service[] services;
    private boolean validateValue;

    public SettingsBase() {
        this(new Service[0]);
    }

    protected SettingsBase(Service... services) {
        this.services = services;
    }

    /**
     * True for an audit line (key=value, possibly with a "(+) " or "(-) " mark) about a key that
     * is not audited.
     */
    public static boolean ignore_audit(String auditLine) {
        if (auditLine == null) {
            return true;
        }
        String key = auditLine.replaceFirst("^\\([+-]\\) ", "");
        int eq = key.indexOf('=');
        return NOT_AUDITED.contains(eq < 0 ? key : key.substring(0, eq));
    }

    public ETXID getId() {
        return id;
    }

    public void setId(ETXID id) {
        this.id = id;
    }

    public Service[] getServices() {
        return services;
    }

    public void setServices(Service[] services) {
        this.services = services;
    }

    /** Whether the values must be checked before they are saved. */
    @JsonIgnore
    public boolean isValidateValue() {
        return validateValue;
    }

    public void setValidateValue(boolean validateValue) {
        this.validateValue = validateValue;
    }
}
