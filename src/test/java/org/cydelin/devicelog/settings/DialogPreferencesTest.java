/*
 * Robolectric tests of IntegerPreference and TimePreference inside a PreferenceFragment on a bare
 * activity. setUp attaches the fragment, gives it an empty preference screen, and takes the
 * default shared preferences that the stored values are read from. add puts a preference on the
 * screen, open clicks its list row and returns the newest AlertDialog, press clicks a dialog
 * button and lets the main looper run, and find locates a widget inside the dialog. Each test
 * edits through the dialog, then checks the stored value and the summary.
 */
package org.cydelin.devicelog.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.cydelin.devicelog.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogPreferencesTest {
    public static class ScreenFragment extends PreferenceFragment {
    }

    private Activity activity;
    private ScreenFragment fragment;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new ScreenFragment();
        // commitNow attaches the fragment at once, so its preference manager and list view can be
        // used on the next lines.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setPreferenceScreen(fragment.getPreferenceManager().createPreferenceScreen(activity));
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private <T extends Preference> T add(T preference, String key) {
        preference.setKey(key);
        preference.setTitle(key);
        fragment.getPreferenceScreen().addPreference(preference);
        // Lets the list view pick up the new row before open clicks it.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private AlertDialog open(Preference preference) {
        // Uses the preference's order as its list position. These match while the preferences sit
        // on one screen in the order they were added.
        fragment.getListView().performItemClick(null, preference.getOrder(), 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type found, or null if there is
        // none.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** An int and a time of day are edited in their dialogs, stored and shown in the summary. */
    @Test
    public void editIntegerAndTime() {
        IntegerPreference integer = new IntegerPreference(activity);
        integer.setDefaultValue(5);
        add(integer, "integer");
        // Nothing is stored yet, so the summary shows the default.
        assertEquals("5", integer.getSummary());
        AlertDialog dialog = open(integer);
        EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("5", edit.getText().toString());
        edit.setText("42");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(42, prefs.getInt("integer", 0));
        assertEquals("42", integer.getSummary());
        // Both an empty text and a number beyond int range are rejected, so the stored 42 stays.
        for (String text : new String[]{"", "99999999999"}) {
            dialog = open(integer);
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(42, prefs.getInt("integer", 0));
        }

        // The stored value has a date and 20 seconds; the dialog should show only its hour and
        // minute.
        Calendar stored = new GregorianCalendar(2021, Calendar.JUNE, 7, 10, 15, 20);
        prefs.edit().putLong("time", stored.getTimeInMillis()).commit();
        TimePreference time = add(new TimePreference(activity), "time");
        dialog = open(time);
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        assertEquals(10, (int) picker.getCurrentHour());
        assertEquals(15, (int) picker.getCurrentMinute());
        picker.setCurrentHour(8);
        picker.setCurrentMinute(30);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only the hour and minute change; the date and the 20 seconds are kept from the stored
        // value.
        Calendar expected = new GregorianCalendar(2021, Calendar.JUNE, 7, 8, 30, 20);
        assertEquals(expected.getTimeInMillis(), prefs.getLong("time", 0));
        // The summary is the stored time in the activity's locale time format.
        assertEquals(android.text.format.DateFormat.getTimeFormat(activity).format(expected.getTime()), time.getSummary());
    }

    /** An int declared as in XML, with a default and no format, shows and stores that default. */
    @Test
    public void integerDefaultFromXml() {
        // An attribute set carrying android:defaultValue "5", as inflating from XML would pass it.
        IntegerPreference integer = add(new IntegerPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.defaultValue, "5").build()), "xml");
        assertEquals("5", integer.getSummary());
        AlertDialog dialog = open(integer);
        assertEquals("5", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        // Pressing OK without an edit stores the default.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, prefs.getInt("xml", 0));
    }

    /** A stored int is shown again; Cancel and a rejecting change listener store nothing. */
    @Test
    public void storedValueKeptOnCancelOrRejection() {
        prefs.edit().putInt("integer", 7).commit();
        IntegerPreference integer = add(new IntegerPreference(activity), "integer");
        assertEquals("7", integer.getSummary());
        AlertDialog dialog = open(integer);
        EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("7", edit.getText().toString());
        edit.setText("8");
        // The negative button discards the typed 8.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(7, prefs.getInt("integer", 0));

        // A change listener returning false vetoes the new value, so OK stores nothing.
        integer.setOnPreferenceChangeListener((preference, value) -> false);
        dialog = open(integer);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("9");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, prefs.getInt("integer", 0));
    }
}
