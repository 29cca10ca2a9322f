package org.cydelin.devicelog;

import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.TimeZone;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.db.EventFilter;
import org.cydelin.devicelog.entities.EventAppAccessibilityServiceStarted;
import org.cydelin.devicelog.entities.EventAppAccessibilityServiceStopped;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.entities.TimeOffset;
import org.cydelin.devicelog.settings.Settings;

/**
 * While connected, reports the package of each window-state change to AppMonitor. Logs its start
 * and stop; a stop it could not log is logged later by checkStopped.
 */
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    private static volatile boolean _isRunning;
    /**
     * Set once this process has looked for an earlier run that logged its start but not its stop.
     */
    private static boolean _isEarlierRunChecked;

    public static boolean isRunning() {
        return _isRunning;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Global.init(this);
        _isRunning = true;
        final EventCommonProperties c = new EventCommonProperties();
        Global.executor.execute(() -> {
            DbHelper db = DbHelper.get(this);
            // Before the start is logged, so a missing stop of an earlier run is found.
            checkEarlierRun(db);
            db.addEvent(new EventAppAccessibilityServiceStarted(c));
            updateHeartbeat(db);
        });
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            AppMonitor.get(this).reportPackage(packageName == null ? null : packageName.toString());
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        _isRunning = false;
        final EventCommonProperties c = new EventCommonProperties();
        Global.executor.execute(() -> DbHelper.get(this).addEvent(new EventAppAccessibilityServiceStopped(c)));
        super.onDestroy();
    }

    /**
     * Called on each heartbeat of MainService. While the service runs, its heartbeat is updated.
     */
    public static void checkStopped(DbHelper db) {
        checkEarlierRun(db);
        if (_isRunning) {
            updateHeartbeat(db);
        }
    }

    private static void updateHeartbeat(DbHelper db) {
        db.updateHeartbeat(DbHelper.accessibilityHeartbeatId, new Settings(Global.getContext()).heartbeatInterval.getValue());
    }

    /**
     * A run that ends inside a process always logs its stop, so only a run of an earlier process
     * can lack one: it is looked for once per process, before this process writes the heartbeat.
     * If the last accessibility event logged is a start, the stop is logged at that run's last
     * heartbeat.
     */
    private static synchronized void checkEarlierRun(DbHelper db) {
        if (!_isEarlierRunChecked) {
            _isEarlierRunChecked = true;
            EventFilter filter = new EventFilter(new Tuple2[]{
                    Tuple2.create("app", "AccessibilityServiceStarted"),
                    Tuple2.create("app", "AccessibilityServiceStopped"),
            });
            // With both ends at Long.MAX_VALUE only the latest matching event comes back.
            List<LoggedEventBase> last = db.getOnOffEvents(Long.MAX_VALUE, Long.MAX_VALUE, filter.toWhere(), null, false, null);
            if (!last.isEmpty() && "AccessibilityServiceStarted".equals(last.get(0).getCode())) {
                long lastAlive = db.getLastAlive(DbHelper.accessibilityHeartbeatId);
                TimeZone tz = TimeZone.getDefault();
                db.addEvent(new EventAppAccessibilityServiceStopped(new EventCommonProperties(0, lastAlive,
                        new TimeOffset(0, tz.getOffset(lastAlive), tz.getID()), Global.getSession())));
            }
        }
    }
}
