/*
 * Formats dates as ISO-8601 in UTC for the server and in the device's local formats for logs,
 * folder names and display. Every method builds a new formatter, so no formatter instance is
 * shared between threads. parseDate is the only method that reads a date, turning an ISO string
 * back into the display format.
 */
package com.prinolix.cmx.android.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the app: ISO-8601 in UTC (as the server stores them) and local formats for logs and display.
 */
public final class DateUtility {

    /**
     * The 'Z' is a literal character, and it is correct only because getIsoFormat fixes the
     * formatter to UTC. Epoch millisecond 0 formats as "1970-01-01T00:00:00.000Z".
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String LOGGING_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FOLDER_TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";

    private DateUtility() {
    }

    /**
     * Locale.US keeps digits ASCII whatever the device language, so the server always gets the
     * same pattern.
     */
    private static SimpleDateFormat getIsoFormat() {
        final SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static DateFormat getUserReadableFormat() {
        // This uses the device's default locale and time zone, with a medium date and a short
        // time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    public static String getCurrentDateInIsoFormat() {
        return getLastModifiedDateInIsoFormat(System.currentTimeMillis());
    }

    public static String getLastModifiedDateInIsoFormat(final long time) {
        return getIsoFormat().format(new Date(time));
    }

    /**
     * The output is identical to getLastModifiedDateInIsoFormat.
     */
    public static String getLastModifiedDateInIsoFormatForUpload(final long time) {
        return getLastModifiedDateInIsoFormat(time);
    }

    /**
     * The logging and folder formats use the device's local time zone, not UTC.
     */
    public static String getCurrentDateInLoggingFormat() {
        return new SimpleDateFormat(LOGGING_FORMAT, Locale.US).format(new Date());
    }

    public static String getCurrentDateInFolderTimestampFormat() {
        return new SimpleDateFormat(FOLDER_TIMESTAMP_FORMAT, Locale.US).format(new Date());
    }

    public static String getCurrentDateInUserReadableFormat() {
        return getUserReadableFormat().format(new Date());
    }

    /**
     * Converts an ISO-8601 date to the local display format.
     */
    public static String parseDate(final String isoDate) throws ParseException {
        // A null date becomes a ParseException at offset 0 instead of a NullPointerException. A
        // string that doesn't fit the ISO pattern also fails with ParseException from the parse
        // call.
        if (isoDate == null) {
            throw new ParseException("No date", 0);
        }
        return getUserReadableFormat().format(getIsoFormat().parse(isoDate));
    }
}
