/*
 * Checks that MainModel.getDiffEnglish turns a date some whole number of days from today into its
 * English phrase, from "today" out to years, past and future.
 */
package org.cydelin.devicelog;

import org.junit.Test;

import java.util.Date;

import org.cydelin.devicelog.common.Time;

import static org.junit.Assert.assertEquals;

public class MainModelTest {
    private static final long H = 60 * 60 * 1000, D = 24 * H;

    /** The title above the day: how far the shown day is from today. */
    @Test
    public void getDiffEnglish() {
        long today = Time.today().getTimeInMillis();
        long margin = 2 * H;
        String[][] cases = {
                {"0", "today"}, {"-1", "yesterday"}, {"1", "tomorrow"}, {"-3", "3 days ago"},
                {"-10", "a week ago"}, {"20", "2 weeks hence"}, {"-45", "a month ago"},
                {"-100", "3 months ago"}, {"-400", "a year ago"}, {"800", "2 years hence"}};
        for (String[] c : cases) {
            long days = Long.parseLong(c[0]);
            // The date moves two more hours away from today in the sign's direction, so -3 gives
            // today minus 3 days minus 2 hours, while 0 adds nothing.
            long date = today + days * D + Long.signum(days) * margin;
            assertEquals(c[0], c[1], MainModel.getDiffEnglish(new Date(date)));
        }
    }
}
