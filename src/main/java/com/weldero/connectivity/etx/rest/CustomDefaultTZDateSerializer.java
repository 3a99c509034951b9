/*
 * Jackson serializer that turns a java.util.Date into a fixed-format text timestamp. The date's
 * epoch milliseconds become an Instant, and one shared formatter renders it in UTC.
 */
package com.weldero.connectivity.etx.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Writes a Date as an ISO-8601 UTC timestamp with milliseconds, e.g. "2021-11-15T16:21:11.148Z",
 * whatever the server's default time zone.
 */
public class CustomDefaultTZDateSerializer extends StdSerializer<Date> {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves every call.
     * The literal 'Z' is correct only because the zone is pinned to UTC; epoch 0 prints as
     * "1970-01-01T00:00:00.000Z".
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * StdSerializer needs the handled type, which Jackson uses to match this serializer to Date
     * values.
     */
    public CustomDefaultTZDateSerializer() {
        super(Date.class);
    }

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(FORMAT.format(Instant.ofEpochMilli(value.getTime())));
    }
}
