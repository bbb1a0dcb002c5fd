/*
 * Turns millisecond timestamps into calendar facts for display: a short elapsed-time label,
 * whether two moments fall on the same local calendar day, and a signed count of calendar days
 * until a target. Both isSameDay overloads end in one comparison of era, year and day of year.
 * isToday and getDaysToDate read the current time themselves, so their results depend on the
 * device clock and default time zone.
 */
package com.evtetia.groupup.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeUtils {

    public static String getDifference(long startDate) {
        return getDifference(startDate, System.currentTimeMillis());
    }

    /**
     * Splits the span into years, weeks, days, hours and minutes by successive division and
     * remainder, then reports only the largest nonzero unit; for example 5,400,000 ms gives 1 hour
     * and 30 minutes, so the result is "1h".
     */
    public static String getDifference(long startDate, long endDate) {

        //milliseconds
        long different = endDate - startDate;

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long weeksInMilli = daysInMilli * 7;
        // A year here is 52 weeks, which is 364 days, so a span of 400 days yields "1y" and the 36
        // leftover days are dropped.
        long yearsInMilli = weeksInMilli * 52;

        long elapsedYears = different / yearsInMilli;
        different = different % yearsInMilli;

        long elapsedWeeks = different / weeksInMilli;
        different = different % weeksInMilli;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        // Seconds are never extracted, so any span under one minute reaches "Just Now". A negative
        // span, where endDate precedes startDate, also reaches it, because every quotient is then
        // zero or negative.
        long elapsedMinutes = different / minutesInMilli;

        if (elapsedYears > 0) {
            if (elapsedYears == 1)
                return String.format("%dy", elapsedYears);
            else
                return String.format("%dy", elapsedYears);
        } else if (elapsedWeeks > 0) {
            if (elapsedWeeks == 1)
                return String.format("%dw", elapsedWeeks);
            else
                return String.format("%dw", elapsedWeeks);
        } else if (elapsedDays > 0) {
            if (elapsedDays == 1)
                return String.format("%dd", elapsedDays);
            else
                return String.format("%dd", elapsedDays);
        } else if (elapsedHours > 0) {
            if (elapsedHours == 1)
                return String.format("%dh", elapsedHours);
            else
                return String.format("%dh", elapsedHours);
        } else if (elapsedMinutes > 0) {
            return String.format("%dm", elapsedMinutes);
        } else {
            return "Just Now";
        }
    }

    /**
     * Reads the timestamp in the default time zone, so the result changes at local midnight rather
     * than 24 hours later.
     */
    public static boolean isToday(long  date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        Date d1=calendar.getTime();
        Date d2 = Calendar.getInstance().getTime();
        return isSameDay(d1, d2);
    }

    /**
     * Copies each Date into a Calendar in the default zone before comparing; a null argument
     * raises IllegalArgumentException.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        } else {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            return isSameDay(cal1, cal2);
        }
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        } else {
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * Counts calendar days from today to the target, ignoring time of day; the result is negative
     * for a past target and 0 for any time later today.
     */
    public static int getDaysToDate(long targetDate) {
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(targetDate);

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        int days;

        if (endDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            // Within one year the difference of day-of-year values is exact, e.g. day 40 minus day
            // 10 gives 30.
            days = endDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
        }
        else {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(today.getTimeInMillis());

            // Each whole year between the two years is counted by its own length, added for a
            // later target and subtracted for an earlier one.
            days = endDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
            // For example, today is day 364 of a 365-day year and the target is day 2 of the next
            // year: days starts at 2 - 364 = -362, this loop adds 365, giving 3.
            for (int year = today.get(Calendar.YEAR); year < endDate.get(Calendar.YEAR); year++) {
                days += cal.isLeapYear(year) ? 366 : 365;
            }
            for (int year = endDate.get(Calendar.YEAR); year < today.get(Calendar.YEAR); year++) {
                days -= cal.isLeapYear(year) ? 366 : 365;
            }
        }

        return days;
    }
}
