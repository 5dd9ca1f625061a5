package com.mellalix.hxscooter.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of a date text "yyyy-MM-dd", "yyyy/MM/dd" or "yyyy-MM-dd HH:mm:ss". Text that is
 * not such a date throws IllegalArgumentException.
 */
public class DateTimeUtils {
    private static final Pattern DATE = Pattern.compile("^\\s*(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})");

    private static Matcher parse(String text) {
        Matcher m = DATE.matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException("not a date: " + text);
        }
        return m;
    }

    public static int getY(String text) {
        return Integer.parseInt(parse(text).group(1));
    }

    /** The month, 0-based (January is 0), as Calendar and DatePicker use it. */
    public static int getM(String text) {
        return Integer.parseInt(parse(text).group(2)) - 1;
    }

    public static int getD(String text) {
        return Integer.parseInt(parse(text).group(3));
    }
}
