/*
 * Converts backend date texts to epoch milliseconds, and epoch milliseconds back to text, always
 * in UTC. Every conversion builds a fresh SimpleDateFormat, so no formatter is shared between
 * threads; SimpleDateFormat is not thread-safe.
 */
package app.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the backend sends and takes them: OData date-times ("2024-05-01T08:30:00", UTC, an
 * optional fraction and "Z") or the older "/Date(1714552200000)/" form.
 */
public final class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private DateUtils() {
    }

    /**
     * The US locale keeps digits and separators ASCII whatever the device language.
     */
    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Milliseconds since 1970 of a backend date; 0 for an empty one. */
    public static long parseDate(String value) {
        if (value == null || value.trim().length() == 0 || value.equals("null")) {
            return 0L;
        }
        String text = value.trim();
        if (text.startsWith("/Date(")) {
            String millis = text.substring(6, text.indexOf(')'));
            // The search starts at index 1 so that the minus sign of a time before 1970 is not
            // taken as a zone. A zone suffix is cut off, not applied: "1714552200000+0100" gives
            // 1714552200000.
            int zone = Math.max(millis.indexOf('+', 1), millis.indexOf('-', 1));
            return Long.parseLong(zone > 0 ? millis.substring(0, zone) : millis);
        }
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
        }
        // Fractions are dropped, so "2024-05-01T08:30:00.750Z" parses to the whole second.
        int fraction = text.indexOf('.');
        if (fraction > 0) {
            text = text.substring(0, fraction);
        }
        try {
            // A 10-character text such as "2024-05-01" is read as midnight UTC. Any other text
            // must match the full date-time pattern.
            return utc(text.length() == 10 ? "yyyy-MM-dd" : DATE_TIME).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }

    /** A backend date-time, UTC, without zone letter. */
    public static String formatDate(long millis) {
        return utc(DATE_TIME).format(millis);
    }

    /** An ISO 8601 date-time in UTC with milliseconds and "Z". */
    public static String formatIsoDate(long millis) {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(millis);
    }
}
