/*
 * Builds one CSV line in a StringBuilder, in the format CsvIn reads. writeField puts a comma
 * before every field but the first, writes null as nothing and empty as "", and quotes any value
 * holding a quote, comma, CR, LF or a leading or trailing space. The typed overloads first turn
 * ints, longs, booleans (as 1 or 0) and dates (UTC text via formatDate) into strings. reset clears
 * the line for reuse.
 */
package com.weldero.connectivity.etx.utils.csv;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CsvOut extends CsvCodec {

    private static final Pattern delimiters = Pattern.compile("[,\r\n]");

	/**
	 * Becomes false after the first field, even a null one, so null followed by "x" writes ",x".
	 */
	private boolean empty = true;
    private StringBuilder target = new StringBuilder();



	public CsvOut writeFields(Iterable<String> fields) {

		for(String field : fields) {
			writeField(field);
		}

        return this;
	}

	public CsvOut writeFields(String... fields) {

		for(String field : fields) {
			writeField(field);
		}

        return this;
	}
	public void writeField(int field) {
		writeFields(String.valueOf(field));
	}

	public void writeField(long field) {
		writeFields(String.valueOf(field));
	}

	public void writeField(boolean field) {
		writeFields(field ? "1" : "0");
	}

	public void writeField(Date field) {
		// A null date is passed as a single null String, which becomes an empty unquoted field
		// that CsvIn reads back as null.
		writeFields(field == null ? null : formatDate(field));
	}

	public void writeField(String field) {

		if(!empty){
			target.append(',');
		} else {
			empty = false;
		}

		if(field == null){
			return;
		}

		if(field.length() == 0) {
			target.append('"');
            target.append('"');
			return;
		}

		// Embedded quotes are doubled and the whole field is wrapped, e.g. a"b becomes "a""b";
		// this also covers any commas in the same field.
		if(field.indexOf('"') > -1) {
			target.append('"');
			target.append(field.replaceAll("\"", "\"\""));
			target.append('"');
			return;
		}

        Matcher matcher = delimiters.matcher(field);

        if(matcher.find()) {
			target.append('"');
            target.append(field);
            target.append('"');
			return;
		}

        // Edge spaces also trigger quoting, e.g. " x" becomes " x" wrapped in quotes.
        if (field.startsWith(" ") || field.endsWith(" ")) {
            target.append('"');
            target.append(field);
            target.append('"');
            return;
        }

		target.append(field);
	}

	public boolean isEmpty() {
		return empty;
	}

	public String toString() {
		return target.toString();
	}

	public void reset() {
		empty = true;
		target.setLength(0);
	}
}
