package com.weldero.connectivity.etx.utils.csv;

import com.weldero.connectivity.etx.core.CoreUtils;

import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared base so that the CSV reader and writer use the same date text form. Formatting always
 * uses UTC.
 */
public class CsvCodec {

  /**
   * Formats the date based on the UTC timezone
   * @param date date
   * @return string representation of the date in the UTC timezone
   */
  protected String formatDate(Date date) {
    return CoreUtils.formatDate(date, TimeZone.getTimeZone("UTC"));
  }

  /**
   * Parses the string representation of the date, using the UTC
   * and the default timezone.
   * @param date string representation of the date
   * @return parsed date
   * @throws DateTimeParseException
   */
  protected Date parseDate(String date) throws DateTimeParseException {
    // Both UTC and the JVM default zone are passed, and the default zone depends on the host.
    return CoreUtils.parseDate(date, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
  }
}
