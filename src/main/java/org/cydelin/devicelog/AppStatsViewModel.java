package org.cydelin.devicelog;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.common.Timer;

/**
 * Builds display rows from AppStats: one row per app, then the on, off and unsure aggregates. Each
 * row has a formatted duration and a lapse count.
 */
public class AppStatsViewModel extends StatsViewModel {

    public final List<Row> rows;

    public class Row {
        public final Drawable icon;
        public final String title;
        public final String duration;
        public final String count;
        public final String packageName;

        public Row(Drawable icon, String title, String duration, String count, String packageName) {
            this.icon = icon;
            this.title = title;
            this.duration = duration;
            this.count = count;
            this.packageName = packageName;
        }
    }

    public AppStatsViewModel(AppStats appStats, AppNameHolder appNameHolder) {
        Map<AppStats.AppCompositeState, Long> durations = appStats.getDurations();

        // individual app states first, the aggregated on/off/unsure states last
        List<AppStats.AppCompositeState> compositeStates = new ArrayList<>();
        boolean isOn = false;
        boolean isOff = false;
        boolean isUnsure = false;
        for (AppStats.AppCompositeState state : durations.keySet()) {
            if (state == AppStats.AppCompositeState.on) {
                isOn = true;
            }
            else if (state == AppStats.AppCompositeState.off) {
                isOff = true;
            }
            else if (state == AppStats.AppCompositeState.unsure) {
                isUnsure = true;
            }
            else {
                compositeStates.add(state);
            }
        }

        if (isOn) {
            compositeStates.add(AppStats.AppCompositeState.on);
        }
        if (isOff) {
            compositeStates.add(AppStats.AppCompositeState.off);
        }
        if (isUnsure) {
            compositeStates.add(AppStats.AppCompositeState.unsure);
        }

        rows = new ArrayList<>();
        Timer t = Timer.start("getting app icons");
        for (AppStats.AppCompositeState state : compositeStates) {
            // Unsure per-app states get no row of their own. Their time still appears under the
            // unsure aggregate.
            if (state.state != null && state.state.areChangesInsidePossible) {
                continue;
            }

            Drawable icon = null;
            String packageName = null;
            String title = null;

            // An AppInstantState enter state marks an app state. Its name is used as the package
            // name for the icon and label lookup.
            if (state.state != null && state.state.enterState instanceof AppStats.AppInstantState) {
                packageName = ((AppStats.AppInterimState)state.state).name;

                Tuple2<Drawable, String> iconAndTitle = appNameHolder.getAppName(packageName);
                icon = iconAndTitle.item1;
                title = iconAndTitle.item2;
            }
            else {
                title = getTitle(state);
            }

            String stateDuration = getTime(appStats.getDuration(state), true).toString();
            // This is the number of lapses recorded for the state, not a duration.
            String stateCount = "" + appStats.getPieces(state);

            rows.add(new Row(icon, title, stateDuration, stateCount, packageName));
        }
        t.finish();
    }

    private String getTitle(AppStats.AppCompositeState state) {
        String title;
        if (state == AppStats.AppCompositeState.on) {
            title = "total screen on";
        }
        else if (state == AppStats.AppCompositeState.off) {
            title = "screen off";
        } else if (state == AppStats.AppCompositeState.unsure) {
            title = "unsure";
        } else {
            title = state.state.areChangesInsidePossible ? state.state.toString()
                    : (state.state instanceof AppStats.AppInterimState) ? ((AppStats.AppInterimState) state.state).name
                    : state.state.toString();
        }
        return title;
    }

    /**
     * Caches icon and label per package for the lifetime of the holder. Unknown packages are
     * cached too, with a null icon and the package name as title, so each package is looked up
     * once.
     */
    public static class AppNameHolder {
        private final Map<String, Tuple2<Drawable, String>> appNames = new HashMap<>();
        private final PackageManager packageManager;

        public AppNameHolder(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        public Tuple2<Drawable, String> getAppName(String packageName) {
            Tuple2<Drawable, String> result = appNames.get(packageName);
            if (result == null) {
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    Drawable icon = packageManager.getApplicationIcon(applicationInfo);
                    String title = packageManager.getApplicationLabel(applicationInfo).toString();

                    result = Tuple2.create(icon, title);

                    appNames.put(packageName, result);
                } catch (PackageManager.NameNotFoundException e) {
                    result = Tuple2.create((Drawable) null, packageName);
                }
                appNames.put(packageName, result);
            }

            return result;
        }
    }
}
