/*
 * Drives MainActivity under Robolectric through each chart view, day navigation, permission
 * prompts, swipes, the debug menu and recreation, and checks what ends up in the totals table and
 * the log list. Tests seed the database with events dated relative to today through at and millis,
 * and launch through Host so the service is running. They then read rendered rows back as text
 * joined with "|" by texts, tableRows and logRows. Every action that reloads the day is followed
 * by waitLoaded, since loading finishes off the main thread and is signalled by the progress bar
 * going away.
 */
package org.cydelin.devicelog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.cydelin.devicelog.common.Time;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventAppStarted;
import org.cydelin.devicelog.entities.EventAppStopped;
import org.cydelin.devicelog.entities.EventApplication;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.EventIntentScreenOff;
import org.cydelin.devicelog.entities.EventIntentScreenOn;
import org.cydelin.devicelog.entities.EventIntentWifiNetworkState;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.entities.ProblemInDb;
import org.cydelin.devicelog.entities.SavedNetworkInfo;
import org.cydelin.devicelog.entities.SavedWifiInfo;
import org.cydelin.devicelog.entities.TimeOffset;
import org.cydelin.devicelog.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Host.reset();
        // at() reads Global.getSession, so Global is initialised before any event is built.
        Global.init(Host.app());
    }

    @After
    public void tearDown() {
        Host.drain();
    }

    /** App usage table and log for the day, row dialog Open, accessibility banner. */
    @Test
    public void applicationsView() {
        // Mail gets a label and a launcher activity; com.example.chat stays uninstalled, so it
        // shows by package name and cannot be opened.
        installApp("com.example.mail", "Mail");
        add(new EventIntentScreenOn(at(-1, 10, 0)),
                new EventApplication(at(-1, 10, 1), "com.example.mail"),
                new EventApplication(at(-1, 10, 31), "com.example.chat"),
                new EventIntentScreenOff(at(-1, 11, 0)),
                new EventIntentScreenOn(at(-1, 12, 0)),
                new EventIntentScreenOff(at(-1, 12, 10)));
        MainActivity activity = launch().get();
        // After Host.reset the accessibility flags are false, and the banner is expected to be
        // visible in this view.
        View banner = activity._textViewDate.getRootView().findViewById(R.id.viewAccessibility);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.buttonAccessibility).performClick();
        // The banner's button opens the system accessibility settings.
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // The events lie on the day before today, so the view moves back one day.
        menuAction(activity, R.id.main_action_previous);
        List<String> rows = tableRows(activity._tableTotals);
        // Durations use a thin space. Chat from 10:31 to 11:00 plus 12:00 to 12:10 gives 39m over
        // two stretches, and Mail from 10:01 to 10:31 gives 30m. Their sum, 1h09m over 3 uses, is
        // the screen-on total, and 11:00 to 12:00 is the single 1h of screen off.
        assertTrue(rows.containsAll(Arrays.asList("com.example.chat|39m|2", "Mail|30m|1",
                "total screen on|1h\u200909m|3", "screen off|1h\u200900m|1")));
        // An unsure row is expected too; its figures are not checked.
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("unsure|")));
        assertTrue(logRows(activity).containsAll(Arrays.asList(time(-1, 10, 0) + " screen on",
                time(-1, 10, 1) + " Mail", time(-1, 10, 31) + " com.example.chat", time(-1, 11, 0) + " screen off")));

        // Mail's launcher activity resolves, so Open starts it.
        openFromRow(activity, "Mail");
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        openFromRow(activity, "com.example.chat");
        // chat has no launcher activity, which ends in a toast.
        assertEquals("Cannot launch com.example.chat", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks each row whose first cell is the title, expects the dialog to mention the title, then
     * presses the dialog's neutral button, which is the Open action.
     */
    private static void openFromRow(MainActivity activity, String title) {
        TableLayout table = activity._tableTotals;
        for (int i = 0; i < table.getChildCount(); i++) {
            if (texts(table.getChildAt(i)).startsWith(title + "|")) {
                table.getChildAt(i).performClick();
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(title));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A condition that is already true makes idleUntil idle the main looper just once.
        Host.idleUntil(() -> true);
    }

    /** Picked in the spinner, the Screen view draws the chart, the on/off totals and the day's log. */
    @Test
    public void screenView() {
        // The screen is on from 8:00 to 9:30 and 20:00 to 20:30, 2h or 8% of 24h. The 10h30m off
        // between them is 44% (43.75 rounded). The time before the first event and after the last
        // does not count as off.
        add(new EventIntentScreenOn(at(-1, 8, 0)), new EventIntentScreenOff(at(-1, 9, 30)),
                new EventIntentScreenOn(at(-1, 20, 0)), new EventIntentScreenOff(at(-1, 20, 30)));
        MainActivity activity = launch().get();
        select(activity, Settings.Views.Screen);
        // Picking a view in the spinner stores it in Settings.
        assertEquals(Settings.Views.Screen, new Settings(activity).view.getValue());
        assertEquals(View.GONE, activity._textViewDate.getRootView().findViewById(R.id.viewAccessibility).getVisibility());
        menuAction(activity, R.id.main_action_previous);

        assertEquals(View.VISIBLE, activity._onOffView.getVisibility());
        List<String> rows = tableRows(activity._tableTotals);
        // The row cells are state, count, share of the day and duration.
        assertTrue(rows.containsAll(Arrays.asList("on|2|8%|2h\u200900m\u200900s", "off|1|44%|10h\u200930m\u200900s")));
        assertEquals(Arrays.asList(time(-1, 8, 0) + " screen on", time(-1, 9, 30) + " screen off",
                time(-1, 20, 0) + " screen on", time(-1, 20, 30) + " screen off"), logRows(activity));
    }

    /** Wi-Fi connected/disconnected chart; a repeated state is left out of the log. */
    @Test
    public void wifiNetView() {
        // Stored before launch, so the activity opens straight into the Wi-Fi view.
        new Settings(Host.app()).view.setValue(Settings.Views.WiFiNet);
        // The second event repeats the first at the same moment. Connected from 9:00 to 17:00 is
        // 8h, 33% of 24h.
        add(wifi(at(-1, 9, 0), true), wifi(at(-1, 9, 0), true), wifi(at(-1, 17, 0), false));
        MainActivity activity = launch().get();
        menuAction(activity, R.id.main_action_previous);

        assertEquals(View.VISIBLE, activity._onOffView.getVisibility());
        assertTrue(tableRows(activity._tableTotals).contains("on|1|33%|8h\u200900m\u200900s"));
        assertEquals(Arrays.asList(time(-1, 9, 0) + " Wi-Fi network connected \"Home\"",
                time(-1, 17, 0) + " Wi-Fi network disconnected"), logRows(activity));
    }

    /**
     * Builds a Wi-Fi state event that is either connected with the SSID Home wrapped in quotes, or
     * disconnected with no SSID.
     */
    private static EventIntentWifiNetworkState wifi(EventCommonProperties cp, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return new EventIntentWifiNetworkState(cp,
                new SavedNetworkInfo(detailed, null, null, state, 0, "", 1, "WIFI", true, connected, connected, false, false),
                new SavedWifiInfo(null, false, 0, 0, null, 1, -50, connected ? "\"Home\"" : null,
                        connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED));
    }

    /** The spinner offers Internal only in a debug build; there it charts the service running. */
    @Test
    public void internalViewInDebugBuildOnly() {
        // Started at 8:00 and stopped at 18:00 gives 10h, 42% of 24h (41.7 rounded).
        add(new EventAppStarted(at(-1, 8, 0), 1000, true, null, null, null), new EventAppStopped(at(-1, 18, 0)));
        ActivityController<MainActivity> controller = launch();
        assertFalse(views(controller.get()).contains(Settings.Views.Internal));
        // The first activity is torn down so that a fresh one, built after the flag is set, fills
        // the spinner again.
        controller.pause().stop().destroy();

        // FLAG_DEBUGGABLE marks the app as a debug build for the rest of this test.
        Host.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitLoaded(activity);
        assertTrue(views(activity).contains(Settings.Views.Internal));
        select(activity, Settings.Views.Internal);
        menuAction(activity, R.id.main_action_previous);
        assertTrue(tableRows(activity._tableTotals).contains("on|1|42%|10h\u200900m\u200900s"));
    }

    /**
     * Asks READ_CALL_LOG, then READ_CONTACTS, each once, answered as on a phone (paused while
     * the system asks); charts and lists today's calls from the call log with the contacts' names.
     */
    @Test
    public void phoneCallsView() {
        // One provider class serves both authorities: the call-log instance holds the calls, and
        // the contacts instance answers name lookups.
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, ContactsContract.AUTHORITY);
        // Two calls today, at 00:00 for 300 s and at 00:10 for 60 s, make 6m in all. That is 0% of
        // the day once 360 of 86 400 seconds is rounded.
        calls.insert(CallLog.Calls.CONTENT_URI, call(millis(0, 0, 0), 300, CallLog.Calls.INCOMING_TYPE, "+15550001"));
        calls.insert(CallLog.Calls.CONTENT_URI, call(millis(0, 0, 10), 60, CallLog.Calls.OUTGOING_TYPE, "+15550002"));
        new Settings(Host.app()).view.setValue(Settings.Views.PhoneCalls);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Each permission is answered while the activity is paused, as the system's prompt would
        // pause it, and the activity is then resumed so the next step runs.
        for (String permission : new String[]{"android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS"}) {
            controller.pause();
            answer(activity, permission, PackageManager.PERMISSION_GRANTED);
            controller.resume();
            Host.waitLoaded(activity);
        }
        // No permission request is left pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The framework logs this when a second permission request arrives before the first one is
        // answered.
        assertTrue(ShadowLog.getLogsForTag("Activity").stream().noneMatch(log -> log.msg.startsWith("Can request only one set")));

        assertTrue(tableRows(activity._tableTotals).contains("on|2|0%|6m\u200900s"));
        // +15550001 resolves to Alice; +15550002 has no contact and shows as the number.
        assertEquals(Arrays.asList(time(0, 0, 0) + " incoming 5m\u200900s Alice",
                time(0, 0, 10) + " outgoing 1m\u200900s +15550002"), logRows(activity));
    }

    private static void answer(MainActivity activity, String permission, int result) {
        // Only this one permission may be in the request.
        assertEquals(Arrays.asList(permission), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A grant is mirrored in the app's permissions so later checks pass; a denial leaves
            // them unchanged.
            shadowOf(Host.app()).grantPermissions(permission);
        }
        // Delivers the result the way the system's permission activity returns it, through its
        // names and results extras.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        Host.waitLoaded(activity);
    }

    private static ContentValues call(long date, int seconds, int type, String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, seconds);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NUMBER, number);
        return values;
    }

    /** The phone's call log, and a contact "Alice" for +15550001. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database; each provider instance has its own.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table calls(date integer, duration integer, type integer, number text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
                // The lookup answers one column, the name, and only for +15550001; any other
                // number gets an empty cursor.
                MatrixCursor cursor = new MatrixCursor(projection);
                if ("+15550001".equals(uri.getLastPathSegment())) {
                    cursor.addRow(new Object[]{"Alice"});
                }
                return cursor;
            }
            // Every other query goes to the calls table, with the caller's projection, selection
            // and order.
            return db.query("calls", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The uri is ignored, and each insert goes to calls.
            db.insert("calls", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A refused call log gives no calls and no contacts request; refresh asks again. */
    @Test
    public void phoneCallsRefused() {
        new Settings(Host.app()).view.setValue(Settings.Views.PhoneCalls);
        MainActivity activity = launch().get();
        // Kept so the test can show below that denying it leads to no second request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answer(activity, "android.permission.READ_CALL_LOG", PackageManager.PERMISSION_DENIED);
        // The same request object shows that the refusal did not lead to asking for contacts.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // Without the call log, no calls are listed.
        assertEquals(0, logRows(activity).size());

        menuAction(activity, R.id.main_action_refresh);
        // Refresh makes a new request, again for the call log first.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals("android.permission.READ_CALL_LOG", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The day's events less hidden intents and app/problem events (unless showApp), with milliseconds; long press shows details. */
    @Test
    public void listView() {
        Settings settings = new Settings(Host.app());
        settings.view.setValue(Settings.Views.List);
        settings.showMillisecondsInLog.setValue(true);
        // Screen-off is hidden from the log.
        settings.hiddenIntents.setValue(new TreeSet<>(Arrays.asList(Intent.ACTION_SCREEN_OFF)));
        EventCommonProperties on = at(-1, 10, 0);
        // The screen-on moment is 123 ms past 10:00 on the day before, so the milliseconds show.
        add(new EventIntentScreenOn(new EventCommonProperties(0, on.getTime() + 123, on.getTimeOffset(), on.getSession())),
                new EventIntentScreenOff(at(-1, 10, 5)), new EventAppStopped(at(-1, 10, 6)),
                new ProblemInDb(at(-1, 10, 7), "boom", null), new EventApplication(at(-1, 10, 8), "com.example.mail"));
        MainActivity activity = launch().get();
        menuAction(activity, R.id.main_action_previous);
        // With milliseconds on, seconds and milliseconds follow the minutes, so "10:00" becomes
        // "10:00:00.123".
        String screenOn = time(-1, 10, 0).replace(":00", ":00:00.123") + " screen on";
        String mail = time(-1, 10, 8).replace(":08", ":08:00.000") + " com.example.mail";
        // Screen-off is hidden, and the app-stopped and problem events are left out while showApp
        // is off. That leaves screen on and the application event.
        assertEquals(Arrays.asList(screenOn, mail), logRows(activity));

        // Builds the first item below the headers, the screen-on row, and long-presses it.
        activity._list.getAdapter().getView(activity._list.getHeaderViewsCount(), null, activity._list).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).startsWith(screenOn));
        // The details list begins with the event's type and code.
        assertEquals("intent " + Intent.ACTION_SCREEN_ON, dialog.getListView().getAdapter().getItem(0));

        settings.showApp.setValue(true);
        menuAction(activity, R.id.main_action_refresh);
        // With showApp on, the app-stopped and problem events join: four rows, with the problem
        // third, while screen-off stays hidden.
        assertEquals(4, logRows(activity).size());
        assertTrue(logRows(activity).get(2).endsWith(" problem db: boom"));
    }

    /** Previous/next move between days with data and are disabled where there is none; today; date picker. */
    @Test
    public void dayNavigation() {
        new Settings(Host.app()).view.setValue(Settings.Views.Screen);
        // There is data on days -3 and -1 only; day -2 is empty.
        add(new EventIntentScreenOn(at(-3, 10, 0)), new EventIntentScreenOn(at(-1, 10, 0)));
        MainActivity activity = launch().get();
        // assertDay takes the day offset and whether previous and next are enabled; today has data
        // behind it and nothing after it.
        assertDay(activity, 0, true, false);
        menuAction(activity, R.id.main_action_previous);
        assertDay(activity, -1, true, true);
        menuAction(activity, R.id.main_action_previous);
        // Day -2 has no data and is skipped. At -3 nothing earlier remains, so previous is
        // disabled and a further press stays put.
        assertDay(activity, -3, false, true);
        menuAction(activity, R.id.main_action_previous);
        assertDay(activity, -3, false, true);
        menuAction(activity, R.id.main_action_next);
        assertDay(activity, -1, true, true);
        menuAction(activity, R.id.main_action_today);
        assertDay(activity, 0, true, false);

        // The custom action opens the date picker.
        menuAction(activity, R.id.main_action_custom);
        pickDate(-3);
        Host.waitLoaded(activity);
        assertDay(activity, -3, false, true);
        // Tapping the date title opens the picker as well.
        activity._textViewDate.performClick();
        pickDate(-1);
        Host.waitLoaded(activity);
        assertDay(activity, -1, true, true);

        // An event added to the shown day appears after a refresh, without a change of day.
        add(new EventIntentScreenOff(at(-1, 11, 0)));
        menuAction(activity, R.id.main_action_refresh);
        assertEquals(2, logRows(activity).size());
    }

    /** The debug build's "D" menu: lastActive toast, deleteUnusedDetails, problematicEvents dialog. */
    @Test
    public void debugMenu() {
        // Set before launch, so the menu is built with the "D" submenu.
        Host.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        DbHelper db = DbHelper.get(Host.app());
        db.addLatestEvent(new ProblemInDb(new EventCommonProperties(), "boom", null));
        // An event in a time zone of its own, so deleting it leaves a timeOffsets row that nothing
        // refers to.
        add(new EventIntentScreenOn(new EventCommonProperties(0, millis(-1, 10, 0), new TimeOffset(0, 3_600_000, "Test/Zone"), Global.getSession())));
        // A second connection to the same file, for changes and counts made outside the app's
        // helper.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(Host.app().getDatabasePath(DbHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL("delete from events where timeOffsetId in (select rowid from timeOffsets where timezone='Test/Zone')");
        String orphans = "select count(*) from timeOffsets where timezone='Test/Zone'";
        MainActivity activity = launch().get();

        debugAction(activity, "lastActive");
        // lastActive toasts the Date that getStartLastAlive returns for a moment 100 s ahead.
        assertEquals(new Date(db.getStartLastAlive(System.currentTimeMillis() + 100_000)).toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseUtils.longForQuery(raw, orphans, null));
        // deleteUnusedDetails removes the unreferenced offset row.
        debugAction(activity, "deleteUnusedDetails");
        assertEquals(0, DatabaseUtils.longForQuery(raw, orphans, null));
        raw.close();
        debugAction(activity, "problematicEvents");
        // The first item is a header "N items", N being the count of the items after it; one of
        // those must show the stored problem.
        ListAdapter items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).getAdapter();
        assertEquals((items.getCount() - 1) + " items", items.getItem(0).toString());
        boolean boom = false;
        for (int i = 1; i < items.getCount(); i++) {
            boom |= items.getItem(i).toString().contains("data0 = boom");
        }
        assertTrue(boom);
    }

    private static void debugAction(MainActivity activity, String title) {
        // Finds the "D" submenu by title and runs each of its items whose title matches.
        MenuBuilder menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if ("D".equals(menu.getItem(i).getTitle().toString())) {
                MenuBuilder d = (MenuBuilder) menu.getItem(i).getSubMenu();
                for (int j = 0; j < d.size(); j++) {
                    if (title.equals(d.getItem(j).getTitle().toString())) {
                        d.performItemAction(d.getItem(j), 0);
                    }
                }
            }
        }
        Host.idleUntil(() -> true);
    }

    /** A swipe right goes to the previous day with data or says there is none; a swipe left past the data returns to today. */
    @Test
    public void swipeBetweenDays() {
        add(new EventApplication(at(-2, 10, 0), "com.example.mail"));
        MainActivity activity = launch().get();
        // With the only stored event on day -2, a right swipe of 400 px goes back to that day.
        swipe(activity, 400);
        assertDay(activity, -2, false, false);
        swipe(activity, 400);
        // No day with data lies before -2, so a toast appears and the day does not change.
        assertEquals("No data for previous days", ShadowToast.getTextOfLatestToast());
        // A left swipe from -2 finds no later data and returns to today.
        swipe(activity, -400);
        assertDay(activity, 0, true, false);
    }

    private static void swipe(MainActivity activity, int dx) {
        // Down, move and up come 10 ms apart, and x goes from 500 through 500 + dx/2 to 500 + dx.
        // So dx 400 moves through 500, 700 and 900, at a fixed y of 300.
        long t = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_UP, 20}};
        for (int[] step : steps) {
            MotionEvent event = MotionEvent.obtain(t, t + step[1], step[0], 500 + dx * step[1] / 20f, 300, 0);
            // Events are fed straight to the gesture listener for the list, without going through
            // view dispatch.
            activity.gestureEnabler.gestureListener.onTouch(activity._list, event);
            event.recycle();
        }
        Host.waitLoaded(activity);
    }

    /** A configuration change keeps the shown day: the retained models replay title, chart and log. */
    @Test
    public void recreateKeepsDay() {
        new Settings(Host.app()).view.setValue(Settings.Views.Screen);
        add(new EventIntentScreenOn(at(-1, 8, 0)), new EventIntentScreenOff(at(-1, 9, 30)));
        ActivityController<MainActivity> controller = launch();
        menuAction(controller.get(), R.id.main_action_previous);
        List<String> rows = tableRows(controller.get()._tableTotals);
        // recreate rebuilds the activity as a configuration change does.
        MainActivity activity = controller.recreate().get();
        Host.waitLoaded(activity);
        // Day -1 is kept; there is no earlier data, so previous is off and next is on.
        assertDay(activity, -1, false, true);
        assertEquals(rows, tableRows(activity._tableTotals));
        assertEquals(2, logRows(activity).size());
    }

    /**
     * Reads year, month and day from noon of the target day, sets them in the picker and confirms.
     */
    private static void pickDate(int days) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis(days, 12, 0));
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    private static void assertDay(MainActivity activity, int days, boolean previous, boolean next) {
        Date day = new Date(millis(days, 0, 0));
        // The title shows the day in the long date format.
        assertEquals(DateFormat.getLongDateFormat(activity).format(day), activity._textViewDate.getText().toString());
        // Runs the main looper once before the menu's enabled flags are read.
        Host.idleUntil(() -> true);
        MenuBuilder menu = menu(activity);
        assertEquals(previous, menu.findItem(R.id.main_action_previous).isEnabled());
        assertEquals(next, menu.findItem(R.id.main_action_next).isEnabled());
    }

    private static void menuAction(MainActivity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        Host.waitLoaded(activity);
    }

    static MenuBuilder menu(MainActivity activity) {
        // The first ActionMenuView found in a depth-first search of the window.
        return (MenuBuilder) find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type, or
     * null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Spinner spinner(MainActivity activity) {
        return (Spinner) activity._textViewDate.getRootView().findViewById(R.id.selectView);
    }

    static List<Settings.Views> views(MainActivity activity) {
        List<Settings.Views> views = new ArrayList<>();
        for (int i = 0; i < spinner(activity).getCount(); i++) {
            views.add((Settings.Views) spinner(activity).getItemAtPosition(i));
        }
        return views;
    }

    static void select(MainActivity activity, Settings.Views view) {
        // Selects by the view's index among the spinner's items, then waits until the activity's
        // settings hold it before waiting for the load.
        spinner(activity).setSelection(views(activity).indexOf(view));
        Host.idleUntil(() -> activity._settings.view.getValue() == view);
        Host.waitLoaded(activity);
    }

    /**
     * Counts days from the calendar Time.today returns and sets hour and minute on it; millis(-1,
     * 10, 0) is 10:00 on the day before.
     */
    static long millis(int days, int hour, int minute) {
        Calendar c = Time.today();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    static EventCommonProperties at(int days, int hour, int minute) {
        long t = millis(days, hour, minute);
        // The offset is the default zone's offset at that moment, so daylight saving is taken into
        // account.
        TimeZone tz = TimeZone.getDefault();
        // Stamped with the current session.
        return new EventCommonProperties(0, t, new TimeOffset(0, tz.getOffset(t), tz.getID()), Global.getSession());
    }

    static String time(int days, int hour, int minute) {
        // Uses the app's time format, the same prefix the log rows carry.
        return DateFormat.getTimeFormat(Host.app()).format(new Date(millis(days, hour, minute)));
    }

    /** Launches the app and waits until the service has stored its start. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Host.launchMain();
        // The service's start is written on the executor, and this waits for it.
        Host.drain();
        return controller;
    }

    static void add(LoggedEventBase... events) {
        for (LoggedEventBase e : events) {
            DbHelper.get(Host.app()).addEvent(e);
        }
    }

    static void installApp(String packageName, String label) {
        // Registers an installed package with a plain label, plus a launcher activity
        // packageName.Main that answers MAIN with the LAUNCHER category, which the Open action in
        // applicationsView resolves to.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        PackageManager pm = Host.app().getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    static String texts(View v) {
        // A TextView gives its text, empty or not. A group joins its children's non-empty texts
        // with "|", depth-first, so a row with cells Mail, 30m and 1 gives "Mail|30m|1". Any other
        // view gives an empty string.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = texts(((ViewGroup) v).getChildAt(i));
                if (!s.isEmpty()) {
                    parts.add(s);
                }
            }
        }
        return String.join("|", parts);
    }

    static List<String> tableRows(TableLayout table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(texts(table.getChildAt(i)));
        }
        return rows;
    }

    static List<String> logRows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = activity._list.getAdapter();
        // Starts after the header views and builds each item view fresh from the adapter.
        for (int i = activity._list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, activity._list)));
        }
        return rows;
    }
}
