/*
 * Unit tests, without Robolectric, for turning timed events into lapses, the spans the day charts
 * draw. Each lapse runs from one event moment to the next and takes an interim state chosen from
 * the states on both sides, with open null ends before the first event and after the last. trim
 * and splitNow then fit a lapse list to a day and to the current time. Moments are plain numbers.
 */
package org.cydelin.devicelog;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cydelin.devicelog.LapseConverter.InstantEvent;
import org.cydelin.devicelog.LapseConverter.Lapse;
import org.cydelin.devicelog.LapseConverter.OnOffSubjects;
import org.cydelin.devicelog.LapseConverter.StartSubject;
import org.cydelin.devicelog.lapsestate.InterimState;
import org.cydelin.devicelog.lapsestate.OnOffInstantStates;

import static org.cydelin.devicelog.lapsestate.OnOffInterimStates.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class LapseConverterTest {

    static Lapse l(Long start, Long end, InterimState state) {
        return new Lapse(start, end, state);
    }

    /**
     * Bounds are compared by value and states by identity, since states are shared constants from
     * OnOffInterimStates.
     */
    static void assertLapses(List<Lapse> actual, Lapse... expected) {
        assertEquals("count", expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("start " + i, expected[i].start, actual.get(i).start);
            assertEquals("end " + i, expected[i].end, actual.get(i).end);
            assertSame("state " + i, expected[i].state, actual.get(i).state);
        }
    }

    private static InstantEvent e(long moment, LapseConverter.EventSubject subject) {
        return new InstantEvent(moment, subject);
    }

    /**
     * Maps the boolean to the on or off instant state; boot and lastAlive pass through unchanged.
     */
    private static StartSubject start(long boot, Long lastAlive, boolean on) {
        return new StartSubject(boot, lastAlive, on ? OnOffInstantStates.on : OnOffInstantStates.off);
    }

    @After
    public void clearListener() {
        LapseConverter.listener = null;
    }

    /** Screen/WiFi/Internal charts: starts cut at boot, reboots split at the heartbeat, a repeated boot does not. */
    @Test
    public void convertOnOffSplitsAtBootsAndHeartbeats() {
        // Trace: the first start at 10 000 has boot 1 000, so unknownPast ends at the boot and
        // fromBootToOn runs to 10 000. The second start's boot 50 000 follows the off at 20 000,
        // so off lasts to its heartbeat 30 000, then fromOffToDown to the boot, then fromBootToOn
        // to 60 000. The third start's boot 50 500 lies before the previous event at 70 000, so
        // there is no boot split: off runs to its heartbeat 75 000 and fromOffToOff to 80 000.
        List<Lapse> lapses = LapseConverter.convertOnOff(Arrays.asList(
                e(10_000, start(1_000, null, true)),
                e(20_000, OnOffSubjects.off),
                e(60_000, start(50_000, 30_000L, true)),
                e(70_000, OnOffSubjects.off),
                e(80_000, start(50_500, 75_000L, false))));
        assertLapses(lapses,
                l(null, 1_000L, unknownPast), l(1_000L, 10_000L, fromBootToOn), l(10_000L, 20_000L, on),
                l(20_000L, 30_000L, off), l(30_000L, 50_000L, fromOffToDown), l(50_000L, 60_000L, fromBootToOn),
                l(60_000L, 70_000L, on), l(70_000L, 75_000L, off), l(75_000L, 80_000L, fromOffToOff),
                l(80_000L, null, off));
    }

    /** A shutdown ends the on time; a boot before the latest event is reported to the listener; bad input. */
    @Test
    public void convertOnOffShutdownAndImpossibleCases() {
        // A down event at 200 ends the on lapse; the following start's boot at 300 closes the down
        // lapse.
        assertLapses(LapseConverter.convertOnOff(Arrays.asList(
                e(100, OnOffSubjects.on), e(200, OnOffSubjects.down), e(400, start(300, null, true)))),
                l(null, 100L, unknownPast), l(100L, 200L, on), l(200L, 300L, down),
                l(300L, 400L, fromBootToOn), l(400L, null, on));

        List<String> reports = new ArrayList<>();
        // Reports are gathered as "category: message".
        LapseConverter.listener = (category, message, details) -> reports.add(category + ": " + message);
        // Boot 400 comes before the previous event at 500, so the lapses stay off and the case is
        // reported.
        assertLapses(LapseConverter.convertOnOff(Arrays.asList(
                e(500, OnOffSubjects.off), e(600, start(400, null, false)))),
                l(null, 500L, unknownPast), l(500L, 600L, fromOffToOff), l(600L, null, off));
        assertEquals(Collections.singletonList("logImpossibleHasBoot: nextBoot <= previousMoment"), reports);
        reports.clear();
        // No boot, and a lastAlive of 700 that is later than the start's own moment of 600.
        LapseConverter.convertOnOff(Arrays.asList(
                e(500, OnOffSubjects.off), e(600, new StartSubject(null, 700L, OnOffInstantStates.off))));
        assertEquals(Collections.singletonList("logImpossibleHasBoot: lastAlive != null && lastStart < lastAlive"), reports);

        assertTrue(LapseConverter.convertOnOff(null).isEmpty());
        assertTrue(LapseConverter.convertOnOff(new ArrayList<>()).isEmpty());
        // A start with a boot but no state cannot be converted and throws.
        assertThrows(IllegalStateException.class, () -> LapseConverter.convertOnOff(
                Collections.singletonList(e(10, new StartSubject(5L, null, null)))));
    }

    /** A start with unknown boot and state leads into the next event's state; the open ends print. */
    @Test
    public void convertOnOffIncompleteStart() {
        // A start with neither boot nor state, used twice.
        StartSubject incomplete = new StartSubject(null, null, null);
        List<Lapse> lapses = LapseConverter.convertOnOff(Arrays.asList(
                e(10, incomplete), e(20, OnOffSubjects.on), e(30, incomplete), e(40, OnOffSubjects.off)));
        assertLapses(lapses, l(null, 10L, unknownPast), l(10L, 20L, fromUnknownToOn),
                l(20L, 30L, fromOnToUnknown), l(30L, 40L, fromUnknownToOff), l(40L, null, off));
        // Open ends print as "null".
        assertTrue(lapses.get(0).toString().startsWith("null - "));
        assertTrue(lapses.get(4).toString().contains(" - null "));
    }

    /** Applications view: one lapse per gap between app events, plus the open ends. */
    @Test
    public void convertEventsToLapses() {
        // The state function gets null for the lapse before the first event, and after that the
        // event that opens each lapse.
        List<Lapse> lapses = LapseConverter.convertEventsToLapses(
                Arrays.asList(e(10, OnOffSubjects.on), e(20, OnOffSubjects.off)),
                instant -> instant == null ? unknownPast : instant.subject == OnOffSubjects.on ? on : off);
        assertLapses(lapses, l(null, 10L, unknownPast), l(10L, 20L, on), l(20L, null, off));
        assertTrue(LapseConverter.convertEventsToLapses(null, instant -> on).isEmpty());
    }

    /** Lapses are clipped to the day; lapses only touching a bound are dropped. */
    @Test
    public void trim() {
        List<Lapse> lapses = Arrays.asList(l(null, 10L, unknownPast), l(10L, 20L, on), l(20L, null, off));
        // The range 15–25 cuts the 10–20 lapse to 15–20 and the open lapse from 20 to 20–25; the
        // first lapse ends before 15 and is dropped.
        assertLapses(LapseConverter.trim(lapses, 15L, 25L), l(15L, 20L, on), l(20L, 25L, off));
        // The lapses ending at 10 and starting at 20 only touch the bounds, so they are dropped.
        assertLapses(LapseConverter.trim(lapses, 10L, 20L), l(10L, 20L, on));
        // A null bound leaves that side open.
        assertLapses(LapseConverter.trim(lapses, null, 15L), l(null, 10L, unknownPast), l(10L, 15L, on));
        assertLapses(LapseConverter.trim(lapses, 15L, null), l(15L, 20L, on), l(20L, null, off));
        // Both bounds fall inside the first lapse, which is clipped on both sides.
        assertLapses(LapseConverter.trim(lapses, 5L, 8L), l(5L, 8L, unknownPast));
        // An inverted range leaves nothing.
        assertTrue(LapseConverter.trim(lapses, 30L, 20L).isEmpty());
        // With no bounds the same list comes back, not a copy.
        assertSame(lapses, LapseConverter.trim(lapses, null, null));
    }

    /** Today's chart: the last lapse is split at now, the rest is unknown future. */
    @Test
    public void splitNow() {
        List<Lapse> lapses = Arrays.asList(l(0L, 20L, off), l(20L, 100L, on));
        // now 30 falls inside 20–100, so on runs to 30 and unknownFuture fills 30–100.
        assertLapses(LapseConverter.splitNow(lapses, 30L),
                l(0L, 20L, off), l(20L, 30L, on), l(30L, 100L, unknownFuture));
        // When now is at the last lapse's end, or null, there is nothing to split and the same
        // list is returned.
        assertSame(lapses, LapseConverter.splitNow(lapses, 100L));
        assertSame(lapses, LapseConverter.splitNow(lapses, null));
    }
}
