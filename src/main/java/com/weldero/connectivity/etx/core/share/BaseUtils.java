package com.weldero.connectivity.etx.core.share;

import java.util.regex.Pattern;

/**
 * Helpers shared by the server and its clients. A message body may carry extra data items (such
 * as a link) after its text, each behind an ASCII record separator.
 */
public class BaseUtils {

    public static final String DATA_SEPARATOR = "\u001E";

    /** text followed by the data items. */
    public static String encodeData(String text, String... data) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        for (String item : data) {
            sb.append(DATA_SEPARATOR).append(item == null ? "" : item);
        }
        return sb.toString();
    }

    /** The text, then the data items, of an encoded body; null for a null body. */
    public static String[] decodeData(String body) {
        return body == null ? null : body.split(Pattern.quote(DATA_SEPARATOR), -1);
    }
}
