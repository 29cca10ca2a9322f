package org.cydelin.devicelog.common;

import java.util.Calendar;
import java.util.Date;

/**
 * Day and hour arithmetic in the local time zone.
 */
public class Time {
    /**
     * Today's start.
     */
    public static Calendar today() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDayLocal(cal.getTime()));
        return cal;
    }

    public static Date todayLocal(int hour, int minute, int second) {
        Calendar cal = today();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return cal.getTime();
    }

    /**
     * The start of the day holding date.
     */
    public static Date getDayLocal(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date addDaysLocal(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static Long addHoursLocal(Long time, int hours) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.HOUR_OF_DAY, hours);
        return cal.getTimeInMillis();
    }

    public static int getHourLocal(Long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(Calendar.HOUR_OF_DAY);
    }
}
