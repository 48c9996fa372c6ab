package org.gardetro.visualization.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the times of the log records.
 */
public class DateManager {

    /**
     * @param millis
     *            the time in milliseconds since the epoch
     * @return the time of the day, e.g. "14:03:27.512"
     */
    public static String getTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(millis));
    }

    /**
     * @param millis
     *            the time in milliseconds since the epoch
     * @return the date and the time, e.g. "17.12.26 14:03:27"
     */
    public static String getDate(long millis) {
        return new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(millis));
    }
}
