/*
 * Robolectric tests of the screen that edits the watched intents. The screen lists one checkbox
 * per intent in R.id.list and takes new action names from an autocomplete field and the button
 * beside it. It writes the checked user intents to Settings.watchedIntents when it pauses. One
 * test follows an added action from the settings screen until the running service logs it; the
 * other checks the names that are refused and what unchecking does.
 */
package org.cydelin.devicelog.settings;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.Host;
import org.cydelin.devicelog.MainService;
import org.cydelin.devicelog.R;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.IntentFactory;
import org.cydelin.devicelog.entities.LoggedEventBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchIntentsActivityTest {
    private Settings settings;
    /**
     * controller and list are set either by launch or directly in a test; add and box use them, so
     * one of those must come first.
     */
    private ActivityController<WatchIntentsActivity> controller;
    private LinearLayout list;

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

    private void launch() {
        controller = Robolectric.buildActivity(WatchIntentsActivity.class).setup();
        list = controller.get().findViewById(R.id.list);
    }

    private void add(String action) {
        AutoCompleteTextView edit = controller.get().findViewById(R.id.editTextEventName);
        // The add button is taken as the second child of the field's parent, so these helpers
        // depend on that layout.
        edit.setText(action);
        ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
    }

    private CheckBox box(String action) {
        // Every child of the list is cast to CheckBox and matched by its label; if no box has that
        // label, an AssertionError naming the action is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            if (box.getText().toString().equals(action))
                return box;
        }
        throw new AssertionError(action);
    }

    /**
     * Built-in intents are checked and locked, platform actions are offered; an action added
     * through the settings is checked, editable, saved and, once Back leaves the screen, logged by the
     * running service.
     */
    @Test
    public void addedIntentIsSavedAndWatched() {
        // The service is running before the screens open, so the saved action must reach an
        // already running service.
        MainService.start(Host.app(), "Test");
        Host.startRequestedService();
        ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesFragmentTest.fragment(preferences).findPreference("screen_watchedIntents").performClick();
        Intent open = shadowOf(preferences.get()).getNextStartedActivity();
        // The settings screen pauses, the watch screen is set up, and only then do the settings
        // stop, which is the order of a real forward navigation.
        preferences.pause();
        controller = Robolectric.buildActivity(WatchIntentsActivity.class, open).setup();
        preferences.stop();
        list = controller.get().findViewById(R.id.list);

        SortedSet<String> builtin = IntentFactory.getBuiltin();
        // With no user intents saved, the list holds exactly one box per built-in intent.
        assertEquals(builtin.size(), list.getChildCount());
        for (String action : builtin)
            assertTrue(box(action).isChecked() && !box(action).isEnabled());

        ListAdapter adapter = ((AutoCompleteTextView) controller.get().findViewById(R.id.editTextEventName)).getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            offered.add((String) adapter.getItem(i));
        // Suggestions include broadcast actions such as BOOT_COMPLETED but not categories such as
        // CATEGORY_LAUNCHER.
        assertTrue(offered.contains(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(offered.contains(Intent.CATEGORY_LAUNCHER));

        add("org.example.PING");
        assertTrue(box("org.example.PING").isChecked() && box("org.example.PING").isEnabled());
        // Back: this screen is paused before the settings resume.
        controller.pause();
        // The settings return to the front before the watch screen is stopped and destroyed;
        // idling then runs posted work before the stored set is read.
        preferences.restart().resume();
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.watchedIntents.getValue().contains("org.example.PING"));

        // After Host.drain, the event log must contain the new action, which shows the service now
        // listens for it.
        Host.app().sendBroadcast(new Intent("org.example.PING"));
        shadowOf(Looper.getMainLooper()).idle();
        Host.drain();
        List<String> logged = new ArrayList<>();
        for (LoggedEventBase e : DbHelper.get(Host.app()).getAllEvents(null))
            logged.add(e.getCode());
        assertTrue(logged.contains("org.example.PING"));
    }

    /** Empty, built-in and repeated names add nothing; an unchecked user intent is dropped at the next save. */
    @Test
    public void ignoredNamesAndUnchecking() {
        // A saved user intent shows up checked but, unlike the built-in ones, enabled.
        settings.watchedIntents.setValue(new TreeSet<>(Collections.singleton("test.SAVED")));
        launch();
        int count = list.getChildCount();
        assertTrue(box("test.SAVED").isChecked() && box("test.SAVED").isEnabled());
        // These three are an empty name, a built-in name and an already listed name; none of them
        // adds a box.
        for (String action : new String[]{"", IntentFactory.getBuiltin().first(), "test.SAVED"})
            add(action);
        assertEquals(count, list.getChildCount());
        box("test.SAVED").setChecked(false);
        // Pausing saves the list, and the unchecked user intent is left out of the stored set.
        controller.pause();
        assertFalse(settings.watchedIntents.getValue().contains("test.SAVED"));
    }
}
