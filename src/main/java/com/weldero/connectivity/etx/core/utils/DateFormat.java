package com.weldero.connectivity.etx.core.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A thread-safe date pattern (java.time syntax) for java.util.Date values. Without a time zone
 * argument the JVM default zone is used; text without a time of day parses as midnight.
 */
public class DateFormat {

    private final DateTimeFormatter formatter;

    public DateFormat(String pattern) {
        formatter = new DateTimeFormatterBuilder().appendPattern(pattern.contains(" HH") ? pattern.replace(" HH", "[ HH") + "]" : pattern)
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                .toFormatter(Locale.US);
    }

    public String format(Date date) {
        return format(date, TimeZone.getDefault());
    }

    public String format(long millis) {
        return format(new Date(millis));
    }

    public String format(Date date, TimeZone timeZone) {
        return formatter.format(ZonedDateTime.ofInstant(date.toInstant(), timeZone.toZoneId()));
    }

    public Date parse(String text) throws DateTimeParseException {
        return parse(text, TimeZone.getDefault());
    }

    /** Text without its own zone or offset is read as a time in timeZone. */
    public Date parse(String text, TimeZone timeZone) throws DateTimeParseException {
        return Date.from(toInstant(text, timeZone.toZoneId()));
    }

    /**
     * Reads text as a wall-clock time in fromTZ and returns the Date showing the same instant's
     * wall-clock time of toTZ in the default zone.
     */
    public Date parse(String text, TimeZone fromTZ, TimeZone toTZ) throws DateTimeParseException {
        LocalDateTime local = LocalDateTime.ofInstant(toInstant(text, fromTZ.toZoneId()), toTZ.toZoneId());
        return Date.from(local.atZone(ZoneId.systemDefault()).toInstant());
    }

    private Instant toInstant(String text, ZoneId zone) {
        TemporalAccessor parsed = formatter.parse(text);
        if (parsed.query(TemporalQueries.zone()) != null) {
            return ZonedDateTime.from(parsed).toInstant();
        }
        return LocalDateTime.from(parsed).atZone(zone).toInstant();
    }
}
