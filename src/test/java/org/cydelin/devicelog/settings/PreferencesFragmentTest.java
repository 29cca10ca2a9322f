/*
 * Robolectric tests that drive the settings screen the way a user would: each test opens
 * PreferencesActivity through launch, takes its PreferencesFragment, clicks preferences, presses
 * dialog buttons, and then checks stored settings, toasts and the intents the screen started.
 * Results are read through a separate Settings object created in setUp, so each assertion depends
 * on that object and the fragment reading the same stored preferences. Every helper that clicks
 * idles the main looper afterwards, so work the app posts has run before anything is asserted.
 */
package org.cydelin.devicelog.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.cydelin.devicelog.AccessibilityService;
import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.Host;
import org.cydelin.devicelog.MainActivity;
import org.cydelin.devicelog.R;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.EventIntent;
import org.cydelin.devicelog.entities.IntentFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {
    /**
     * Built over the application after Host.reset and Global.init; tests use it both to set values
     * before launching and to see what the fragment wrote.
     */
    private Settings settings;

    @Before
    public void setUp() {
        Host.reset();
        // MainActivity, the way into the settings, does this at the app's start.
        Global.init(Host.app());
        settings = new Settings(Host.app());
    }

    @After
    public void tearDown() {
        Host.drain();
    }

    private static ActivityController<PreferencesActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the looper then runs
        // posted work such as the fragment transaction, so fragment() can find it. A null intent
        // opens the main settings screen, while an intent captured from a click opens the screen
        // that intent names.
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static PreferencesFragment fragment(ActivityController<PreferencesActivity> controller) {
        // The fragment is expected in android.R.id.content. Package-private so
        // WatchIntentsActivityTest can reuse it to reach the settings screen.
        return (PreferencesFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Dialog click(Preference preference) {
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the latest dialog shown anywhere in the test, not necessarily one opened by this
        // click.
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int button) {
        // Both dialog classes are handled because the date picker extends the framework
        // AlertDialog and the other dialogs are support ones; a dialog of any other type fails the
        // cast.
        Button pressed = dialog instanceof AlertDialog
                ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button);
        pressed.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextActivity(PreferencesFragment f) {
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    /** The check boxes store their settings; the accessibility box follows the service; the icon screen opens alone with its app-info link. */
    @Test
    public void checkBoxesIconScreenAndAccessibility() throws Exception {
        ActivityController<PreferencesActivity> controller = launch(null);
        PreferencesFragment f = fragment(controller);
        CheckBoxPreference appStats = (CheckBoxPreference) f.findPreference("screen_appStats");
        assertFalse(appStats.isChecked());
        // A single click must turn all four settings on, so each one starts off.
        for (String key : new String[]{"iconMode", "appStatsWarn", "showMillisecondsInLog", "showApp"})
            f.findPreference(key).performClick();
        assertTrue(settings.iconMode.getValue() && settings.appStatsWarn.getValue()
                && settings.showMillisecondsInLog.getValue() && settings.showApp.getValue());

        AccessibilityService service = Robolectric.buildService(AccessibilityService.class).create().get();
        // onServiceConnected is protected, so it is reached through reflection with setAccessible.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        // The box is only asserted after a pause and resume, which lets the fragment update it
        // from the service state when it resumes.
        controller.pause().resume();
        assertTrue(appStats.isChecked());
        // Clicking the checked box sends the user to the system accessibility settings.
        appStats.performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", nextActivity(f).getAction());

        f.findPreference("screen_iconVisibility").performClick();
        PreferencesFragment icon = fragment(launch(nextActivity(f)));
        // The screen opened from the intent lacks top-level keys such as iconMode, so it holds
        // only the icon sub-screen.
        assertNull(icon.findPreference("iconMode"));
        icon.findPreference("iconModeLow").performClick();
        // After one click the value is false, which means it started true.
        assertFalse(settings.iconModeLow.getValue());
        icon.findPreference("screen_appInfoIcon").performClick();
        Intent appInfo = nextActivity(icon);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", appInfo.getAction());
        assertEquals("package:org.cydelin.devicelog", appInfo.getDataString());
    }

    /** An intent unchecked in the dialog is hidden once Set is pressed; the summary counts the shown ones. */
    @Test
    public void shownIntentsDialogHidesUnchecked() {
        PreferencesFragment f = fragment(launch(null));
        Preference screen = f.findPreference("screen_showIntents");
        // With nothing hidden, the summary reads "All".
        assertEquals("All", screen.getSummary());
        AlertDialog dialog = (AlertDialog) click(screen);
        // Item 0 is IntentFactory.getAll().first(). Checking it only changes the dialog; nothing
        // is stored until Set is pressed.
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(settings.hiddenIntents.getValue().isEmpty());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        String first = IntentFactory.getAll().first();
        assertEquals(Collections.singleton(first), settings.hiddenIntents.getValue());
        int all = IntentFactory.getAll().size();
        // If getAll() holds 40 intents, hiding one gives "39 intents of 40".
        assertEquals((all - 1) + " intents of " + all, screen.getSummary());
    }

    /** All events go after the confirmation; events before the picked date go only on Delete, with their count. */
    @Test
    public void deleteAllAndBeforeDate() {
        PreferencesFragment f = fragment(launch(null));
        DbHelper db = DbHelper.get(Host.app());
        // A single event, so a cleared database is visible as an empty type list.
        db.addEvent(new EventIntent(new EventCommonProperties(), "test.ALL"));
        Dialog confirm = click(f.findPreference("settings_delete_all_events"));
        assertEquals("Delete all logged events?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Database cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllIntentTypes().isEmpty());

        db.addEvent(new EventIntent(new EventCommonProperties(), "test.BEFORE"));
        // Pressing the negative button on the date picker deletes nothing.
        press(click(f.findPreference("settings_delete_events_before")), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList("test.BEFORE"), db.getAllIntentTypes());

        DatePickerDialog picker = (DatePickerDialog) click(f.findPreference("settings_delete_events_before"));
        // Tomorrow is picked so the event added today falls before the cutoff. Calendar months are
        // zero-based, as updateDate expects, so they are passed on unchanged.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // The expected toast uses the app's long date format and gives the number of deleted rows,
        // 1 here.
        String date = android.text.format.DateFormat.getLongDateFormat(Host.app()).format(tomorrow.getTime());
        assertEquals("1 events before " + date + " deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllIntentTypes().isEmpty());
    }

    /** Reset settings asks first, restores the defaults and restarts the screen. */
    @Test
    public void resetSettingsRestarts() {
        // Stored as true before launch, so the reset has a non-default value to undo.
        settings.showApp.setValue(true);
        PreferencesFragment f = fragment(launch(null));
        press(click(f.findPreference("settings_delete_settings")), DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.showApp.getValue());
        assertEquals("Settings reset", ShadowToast.getTextOfLatestToast());
        // Resetting finishes the current activity and starts a new PreferencesActivity, which
        // restarts the screen.
        assertTrue(f.getActivity().isFinishing());
        assertEquals(PreferencesActivity.class.getName(), nextActivity(f).getComponent().getClassName());
    }

    /** The about line shows the version and the build's date and opens the app's page. */
    @Test
    public void aboutShowsVersionAndOpensPage() throws Exception {
        PreferencesFragment f = fragment(launch(null));
        // The about row is the first preference in its category.
        Preference about = ((PreferenceCategory) f.findPreference("about_category")).getPreference(0);
        // The row has to be scrolled to and bound before its version TextView can be found in the
        // list.
        f.scrollToPreference(about);
        shadowOf(Looper.getMainLooper()).idle();
        TextView version = (TextView) f.getListView().findViewById(R.id.textViewVersion);
        // The "built" date is the last-modified time of the installed package file at sourceDir,
        // in the short date format.
        File installed = new File(Host.app().getPackageManager().getApplicationInfo(Host.app().getPackageName(), 0).sourceDir);
        String date = android.text.format.DateFormat.getDateFormat(Host.app()).format(new Date(installed.lastModified()));
        assertEquals("Version 1.0, built " + date, version.getText().toString());
        about.performClick();
        assertEquals("market://details?id=org.cydelin.devicelog", nextActivity(f).getDataString());
    }

    /** With billing unavailable the donate dialog says so and toggles the ads; the main screen shows no ads. */
    @Test
    public void donateWithoutBillingTogglesAds() {
        MainActivity main = Host.launchMain().get();
        // The main screen's ads container has no children.
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.ads)).getChildCount());
        // Settings are opened from the main menu, and the intent that menu started is launched.
        shadowOf(main).clickMenuItem(R.id.main_action_settings);
        PreferencesFragment f = fragment(launch(shadowOf(main).getNextStartedActivity()));
        Preference donate = f.findPreference("screen_donate");
        ListView items = ((AlertDialog) click(donate)).getListView();
        // Item 0 carries the billing message; item 1 toggles the ads.
        assertTrue(items.getAdapter().getItem(0).toString().startsWith("Billing is unavailable."));
        assertEquals("Just remove the ads", items.getAdapter().getItem(1));
        items.performItemClick(null, 1, 1);
        assertTrue(settings.removeAds.getValue());
        // The dialog is rebuilt on each click, so once removeAds is set, item 1 reads "Enable
        // ads".
        items = ((AlertDialog) click(donate)).getListView();
        assertEquals("Enable ads", items.getAdapter().getItem(1));
        // Item 0 attempts billing and reports the failure in a toast.
        items.performItemClick(null, 0, 0);
        assertEquals("Billing service unavailable on this device", ShadowToast.getTextOfLatestToast());
    }
}
