/*
 * Sets the root logback level and installs a turbo filter that reads a list of logger name
 * prefixes from a volatile static field. The filter is added at most once per logger context.
 * updateFilter replaces the whole list instead of changing it in place, so decide always reads one
 * complete list without locking.
 */
package com.weldero.connectivity.etx.core.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Applies the server log settings to logback: the root log level, and a package filter. The
 * filter is a comma-separated list of logger name prefixes; when it is set, only those loggers
 * log below INFO, all others are held to INFO and above.
 */
public class LogPackageFilter extends TurboFilter {

    private static volatile List<String> packages = new ArrayList<>();

    public static void setLoggingLevel(String level) {
        LoggerContext context = loggerContext();
        if (context != null) {
            // An unknown or null level name falls back to INFO.
            context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(Level.toLevel(level, Level.INFO));
        }
    }

    public static void updateFilter(String filter) {
        List<String> list = new ArrayList<>();
        if (filter != null) {
            for (String item : filter.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        packages = list;
        LoggerContext context = loggerContext();
        // Checking the context's turbo filter list keeps repeated calls from adding a second
        // filter; the existing instance picks up the new list through the static field.
        if (context != null && context.getTurboFilterList().stream().noneMatch(f -> f instanceof LogPackageFilter)) {
            LogPackageFilter turboFilter = new LogPackageFilter();
            turboFilter.setContext(context);
            turboFilter.start();
            context.addTurboFilter(turboFilter);
        }
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        List<String> current = packages;
        // An empty list, a null level, or INFO and above gives no opinion, so the normal level
        // rules apply. With the prefix "com.a", a DEBUG event from "org.b" is denied, while one
        // from "com.a.x" passes.
        if (current.isEmpty() || level == null || level.isGreaterOrEqual(Level.INFO)) {
            return FilterReply.NEUTRAL;
        }
        for (String prefix : current) {
            if (logger.getName().startsWith(prefix)) {
                return FilterReply.NEUTRAL;
            }
        }
        return FilterReply.DENY;
    }

    private static LoggerContext loggerContext() {
        return LoggerFactory.getILoggerFactory() instanceof LoggerContext ? (LoggerContext) LoggerFactory.getILoggerFactory() : null;
    }
}
