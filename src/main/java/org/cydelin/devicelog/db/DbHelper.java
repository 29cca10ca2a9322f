/*
 * Stores the app's event log in one SQLite database, reached through a single shared instance from
 * get. Most public methods run their work through useDb, which holds dbLock, opens the writable
 * database on first entry and closes it when the outermost call returns. Writes share the time
 * offset and session lookups: addEvent and addLatestEvent turn each event's offset and session
 * into row ids, creating rows on demand and remembering the last offset found. Reads go through
 * getEvents, which turns each cursor row into an event through EventFactory and caches offsets and
 * sessions for that read in a ReadCache. onUpgrade moves older schemas forward in version-gated
 * blocks and reports progress to static listeners, and the delete methods end with deleteUnused to
 * drop sessions and offsets that nothing references any more.
 */
package org.cydelin.devicelog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.cydelin.devicelog.DbBackuper;
import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.ProblemSender;
import org.cydelin.devicelog.common.Action;
import org.cydelin.devicelog.common.Action2;
import org.cydelin.devicelog.common.GsonCaches;
import org.cydelin.devicelog.common.JsonFormatter;
import org.cydelin.devicelog.common.Timer;
import org.cydelin.devicelog.common.Utils;
import org.cydelin.devicelog.entities.EventAppDbUpgraded;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.EventFactory;
import org.cydelin.devicelog.entities.EventIntentShutdown;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.entities.Problem;
import org.cydelin.devicelog.entities.ProblemInDb;
import org.cydelin.devicelog.entities.SavedNetworkInfo;
import org.cydelin.devicelog.entities.SavedWifiInfo;
import org.cydelin.devicelog.entities.Session;
import org.cydelin.devicelog.entities.TimeOffset;

public class DbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "main";

    /**
     * Raising this number makes the next open call onUpgrade with the stored version as
     * oldVersion. onCreate runs only for an empty database, so each schema change also needs its
     * own version-gated block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 32;
    /**
     * Volatile so that the unlocked read in getInternal sees a fully built instance once another
     * thread has published it inside the lock.
     */
    private static volatile DbHelper _instance;
    private static final Object _instanceLock = new Object();

    public static final long mainHeartbeatId = 1;

    public static final long accessibilityHeartbeatId = 2;

    private final DbTableEvents _eventsTable = new DbTableEvents();

    private final DbTableLatestEvents _latestEventsTable = new DbTableLatestEvents();
    private final DbTableSessions _sessionsTable = new DbTableSessions();
    private final DbTableTimeOffsets _timeOffsetsTable = new DbTableTimeOffsets();
    private final DbTableHeartbeat _heartbeatTable = new DbTableHeartbeat();
    private TimeOffset lastTimeOffset;

    /**
     * dbLock guards currentlyUsedDb and level: useDb opens the database when it is null, counts
     * nested calls in level, and closes and clears it when level drops back to zero.
     */
    private final Object dbLock = new Object();
    SQLiteDatabase currentlyUsedDb = null;
    private int level;

    /**
     * One ContentValues reused by updateHeartbeat. It is filled only inside useDb under dbLock,
     * and each call puts the same five keys, so no value from an earlier call is left behind.
     */
    private final ContentValues heartbeatCv = new ContentValues();

    /**
     * Column order matters: getTimeOffset reads the offset at position 1 and the zone name at
     * position 2.
     */
    private final String[] getTimeOffsetColumns = new String[]{
            DbTableTimeOffsets.keyId.name,
            DbTableTimeOffsets.keyOffset.name,
            DbTableTimeOffsets.keyZoneName.name};
    private final String getTimeOffsetWhere = DbTableTimeOffsets.keyId + "=?";
    /**
     * getSession reads these by position: 1 started time, 2 started offset id, 3 app version, 4
     * API level.
     */
    private final String[] getSessionColumns = new String[]{
            DbTableSessions.keyId.name,
            DbTableSessions.keyStarted.name,
            DbTableSessions.keyStartedOffsetId.name,
            DbTableSessions.keyAppVersion.name,
            DbTableSessions.keyAndroidVersion.name
    };
    private final String getSessionWhere = DbTableSessions.keyId + "=?";


    private DbHelper(Context context) {
        // moveOldDatabase runs as an argument to the superclass constructor, so the old file has
        // already been moved when the database is first opened.
        super(moveOldDatabase(context), DATABASE_NAME, null, DATABASE_VERSION);
        // Opening through useDb runs onCreate or onUpgrade before this callback, then writes the
        // running session if it has no id yet. level is back to zero afterwards, so the database
        // is closed again when construction ends.
        useDb(this::writeGlobalSession);
    }

    /**
     * make database name change for existing users
     */
    private static Context moveOldDatabase(Context context) {
        // The file under the old name goes to DbBackuper.transfer and is then deleted. A failed
        // transfer becomes an IllegalStateException, which stops the constructor before the old
        // file is deleted.
        File oldFile = context.getDatabasePath("screenLogData");
        if (oldFile.exists()) {
            File newFile = context.getDatabasePath(DATABASE_NAME);
            try {
                DbBackuper.transfer(oldFile, newFile);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            //noinspection ResultOfMethodCallIgnored
            oldFile.delete();
        }
        return context;
    }

    /**
     * put session to db if it has no id before.
     */
    final void writeGlobalSession(SQLiteDatabase db) {
        // Only a session whose id is still 0 is inserted. Its start offset is turned into a
        // timeOffsets row first so the session row can point at it, and both new ids are handed to
        // Global.updateSession.
        Session session = Global.getSession();
        if (session.id == 0) {
            long startedOffsetId = getOrCreateTimeOffsetId(db, session.startedOffset);
            ContentValues cv = new ContentValues();
            cv.put(DbTableSessions.keyStarted.name, session.started);
            cv.put(DbTableSessions.keyStartedOffsetId.name, startedOffsetId);
            cv.put(DbTableSessions.keyAppVersion.name, session.appVersion);
            cv.put(DbTableSessions.keyAndroidVersion.name, session.apiLevel);
            long sessionId = db.insert(_sessionsTable.name, null, cv);
            Global.updateSession(sessionId, startedOffsetId);
        }
    }

    public static DbHelper get(Context context) {
        return getInternal(context);
    }

    /**
     * Double-checked lookup: the usual path reads the volatile field without locking. Only callers
     * that find it null take _instanceLock, and the second null check there stops two threads from
     * each building a helper. The application context is stored, not the caller's context.
     */
    private static DbHelper getInternal(Context context) {
        if (_instance != null) {
            return _instance;
        } else {
            synchronized (_instanceLock) {
                if (_instance == null) {
                    _instance = new DbHelper(context.getApplicationContext());
                }
                return _instance;
            }
        }
    }

    /**
     * Closes the helper and clears the field under the same lock that creation uses, so the next
     * get builds a new helper, which reopens the database and runs writeGlobalSession again.
     */
    public static void closeInstance() {
        synchronized (_instanceLock) {
            if (_instance != null) {
                _instance.close();
            }
            _instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for an empty database. Each table supplies all of its statements through
        // getCreateAll, executed in this order: time offsets, sessions, events, latest events,
        // heartbeat.
        for (DbTable dbTable : new DbTable[]{
                _timeOffsetsTable,
                _sessionsTable,
                _eventsTable,
                _latestEventsTable,
                _heartbeatTable
        }) {
            for (String sql : dbTable.getCreateAll()) {
                db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Creating the tracker tells every registered listener that an upgrade started. The
        // finally block below reports finished even when a step throws, so a listener that saw
        // started always also sees finished.
        UpgradeProgress p = new UpgradeProgress(oldVersion, newVersion);
        try {
            // Each block runs when the stored version is below its number, so a database several
            // versions behind runs every later block in order; for example oldVersion 29 runs the
            // 30, 31 and 32 blocks and skips the others.
            if (oldVersion < 25) {
                db.execSQL("create table _new_events " +
                        "([rowid] integer primary key, [utcTimestamp] integer, [timeOffsetId] integer, [sessionId] integer" +
                        ", [type] text, [code] text, [data0], [data1], [data2], [data3], [data4], [data5], [data6], [data7])");
                // Three joins, one for each old detail table, flatten every old event row into the
                // layout of the new events table; union also drops rows that come out identical.
                String q = "select " +
                        "events.rowid as rowid " +
                        ",events.time as utcTimestamp " +
                        ",events.\"table\" as type " +
                        ",intents.name as code " +
                        ",intents.state as data1 " +
                        ",intents.prevstate as data2 " +
                        "from events join intents on events.tableid=intents.rowid and events.\"table\"='intents'" +
                        " union select " +
                        " events.rowid as id " +
                        ",events.time as utcTimestamp " +
                        ",events.\"table\" as type " +
                        ",app.name as code " +
                        ",app.details as data1 " +
                        ",null as data2 " +
                        "from events join app on events.tableid=app.rowid and events.\"table\"='app' union select " +
                        " events.rowid as id " +
                        ",events.time as utcTimestamp " +
                        ",events.\"table\" as type " +
                        ",problems.code as code " +
                        ",null as data1 " +
                        ",null as data2 " +
                        "from events join problems on events.tableid=problems.rowid and events.\"table\"='problems'";
                // Columns are matched by position, not by alias: the select yields rowid, time,
                // type, code and then the columns named data1 and data2, which land in data0 and
                // data1. Old rowids are kept, so event ids do not change.
                db.execSQL("insert into _new_events (rowid, utcTimestamp, type, code, data0, data1) " + q);
                // The old tables are dropped only after their rows have been copied into
                // _new_events.
                db.execSQL("drop table events");
                db.execSQL("drop table intents");
                db.execSQL("drop table app");
                db.execSQL("drop table locations");
                db.execSQL("drop table problems");
                db.execSQL("drop table problematicEvents");
                p.upgradeProgress(5);
                // Old type values were the plural source table names; they become the singular
                // values that later queries here use, such as 'problem' in getAllProblems and
                // 'intent' in getAllIntentTypes.
                db.execSQL("update _new_events set type='intent' where type='intents'");
                db.execSQL("update _new_events set type='problem' where type='problems'");
                db.execSQL("alter table _new_events rename to events");
                p.upgradeProgress(10);
                // Tables and indexes for the new layout. getOnOffEvents names eventsTimeIndex in
                // its indexed by clauses, and SQLite rejects such a query when the named index
                // does not exist.
                db.execSQL("CREATE TABLE timeOffsets (\"rowid\" integer primary key,"
                        + " \"utcOffset\" integer, \"timezone\" text)");
                db.execSQL("CREATE TABLE sessions (\"rowid\" integer primary key,"
                        + " \"started\" integer, \"startedOffsetId\" integer, \"appVer\" text)");
                db.execSQL("CREATE INDEX eventsTimeIndex on events (\"utcTimestamp\", type, code)");
                db.execSQL("CREATE INDEX eventsTimeOffsetIndex on events (\"timeOffsetId\")");
                db.execSQL("CREATE INDEX eventsSessionIndex on events (\"sessionId\")");
                db.execSQL("CREATE INDEX eventsTypeIndex on events (\"type\", code)");
                db.execSQL("CREATE INDEX eventsCodeIndex on events (\"code\")");
                db.execSQL("CREATE TABLE problematicEvents (\"rowid\" integer primary key,"
                        + " \"problem\" text, \"lastTimeStamp\" integer, \"lastTimeOffsetId\" integer, \"lastSessionId\" integer, \"eventId\" integer)");
            }

            if (oldVersion < 28) {
                p.upgradeProgress(20);
                // Collects the distinct pairs of stored network and wifi JSON from wifi state
                // change intents (data2, data3) and service start app events (data4, data5); union
                // removes repeated pairs.
                Cursor cur = db.rawQuery("select data2, data3 from events where "
                        + "data2 is not null and data3 is not null and type='intent' and code='android.net.wifi.STATE_CHANGE'"
                        + " union select data4, data5 from events where "
                        + "data4 is not null and data5 is not null and type='app' and code='ServiceStarted'", null);
                // Maps each old JSON string to its new JSON string, so each distinct stored value
                // is parsed only once, however many rows hold it.
                Map<String, String> niOldToNew = new HashMap<>();
                Map<String, String> wiOldToNew = new HashMap<>();
                while (cur.moveToNext()) {
                    String nis = cur.getString(0);
                    if (!niOldToNew.containsKey(nis)) {
                        SavedNetworkInfo sni;
                        try {
                            // JSON that does not parse as the old object is replaced by a fixed
                            // disconnected object instead of failing the upgrade; the wifi branch
                            // below does the same.
                            NetworkInfo ni = JsonFormatter.deserialize(nis, NetworkInfo.class);
                            sni = new SavedNetworkInfo(ni);
                        } catch (JsonSyntaxException e) {
                            sni = new SavedNetworkInfo(
                                    NetworkInfo.DetailedState.DISCONNECTED, "", "", NetworkInfo.State.DISCONNECTED,
                                    0, "", 0, "", false, false, false, false, false
                            );
                        }
                        niOldToNew.put(nis, JsonFormatter.serialize(sni));
                    }
                    String wis = cur.getString(1);
                    if (!wiOldToNew.containsKey(wis)) {
                        SavedWifiInfo swi;
                        try {
                            WifiInfo wi = JsonFormatter.deserialize(wis, WifiInfo.class);
                            swi = new SavedWifiInfo(wi);
                        } catch (JsonSyntaxException e) {
                            swi = new SavedWifiInfo("", false, 0, 0, "", 0, 0, "", SupplicantState.DISCONNECTED);
                        }
                        wiOldToNew.put(wis, JsonFormatter.serialize(swi));
                    }
                }
                cur.close();
                p.upgradeProgress(30);
                // Each update rewrites by exact string match, so every row that holds the same old
                // JSON gets the same new JSON. The network map is applied to the columns of both
                // event kinds.
                for (Map.Entry<String, String> entry : niOldToNew.entrySet()) {
                    db.execSQL("update events set data2=? where data2=? and type='intent' and code='android.net.wifi.STATE_CHANGE'", new Object[]{entry.getValue(), entry.getKey()});
                    db.execSQL("update events set data4=? where data4=? and type='app' and code='ServiceStarted'", new Object[]{entry.getValue(), entry.getKey()});
                }
                p.upgradeProgress(40);
                for (Map.Entry<String, String> entry : wiOldToNew.entrySet()) {
                    db.execSQL("update events set data3=? where data3=? and type='intent' and code='android.net.wifi.STATE_CHANGE'", new Object[]{entry.getValue(), entry.getKey()});
                    db.execSQL("update events set data5=? where data5=? and type='app' and code='ServiceStarted'", new Object[]{entry.getValue(), entry.getKey()});
                }
                p.upgradeProgress(50);

                // Rows with no JSON at all get built values: a data0 of 0 picks the disconnected
                // network JSON and any other value the connected one, and the text in data1 (data3
                // for service starts) is wrapped as an ssid field. For example data0 = 0 and data1
                // = home give data2 = the disconnected string and data3 = {"ssid":"home"}; a null
                // text gives an empty ssid.
                String disconnected = "{\"detailedState\":\"DISCONNECTED\",\"state\":\"DISCONNECTED\"}";
                String connected = "{\"detailedState\":\"CONNECTED\",\"state\":\"CONNECTED\",\"isConnected\":true,\"isConnectedOrConnecting\":true}";
                String wiStart = "{\"ssid\":\"";
                String wiEnd = "\"}";
                db.execSQL("update events set" +
                                " data2=case data0 when 0 then ? else ? end," +
                                " data3=?||coalesce(data1,'')||?" +
                                " where data2 is null and data3 is null and type='intent' and code='android.net.wifi.STATE_CHANGE'",
                        new Object[]{disconnected, connected, wiStart, wiEnd}
                );
                p.upgradeProgress(60);
                db.execSQL("update events set" +
                                " data4=case data0 when 0 then ? else ? end," +
                                " data5=?||coalesce(data3,'')||?" +
                                " where data4 is null and data5 is null and type='app' and code='ServiceStarted'",

                        new Object[]{disconnected, connected, wiStart, wiEnd}
                );
                p.upgradeProgress(70);
                // Last, the JSON moves down into the lower data columns and its old columns are
                // cleared: for intents data2 and data3 go to data0 and data1, for service starts
                // data4 and data5 go to data2 and data3. Rows whose JSON is still null are left
                // alone by the not null conditions.
                db.execSQL("update events set data0=data2, data1=data3, data2=null, data3=null where data2 is not null and data3 is not null and type='intent' and code='android.net.wifi.STATE_CHANGE'");
                p.upgradeProgress(80);
                db.execSQL("update events set data2=data4, data3=data5, data4=null, data5=null where data4 is not null and data5 is not null and type='app' and code='ServiceStarted'");
                p.upgradeProgress(100);
            }

            if (oldVersion < 29) {
                // One row per heartbeat id, holding the time, offset, session and interval that
                // updateHeartbeat writes.
                db.execSQL("create table heartbeat (" +
                        "rowid integer primary key, " +
                        "utcTimestamp integer, " +
                        "timeOffsetId integer, " +
                        "sessionId integer, " +
                        "interval integer" +
                        ")"
                );
            }

            if (oldVersion < 30) {
                // Existing session rows get null in the new column.
                db.execSQL("alter table sessions add column api integer");
            }

            if (oldVersion < 31) {
                // Replaces problematicEvents: each old row becomes type 'problem' and code 'db',
                // with the problem text in data0 and the event id in data1; rowids and the
                // last-seen time, offset and session carry over.
                db.execSQL("create table latestEvents " +
                        "([rowid] integer primary key, " +
                        "[lastTimeStamp] integer, " +
                        "[lastTimeOffsetId] integer, " +
                        "[lastSessionId] integer, " +
                        "[type] text, [code] text, " +
                        "[data0], [data1], [data2], [data3], [data4], [data5], [data6], [data7])");
                String q = "select " +
                        "[rowid] as rowid ," +
                        "[lastTimeStamp] as lastTimeStamp ," +
                        "[lastTimeOffsetId] as lastTimeOffsetId ," +
                        "[lastSessionId] as lastSessionId ," +
                        "'problem' as type ," +
                        "'db' as code ," +
                        "[problem] as data0 ," +
                        "[eventId] as data1 " +
                        "from problematicEvents";
                db.execSQL("insert into latestEvents (rowid, lastTimeStamp, lastTimeOffsetId, lastSessionId, type, code, data0, data1) " + q);
                db.execSQL("drop table problematicEvents");
            }
            if (oldVersion < 32) {
                // Speeds up lookups of time offset rows by offset and zone.
                db.execSQL("create index timeOffsetsIndex on timeOffsets (\"utcOffset\", \"timezone\")");
            }
            // After the schema steps, statistics are refreshed, the running session is written if
            // it has no id, and an upgrade event is stored with both versions. These use the db
            // passed in, because the helper is still inside getWritableDatabase.
            analyze(db);
            writeGlobalSession(db);
            addEvent(db, new EventAppDbUpgraded(new EventCommonProperties(), oldVersion, newVersion));
        } finally {
            p.upgradeFinished();
        }
    }

    /**
     * Fans each upgrade stage out to every listener registered in upgradeListeners at the time of
     * the call.
     */
    private class UpgradeProgress {
        public UpgradeProgress(int oldVersion, int newVersion) {
            for (DbHelperUpgradeListener l : upgradeListeners) {
                l.started();
            }
        }

        public void upgradeFinished() {
            for (DbHelperUpgradeListener l : upgradeListeners) {
                l.finished();
            }
        }

        /**
         * Percent values come from onUpgrade, which reports 5 and 10 only in the oldest block and
         * 20 to 100 only in the block below 28, so an upgrade from version 30 reports no progress,
         * only started and finished.
         */
        public void upgradeProgress(int percent) {
            for (DbHelperUpgradeListener l : upgradeListeners) {
                l.progress(percent);
            }
        }
    }

    /**
     * Refreshes the statistics SQLite's query planner uses to choose indexes.
     */
    public void analyze() {
        useDb(db -> {
            analyze(db);
        });
    }

    final void analyze(SQLiteDatabase db) {
        db.execSQL("analyze");
    }

    /**
     * vacuum rebuilds the database file, which gives back space left by deleted rows.
     */
    public void vacuum() {
        useDb(db -> {
            vacuum(db);
        });
    }

    private void vacuum(SQLiteDatabase db) {
        db.execSQL("vacuum");
    }


    /**
     * Static, so it is shared by every helper instance; listeners stay registered across
     * closeInstance and are notified by any later upgrade.
     */
    private static List<DbHelperUpgradeListener> upgradeListeners = new ArrayList<>();

    public static void addUpgradeListener(Context context, DbHelperUpgradeListener l) {
        upgradeListeners.add(l);
    }

    public static void removeUpgradeListener(Context context, DbHelperUpgradeListener l) {
        upgradeListeners.remove(l);
    }

    /**
     * Called in the order started, any number of progress calls, then finished.
     */
    public interface DbHelperUpgradeListener {
        void started();

        void finished();

        void progress(int percent);
    }

    // Nested calls share one open database; it is closed when the outermost call ends
    private <T> T useDb(Rt<T> run) {
        synchronized (dbLock) {
            try {
                // The database is opened only for the outermost call. A nested call on the same
                // thread re-enters the synchronized block, since Java monitors are reentrant, and
                // reuses the open database.
                if (currentlyUsedDb == null) {
                    currentlyUsedDb = getWritableDatabase();
                }
                // level counts the calls in progress: one call goes 0 to 1 and back to 0, and the
                // finally block closes the database. A call made inside run goes to 2 and back to
                // 1, leaving the database open for the outer caller.
                ++level;
                return run.run(currentlyUsedDb);
            } finally {
                --level;
                if (level == 0) {
                    currentlyUsedDb.close();
                    currentlyUsedDb = null;
                }
            }
        }
    }

    /**
     * Adapter for work with no result: it wraps the void callback in an Rt that returns null.
     */
    private void useDb(Rv run) {
        useDb(db -> {
            run.run(db);
            return null;
        });
    }

    /**
     * The public wrappers open the database through useDb and pass it to the overloads that take a
     * database, which code already inside useDb calls directly.
     */
    public void addEvent(LoggedEventBase e) {
        useDb(db -> {
            addEvent(db, e);
        });
    }

    public void addLatestEvent(LoggedEventBase e) {
        useDb(db -> {
            addLatestEvent(db, e);
        });
    }

    /**
     * The replace deletes any row that conflicts on a unique key before inserting, so each
     * heartbeat id holds only its latest values.
     */
    public void updateHeartbeat(long id, long heartbeatPeriod) {
        useDb(db -> {
            // One Calendar supplies both the stored time and the offset row, so both describe the
            // same instant.
            Calendar cal = Calendar.getInstance();
            long timeOffsetId = getOrCreateTimeOffsetId(db, cal);
            heartbeatCv.put(DbTableHeartbeat.keyId.name, id);
            heartbeatCv.put(DbTableHeartbeat.keyTimeStamp.name, cal.getTimeInMillis());
            heartbeatCv.put(DbTableHeartbeat.keyTimeOffsetId.name, timeOffsetId);
            heartbeatCv.put(DbTableHeartbeat.keySessionId.name, Global.getSession().id);
            heartbeatCv.put(DbTableHeartbeat.keyInterval.name, heartbeatPeriod);
            db.replace(DbTableHeartbeat.tableName, null, heartbeatCv);
        });
    }

    /**
     * Returns the heartbeat timestamp stored for the given id, or null
     */
    public Long getLastAlive(long id) {
        return useDb(db -> {
            Long heartbeat = null;
            Cursor heartbeatCursor = db.query(DbTableHeartbeat.tableName, new String[]{
                            DbTableHeartbeat.keyTimeStamp.name
                    }, DbTableHeartbeat.keyId + "=?",
                    new String[]{String.valueOf(id)}, null, null, null);
            // With no row for the id heartbeat stays null, and null is returned.
            if (heartbeatCursor.moveToFirst()) {
                heartbeat = heartbeatCursor.getLong(0);
            }
            heartbeatCursor.close();
            return heartbeat;
        });
    }

    /**
     * Returns the later of the first heartbeat timestamp and the last event timestamp before started, or null
     */
    public Long getStartLastAlive(long started) {
        return useDb(db -> {
            // -1 marks a missing value. The heartbeat query has no filter and no order, so it
            // takes whichever row the cursor returns first.
            long heartbeat = -1;
            Cursor heartbeatCursor = db.query(DbTableHeartbeat.tableName, new String[]{
                            DbTableHeartbeat.keyTimeStamp.name
                    }, null,
                    null, null, null, null);
            if (heartbeatCursor.moveToFirst()) {
                heartbeat = heartbeatCursor.getLong(0);
            }
            heartbeatCursor.close();

            long event = -1;
            // Latest event strictly before started: sorted by time descending and limited to one
            // row.
            Cursor eventCursor = db.query(DbTableEvents.tableName, new String[]{
                            DbTableEvents.keyTimeStamp.name
                    }, DbTableEvents.keyTimeStamp + "<?",
                    new String[]{String.valueOf(started)}, null, null,
                    DbTableEvents.keyTimeStamp.name + " desc", "1"
            );
            if (eventCursor.moveToFirst()) {
                event = eventCursor.getLong(0);
            }
            eventCursor.close();

            // For example a heartbeat of 5000 and a last event of 7000 give 7000. If neither is
            // found both stay -1 and null is returned.
            long result = Math.max(heartbeat, event);
            return result == -1 ? null : result;
        });
    }

    /**
     * Stores the problem as an event in this database and also passes it to ProblemSender.send.
     */
    private void handle(SQLiteDatabase db, ProblemInDb problem) {
        addEvent(db, problem);
        ProblemSender.send(problem);
    }

    public List<ProblematicEvent> readLatestEvents() {
        return useDb(db -> {
            return readLatestEvents(db);
        });
    }

    final List<ProblematicEvent> readLatestEvents(SQLiteDatabase db) {
        // The left join keeps latest-event rows whose event id is null or matches no event; their
        // events columns come back null and are dropped below.
        Cursor cursor = db.rawQuery("select * from latestEvents" +
                " left join events on events." + DbTableEvents.keyId + "=latestEvents." + DbTableLatestEvents.dataKeys[1].name, null);
        Map<String, String> map = new LinkedHashMap<>();

        String[] columnNames = cursor.getColumnNames();
        List<ProblematicEvent> result = new ArrayList<>();

        while (cursor.moveToNext()) {
            map.clear();
            // i is incremented while reading, so keys are numbered from 1 in column order; a value
            // in the third column, named code, gets the key '3. code'. The number keeps the
            // columns that both joined tables share apart. Null values are skipped, so the numbers
            // can have gaps.
            int i = 0;
            for (String columnName : columnNames) {
                String value = cursor.getString(i++);
                if (value != null) {
                    map.put(i + ". " + columnName, value);
                }
            }
            // map is cleared and reused for each row, so each ProblematicEvent gets its own copy.
            result.add(new ProblematicEvent(new LinkedHashMap<>(map)));
        }
        cursor.close();
        return result;
    }


    /**
     * The offset is the zone's full offset from UTC in milliseconds at this instant, daylight
     * saving included, so one zone gets separate rows for summer and winter; a zone one hour ahead
     * of UTC with a one hour summer shift stores 3600000 in winter and 7200000 in summer.
     */
    private long getOrCreateTimeOffsetId(SQLiteDatabase db, Calendar cal) {
        long time = cal.getTimeInMillis();
        TimeZone tz = cal.getTimeZone();
        String timeZone = tz.getID();
        int offset = tz.getOffset(time);
        return getOrCreateTimeOffsetId(db, offset, timeZone);
    }

    /**
     * An offset that already carries a positive id is used without a query.
     */
    private long getOrCreateTimeOffsetId(SQLiteDatabase db, TimeOffset timeOffset) {
        return timeOffset.id > 0 ? timeOffset.id : getOrCreateTimeOffsetId(db, timeOffset.offset, timeOffset.timeZone);
    }

    private long getOrCreateTimeOffsetId(SQLiteDatabase db, int offset, String timeZone) {
        long id;
        // Remembers the last pair found or created, so repeated events in the same zone skip the
        // query. deleteUnused forgets it, since it may delete that row.
        if (lastTimeOffset != null && Utils.equal(lastTimeOffset.offset, offset) && Utils.equal(lastTimeOffset.timeZone, timeZone)) {
            id = lastTimeOffset.id;
        } else {
            // Looks the pair up. If the table holds it twice, the first id is used and a problem
            // is stored in latestEvents instead of throwing. With no match, a new row is inserted
            // and its id returned.
            try (Cursor c = db.query(DbTableTimeOffsets.tableName,
                    new String[]{DbTableTimeOffsets.keyId.name},
                    DbTableTimeOffsets.keyOffset + "=? and " + DbTableTimeOffsets.keyZoneName + "=?",
                    new String[]{String.valueOf(offset), timeZone}, null, null, null
            )) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    if (c.moveToNext()) {
                        addLatestEvent(db, new ProblemInDb(new EventCommonProperties(), "multiple time offsets found: " + offset + " " + timeZone, null));
                    }
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put(DbTableTimeOffsets.keyOffset.name, offset);
                    cv.put(DbTableTimeOffsets.keyZoneName.name, timeZone);
                    id = db.insert(_timeOffsetsTable.name, null, cv);
                }
            }
            lastTimeOffset = new TimeOffset(id, offset, timeZone);
        }
        return id;
    }

    /**
     * A session with a positive id is used directly. Otherwise it is matched on start time, start
     * offset, app version and API level, so the same session logged again reuses its row instead
     * of adding one.
     */
    private long getOrCreateSessionId(SQLiteDatabase db, Session session) {
        long id;
        if (session.id > 0) {
            id = session.id;
        } else {
            long offsetId = getOrCreateTimeOffsetId(db, session.startedOffset);
            try (Cursor c = db.query(_sessionsTable.name,
                    _sessionsTable.getColumns(),
                    DbTableSessions.keyStarted + "=? and " + DbTableSessions.keyStartedOffsetId + "=?"
                    + " and " + DbTableSessions.keyAppVersion + "=?"
                    + " and " + DbTableSessions.keyAndroidVersion + "=?",
                    new String[]{"" + session.started, "" + offsetId, session.appVersion, "" + session.apiLevel},
                    null, null, null
            )) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    // Duplicates resolve to the first row and store a problem, as in
                    // getOrCreateTimeOffsetId.
                    if (c.moveToNext()) {
                        addLatestEvent(db, new ProblemInDb(new EventCommonProperties(), "multiple sessions found ", null));
                    }
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put(DbTableSessions.keyStarted.name, session.started);
                    cv.put(DbTableSessions.keyStartedOffsetId.name, offsetId);
                    cv.put(DbTableSessions.keyAppVersion.name, session.appVersion);
                    cv.put(DbTableSessions.keyAndroidVersion.name, session.apiLevel);
                    id = db.insert(_sessionsTable.name, null, cv);
                }
            }
        }
        return id;
    }

    /**
     * Keeps one row per distinct event instead of a history: the row is found by type, code and
     * serialized data, and each repeat changes only its last-detected time, offset and session.
     */
    public void addLatestEvent(SQLiteDatabase db, LoggedEventBase event) {
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DbTableLatestEvents.keyType.name, event.getType());
            cv.put(DbTableLatestEvents.keyCode.name, event.getCode());
            event.serializeData(cv);

            // The where clause and column list are built from cv before the last-detected values
            // go in, so those values play no part in the match; building them after the puts would
            // make every call insert a new row.
            SqlWhere existing = DbUtils.getWhereAnd(cv);
            String[] columns = DbUtils.getColumns(cv);
            // The number of matches decides between insert and update, and the update rewrites
            // every matching row.
            try (Cursor c = db.query(DbTableLatestEvents.tableName, columns, existing.whereString, existing.whereArgs, null, null, null)) {
                EventCommonProperties cp = event.getCommonProperties();
                cv.put(DbTableLatestEvents.keyLastDetectedTimeStamp.name, cp.getTime());
                // These lookups may store problems through addLatestEvent on the same db;
                // Android's SQLiteDatabase nests that transaction inside this one.
                cv.put(DbTableLatestEvents.keyLastDetectedTimeOffsetId.name, getOrCreateTimeOffsetId(db, cp.getTimeOffset()));
                cv.put(DbTableLatestEvents.keyLastDetectedSessionId.name, getOrCreateSessionId(db, cp.getSession()));
                if (c.getCount() == 0) {
                    db.insert(DbTableLatestEvents.tableName, null, cv);
                } else {
                    db.update(DbTableLatestEvents.tableName, cv, existing.whereString, existing.whereArgs);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Turns the offset and session into ids, stores type, code and the event's own data columns,
     * and writes the new row id back into the event's common properties.
     */
    private void addEvent(SQLiteDatabase db, LoggedEventBase event) {
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            EventCommonProperties cp = event.getCommonProperties();
            cv.put(DbTableEvents.keyTimeStamp.name, cp.getTime());
            cv.put(DbTableEvents.keyTimeOffsetId.name, getOrCreateTimeOffsetId(db, cp.getTimeOffset()));
            cv.put(DbTableEvents.keySessionId.name, getOrCreateSessionId(db, cp.getSession()));
            cv.put(DbTableEvents.keyType.name, event.getType());
            cv.put(DbTableEvents.keyCode.name, event.getCode());
            event.serializeData(cv);
            long id = db.insert(_eventsTable.name, null, cv);
            // The id has to be set before the update is scheduled, because updateEventData finds
            // the row by this id.
            event.getCommonProperties().updateId(id);

            // An event with a deferred update gets a second write: the update runs on
            // Global.executor, then updateEventData reopens the database through useDb. That task
            // waits on dbLock until any thread inside useDb has finished.
            Runnable update = event.getUpdate();
            if (update != null) {
                Global.executor.execute(() -> {
                    update.run();
                    updateEventData(event);
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Serializes the data again after the update and writes it over the row with the event's id;
     * only the columns that serializeData puts change, and the rest stay as first written.
     */
    private void updateEventData(LoggedEventBase event) {
        useDb(db -> {
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                event.serializeData(cv);
                db.update(_eventsTable.name, cv, DbTableEvents.keyId + "=?",
                        new String[]{String.valueOf(event.getCommonProperties().getId())});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        });
    }

    /**
     * No where clause, so every row in the events table is read.
     */
    public List<LoggedEventBase> getAllEvents(Action2<Integer, Integer> progress) {
        return useDb(db -> {
            return getEvents(db, null, null, progress);
        });
    }

    public List<LoggedEventBase> getEventsAtDay(Date date, EventFilter filter, Action<Integer> count, Action2<Integer, Integer> progress) {
        return useDb(db -> {
            // The range is half-open: a time equal to range.first is included and one equal to
            // range.second is not. The filter's conditions are added with SqlWhere.and.
            Pair<Long, Long> range = Utils.getDateAndTomorrowLong(date);
            SqlWhere timeWhere = new SqlWhere("?<=" + DbTableEvents.keyTimeStamp
                    + " and " + DbTableEvents.keyTimeStamp + "<?",
                    new String[]{"" + range.first, "" + range.second}
            );
            SqlWhere filterWhere = filter.toWhere();
            SqlWhere resultWhere = SqlWhere.and(timeWhere, filterWhere);
            return getEvents(db, resultWhere.whereString, resultWhere.whereArgs, count, progress);
        });
    }


    /**
     * Runs a full select statement, not just a where clause. The count callback gets the row total
     * before the rows are read; the timers and the log line only measure and record the query.
     */
    private List<LoggedEventBase> getEventsSelect(SQLiteDatabase db, String select, String[] args, Action<Integer> count, Action2<Integer, Integer> progress) {
        Timer t = Timer.start("getEventsSelect");
        Timer tc = Timer.start("cursor");
        Log.v("AAA", select);
        tc.finish();
        Timer afterTimer = null;
        Timer actualTimer = Timer.start("cursor-actual");
        try (Cursor cursor = db.rawQuery(select, args)) {
            if (count != null) {
                count.run(cursor.getCount());
            }
            actualTimer.finish();
            List<LoggedEventBase> r = getEvents(db, cursor, progress);
            afterTimer = Timer.start("after");
            return r;
        } finally {
            if (afterTimer != null) {
                afterTimer.finish();
            }
            t.finish();
        }
    }

    /**
     * Selects matching events between from and to, plus the nearest matching events before and after that range
     */
    public List<LoggedEventBase> getOnOffEvents(long from, long to, SqlWhere onOffSelect, Action<Integer> count, boolean includeInterrupts, Action2<Integer, Integer> progress) {
        return useDb(new Rt<List<LoggedEventBase>>() {
            @Override
            public List<LoggedEventBase> run(SQLiteDatabase db) {
                Timer t = Timer.start("getOnOffEventsAtDay - Rt");
                SqlWhere select = selectDayOnOff(from, to, onOffSelect, includeInterrupts);
                List<LoggedEventBase> result = getEventsSelect(db, select.whereString, select.whereArgs, count, progress);
                t.finish();
                return result;
            }

            public SqlWhere selectDayOnOff(long from, long to, SqlWhere onOffSelect, boolean includeInterrupts) {
                // With includeInterrupts, service start and stop app events and intents whose code
                // is in EventIntentShutdown.codes also match. The arguments follow the order of
                // the ? markers: the caller's, then the five fixed values, then every shutdown
                // code.
                if (includeInterrupts) {
                    onOffSelect = new SqlWhere("((" + onOffSelect.whereString + ")"
                            + "or(" + DbTableEvents.keyType + "=? and " + DbTableEvents.keyCode + " in(?))"
                            + "or(" + DbTableEvents.keyType + "=? and " + DbTableEvents.keyCode + " in(?))"
                            + "or(" + DbTableEvents.keyType + "=? and " + DbTableEvents.keyCode + " in(" + Utils.multiply("?,", EventIntentShutdown.codes.length - 1) + "?)))",
                            Utils.join(
                                    onOffSelect.whereArgs,
                                    new String[]{"app", "ServiceStarted", "app", "ServiceStopped", "intent"},
                                    EventIntentShutdown.codes
                            ));
                }
                // Three id lists joined with union all: the last match before from, every match
                // from from up to but not including to, and the first match at or after to; the
                // outer select loads those rows by time. from and to are written in as numbers,
                // and the onOffSelect arguments are repeated three times because its where text
                // appears three times. For example, from 1000, to 2000 and matches at 500, 900,
                // 1500, 2500 and 3000 give 900, 1500 and 2500.
                return new SqlWhere("select * from events where " + DbTableEvents.keyId + " in("
                        + "select * from("
                        + "select " + DbTableEvents.keyId + " from events indexed by eventsTimeIndex "
                        + " where (" + onOffSelect.whereString + ") and " + DbTableEvents.keyTimeStamp + "<" + from
                        + " order by " + DbTableEvents.keyTimeStamp + " desc limit 1) "
                        + "union all "
                        + "select * from("
                        + "select " + DbTableEvents.keyId + " from events indexed by eventsTimeIndex "
                        + " where (" + onOffSelect.whereString + ") and " + from + "<=" + DbTableEvents.keyTimeStamp
                        + " and " + DbTableEvents.keyTimeStamp + "<" + to + ") "
                        + "union all "
                        + "select * from("
                        + "select " + DbTableEvents.keyId + " from events indexed by eventsTimeIndex "
                        + " where (" + onOffSelect.whereString + ") and " + to + "<=" + DbTableEvents.keyTimeStamp
                        + " order by " + DbTableEvents.keyTimeStamp + " limit 1))"
                        + "order by " + DbTableEvents.keyTimeStamp,
                        Utils.join(onOffSelect.whereArgs, onOffSelect.whereArgs, onOffSelect.whereArgs));
            }
        });
    }

    private List<LoggedEventBase> getEvents(SQLiteDatabase db, String where, String[] args, Action2<Integer, Integer> progress) {
        return getEvents(db, where, args, null, progress);
    }

    private List<LoggedEventBase> getEvents(SQLiteDatabase db, String where, String[] args, Action<Integer> count, Action2<Integer, Integer> progress) {
        // All event columns are read, and the cursor is closed in the finally block even if
        // building an event throws.
        Cursor cursor = db.query(_eventsTable.name, _eventsTable.getColumns(), where, args, null, null, null);
        if (count != null) {
            count.run(cursor.getCount());
        }
        try {
            return getEvents(db, cursor, progress);
        } finally {
            cursor.close();
        }
    }

    private List<LoggedEventBase> getEvents(SQLiteDatabase db, Cursor cursor, Action2<Integer, Integer> progress) {
        // Progress is reported as (done, total): first (0, total), then every 100 rows and at the
        // last row. For 250 rows the calls are (0,250), (100,250), (200,250) and (250,250); an
        // empty cursor reports only (0,0).
        int count = cursor.getCount();
        if (progress != null) {
            progress.run(0, count);
        }

        List<LoggedEventBase> eventList = new ArrayList<>(count);
        if (cursor.moveToFirst()) {
            Timer t = Timer.start("getEvents");
            boolean isQuoted;
            // Column indexes are looked up once per cursor. If no column has keyId's raw name,
            // every key is looked up with getName(true), so one setting holds for all the columns.
            isQuoted = cursor.getColumnIndex(DbTableEvents.keyId.nameRaw) == -1;
            EventReadIndexes indexes = new EventReadIndexes();
            indexes.idIndex = cursor.getColumnIndex(DbTableEvents.keyId.getName(isQuoted));
            indexes.timeIndex = cursor.getColumnIndex(DbTableEvents.keyTimeStamp.getName(isQuoted));
            indexes.timeOffsetIdIndex = cursor.getColumnIndex(DbTableEvents.keyTimeOffsetId.getName(isQuoted));
            indexes.sessionIdIndex = cursor.getColumnIndex(DbTableEvents.keySessionId.getName(isQuoted));
            indexes.typeIndex = cursor.getColumnIndex(DbTableEvents.keyType.getName(isQuoted));
            indexes.codeIndex = cursor.getColumnIndex(DbTableEvents.keyCode.getName(isQuoted));
            indexes.data0Index = cursor.getColumnIndex(DbTableEvents.keyData0.getName(isQuoted));
            indexes.data1Index = cursor.getColumnIndex(DbTableEvents.keyData1.getName(isQuoted));
            indexes.data2Index = cursor.getColumnIndex(DbTableEvents.keyData2.getName(isQuoted));
            indexes.data3Index = cursor.getColumnIndex(DbTableEvents.keyData3.getName(isQuoted));
            indexes.data4Index = cursor.getColumnIndex(DbTableEvents.keyData4.getName(isQuoted));
            indexes.data5Index = cursor.getColumnIndex(DbTableEvents.keyData5.getName(isQuoted));
            indexes.data6Index = cursor.getColumnIndex(DbTableEvents.keyData6.getName(isQuoted));
            indexes.data7Index = cursor.getColumnIndex(DbTableEvents.keyData7.getName(isQuoted));

            // One cache for the whole read, so a time offset or session found once is not queried
            // again for later rows.
            ReadCache cache = new ReadCache();
            int i = 0;
            do {
                // readEvent returns null when no factory handles the type and code, and that null
                // is still added, so the list can hold null entries.
                eventList.add(readEvent(cursor, indexes, db, cache));
                if (progress != null) {
                    ++i;
                    if (i % 100 == 0 || i == count) {
                        progress.run(i, count);
                    }
                }
            } while (cursor.moveToNext());
            t.finish();
        }
        return eventList;
    }

    private TimeOffset getTimeOffset(long timeOffsetId, SQLiteDatabase db, ReadCache cache) {
        // Read-through cache: a miss queries the row, builds the TimeOffset and stores it. A
        // second row with the same id is stored as a problem, and the first row is used.
        TimeOffset timeOffset = cache.timeOffsets.get(timeOffsetId);
        if (timeOffset == null) {
            try (Cursor timeOffsetCursor = db.query(_timeOffsetsTable.name, getTimeOffsetColumns, getTimeOffsetWhere,
                    new String[]{String.valueOf(timeOffsetId)}, null, null, null
            )) {
                timeOffsetCursor.moveToFirst();
                int offset = timeOffsetCursor.getInt(1);
                String timeZone = timeOffsetCursor.getString(2);
                timeOffset = new TimeOffset(timeOffsetId, offset, timeZone);
                if (timeOffsetCursor.moveToNext()) {
                    addLatestEvent(db, new ProblemInDb(new EventCommonProperties(), "multiple time offset ids found: " + timeOffsetId, null));
                }
            }
            cache.timeOffsets.put(timeOffsetId, timeOffset);
        }
        return timeOffset;
    }

    /**
     * The session's start offset is resolved through the same cache. An id with no row gives an
     * empty session with id 0 and a problem in latestEvents; because that result is not cached,
     * every later event with the same id queries and stores a problem again.
     */
    private Session getSession(long sessionId, SQLiteDatabase db, ReadCache cache) {
        Session session = cache.sessions.get(sessionId);
        if (session == null) {
            try (Cursor sessionCursor = db.query(_sessionsTable.name, getSessionColumns, getSessionWhere,
                    new String[]{String.valueOf(sessionId)}, null, null, null
            )) {
                int count = sessionCursor.getCount();
                if (count == 0) {
                    // a missing session is not cached
                    addLatestEvent(db, new ProblemInDb(new EventCommonProperties(), "session count 0 id " + sessionId, null));
                    session = new Session(0, 0, new TimeOffset(0, 0, ""), "", 0);
                } else {
                    if (count > 1) {
                        addLatestEvent(db, new ProblemInDb(new EventCommonProperties(), "session count " + count + " id " + sessionId, null));
                    }
                    sessionCursor.moveToFirst();
                    long started = sessionCursor.getLong(1);
                    long startedOffsetId = sessionCursor.getLong(2);
                    String appVer = sessionCursor.getString(3);
                    int apiLevel = sessionCursor.getInt(4);
                    TimeOffset timeOffset = getTimeOffset(startedOffsetId, db, cache);
                    session = new Session(sessionId, started, timeOffset, appVer, apiLevel);
                    cache.sessions.put(sessionId, session);
                }
            }
        }
        return session;
    }

    /**
     * Lives for one getEvents call; its gson caches go to each factory's deserialize.
     */
    class ReadCache {
        public final Map<Long, TimeOffset> timeOffsets = new HashMap<>();
        public final Map<Long, Session> sessions = new HashMap<>();
        public final GsonCaches gsonCaches = new GsonCaches();
    }

    private LoggedEventBase readEvent(Cursor c, EventReadIndexes indexes, SQLiteDatabase db, ReadCache cache) {
        // An offset or session id of 0 means none is stored, and gives null instead of a lookup; a
        // null column also reads as 0 here.
        long timeOffsetId = c.getLong(indexes.timeOffsetIdIndex);
        TimeOffset timeOffset;
        if (timeOffsetId == 0) {
            timeOffset = null;
        } else {
            timeOffset = getTimeOffset(timeOffsetId, db, cache);
        }
        long sessionId = c.getLong(indexes.sessionIdIndex);
        Session session;
        if (sessionId == 0) {
            session = null;
        } else {
            session = getSession(sessionId, db, cache);
        }
        long id = c.getLong(indexes.idIndex);
        long time = c.getLong(indexes.timeIndex);
        EventCommonProperties p = new EventCommonProperties(id, time, timeOffset, session);
        String type = c.getString(indexes.typeIndex);
        String code = c.getString(indexes.codeIndex);
        // The factory is chosen by the type and code pair. If there is none, a problem naming the
        // event id is stored and the row gives null.
        EventFactory factory = EventFactory.get(type, code);
        LoggedEventBase r;
        if (factory == null) {
            addLatestEvent(db, new ProblemInDb(new EventCommonProperties(), "EventFactory == null", id));
            r = null;
        } else {
            r = factory.deserialize(p, indexes, c, cache.gsonCaches);
        }
        return r;
    }

    /**
     * Column positions in the current cursor, filled once by getEvents and passed to each
     * factory's deserialize.
     */
    public class EventReadIndexes {
        public int idIndex;
        public int timeIndex;
        public int timeOffsetIdIndex;
        public int sessionIdIndex;
        public int typeIndex;
        public int codeIndex;
        public int data0Index;
        public int data1Index;
        public int data2Index;
        public int data3Index;
        public int data4Index;
        public int data5Index;
        public int data6Index;
        public int data7Index;

        /**
         * Maps data slot numbers 0 to 7 to their column index, so factories can read data columns
         * by number; any other number throws IllegalArgumentException. A column the cursor lacks
         * keeps the -1 that getColumnIndex returned.
         */
        public int getDataIndex(int number) {
            int index;
            if (number == 0) {
                index = data0Index;
            } else if (number == 1) {
                index = data1Index;
            } else if (number == 2) {
                index = data2Index;
            } else if (number == 3) {
                index = data3Index;
            } else if (number == 4) {
                index = data4Index;
            } else if (number == 5) {
                index = data5Index;
            } else if (number == 6) {
                index = data6Index;
            } else if (number == 7) {
                index = data7Index;
            } else {
                throw new IllegalArgumentException();
            }
            return index;
        }
    }

    public List<Problem> getAllProblems() {
        return useDb(db -> {
            // Reads every event of type problem and casts each one to Problem.
            List<LoggedEventBase> events = getEvents(db, DbTableEvents.keyType + "=?", new String[]{"problem"}, null);
            List<Problem> problems = new ArrayList<>();
            for (LoggedEventBase e : events) {
                problems.add((Problem) e);
            }
            return problems;
        });
    }

    public Pair<Date, Date> getPreviousAndNextDays(Date date, SqlWhere detailsWhere) {
        return useDb(db -> {
            // One query with two scalar subqueries: the latest matching time before the day
            // starts, and the earliest matching time at or after the start of the next day. The
            // arguments are joined first-where, then last-where, in the order of their ? markers.
            Pair<Long, Long> dayAndTomorrow = Utils.getDateAndTomorrowLong(date);
            SqlWhere firstTimeWhere = new SqlWhere(DbTableEvents.keyTimeStamp + "<?", new String[]{"" + dayAndTomorrow.first});
            SqlWhere firstWhere = SqlWhere.and(firstTimeWhere, detailsWhere);
            SqlWhere lastTimeWhere = new SqlWhere("?<=" + DbTableEvents.keyTimeStamp, new String[]{"" + dayAndTomorrow.second});
            SqlWhere lastWhere = SqlWhere.and(lastTimeWhere, detailsWhere);
            String query = "select " +
                    "(select " + DbTableEvents.keyTimeStamp + " from events where " + firstWhere.whereString +
                    " order by " + DbTableEvents.keyTimeStamp
                    + " desc limit 1) as first, " +
                    "(select " + DbTableEvents.keyTimeStamp + " from " + _eventsTable.name + " where " + lastWhere.whereString
                    + " order by " + DbTableEvents.keyTimeStamp + " limit 1) as last";
            Cursor cursor = db.rawQuery(query, Utils.join(firstWhere.whereArgs, lastWhere.whereArgs));
            Long min,
                    max;
            try {
                // A select without a from clause returns one row, with null where a subquery found
                // nothing, and that null becomes a null Date in the pair. Only a cursor with no
                // row falls back to now for both ends and stores CannotGetMinMaxTime.
                if (cursor.moveToFirst()) {
                    min = cursor.isNull(0) ? null : cursor.getLong(0);
                    max = cursor.isNull(1) ? null : cursor.getLong(1);
                } else {
                    min = EventCommonProperties.convertDate(new Date());
                    max = EventCommonProperties.convertDate(new Date());
                    handle(db, new ProblemInDb(new EventCommonProperties(), "CannotGetMinMaxTime", null));
                }
            } finally {
                cursor.close();
            }
            return Pair.create(min == null ? null : EventCommonProperties.convertDate(min),
                    max == null ? null : EventCommonProperties.convertDate(max));
        });
    }

    /**
     * deleteUnused then drops latest-event rows that pointed at events, and the sessions and
     * offsets nothing uses any more, keeping the running session.
     */
    public void deleteAllEvents() {
        useDb(db -> {
            db.delete(_eventsTable.name, null, null);
            deleteUnused(db);
        });
    }

    public int deleteEventsBefore(Date date) {
        return useDb(db -> {
            // The cutoff is written in as a number and is exclusive, so an event exactly at date
            // is kept. The returned count covers events only, not the rows deleteUnused removes.
            int deletedCount = db.delete(_eventsTable.name, DbTableEvents.keyTimeStamp + "<" + EventCommonProperties.convertDate(date), null);
            deleteUnused(db);
            return deletedCount;
        });
    }

    public void deleteUnused() {
        useDb(db -> {
            deleteUnused(db);
        });
    }

    final void deleteUnused(SQLiteDatabase db) {
        // Order matters. Latest-event rows pointing at deleted events go first, then sessions no
        // longer referenced but for the running one, whose id Global keeps, then time offsets no
        // longer referenced by what is left. That way offsets freed by the session delete go in
        // the same pass. Latest-event rows with a null event id are kept. Null ids are left out of
        // the sets, since one null in a "not in" set makes it match no row.
        db.delete(DbTableLatestEvents.tableName,
                DbTableLatestEvents.dataKeys[1].name + " not null and "
                        + DbTableLatestEvents.dataKeys[1].name + " not in(select distinct " + DbTableEvents.keyId
                        + " from events)", null);
        // The running session's id is bound as the excluded value, so its row survives even before
        // any event refers to it.
        db.delete(DbTableSessions.tableName, DbTableSessions.keyId + "<>? and " + DbTableSessions.keyId
                        + " not in(select distinct " + DbTableLatestEvents.keyLastDetectedSessionId + " from latestEvents where " + DbTableLatestEvents.keyLastDetectedSessionId + " not null"
                        + " union select distinct " + DbTableEvents.keySessionId + " from events where " + DbTableEvents.keySessionId + " not null)",
                new String[]{"" + Global.getSession().id}
        );
        db.delete(DbTableTimeOffsets.tableName, DbTableTimeOffsets.keyId
                        + " not in(select distinct " + DbTableLatestEvents.keyLastDetectedTimeOffsetId + " from latestEvents where " + DbTableLatestEvents.keyLastDetectedTimeOffsetId + " not null"
                        + " union select distinct " + DbTableSessions.keyStartedOffsetId + " from sessions where " + DbTableSessions.keyStartedOffsetId + " not null"
                        + " union select distinct " + DbTableEvents.keyTimeOffsetId + " from events where " + DbTableEvents.keyTimeOffsetId + " not null)",
                null
        );
        lastTimeOffset = null;
    }

    public List<String> getAllIntentTypes() {
        return useDb((SQLiteDatabase db) -> {
            // Distinct intent codes in the order SQLite returns them; with no intent events the
            // list is empty.
            try (Cursor c = db.rawQuery("select distinct " + DbTableEvents.keyCode + " from events where " + DbTableEvents.keyType + "=?", new String[]{"intent"})) {
                List<String> result;
                result = new ArrayList<>();
                if (c.moveToFirst()) {
                    do {
                        result.add(c.getString(0));
                    } while (c.moveToNext());
                }
                return result;
            }
        });
    }

    public void deleteEvent(long id) {
        useDb(db -> {
            // Removes one event by id; an unknown id deletes nothing, and deleteUnused runs
            // anyway.
            db.delete(DbTableEvents.tableName, DbTableEvents.keyId + "=?", new String[]{"" + id});
            deleteUnused(db);
        });
    }

    /**
     * Callbacks for useDb: Rv for work with no result, Rt for work that returns a value; both
     * receive the database that useDb holds open.
     */
    interface Rv {
        void run(SQLiteDatabase db);
    }

    interface Rt<T> {
        T run(SQLiteDatabase db);
    }

    /**
     * Readable form of one latestEvents row joined with its event, as numbered column name mapped
     * to value.
     */
    public class ProblematicEvent {
        public final String json;
        public final CharSequence tableString;
        public final Map<String, String> values;

        public ProblematicEvent(Map<String, String> values) {
            this.json = JsonFormatter.toString(values, 2);
            // tableString puts each pair on its own line as 'key = value', with no trailing
            // newline; two entries give '1. a = x' and '2. code = db' on two lines.
            StringBuilder s = new StringBuilder();
            boolean isFirst = true;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (!isFirst) {
                    s.append("\n");
                }
                isFirst = false;
                s.append(entry.getKey());
                s.append(" = ");
                s.append(entry.getValue());
            }
            this.tableString = s;
            this.values = values;
        }
    }
}
