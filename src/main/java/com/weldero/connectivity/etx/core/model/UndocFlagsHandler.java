package com.weldero.connectivity.etx.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses undocumented flags written as "name=value" lines. Blank lines and lines starting with '#'
 * are skipped; when part prefixes are set, only names starting with one of them are kept. Each
 * kept name gets the prefix ("undoc." unless changed) in front.
 */
public class UndocFlagsHandler {

    private String prefix = ExtendedSettings.UNDOC_PREFIX;
    private String[] partPrefixes;

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setPartPrefixes(String[] partPrefixes) {
        this.partPrefixes = partPrefixes;
    }

    public Map<String, String> convertToMap(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            if (hasPartPrefix(name)) {
                result.put(prefix + name, line.substring(eq + 1).trim());
            }
        }
        return result;
    }

    private boolean hasPartPrefix(String name) {
        if (partPrefixes == null) {
            return true;
        }
        for (String p : partPrefixes) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }
}
