/*
 * Caches compiled patterns by regex text; computeIfAbsent compiles each regex on its first
 * request, and an invalid regex throws and is not stored.
 */
package com.weldero.connectivity.etx.core.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Compiles each regular expression once and shares the Pattern.
 */
public final class PatternFactory {

    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private PatternFactory() {
    }

    public static Pattern get(String regex) {
        return PATTERNS.computeIfAbsent(regex, Pattern::compile);
    }
}
