/*
 * Each method forwards to DateTimeHelper with the date and pattern arguments swapped; formatUTC
 * passes the string "UTC" in the third position, where the other overload passes a Locale.
 */
package com.rentalio.utils;

import com.rentalio.util.DateTimeHelper;

import java.util.Date;
import java.util.Locale;

/**
 * The pattern-first form of DateTimeHelper's formatting and its tick count.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static long getTickCount() {
        return DateTimeHelper.getTickCount();
    }

    public static String format(String pattern, Date date) {
        return DateTimeHelper.format(date, pattern);
    }

    public static String format(String pattern, Date date, Locale locale) {
        return DateTimeHelper.format(date, pattern, locale);
    }

    public static String formatUTC(String pattern, Date date) {
        return DateTimeHelper.format(date, pattern, "UTC");
    }
}
