/*
 * Exercises the settings screen's backup and restore of the "main" database to a fixed file on
 * external storage, pressing preferences and answering dialogs as a user would. Copies finish in
 * the background and report through a toast or a dialog, so results are awaited with
 * Host.idleUntil rather than read straight after a click. The tests cover a first backup, the
 * overwrite prompt, a restore, a failed restore, and the permission and missing-file messages.
 */
package org.cydelin.devicelog;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.EventIntent;
import org.cydelin.devicelog.settings.PreferencesActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbBackuperTest {
    private PreferencesActivity activity;
    /**
     * The toasts checked below name this same file.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), "devicelog_backup.db");
    private final File db = Host.app().getDatabasePath("main");

    @Before
    public void setUp() {
        Host.reset();
        // MainActivity, the way into the settings, does this at the app's start.
        Global.init(Host.app());
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Idling lets the settings fragment attach before any preference is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String key) {
        // Clearing toasts first means a later getTextOfLatestToast sees only what this click
        // produced, not a message from an earlier step.
        ShadowToast.reset();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm(String message) {
        assertEquals(message, message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitToast(String text) {
        // The copy completes off the main thread, so the main looper is run until a toast with
        // exactly this text appears.
        Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The database is copied to external storage and back, overwriting only after confirmation. */
    @Test
    public void backupAndRestoreFromSettings() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        DbHelper.get(Host.app()).addEvent(new EventIntent(new EventCommonProperties(), "test.BACKUP"));
        // No backup exists yet, so the first backup goes ahead without a prompt.
        click("settings_backup_title");
        waitToast("Database saved to devicelog_backup.db");
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath()));

        // The file now exists, so the same press first asks before overwriting it.
        click("settings_backup_title");
        confirm("A backup already exists. Overwrite it?");
        waitToast("Database saved to devicelog_backup.db");

        // The shared helper is closed before the restore replaces the database file under it.
        DbHelper.closeInstance();
        // A marker in place of real database bytes makes the restored file easy to recognise; the
        // restore is checked by content only.
        Files.write(backup.toPath(), "backup".getBytes());
        click("settings_restore_title");
        confirm("The current database will be replaced by the backup. Continue?");
        waitToast("Database restored");
        assertEquals("backup", new String(Files.readAllBytes(db.toPath())));

        // A copy that fails is shown as a message, and the database stays as it was.
        Files.delete(backup.toPath());
        // A directory where the backup file should be makes the copy fail, with an error text
        // ending in "(Is a directory)".
        Files.createDirectory(backup.toPath());
        click("settings_restore_title");
        confirm("The current database will be replaced by the backup. Continue?");
        // That failure comes back as a dialog message rather than a toast, so the dialog's text is
        // polled.
        Host.idleUntil(() -> message().endsWith("(Is a directory)"));
        assertEquals("backup", new String(Files.readAllBytes(db.toPath())));
    }

    /** Backup needs write permission, restore only read; a missing database or backup is reported. */
    @Test
    public void permissionsAndMissingFiles() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click("settings_backup_title");
        // The refusal comes at once, so the toast is read without waiting.
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        click("settings_restore_title");
        // Restore gets past the permission check with read access only, and then finds no file.
        assertEquals("No backup found.", message());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("settings_backup_title");
        // This test has stored no event, so there is no database file to copy yet.
        assertEquals("There is no database to back up yet.", message());
    }
}
