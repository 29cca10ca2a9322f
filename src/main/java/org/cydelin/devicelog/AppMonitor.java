package org.cydelin.devicelog;

import android.content.Context;

import org.cydelin.devicelog.common.Utils;
import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventApplication;
import org.cydelin.devicelog.entities.EventCommonProperties;

/**
 * Logs an "application" event each time the reported foreground package differs from the last one
 * logged.
 */
public class AppMonitor {
    private static AppMonitor _instance;

    private final Context _context;
    private String _lastPackage;

    private AppMonitor(Context context) {
        _context = context;
    }

    /**
     * One instance per process, built from the application context.
     */
    public static synchronized AppMonitor get(Context context) {
        if (_instance == null) {
            _instance = new AppMonitor(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Called from the AppPoller timer and from the accessibility service, so it is synchronized.
     */
    public synchronized void reportPackage(String packageName) {
        if (!Utils.equal(packageName, _lastPackage)) {
            _lastPackage = packageName;
            EventCommonProperties c = new EventCommonProperties();
            Global.executor.execute(() -> DbHelper.get(_context).addEvent(new EventApplication(c, packageName)));
        }
    }
}
