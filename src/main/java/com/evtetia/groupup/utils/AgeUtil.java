/*
 * Counts whole years between an M/dd/yyyy date string and either the current time or a given
 * millisecond instant. The end instant is formatted and parsed again with the same pattern, so
 * both dates fall at local midnight, and yearsBetween compares them on the calendar.
 */
package com.evtetia.groupup.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class AgeUtil {


    public static int getAgeInYears(String startDate){
        return getAgeInYears(startDate, System.currentTimeMillis());
    }

    // Do Date Manipulation here //
    public static int getAgeInYears(String startDate, long endMill) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "M/dd/yyyy");
        String end = dateFormat.format(endMill);
        Timber.d("END: %s", end);
        Date startDay = null;
        Date endDay = null;

        // On a parse failure the dates stay null and yearsBetween returns 0; if startDate fails to
        // parse, the end is never parsed.
        try {
            startDay = dateFormat.parse(startDate);
            endDay = dateFormat.parse(end);
        } catch (ParseException e) {

        }
        return yearsBetween(startDay, endDay);
    }

    //1 minute = 60 seconds
    //1 hour = 60 x 60 = 3600
    //1 day = 3600 x 24 = 86400
    public static int yearsBetween(Date startDate, Date endDate) {
        // milliseconds
        long different = 0;
        int elapsedYears = 0;


        if (startDate != null && endDate != null) {
            different = endDate.getTime() - startDate.getTime();

            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;
            // Whole years are counted on the calendar, so leap days are taken into account.
            // It is negative when startDate is after endDate.
            boolean ahead = startDate.after(endDate);
            Calendar from = Calendar.getInstance();
            from.setTime(ahead ? endDate : startDate);
            Calendar to = Calendar.getInstance();
            to.setTime(ahead ? startDate : endDate);
            // Year difference, less one if the end's month and day come before the start's:
            // 3/15/2000 to 3/14/2020 gives 20 − 1 = 19.
            int years = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
            if (to.get(Calendar.MONTH) < from.get(Calendar.MONTH)
                    || (to.get(Calendar.MONTH) == from.get(Calendar.MONTH)
                    && to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH))) {
                years--;
            }
            // The dates were swapped when start is later, so the count is computed forward and
            // then negated.
            elapsedYears = ahead ? -years : years;
        }

        return elapsedYears;
    }

}
