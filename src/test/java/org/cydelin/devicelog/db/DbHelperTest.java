/*
 * Robolectric tests of DbHelper's list, chart, navigation, delete and heartbeat queries, each run
 * on a database reset in setUp. The helpers build events stamped with a zero UTC offset and the
 * running session, store them with addEvent, and reduce results to "time code" strings or plain
 * times so that a whole list is checked in one assert. Filters come from EventFilter.toWhere, the
 * same clauses the queries take in the app. Times are either small absolute numbers or offsets
 * from DAY.
 */
package org.cydelin.devicelog.db;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.Host;
import org.cydelin.devicelog.common.Time;
import org.cydelin.devicelog.entities.EventAppStopped;
import org.cydelin.devicelog.entities.EventApplication;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.EventIntentScreenOff;
import org.cydelin.devicelog.entities.EventIntentScreenOn;
import org.cydelin.devicelog.entities.EventIntentShutdown;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.entities.ProblemInDb;
import org.cydelin.devicelog.entities.Session;
import org.cydelin.devicelog.entities.TimeOffset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private static final long H = 3_600_000, D = 24 * H;
    /**
     * The tests treat DAY as the start of a local day: DAY - 1 falls on the previous day and DAY +
     * D on the next. Because the day is computed in the local zone, hour offsets from DAY stay
     * inside it on any test machine.
     */
    private static final long DAY = Time.getDayLocal(new Date(1_600_000_000_000L)).getTime();
    /**
     * A second session, different from the running one, with its own two-hour offset, zone
     * "Test/Old" and app version "0.9". The deletes test can then check that these rows go once no
     * event refers to them.
     */
    private static final Session OLD = new Session(0, 5, new TimeOffset(0, 7_200_000, "Test/Old"), "0.9", 19);

    private DbHelper db;

    @Before
    public void setUp() {
        Host.reset();
        Global.init(Host.app());
        db = DbHelper.get(Host.app());
    }

    private static EventCommonProperties at(long time) {
        // Every helper event shares one UTC offset and Global's running session, so deletes can
        // count a single UTC offset row afterwards.
        return new EventCommonProperties(0, time, new TimeOffset(0, 0, "UTC"), Global.getSession());
    }

    private LoggedEventBase add(LoggedEventBase e) {
        db.addEvent(e);
        return e;
    }

    private void on(long time) {
        add(new EventIntentScreenOn(at(time)));
    }

    private void off(long time) {
        add(new EventIntentScreenOff(at(time)));
    }

    private static List<String> codes(List<LoggedEventBase> events) {
        List<String> result = new ArrayList<>();
        for (LoggedEventBase e : events) {
            result.add(e.getCommonProperties().getTime() + " " + e.getCode());
        }
        return result;
    }

    private long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table, where);
    }

    /**
     * Matches only screen-on and screen-off intents. The chart and navigation tests use it so that
     * app events between screen events are skipped.
     */
    private static SqlWhere screen() {
        return new EventFilter(new Tuple2[]{
                Tuple2.create("intent", Intent.ACTION_SCREEN_ON),
                Tuple2.create("intent", Intent.ACTION_SCREEN_OFF)}).toWhere();
    }

    /** List view: the day's events less the filter's exclusions, with progress. */
    @Test
    public void getEventsAtDay() {
        on(DAY - 1);
        on(DAY + H);
        off(DAY + 2 * H);
        add(new EventApplication(at(DAY + 3 * H), "com.example"));
        add(new EventAppStopped(at(DAY + 4 * H)));
        on(DAY + D);
        String screenOn = Intent.ACTION_SCREEN_ON;

        List<String> progress = new ArrayList<>();
        List<Integer> count = new ArrayList<>();
        // No inclusion list. The exclusions are screen-off intents and type "app" with any code.
        // The expected result below drops the app-stopped event but keeps the com.example one.
        EventFilter hidden = new EventFilter(null, Arrays.asList(
                Tuple2.create("intent", Intent.ACTION_SCREEN_OFF), Tuple2.create("app", (String) null)));
        // Trace: the date DAY + 5 H picks DAY's day, so DAY - 1 and DAY + D fall outside it. Of
        // the four events inside the day, the screen-off and app-stopped events are excluded,
        // which leaves the two listed.
        assertEquals(Arrays.asList((DAY + H) + " " + screenOn, (DAY + 3 * H) + " com.example"),
                codes(db.getEventsAtDay(new Date(DAY + 5 * H), hidden, count::add, (i, n) -> progress.add(i + "/" + n))));
        // The progress callback is called as (done, total) once before reading and once after,
        // with total 2. The count callback is called once, with the number kept.
        assertEquals(Arrays.asList("0/2", "2/2"), progress);
        assertEquals(Arrays.asList(2), count);

        // A filter with nothing included and nothing excluded keeps all four events of the day.
        // Both callbacks may be null.
        assertEquals(4, db.getEventsAtDay(new Date(DAY), new EventFilter(null, new ArrayList<>()), null, null).size());
        // A date of DAY itself selects the same day. The inclusion list keeps only screen-on
        // intents.
        assertEquals(Arrays.asList((DAY + H) + " " + screenOn), codes(db.getEventsAtDay(new Date(DAY),
                new EventFilter(new Tuple2[]{Tuple2.create("intent", screenOn)}), null, null)));
    }

    /** On/off charts: the last match before the range, all in it, the first after it; interrupts on request. */
    @Test
    public void getOnOffEvents() {
        on(100);
        off(150);
        on(1100);
        add(new EventAppStopped(at(1200)));
        add(new EventApplication(at(1300), "com.example"));
        add(new EventIntentShutdown(at(1500), Intent.ACTION_SHUTDOWN));
        off(1900);
        on(2000);
        off(2500);

        List<Integer> count = new ArrayList<>();
        // Trace for the range 1000 to 2000. Before the range, only the last screen event counts:
        // the off at 150, not the on at 100. Inside it come 1100, 1900 and 2000. With interrupts
        // requested, the app-stopped event at 1200 and the shutdown at 1500 join, but the app
        // event at 1300 does not; 2500 is not returned. The count callback receives the list size,
        // 6.
        List<LoggedEventBase> events = db.getOnOffEvents(1000, 2000, screen(), count::add, true, null);
        assertEquals(Arrays.asList(150L, 1100L, 1200L, 1500L, 1900L, 2000L), times(events));
        assertEquals(Arrays.asList(6), count);
        // Without interrupts, only the four screen events remain.
        assertEquals(Arrays.asList(150L, 1100L, 1900L, 2000L), times(db.getOnOffEvents(1000, 2000, screen(), null, false, null)));
        // A range at Long.MAX_VALUE still yields the last screen event before it, at 2500.
        assertEquals(Arrays.asList(2500L), times(db.getOnOffEvents(Long.MAX_VALUE, Long.MAX_VALUE, screen(), null, false, null)));
    }

    private static List<Long> times(List<LoggedEventBase> events) {
        List<Long> result = new ArrayList<>();
        for (LoggedEventBase e : events) {
            result.add(e.getCommonProperties().getTime());
        }
        return result;
    }

    /** Day navigation: the nearest matching events before and after the day, null where none. */
    @Test
    public void getPreviousAndNextDays() {
        on(DAY - 3 * D + 5 * H);
        add(new EventApplication(at(DAY - D), "com.example"));
        on(DAY + H);
        add(new EventApplication(at(DAY + D + H), "com.example"));
        off(DAY + 2 * D + 3 * H);

        // Trace from inside DAY. Previous skips the app event at DAY - D and lands on the
        // screen-on three days back. Next skips the app event on the following day and lands on
        // the screen-off two days ahead. Both are returned as event times, not day starts.
        Pair<Date, Date> days = db.getPreviousAndNextDays(new Date(DAY + 7 * H), screen());
        assertEquals(new Date(DAY - 3 * D + 5 * H), days.first);
        assertEquals(new Date(DAY + 2 * D + 3 * H), days.second);

        // When only screen-on is matched, nothing matches after the day, so second is null.
        days = db.getPreviousAndNextDays(new Date(DAY), new EventFilter(new Tuple2[]{
                Tuple2.create("intent", Intent.ACTION_SCREEN_ON)}).toWhere());
        assertEquals(new Date(DAY - 3 * D + 5 * H), days.first);
        assertNull(days.second);
    }

    /** Delete and reset: counts, and sessions, offsets and problems left unused go too. */
    @Test
    public void deletes() {
        // Stored under OLD's session and offset. The problem below refers to this event's id
        // through its last argument.
        LoggedEventBase old = add(new EventIntentScreenOn(new EventCommonProperties(0, 1000, OLD.startedOffset, OLD)));
        db.addLatestEvent(new ProblemInDb(new EventCommonProperties(0, 1500, OLD.startedOffset, OLD), "x",
                old.getCommonProperties().getId()));
        LoggedEventBase second = add(new EventIntentScreenOff(at(2000)));
        on(3000);

        // Only the event at 1000 lies before 2000, so the call returns 1. The checks that follow
        // require that the problem tied to it, OLD's session and the "Test/Old" offset are removed
        // too. The UTC offset still used at 2000 and 3000 stays.
        assertEquals(1, db.deleteEventsBefore(new Date(2000)));
        assertEquals(2, count("events", null));
        assertEquals(0, count("latestEvents", null));
        assertEquals(0, count("sessions", "appVer='0.9'"));
        assertEquals(0, count("timeOffsets", "timezone='Test/Old'"));
        assertEquals(1, count("timeOffsets", "timezone='UTC'"));

        // Deletes by row id, leaving only the event at 3000.
        db.deleteEvent(second.getCommonProperties().getId());
        assertEquals(Arrays.asList(3000L), times(db.getAllEvents(null)));

        db.deleteAllEvents();
        // Only the running session and its start offset stay, so the next events still find them.
        assertEquals(0, count("events", null));
        assertEquals(1, count("sessions", "rowid=" + Global.getSession().id));
        assertEquals(1, count("sessions", null));
        assertEquals(1, count("timeOffsets", null));
        // The running session and its offset are still present, so a new event can be stored and
        // read back after the wipe.
        on(DAY + H);
        assertEquals(1, db.getEventsAtDay(new Date(DAY), new EventFilter(null, new ArrayList<>()), null, null).size());
        assertEquals(0, count("latestEvents", null));
    }

    /** Debug menu: each latest event keeps its own values. */
    @Test
    public void readLatestEvents() {
        db.addLatestEvent(new ProblemInDb(at(1000), "first", null));
        db.addLatestEvent(new ProblemInDb(at(2000), "second", null));
        List<String> problems = new ArrayList<>();
        for (DbHelper.ProblematicEvent e : db.readLatestEvents()) {
            // values maps labels such as "7. data0" to column text. Each entry must carry its own
            // problem, in the order added.
            problems.add(e.values.get("7. data0"));
        }
        assertEquals(Arrays.asList("first", "second"), problems);
    }

    /** Background logging: last alive from heartbeats and earlier events. */
    @Test
    public void lastAlive() {
        // With no heartbeat and no events, both lookups return null.
        assertNull(db.getLastAlive(DbHelper.mainHeartbeatId));
        assertNull(db.getStartLastAlive(System.currentTimeMillis()));

        long before = System.currentTimeMillis();
        // The test expects getLastAlive to return the wall-clock time of this call, not the 1000
        // passed in.
        db.updateHeartbeat(DbHelper.mainHeartbeatId, 1000);
        Long beat = db.getLastAlive(DbHelper.mainHeartbeatId);
        assertTrue(beat >= before && beat <= System.currentTimeMillis());
        // Heartbeats are kept per id, so the accessibility id has none.
        assertNull(db.getLastAlive(DbHelper.accessibilityHeartbeatId));

        on(beat + 10_000);
        // Trace with heartbeat B and an event at B + 10 000. Asked for B + 5 000, the event is
        // still in the future and the heartbeat B is returned. Asked for B + 20 000, the later
        // event's time wins.
        assertEquals(beat, db.getStartLastAlive(beat + 5_000));
        assertEquals(Long.valueOf(beat + 10_000), db.getStartLastAlive(beat + 20_000));
    }
}
