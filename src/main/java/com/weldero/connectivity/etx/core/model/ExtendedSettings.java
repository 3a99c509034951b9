package com.weldero.connectivity.etx.core.model;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Settings that also carry undocumented flags: free "undoc.&lt;name&gt;" key/value rows stored next to
 * the regular fields.
 */
public class ExtendedSettings extends SettingsBase implements UndocFlagsHolder {

    private static final long serialVersionUID = 1L;

    public static final String UNDOC_PREFIX = "undoc.";

    private Map<String, String> undocFlags = new TreeMap<>();

    public ExtendedSettings() {
    }

    protected ExtendedSettings(Service... services) {
        super(services);
    }

    @Override
    public Map<String, String> getUndocFlags() {
        return undocFlags;
    }

    public void setUndocFlags(Map<String, String> undocFlags) {
        this.undocFlags = undocFlags == null ? new TreeMap<>() : new TreeMap<>(undocFlags);
    }

    /** Keeps the row as a flag when its key is an undoc key. */
    public void addUndocWithCheck(String key, String value) {
        if (key != null && key.startsWith(UNDOC_PREFIX)) {
            undocFlags.put(key, value);
        }
    }

    /** The flag value; the "undoc." prefix may be left out of the name. */
    public String getUndocFlag(String name) {
        return undocFlags.get(name.startsWith(UNDOC_PREFIX) ? name : UNDOC_PREFIX + name);
    }

    public String getUndocFlag(CoreConstants.ServerUndoc flag) {
        return getUndocFlag(flag.getKey());
    }

    /** 1/true/yes/on or 0/false/no/off, ignoring case; defaultValue when unset or other. */
    public boolean getUndocFlagBoolean(String name, boolean defaultValue) {
        String value = getUndocFlag(name);
        if (value != null) {
            switch (value.trim().toLowerCase()) {
                case "1": case "true": case "yes": case "on":
                    return true;
                case "0": case "false": case "no": case "off":
                    return false;
                default:
            }
        }
        return defaultValue;
    }

    public boolean getUndocFlagBoolean(CoreConstants.ServerUndoc flag, boolean defaultValue) {
        return getUndocFlagBoolean(flag.getKey(), defaultValue);
    }

    /** The flag as an integer; defaultValue when unset or not a number. */
    public int getUndocFlagInt(String name, int defaultValue) {
        String value = getUndocFlag(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getUndocFlagInt(CoreConstants.ServerUndoc flag, int defaultValue) {
        return getUndocFlagInt(flag.getKey(), defaultValue);
    }

    public boolean getUndocBooleanValue(CoreConstants.ServerUndoc flag) {
        return getUndocFlagBoolean(flag.getKey(), false);
    }

    /** The flag as a long; defaultValue when unset or not a number. */
    public long getUndocFlagLong(CoreConstants.ServerUndoc flag, long defaultValue) {
        String value = getUndocFlag(flag);
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Whether both hold the same flags among those named "undoc.&lt;prefix&gt;...". */
    public boolean equalUndoc(ExtendedSettings other, String prefix) {
        return subset(prefix).equals(other == null ? new TreeMap<>() : other.subset(prefix));
    }

    private Map<String, String> subset(String prefix) {
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, String> e : undocFlags.entrySet()) {
            if (e.getKey().startsWith(UNDOC_PREFIX + prefix)) {
                result.put(e.getKey(), Objects.toString(e.getValue(), ""));
            }
        }
        return result;
    }
}
