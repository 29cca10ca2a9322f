/*
 * Plain JUnit checks of StatsViewModel's duration text. A unit after a larger one is padded to two
 * digits, and trimSeconds drops the seconds.
 */
package org.cydelin.devicelog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StatsViewModelTest {
    private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

    private static String time(long ms, boolean trimSeconds) {
        // Replaces U+2009 thin spaces with plain spaces so the expected strings can be written
        // with ordinary spaces.
        return StatsViewModel.getTime(ms, trimSeconds).toString().replace('\u2009', ' ');
    }

    /** Durations of the totals tables: padding after a larger unit, "<1" below the smallest. */
    @Test
    public void addTime() {
        assertEquals("1d 02h 03m 04s", time(D + 2 * H + 3 * M + 4 * S, false));
        assertEquals("1d 00h 00m", time(D, true));
        assertEquals("2h 05m 09s", time(2 * H + 5 * M + 9 * S, false));
        assertEquals("1m 05s", time(M + 5 * S, false));
        assertEquals("42s", time(42 * S, false));
        assertEquals("<1s", time(999, false));
        assertEquals("<1m", time(59 * S, true));
        // With seconds trimmed, 7 m 59 s shows as 7m: the seconds are cut off, not rounded up.
        assertEquals("7m", time(7 * M + 59 * S, true));

        StringBuilder sb = new StringBuilder();
        // With these flags, 26 h 30 m comes out as hours and minutes only, with no day unit and no
        // seconds.
        StatsViewModel.addTime(sb, 26 * H + 30 * M, false, true);
        assertEquals("26h 30m", sb.toString().replace('\u2009', ' '));
    }
}
