package com.weldero.connectivity.etx.utils;

import java.util.Calendar;

/**
 * Truncates calendars in place.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /** Clears the minutes, seconds and milliseconds. */
    public static void roundHour(Calendar calendar) {
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Sets the time to midnight. */
    public static void roundDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        roundHour(calendar);
    }
}
