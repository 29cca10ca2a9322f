/*
 * Builds the settings screen from the preferences XML, either the root screen or a nested
 * subscreen picked by key, and wires clicks to dialogs that clear or date-filter the event
 * database, reset settings, back up or restore, choose which intent types are shown, and offer
 * donations. A Settings object made in onCreate is shared by every handler, and its change
 * listener is registered in onResume and removed in onPause, so summaries and the service's
 * foreground mode follow setting changes only while the fragment is visible. Control fields are
 * filled only when the root screen is built, which is why the refresh methods check them for null.
 */
package org.cydelin.devicelog.settings;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cydelin.devicelog.AccessibilityService;
import org.cydelin.devicelog.AdHelper;
import org.cydelin.devicelog.AppLog;
import org.cydelin.devicelog.DbBackuper;
import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.MainService;
import org.cydelin.devicelog.NotificationHelper;
import org.cydelin.devicelog.R;
import org.cydelin.devicelog.common.Action;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.IntentFactory;

public class PreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Created in onCreate; all reads and writes of preferences below go through it.
     */
    private Settings settings;
    /**
     * Key of the screen being shown, null for the root; onActivityCreated uses it to choose the
     * action bar title.
     */
    private String key;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings and adHelper are set before super.onCreate because PreferenceFragmentCompat
        // calls onCreatePreferences from inside it, and initControls already uses both.
        settings = new Settings(getContext());
        settings.writeInitial();
        adHelper = AdHelper.get(getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        this.key = key;
        // With a non-null key the hierarchy is rooted at that nested screen, so findPreference
        // sees only that screen and its children.
        setPreferencesFromResource(R.xml.preferences, key);

        // Root screen gets the full control setup; the icon visibility subscreen gets just its
        // app-info link; any other key is shown as the XML defines it.
        if (key == null)
            initControls();
        else if ("screen_iconVisibility".equals(key)) {
            PreferenceScreen screen_iconVisibility = (PreferenceScreen) findPreference("screen_iconVisibility");
            screen_iconVisibility.setDependency(null);

            initNotificationScreen();
        }
    }

    /**
     * Kept in a field so the very instance registered in onResume is the one removed in onPause;
     * keys other than the four checked here are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(settings.watchedIntents.getKey())) {
                updateScreenWatchedIntents();

                // Sent after the summary refresh so the logging side learns the watched list
                // changed.
                AppLog.sendIntent(getContext(), "UpdateWatchedIntents");
            }
            else if (key.equals(settings.hiddenIntents.getKey())) {
                updateScreenShownIntents();
            }
            else if (key.equals(settings.iconMode.getKey())) {
                // Re-applies the service's foreground state with the current icon mode.
                MainService.setForeground(getContext(), "PreferencesActivity", settings.iconMode.getValue());
            }
            else if (key.equals(settings.iconModeLow.getKey())) {
                MainService.setForeground(getContext(), "PreferencesActivity", settings.iconMode.getValue());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Summaries are also refreshed here because changes made while paused, such as in
        // WatchIntentsActivity, produced no callback to this fragment.
        settings.sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        updateScreenWatchedIntents();
        updateScreenShownIntents();

        // The user can toggle the accessibility service in system settings, so the checkbox is
        // re-read on every resume; the field is null on subscreens.
        if (screen_appStats != null)
            screen_appStats.setChecked(AccessibilityService.isRunning());

        MainService.setForeground(getContext(), "PreferencesActivity", settings.iconMode.getValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        settings.sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Obtained in onCreate; uses are guarded in case AdHelper.get gives null.
     */
    private AdHelper adHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the billing helper can complete flows it started with
        // getActivity() in adHelper.donate.
        if (adHelper != null)
            adHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
    }

    private void initNotificationScreen() {

        PreferenceScreen screen_appInfoIcon = (PreferenceScreen) findPreference("screen_appInfoIcon");
        // Opens the system app details page for this package through a "package:" URI.
        screen_appInfoIcon.setIntent(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
    }

    /**
     * These three are set only by initControls, so they stay null when a subscreen is shown.
     */
    private CheckBoxPreference screen_appStats;
    private PreferenceScreen screen_watchedIntents;
    private PreferenceScreen screen_showIntents;

    private void initControls() {

        screen_watchedIntents = (PreferenceScreen) findPreference("screen_watchedIntents");
        screen_showIntents = (PreferenceScreen) findPreference("screen_showIntents");
        screen_appStats = (CheckBoxPreference) findPreference("screen_appStats");

        // The summary text from XML is used as a format string with the app name filled into its
        // placeholder.
        screen_appStats.setSummary(String.format(screen_appStats.getSummary().toString(), getString(R.string.app_name)));

        screen_showIntents.setOnPreferenceClickListener(preference -> {
            showIntents();
            // Returning false lets the preference go on with its normal click handling after the
            // dialog is opened.
            return false;
        });

        screen_watchedIntents.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getContext(), WatchIntentsActivity.class));

            return false;
        });

        initNotificationScreen();

        // Below Jelly Bean the icon visibility subscreen is removed from the logging category.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            PreferenceCategory category_logging = (PreferenceCategory) findPreference("category_logging");
            PreferenceScreen screen_iconVisibility = (PreferenceScreen) findPreference("screen_iconVisibility");
            category_logging.removePreference(screen_iconVisibility);
        }

        PreferenceScreen settings_delete_all_events = (PreferenceScreen) findPreference("settings_delete_all_events");
        settings_delete_all_events.setOnPreferenceClickListener(preference -> {
            deleteAllEvents();
            return false;
        });

        PreferenceScreen settings_delete_events_before = (PreferenceScreen) findPreference("settings_delete_events_before");
        settings_delete_events_before.setOnPreferenceClickListener(preference -> {
            deleteEventsBefore();
            return false;
        });

        PreferenceScreen settings_delete_settings = (PreferenceScreen) findPreference("settings_delete_settings");
        settings_delete_settings.setOnPreferenceClickListener(preference -> {
            resetSettings();
            return false;
        });

        PreferenceScreen settings_backup_title = (PreferenceScreen) findPreference("settings_backup_title");
        settings_backup_title.setOnPreferenceClickListener(preference -> {
            backup();
            return false;
        });

        PreferenceScreen settings_restore_title = (PreferenceScreen) findPreference("settings_restore_title");
        settings_restore_title.setOnPreferenceClickListener(preference -> {
            restore();
            return false;
        });

        PreferenceCategory about_category = (PreferenceCategory) findPreference("about_category");
        // The about entry is built in code with a custom layout; the version line is filled in
        // onBindViewHolder because its TextView exists only once the row is bound.
        Preference about = new Preference(getContext()) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                TextView tvVersion = holder.itemView.findViewById(R.id.textViewVersion);
                String version = Global.getVersion();
                // The date shown is the timestamp of the classes.dex entry returned by getAppTime.
                String date = DateFormat.getDateFormat(getContext()).format(getAppTime());
                tvVersion.setText(getString(R.string.about_app_version, version, date));
            }
        };
        about.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_app_url))));
        about.setLayoutResource(R.layout.about);
        about_category.addPreference(about);

        PreferenceScreen screen_donate = (PreferenceScreen) findPreference("screen_donate");
        screen_donate.setOnPreferenceClickListener(preference -> {
            // A click before the donation query answers only sets this flag; the callback below
            // then opens the dialog itself.
            scheduleDonateClick = true;
            return false;
        });
        // hasDonation answers through a callback; with a donation already made, the donate entry
        // is removed, otherwise its click handler is replaced.
        if (adHelper != null)
            adHelper.hasDonation(result -> {
                        if (result.hasDonation) {
                            getPreferenceScreen().removePreference(screen_donate);
                        } else {
                            // Runs the result handling on the UI thread because it removes a
                            // preference and shows toasts.
                            Action<AdHelper.DonateResult> onDonated = donateResult -> getActivity().runOnUiThread(() -> {
                                        if (donateResult.donated) {
                                            getPreferenceScreen().removePreference(screen_donate);
                                            NotificationHelper.toastLong(getContext(), "Donated");
                                        } else {
                                            if (!donateResult.iabInitialized)
                                                NotificationHelper.toastLong(getContext(), "Cannot donate: " + donateResult.iabInitializedMessage);
                                            else
                                                NotificationHelper.toastLong(getContext(), "Cannot donate" + (": " + donateResult.iabMessage));
                                        }
                                    }
                            );

                            Runnable donateClick = () -> {
                                // True when billing did not initialize or the item query did not
                                // complete.
                                boolean hasError = !(result.iabInitialized && result.queried);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                List<CharSequence> items = new ArrayList<CharSequence>();

                                // Rows are either one error row or one price per item, followed by
                                // a last row that toggles ad removal; with three items, rows 0 to
                                // 2 donate and row 3 toggles, while with an error row 0 shows the
                                // reason and row 1 toggles.
                                if (hasError)
                                    items.add("Billing is unavailable. Check if you have the latest Google Play Store installed and working.");
                                else
                                    for (AdHelper.GetItemsResultItem item : result.items)
                                        items.add(item.price);

                                items.add(settings.removeAds.getValue() ? "Enable ads" : "Just remove the ads");

                                CharSequence[] itemsArray = items.toArray(new CharSequence[items.size()]);
                                builder.setItems(itemsArray, (dialog, which) -> {
                                            // The last-row check comes first so the ad toggle
                                            // works in the error case as well.
                                            if (which == items.size() - 1)
                                                settings.removeAds.setValue(!settings.removeAds.getValue());
                                            else if (!hasError)
                                                adHelper.donate(result.items.get(which).name, onDonated, getActivity());
                                            else
                                                NotificationHelper.toastLong(getContext(), !result.iabInitialized ? result.iabInitializedMessage : result.iabMessage);
                                        }
                                ).show();
                            };

                            // Replaces the flag-setting listener now that the dialog can be built.
                            screen_donate.setOnPreferenceClickListener(preference -> {
                                donateClick.run();
                                return false;
                            });

                            // Replays a click the user made while the query was still running.
                            if (scheduleDonateClick)
                                getActivity().runOnUiThread(donateClick);
                        }
                    }
            );
    }

    /**
     * Set by the first donate listener in initControls and read by the hasDonation callback.
     */
    private boolean scheduleDonateClick;

    /**
     * Reads the installed APK as a zip and returns the modification time of its classes.dex entry
     * in epoch milliseconds, or -1 if the entry records no time; any exception, including a
     * missing entry, is printed and gives null.
     */
    private Long getAppTime() {
        java.lang.Long appTime = null;
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            appTime = ze.getTime();
            zf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appTime;
    }

    private void updateScreenWatchedIntents() {
        if (screen_watchedIntents != null)
            screen_watchedIntents.setSummary(settings.watchedIntents.getValue().size() + " intents");
    }

    private void updateScreenShownIntents() {
        if (screen_showIntents != null) {
            int size = settings.hiddenIntents.getValue().size();

            // An empty hidden set reads "All"; otherwise the count is taken against
            // IntentFactory's list, so 40 known and 5 hidden gives "35 intents of 40".
            if (size == 0)
                screen_showIntents.setSummary("All");
            else {
                int all = IntentFactory.getAll().size();
                int count = (all - size);

                screen_showIntents.setSummary(count + " intents of " + all);
            }
        }
    }

    public void deleteAllEvents() {
        // Events are deleted only after the positive button is confirmed.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.settings_delete_all_events_title)
                .setMessage(R.string.settings_delete_all_events_confirmation)
                .setPositiveButton(R.string.settings_yes_delete, (dialog, which) -> {
                    DbHelper db = DbHelper.get(getContext());
                    db.deleteAllEvents();
                    NotificationHelper.toastShort(getContext(), "Database cleared");
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void deleteEventsBefore() {
        // A null listener leaves a button closing the dialog with no further callback.
        DialogInterface.OnClickListener yesListener = null, cancelListener = null;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7); // by default, offer the date one week earlier
        // Local mutable holder because lambdas can capture only effectively final variables; it
        // records which dialog button was pressed.
        class IntHolder {
            int value;
        }
        IntHolder holder = new IntHolder();
        boolean beforeJB = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        DatePickerDialog dpdialog = new DatePickerDialog(
                getContext(),
                (view, year, monthOfYear, dayOfMonth) -> {
                    if (beforeJB || holder.value == DialogInterface.BUTTON_POSITIVE) {
                        DbHelper db = DbHelper.get(getContext());

                        Calendar date = Calendar.getInstance();
                        // Calendar.getInstance carries the current time of day and set keeps it,
                        // so the cutoff is the chosen day at the present clock time.
                        date.set(year, monthOfYear, dayOfMonth);

                        // Deletes events dated before the cutoff and returns how many went, which
                        // the toast reports.
                        int count = db.deleteEventsBefore(date.getTime());
                        String dateLabel = DateFormat.getLongDateFormat(getContext()).format(date.getTime());
                        NotificationHelper.toastLong(getContext(), count + " events before " + dateLabel + " deleted");
                        holder.value = 0;
                    }
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)
        );
        dpdialog.setMessage(getString(R.string.settings_delete_events_before_confirmation));

        // before Jelly Bean the dialog itself handles the positive button;
        // later the pressed button is recorded, checked in the date callback, and passed on to
        // the dialog, which from Lollipop on calls back only from its own button handling (the
        // reset to 0 after a delete keeps the older dialogs' second call back from onStop idle)
        DialogInterface.OnClickListener deleteClickListener = (dialog, which) -> {
            holder.value = which;
            dpdialog.onClick(dialog, which);
        };
        if (!beforeJB) {
            yesListener = deleteClickListener;
            cancelListener = deleteClickListener;
        }
        else
            yesListener = dpdialog;

        dpdialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.settings_yes_delete), yesListener);
        dpdialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener);
        dpdialog.show();
    }

    public void resetSettings() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.settings_delete_settings_title)
                .setMessage(R.string.settings_delete_settings_confirmation)
                .setPositiveButton(R.string.settings_yes_reset, (dialog, which) -> {
                    settings.reset();
                    NotificationHelper.toastShort(getContext(), "Settings reset");
                    // The activity is restarted so the screens are rebuilt from the reset values.
                    restart();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void restart() {
        // Finishing and starting the same intent recreates the settings activity.
        getActivity().finish();
        startActivity(getActivity().getIntent());
    }

    public void backup() {
        // The backup file name comes from a string resource shared with restore.
        DbBackuper.backupDb(getContext(), getText(R.string.settings_backup_file));
    }

    public void restore() {
        DbBackuper.restoreDb(getContext(), getText(R.string.settings_backup_file));
    }


    public void showIntents() {
        // Checkbox changes edit this set, and the Set button passes it to setValue; Cancel makes
        // no setValue call.
        final SortedSet<String> hiddenIntents = settings.hiddenIntents.getValue();
        SortedSet<String> allIntents = new TreeSet<>();

        // The list is the sorted union of the known intent types and every type already stored in
        // the database.
        allIntents.addAll(IntentFactory.getAll());

        DbHelper db = DbHelper.get(getContext());
        allIntents.addAll(db.getAllIntentTypes());

        final String[] intentNames = allIntents.toArray(new String[allIntents.size()]);

        String displayedIntents[] = new String[intentNames.length];
        for (int i = 0; i < displayedIntents.length; i++)
            displayedIntents[i] = intentNames[i].replace(".", ".\u200B");

        boolean checked[] = new boolean[allIntents.size()];
        // Checked means shown, that is, not in the hidden set.
        for (int i = 0; i < checked.length; i++)
            checked[i] = !hiddenIntents.contains(intentNames[i]);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.settings_show_intents_title)
                .setMultiChoiceItems(
                        displayedIntents, checked,
                        (dialog, which, isChecked) -> {
                            if (isChecked)
                                hiddenIntents.remove(intentNames[which]);
                            else
                                hiddenIntents.add(intentNames[which]);
                        }
                )
                .setPositiveButton(R.string.set,
                        (dialog, which) -> {
                            settings.hiddenIntents.setValue(hiddenIntents);
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The root uses the general settings title; a subscreen uses the title of its own
        // preference from the XML.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            if (key == null)
                actionBar.setTitle(R.string.settings_title);
            else
                actionBar.setTitle(findPreference(key).getTitle());
        super.onActivityCreated(savedInstanceState);
    }
}
