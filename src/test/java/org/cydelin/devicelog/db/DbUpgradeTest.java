/*
 * Robolectric tests of DbHelper upgrading hand-built older databases to version 32.
 * createVersion24 writes a layout where each event names another table and a row id in it; the
 * version-27 test instead builds the single events table directly. The app side then opens the
 * file, through MainActivity or DbHelper, which runs the upgrade. The result is read on separate
 * read-only connections through count and rows. setUp resets Host, and tearDown drains it after
 * each test.
 */
package org.cydelin.devicelog.db;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.Host;
import org.cydelin.devicelog.common.JsonFormatter;
import org.cydelin.devicelog.entities.SavedWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbUpgradeTest {
    /**
     * NET is the Wi-Fi state-change action. CONNECTED is the network-state JSON the upgrade is
     * expected to write for a connected state.
     */
    private static final String NET = "android.net.wifi.STATE_CHANGE";
    private static final String CONNECTED = "{\"detailedState\":\"CONNECTED\",\"state\":\"CONNECTED\",\"isConnected\":true,\"isConnectedOrConnecting\":true}";

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.drain();
    }

    /** Writes a version-24 database: events pointing into the intents, app and problems tables. */
    private static void createVersion24(File file) {
        // A fresh app sandbox may lack the databases directory. Creating it lets
        // openOrCreateDatabase make the file.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Events rows 1 to 3 point at intents rows 1 to 3; the app and problems events point
            // at row 1. The intents rows are a screen-on with no state, a Wi-Fi change with state
            // 0 and previous network 'MyNet', and one with state 1. locations and
            // problematicEvents stay empty and exist only so the upgrade has them to drop.
            for (String sql : new String[]{
                    "create table events (time integer, \"table\" text, tableid integer)",
                    "create table intents (name text, state integer, prevstate text)",
                    "create table app (name text, details text)",
                    "create table problems (code text)",
                    "create table locations (time integer, latitude real, longitude real)",
                    "create table problematicEvents (problem text, eventId integer)",
                    "insert into intents values ('android.intent.action.SCREEN_ON', null, null)",
                    "insert into intents values ('" + NET + "', 0, 'MyNet')",
                    "insert into intents values ('" + NET + "', 1, null)",
                    "insert into app values ('ServiceStarted', 'details')",
                    "insert into problems values ('db')",
                    "insert into events values (1000, 'intents', 1)",
                    "insert into events values (2000, 'intents', 2)",
                    "insert into events values (3000, 'intents', 3)",
                    "insert into events values (4000, 'app', 1)",
                    "insert into events values (5000, 'problems', 1)"}) {
                old.execSQL(sql);
            }
            // The stored user version, 24, is where the upgrade starts and what DbUpgraded records
            // as data0.
            old.setVersion(24);
        }
    }

    private static SQLiteDatabase openReadOnly() {
        return SQLiteDatabase.openDatabase(Host.app().getDatabasePath(DbHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** Counts on a connection of its own: the app opens and closes its own while the service runs. */
    private static long count(String table, String where) {
        // Closing the connection before returning keeps no extra handle open on the file.
        try (SQLiteDatabase db = openReadOnly()) {
            return DatabaseUtils.queryNumEntries(db, table, where);
        }
    }

    /** The query's rows on a connection of its own, each row's columns joined by spaces. */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = openReadOnly(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString gives null for SQL NULL, and append writes it as "null", which the
                    // expected rows spell out.
                    row.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** MainActivity on an old "screenLogData" file: progress dialog, file moved, upgrade logged. */
    @Test
    public void launchUpgradesOldFileWithProgressDialog() {
        // The database is placed under the old name. After launch, the assertions require it to be
        // upgraded, readable under DATABASE_NAME, and gone from its old path.
        File old = Host.app().getDatabasePath("screenLogData");
        createVersion24(old);

        Host.launchMain();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        // Progress 100 and a hidden dialog show that the upgrade ran to its end.
        assertEquals(100, ((ProgressDialog) dialog).getProgress());
        assertFalse(dialog.isShowing());
        assertFalse(old.exists());
        assertEquals(1, count("events", "type='app' and code='DbUpgraded' and data0=24 and data1=32"));
        // All five old events survive with their original times.
        assertEquals(5, count("events", "utcTimestamp<=5000"));
    }

    /** The version-25 to 32 steps: rows moved, types singular, Wi-Fi JSON built, listener told each step. */
    @Test
    public void upgradeConvertsRowsAndReportsProgress() {
        // Written straight under the current name, so no file is moved. The listener is registered
        // before Global.init and before the first open, so it sees the whole upgrade.
        createVersion24(Host.app().getDatabasePath(DbHelper.DATABASE_NAME));
        List<String> calls = new ArrayList<>();
        DbHelper.addUpgradeListener(Host.app(), new DbHelper.DbHelperUpgradeListener() {
            @Override
            public void started() {
                calls.add("started");
            }

            @Override
            public void finished() {
                calls.add("finished");
            }

            @Override
            public void progress(int percent) {
                calls.add("" + percent);
            }
        });
        Global.init(Host.app());

        // The upgrade runs within this call, so every listener call has been made when it returns.
        DbHelper.get(Host.app()).getReadableDatabase();

        // started, then percentages rising step by step from 5 to 100, then finished.
        assertEquals(Arrays.asList("started", "5", "10", "20", "30", "40", "50", "60", "70", "80", "100", "finished"), calls);
        List<String> rows = rows("select utcTimestamp, type, code, data0, data1, data2, data3 from events where utcTimestamp<=5000 order by rowid");
        String disconnected = "{\"detailedState\":\"DISCONNECTED\",\"state\":\"DISCONNECTED\"}";
        // Trace of each old row. The state-0 Wi-Fi row becomes DISCONNECTED JSON, and its previous
        // network becomes {"ssid":"MyNet"}. The state-1 row becomes CONNECTED with an empty ssid.
        // The app row keeps its details in data0 and gains network and Wi-Fi JSON in data2 and
        // data3. The problem's text moves into code. Plural table names become singular types.
        assertEquals(Arrays.asList(
                "1000 intent android.intent.action.SCREEN_ON null null null null",
                "2000 intent " + NET + " " + disconnected + " {\"ssid\":\"MyNet\"} null null",
                "3000 intent " + NET + " " + CONNECTED + " {\"ssid\":\"\"} null null",
                "4000 app ServiceStarted details null " + CONNECTED + " {\"ssid\":\"\"}",
                "5000 problem db null null null null"), rows);
        assertEquals(1, count("events", "type='app' and code='DbUpgraded' and data0=24 and data1=32"));
        // The five per-kind tables no longer exist.
        assertEquals(0, count("sqlite_master",
                "name in ('intents', 'app', 'problems', 'locations', 'problematicEvents')"));
        assertEquals(1, count("sessions", "api is not null"));
        assertEquals(1, count("sqlite_master", "name='timeOffsetsIndex'"));
    }

    /**
     * A version-27 database: Wi-Fi JSON written by Gson from a NetworkInfo and a WifiInfo
     * becomes the saved forms, times kept; its problematic events move to latestEvents (the debug
     * menu's list); DbUpgraded 27 to 32 is logged.
     */
    @Test
    public void upgradeFrom27ConvertsWifiJsonAndMovesProblematicEvents() {
        // Extra info and roaming are set so the Gson output carries fields that survive, as the
        // comment below explains.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ni.setExtraInfo("guest");
        ni.setRoaming(true);
        WifiInfo wi = new WifiInfo.Builder().setSsid("MyNet".getBytes()).setBssid("02:00:00:00:00:01")
                .setRssi(-60).setNetworkId(3).build();
        File file = Host.app().getDatabasePath(DbHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // The version-27 layout already has one events table with data0 to data7. The
            // problematicEvents row with id 7 refers to event id 1.
            for (String sql : new String[]{
                    "create table events (rowid integer primary key, utcTimestamp integer, timeOffsetId integer,"
                            + " sessionId integer, type text, code text, data0, data1, data2, data3, data4, data5, data6, data7)",
                    "create table timeOffsets (rowid integer primary key, utcOffset integer, timezone text)",
                    "create table sessions (rowid integer primary key, started integer, startedOffsetId integer, appVer text)",
                    "create table problematicEvents (rowid integer primary key, problem text, lastTimeStamp integer,"
                            + " lastTimeOffsetId integer, lastSessionId integer, eventId integer)",
                    "insert into problematicEvents values (7, 'broken', 1500, 0, 0, 1)"}) {
                old.execSQL(sql);
            }
            Gson gson = new Gson();
            // Old-form Wi-Fi data: Gson JSON of the framework objects. It sits in data4 and data5
            // for the app event and in data2 and data3 for the intent.
            old.execSQL("insert into events (utcTimestamp, type, code, data4, data5) values (1000, 'app', 'ServiceStarted', ?, ?)",
                    new Object[]{gson.toJson(ni), gson.toJson(wi)});
            old.execSQL("insert into events (utcTimestamp, type, code, data2, data3) values (2000, 'intent', ?, ?, ?)",
                    new Object[]{NET, gson.toJson(ni), gson.toJson(wi)});
            old.setVersion(27);
        }
        Global.init(Host.app());
        // The queries below require that the upgrade has already run by the time get returns.
        DbHelper.get(Host.app());

        // Robolectric keeps a NetworkInfo's state and type in its shadow, which Gson neither writes
        // nor reads; the extra info and roaming are the framework's own fields and come back.
        String network = "\\{\"extraInfo\":\"guest\",.*\"isRoaming\":true}";
        // The expected Wi-Fi value is what JsonFormatter makes of a SavedWifiInfo built from the
        // same WifiInfo.
        String wifi = JsonFormatter.serialize(new SavedWifiInfo(wi));
        List<String> rows = rows("select utcTimestamp, data0, data1, data2, data3 from events where utcTimestamp<=2000 order by utcTimestamp");
        assertEquals(2, rows.size());
        // The app event's network and Wi-Fi move from data4/data5 to data2/data3, and the intent's
        // move from data2/data3 to data0/data1. Pattern.quote keeps the JSON's braces and dots
        // literal.
        assertTrue(rows.get(0).matches("1000 null null " + network + " " + Pattern.quote(wifi)));
        assertTrue(rows.get(1).matches("2000 " + network + " " + Pattern.quote(wifi) + " null null"));
        // The problematic row keeps id 7 and becomes a problem with code 'db'. Its problem text
        // goes to data0 and its event id 1 to data1.
        assertEquals(1, count("latestEvents", "rowid=7 and type='problem' and code='db' and data0='broken' and data1=1"));
        // Records that the upgrade went from 27 to 32.
        assertEquals(1, count("events", "code='DbUpgraded' and data0=27 and data1=32"));
    }
}
