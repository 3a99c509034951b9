/*
 * Flattens a throwable into an ordered list of every exception reachable through causes,
 * SQLException next-exceptions and MultiException members, and answers questions over that list.
 * The questions are the first match of a type, the joined messages, and whether any SQLException
 * has an integrity, deadlock or serialization SQLState. Each of these methods rebuilds the list
 * through chain on every call.
 */
package com.weldero.connectivity.etx.core.utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.util.MultiException;

/**
 * Walks exception cause chains, including the nested exceptions of SQLException and Jetty's
 * MultiException.
 */
public final class ExceptionHelper {

    /** PostgreSQL SQLState class of integrity constraint violations (unique, foreign key, ...). */
    private static final String SQLSTATE_INTEGRITY_CLASS = "23";
    private static final String SQLSTATE_DEADLOCK = "40P01";
    private static final String SQLSTATE_SERIALIZATION = "40001";

    private ExceptionHelper() {
    }

    /** The first exception of the given type in the chain, or null. */
    public static <T extends Throwable> T extractException(Throwable e, Class<T> type) {
        // The search runs in collect's order, so an outer exception wins over a nested one of the
        // same type.
        for (Throwable t : chain(e)) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    public static boolean hasCause(Throwable e, Class<? extends Throwable> type) {
        return extractException(e, type) != null;
    }

    /** The distinct messages of the chain, outermost first, joined by "; ". */
    public static String getAllMessages(Throwable e) {
        Set<String> messages = new LinkedHashSet<>();
        for (Throwable t : chain(e)) {
            // A missing message falls back to the simple class name; the set keeps first-seen
            // order and drops a message that a wrapper repeats from its cause.
            messages.add(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
        return String.join("; ", messages);
    }

    /** The message of the innermost cause, or its class name when it has none. */
    public static String getRootMessage(Throwable e) {
        if (e == null) {
            return null;
        }
        Throwable root = e;
        // Follows getCause only, ignoring next-exceptions and MultiException members; the
        // self-check ends the walk on an exception that is its own cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Unlike getAllMessages, the fallback here is the fully qualified class name.
        return root.getMessage() != null ? root.getMessage() : root.getClass().getName();
    }

    public static boolean isIntegrity(Throwable e) {
        for (Throwable t : chain(e)) {
            // Any state of class 23 counts, e.g. 23505 or 23503.
            if (t instanceof SQLException && ((SQLException) t).getSQLState() != null
                    && ((SQLException) t).getSQLState().startsWith(SQLSTATE_INTEGRITY_CLASS)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDeadlock(Throwable e) {
        for (Throwable t : chain(e)) {
            if (t instanceof SQLException && (SQLSTATE_DEADLOCK.equals(((SQLException) t).getSQLState())
                    || SQLSTATE_SERIALIZATION.equals(((SQLException) t).getSQLState()))) {
                return true;
            }
        }
        return false;
    }

    private static List<Throwable> chain(Throwable e) {
        List<Throwable> result = new ArrayList<>();
        // Compares by reference, so an exception reached twice, or through a cyclic cause link, is
        // listed only once.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        collect(e, result, seen);
        return result;
    }

    private static void collect(Throwable t, List<Throwable> result, Set<Throwable> seen) {
        // Depth-first: each exception is added, then its MultiException members and its
        // next-exception chain, then its cause. A null e yields an empty list, so the finders give
        // null or false and getAllMessages gives "".
        while (t != null && seen.add(t)) {
            result.add(t);
            if (t instanceof MultiException) {
                for (Throwable nested : ((MultiException) t).getThrowables()) {
                    collect(nested, result, seen);
                }
            }
            if (t instanceof SQLException && ((SQLException) t).getNextException() != null) {
                collect(((SQLException) t).getNextException(), result, seen);
            }
            t = t.getCause();
        }
    }
}
