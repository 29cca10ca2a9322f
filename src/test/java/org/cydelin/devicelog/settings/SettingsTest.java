package org.cydelin.devicelog.settings;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = Host.app();
    private Settings settings;

    @Before
    public void setUp() {
        Host.reset();
        Global.init(app);
        settings = new Settings(app);
    }

    /** showApp defaults to on only in a debug build. */
    @Test
    public void showAppDefaultFollowsDebugBuild() {
        assertFalse(settings.showApp.getValue());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(new Settings(app).showApp.getValue());
    }

    /** writeInitial stores defaults only where nothing is stored; reset removes every parameter. */
    @Test
    public void writeInitialAndReset() {
        settings.iconMode.setValue(true);
        settings.writeInitial();
        assertTrue(settings.iconMode.getValue());
        assertEquals(60000L, settings.sharedPreferences.getLong("heartbeatInterval", 0));
        assertEquals(Settings.Views.Applications.index, settings.sharedPreferences.getInt("view", -1));
        settings.reset();
        assertTrue(settings.sharedPreferences.getAll().isEmpty());
        assertFalse(settings.iconMode.getValue());
    }

    /** updateValue stores only a value that differs from the current one. */
    @Test
    public void updateValueStoresOnlyChanges() {
        settings.iconModeLow.updateValue(true);
        assertFalse(settings.sharedPreferences.contains("iconModeLow"));
        settings.iconModeLow.updateValue(false);
        assertFalse(settings.iconModeLow.getValue());
    }

    /** A sorted set parameter copies both ways, so editing a set given or got changes nothing stored. */
    @Test
    public void sortedSetIsCopied() {
        SortedSet<String> set = new TreeSet<>(Arrays.asList("b", "a"));
        settings.watchedIntents.setValue(set);
        set.add("c");
        settings.watchedIntents.getValue().add("d");
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), settings.watchedIntents.getValue());
    }

    /** The view is stored by index; an index no view carries reads as null. */
    @Test
    public void viewIsStoredByIndex() {
        settings.view.setValue(Settings.Views.List);
        assertEquals(0, settings.sharedPreferences.getInt("view", -1));
        assertEquals(Settings.Views.List, settings.view.getValue());
        settings.sharedPreferences.edit().putInt("view", 99).apply();
        assertNull(settings.view.getValue());
    }
}
