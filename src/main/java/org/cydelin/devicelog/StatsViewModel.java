/*
 * Formats a duration in milliseconds as a compact string of days, hours, minutes and seconds, with
 * thin spaces between the parts. Leading zero units are skipped, every unit after the first is
 * padded to two digits, and a lowest unit under one shows as "<1". For example, 90,061,000 ms with
 * days gives "1d 01h 01m 01s", or "1d 01h 01m" with trimSeconds. Without days it gives "25h 01m
 * 01s".
 */
package org.cydelin.devicelog;

public class StatsViewModel {
    public static CharSequence getTime(long milliseconds, boolean trimSeconds) {
        StringBuilder sb = new StringBuilder();
        addTime(sb, milliseconds, true, trimSeconds);
        return sb;
    }

    public static void addTime(StringBuilder msg, long milliseconds, boolean useDays, boolean trimSeconds) {
        long totalSeconds = milliseconds / 1000;
        long totalMinutes = totalSeconds / 60;
        long totalHours = totalMinutes / 60;
        long totalDays = totalHours / 24;

        boolean written = false;
        if (useDays && totalDays > 0) {
            msg.append(totalDays).append("d");
            written = true;
        }
        // Once days are written, hours always follow, even when zero, so that "1d 00h" keeps every
        // unit.
        if (written || totalHours > 0) {
            if (written) msg.append("\u2009");
            if (useDays) {
                totalHours %= 24;
            }
            if (written && (totalHours < 10)) msg.append(0);
            msg.append(totalHours).append("h");
            written = true;
        }
        // trimSeconds forces the minutes part, so 30,000 ms gives "<1m" rather than an empty
        // string.
        if (written || ((totalMinutes > 0) || trimSeconds)) {
            if (written) msg.append("\u2009");
            long partMinutes = totalMinutes % 60;
            if (trimSeconds && !written && (partMinutes == 0)) {
                msg.append("<1");
            } else {
                if (written && (partMinutes < 10)) msg.append(0);
                msg.append(partMinutes);
            }
            msg.append("m");
            written = true;
        }
        if (!trimSeconds) {
            if (written) msg.append("\u2009");
            long partSeconds = totalSeconds % 60;
            // Nothing written and zero seconds means under one second, so 0 or 500 ms gives "<1s".
            if (!written && (partSeconds == 0)) {
                msg.append("<1");
            } else {
                if (written && (partSeconds < 10)) msg.append(0);
                msg.append(partSeconds);
            }
            msg.append("s");
        }
    }
}
