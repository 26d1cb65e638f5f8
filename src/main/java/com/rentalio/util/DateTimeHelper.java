/*
 * Static helpers for java.util.Date built on Calendar and SimpleDateFormat: truncating a date to
 * its day, minute or time of day, comparing at those precisions, shifting by calendar units,
 * formatting and parsing fixed dd/MM/yyyy patterns, and counting weekdays between dates. Methods
 * that need a Calendar or formatter create a new one per call, in the default time zone and locale
 * unless one is passed in. Several helpers truncate by formatting and parsing back. The static
 * initializer records the class-load time in firstTime, which getTickCount adds to a clock
 * reading.
 */
package com.rentalio.util;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper {
    static {


        // Runs once at class load, before any getTickCount call reads firstTime.
        firstTime=System.currentTimeMillis();
    }

    public static Date fromLong(long value) {
        return new Date(value);
    }

    /**
     * Starts from the epoch instant in the default zone, sets that day to midnight and adds
     * seconds, e.g. 3661 gives 01:01:01 on that day; values over 86400 spill into later days.
     */
    public static Date createTime(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(0));
        calendar.clear(Calendar.ZONE_OFFSET);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime();


    }

    /**
     * Formatting to dd/MM/yyyy and parsing back drops the time, so two instants on the same day
     * compare as 0; Date.compareTo only returns -1, 0 or 1, so -2 marks a parse failure.
     */
    public static int compareDate(Date date1, Date date2) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            date1 = sdf.parse(sdf.format(date1));
            date2 = sdf.parse(sdf.format(date2));
            return date1.compareTo(date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -2;
    }

    /**
     * Same round trip with dd/MM/yyyy HH:mm, so seconds and milliseconds are ignored.
     */
    public static int compareDateTime(Date date1, Date date2) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            date1 = sdf.parse(sdf.format(date1));
            date2 = sdf.parse(sdf.format(date2));
            return date1.compareTo(date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -2;
    }

    /**
     * Compares hour of day, then minute, ignoring date, seconds and milliseconds; e.g. 09:15
     * against 09:40 gives -1.
     */
    public static int compareTime(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        if (calendar1.get(Calendar.HOUR_OF_DAY) > calendar2.get(Calendar.HOUR_OF_DAY)) {
            return 1;

        } else if (calendar1.get(Calendar.HOUR_OF_DAY) < calendar2.get(Calendar.HOUR_OF_DAY)) {
            return -1;
        } else {
            if (calendar1.get(Calendar.MINUTE) > calendar2.get(Calendar.MINUTE)) {
                return 1;
            } else if (calendar1.get(Calendar.MINUTE) < calendar2.get(Calendar.MINUTE)) {
                return -1;
            } else {
                return 0;
            }

        }


    }

    /**
     * getTime(date1) puts date1's hour and minute on the epoch day, and those millis are compared
     * with date2's raw millis, so date2 must lie on that same day for the result to reflect only
     * the time.
     */
    public static int compareTime(Date date1, Time date2) {
        Date date3 = getTime(date1);
        if (date3.getTime() > date2.getTime()) {
            return 1;
        } else if (date3.getTime() < date2.getTime()) {
            return -1;
        } else {
            return 0;
        }

    }


    /**
     * Takes today at midnight and moves it to the locale's first day of the current week, Sunday
     * or Monday depending on locale.
     */
    public static Date getFirstDayOfTheWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar.getTime();
    }

    public static Date getFirstDayOfTheMount() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();


    }

    /**
     * mouth is 1-based (1 for January) and is turned into Calendar's 0-based index; the year stays
     * the current one.
     */
    public static Date getFirstDayOfTheMount(int mouth) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, mouth - 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();


    }


    /**
     * Keeps the calendar day in the default zone and zeroes hour, minute, second and millisecond.
     */
    public static Date removeTime(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Round-trips through dd/MM/yyyy HH:mm to drop seconds and milliseconds; a parse failure is
     * printed and null is returned.
     */
    public static Date removeSecond(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        String datestring = sdf.format(date);



        Date result = null;
        try {
            result = sdf.parse(datestring);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only the milliseconds are zeroed; every other field of the date is kept.
     */
    public static Date removeDate(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }


    /**
     * m goes straight into Calendar.MONTH, so it is 0-based (0 for January); the calendar is
     * lenient, so a day of 32 rolls into the next month, and a null argument throws
     * NullPointerException on unboxing.
     */
    public static Date setDate(Date date, Integer d, Integer m, Integer y) {

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        currentCalendar.setTime(date);

        currentCalendar.set(Calendar.DATE, d);
        currentCalendar.set(Calendar.MONTH, m);
        currentCalendar.set(Calendar.YEAR, y);

        return currentCalendar.getTime();
    }

    /**
     * With Monday as first day, setting DAY_OF_WEEK moves the date within its Monday-to-Sunday
     * week; dayOfWeek takes Calendar's constants (Sunday 1 to Saturday 7).
     */
    public static Date setTime(Date date, Integer h, Integer m, Integer s, Integer dayOfWeek) {

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        currentCalendar.setTime(date);

        currentCalendar.set(Calendar.HOUR_OF_DAY, h);
        currentCalendar.set(Calendar.MINUTE, m);
        currentCalendar.set(Calendar.SECOND, s);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        currentCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);

        return currentCalendar.getTime();
    }

    public static Date setTime(Date date, Integer h, Integer m, Integer s) {

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(date);

        currentCalendar.set(Calendar.HOUR_OF_DAY, h);
        currentCalendar.set(Calendar.MINUTE, m);
        currentCalendar.set(Calendar.SECOND, s);
        currentCalendar.set(Calendar.MILLISECOND, 0);

        return currentCalendar.getTime();
    }

    /**
     * Copies hour, minute and second from time onto datetime's day; time's own date is ignored and
     * milliseconds become 0.
     */
    public static Date setTime(Date datetime, Date time) {

        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(time);

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(datetime);

        currentCalendar.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
        currentCalendar.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
        currentCalendar.set(Calendar.SECOND, calendarTime.get(Calendar.SECOND));
        currentCalendar.set(Calendar.MILLISECOND, 0);

        return currentCalendar.getTime();
    }

    public static Date addMinute(Date date, int minute) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.MINUTE, minute);
        return calendar.getTime();
    }

    /**
     * Returns epoch milliseconds, the same value as datetime.getTime().
     */
    public static Long toTicks(Date datetime) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(datetime);
        return calendar.getTimeInMillis();
    }

    /**
     * A negative day moves backward; month and year boundaries are handled by Calendar.add.
     */
    public static Date addDays(Date date, int day) {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.DAY_OF_MONTH, day);
        return calendar.getTime();
    }

    public static Date addWeek(Date date, int week) {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.WEEK_OF_YEAR, week);
        return calendar.getTime();
    }

    /**
     * Calendar.add clamps to the last valid day, so adding one month to the 31st, when the next
     * month has 30 days, lands on the 30th.
     */
    public static Date addMonth(Date date, int month) {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.MONTH, month);
        return calendar.getTime();
    }

    public static Date addYear(Date date, int year) {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.YEAR, year);
        return calendar.getTime();
    }

    /**
     * The argument is in minutes: 90 moves the date 90 minutes earlier.
     */
    public static Date subtractDays(Date date, int minute) {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.MINUTE, -minute);
        return calendar.getTime();
    }

    public static String toString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Parses dd/MM/yyyy HH:mm:ss; text that does not match gives null, and the initial new Date()
     * is overwritten on both paths.
     */
    public static Date toDate(String value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date result = new Date();
        try {
            result = dateFormat.parse(value);
        } catch (ParseException ex) {
            result = null;
        }

        return result;
    }

    public static String format(Date date, String format, Locale locale) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);

        return dateFormat.format(date);
    }

    public static String format(Date date, String format) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }

    /**
     * timezome is any ID that TimeZone.getTimeZone accepts; an unknown ID yields GMT.
     */
    public static String format(Date date, String format, String timezome) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timezome));
        return dateFormat.format(date);
    }
    /**
     * No time zone is set on the formatter, so the output is in the JVM default zone.
     */
    public static String formatUTC(Date date, String format) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /**
     * calen is a Calendar field constant such as Calendar.YEAR; Monday as first day affects
     * week-based fields like WEEK_OF_YEAR.
     */
    public static int get(Date date, int calen) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        return calendar.get(calen);
    }

    /**
     * The date is parsed at local midnight, then the parsed time's hour and minute are added, e.g.
     * "14:30" adds 14 hours and 30 minutes; the result is also printed to standard output.
     */
    public static Date toDate(String date, String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        Date dates = null;
        try {
            dates = formatter.parse(date);
            Date times = timeFormatter.parse(time);
            Calendar calendarCurrentDate = Calendar.getInstance();
            calendarCurrentDate.setTime(dates);


            Calendar calendarCurrentTime = Calendar.getInstance();
            calendarCurrentTime.setTime(times);


            Calendar dateTime = (Calendar) calendarCurrentDate.clone();
            dateTime.add(Calendar.HOUR_OF_DAY, calendarCurrentTime.get(Calendar.HOUR_OF_DAY));
            dateTime.add(Calendar.MINUTE, calendarCurrentTime.get(Calendar.MINUTE));
            System.out.println(dateTime.getTime());

            return dateTime.getTime();

        } catch (ParseException e) {
            // falls back to the parsed date, or null if the date itself failed
        }
        return dates;
    }


    public static String toDateString(Date value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(value);
    }

    public static String toDateTimeString(Date value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return dateFormat.format(value);
    }

    /**
     * Full weekday name in the default locale, e.g. "Monday" in English.
     */
    public static String toDayName(Date value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
        return dateFormat.format(value);
    }

    public static String toTimeString(Date value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(value);
    }

    public static Date parseDateTime(String datetime, String format) throws ParseException {

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.parse(datetime);
    }

    /**
     * Tries each pattern in order and returns the first that parses, so stricter patterns belong
     * first; when none match it returns null, and no ParseException escapes.
     */
    public static Date parseDateTime(String datetime, String... format) throws ParseException {

        for (String f : format) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(f);

                return dateFormat.parse(datetime);

            } catch (Exception ex) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Keeps only hour and minute: parsing the HH:mm text back places that time on the epoch day in
     * the default zone.
     */
    public static Date getTime(Date value) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String dateString = dateFormat.format(value);



        Date result = null;
        try {
            result = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Round-trips through yyyy-MM-dd, giving midnight of the same local day.
     */
    public static Date getDate(Date value) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = dateFormat.format(value);



        Date result = null;
        try {
            result = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Seconds since midnight from hour and minute only; e.g. 14:30:45 gives 52200.
     */
    public static int toSecondOnlyTime(Date value) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        return (calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60);

    }


    /**
     * Numbers weekdays Monday 1 to Sunday 7, unlike Calendar's Sunday 1 to Saturday 7.
     */
    private enum DayOfWeek {
        SUNDAY(7), MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6);

        public final int value;

        DayOfWeek(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }

        /**
         * Matches on the value field, not the ordinal; a value outside 1-7 throws
         * ClassCastException.
         */
        public static DayOfWeek fromInt(int value) throws ClassCastException {
            for (DayOfWeek d : values()) {
                if (d.intValue() == value)
                    return d;
            }
            throw new ClassCastException();
        }
    }

    static long firstTime;
    /**
     * Loads android.os.SystemClock by name and returns firstTime plus the Long that
     * Reflection.getStaticMethod gives for elapsedRealtime; if the class is missing or the call
     * fails, it returns System.currentTimeMillis().
     */
    public static long getTickCount() {
        try {
            Class clsSystemClock = Class.forName("android.os.SystemClock");

            long ticks = (Long) Reflection.getStaticMethod(clsSystemClock, "elapsedRealtime");
            return firstTime + ticks;
        } catch (Exception ex) {
        }
        return System.currentTimeMillis();
    }

    /**
     * Calendar's DAY_OF_WEEK minus 1, so Sunday is 0 and Saturday 6; a parse failure also returns
     * 0.
     */
    public static int getDayOfWeek(String value) {

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date currentDate = dateFormat.parse(value);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            return calendar.get(Calendar.DAY_OF_WEEK) - 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * fromInt matches on value and intValue returns that value, so the result equals Calendar's
     * DAY_OF_WEEK number (Sunday 1 to Saturday 7); any exception gives 0.
     */
    public static int getDayOfWeek(Date value) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);
            int i = calendar.get(Calendar.DAY_OF_WEEK);
            return DayOfWeek.fromInt(i).intValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Swaps the dates if reversed, then counts Monday-to-Friday days after start up to and
     * including end; start itself is never counted. E.g. Friday to the next Monday skips Saturday
     * and Sunday, counts Monday and gives 1; equal dates give 0. Days are compared in
     * milliseconds, so an end time earlier in the day than start's drops the last day.
     */
    public static int calculateDuration(Date start, Date end) {
        int totalDay = 0;
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(start);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(end);

        if (calendarStart.getTimeInMillis() > calendarEnd.getTimeInMillis()) {
            calendarStart.setTime(end);
            calendarEnd.setTime(start);
        }

        do {


            calendarStart.add(Calendar.DATE, 1);
            if ((calendarStart.getTimeInMillis() <= calendarEnd.getTimeInMillis()) && (calendarStart.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) && (calendarStart.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {
                totalDay++;
            }


        } while (calendarStart.getTimeInMillis() <= calendarEnd.getTimeInMillis());
        return totalDay;
    }

    /**
     * mount is 1-based; the weekdays from the 2nd through the last day of that month in the
     * current year are counted by calculateDuration, so the 1st is left out even on a weekday.
     */
    public static int findBusinessDay(int mount) {
        Calendar calendarFromDate = Calendar.getInstance();
        calendarFromDate.set(Calendar.MONTH, mount - 1);
        calendarFromDate.set(Calendar.DATE, calendarFromDate.getActualMinimum(Calendar.DATE));
        Date fromDate = calendarFromDate.getTime();

        calendarFromDate.set(Calendar.DATE, calendarFromDate.getActualMaximum(Calendar.DATE));
        Date toDate = calendarFromDate.getTime();

        return calculateDuration(fromDate, toDate);
    }


}
