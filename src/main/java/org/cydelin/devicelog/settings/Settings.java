/*
 * Typed settings kept in shared preferences, each field pairing a key with its default. A helper
 * turns the hidden-intent and app-display settings into an event filter. The chosen view is stored
 * as its integer index through a custom getter and setter.
 */
package org.cydelin.devicelog.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.Global;
import org.cydelin.devicelog.R;
import org.cydelin.devicelog.db.EventFilter;

public class Settings extends org.cydelin.common.Settings {

    public Settings(Context context) {
        super(context);
    }

    public Settings(SharedPreferences sp) {
        super(sp);
    }

    /**
     * Both intent sets default to empty.
     */
    public final Parameter<SortedSet<String>> watchedIntents = new ParameterSorted("watchedIntents", new String[0]);
    public final Parameter<SortedSet<String>> hiddenIntents = new ParameterSorted("hiddenIntents", new String[0]);
    public final Parameter<Boolean> showApp = new ParameterBoolean("showApp", Global.getIsDebug());
    public final Parameter<Views> view = new ParameterView("view", Views.Applications);
    public final Parameter<Boolean> iconMode = new ParameterBoolean("iconMode", false);
    public final Parameter<Boolean> iconModeLow = new ParameterBoolean("iconModeLow", true);
    public final Parameter<Boolean> showMillisecondsInLog = new ParameterBoolean("showMillisecondsInLog", false);
    public final Parameter<Long> activeAppDetectionInterval = new ParameterLong("activeAppDetectionInterval", 1500L);
    /**
     * Defaults to one minute, which is 60000 milliseconds.
     */
    public final Parameter<Long> heartbeatInterval = new ParameterLong("heartbeatInterval", DateUtils.MINUTE_IN_MILLIS);

    public final Parameter<Boolean> removeAds = new ParameterBoolean("removeAds", false);
    public final Parameter<Boolean> appStatsWarn = new ParameterBoolean("appStatsWarn", false);

    /**
     * Each view's index is separate from its declaration order, and the index is what gets
     * persisted. Indices 0 to 5 are each used once, so Applications, declared first, is stored as
     * 5.
     */
    public enum Views {
        Applications(false, true, 5, R.string.main_action_view_apps, R.drawable.ic_apps_black_24dp),
        Screen(true, false, 1, R.string.main_action_view_graphic, R.drawable.ic_brightness_low_black_24dp),
        WiFiNet(true, false, 4, R.string.main_action_view_graphic_wifinet, R.drawable.ic_signal_wifi_4_bar_black_24dp),
        Internal(true, false, 2, R.string.main_action_view_graphic_app, R.drawable.ic_code_black_24dp),
        PhoneCalls(true, false, 3, R.string.main_action_view_graphic_calls, R.drawable.ic_call_black_24dp),
        List(false, false, 0, R.string.main_action_view_log, R.drawable.ic_list_black_24dp);

        public final boolean isGraphical;
        public final boolean isStats;
        public final int index;
        public final int titleResId;
        public final int icon;

        Views(boolean isGraphical, boolean isStats, int index, int titleResId, int icon) {
            this.isGraphical = isGraphical;
            this.isStats = isStats;
            this.index = index;
            this.titleResId = titleResId;
            this.icon = icon;
        }

        /**
         * Scans every constant for a matching index and returns null when none has it, for example
         * index 6.
         */
        public static Views get(int index) {
            Views result = null;
            for (Views i : Views.values())
                if (i.index == index)
                    result = i;
            return result;
        }
    }

    /**
     * Writes a view as its index and reads it back through Views.get, using the default's index
     * when the key is absent. A stored index that matches no view reads back as null.
     */
    private class ParameterView extends ParameterBase<Views> {
        public ParameterView(String key, Views defaultValue) {
            super(key, defaultValue, new ParameterGetSet<Views>() {
                @Override
                public void set(SharedPreferences.Editor edit, String key, Views value) {
                    // A null view would throw here, since its index is read directly.
                    edit.putInt(key, value.index);
                }

                @Override
                public Views get(SharedPreferences prefs, String key, Views def) {
                    return Views.get(prefs.getInt(key, def.index));
                }
            });
        }
    }

    /**
     * Builds exclusions only. Each hidden intent becomes an ("intent", name) pair, and turning
     * showApp off adds ("app", null) and ("problem", null). With nothing hidden and showApp on,
     * the list is empty.
     */
    public EventFilter getEventFilter() {
        List<Tuple2<String, String>> excluded = new ArrayList<>();

        // Intents filter
        SortedSet<String> hidden = hiddenIntents.getValue();
        if (hidden.size() > 0)
            for (String intent : hidden)
                excluded.add(Tuple2.create("intent", intent));

        // Add applications filter
        if (!showApp.getValue()) {
            excluded.add(Tuple2.create("app", null));
            excluded.add(Tuple2.create("problem", null));
        }

        return new EventFilter(null, excluded);
    }
}
