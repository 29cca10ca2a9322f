package org.cydelin.devicelog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cydelin.devicelog.settings.Settings;

public class AppPoller  {
    private final ActivityManager _activityManager;
    private final AppMonitor _appMonitor;
    private Timer _appTimer;

    private final Settings _settings;

    private static AppPoller _instance;
    private final static Object _instanceLock = new Object();

    private final Object _appTimerLock = new Object();

    private AppPoller(Context context) {
        _activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        _appMonitor = AppMonitor.get(context);
        _settings = new Settings(context);
    }

    /**
     * Gives one instance per process. It is built from the application context, so the static
     * field never holds an Activity.
     */
    public static AppPoller get(Context context) {
        if(_instance == null) {
            synchronized (_instanceLock) {
                if(_instance == null) {
                    _instance = new AppPoller(context.getApplicationContext());
                }
            }
        }
        return _instance;
    }

    public void startLoggingApps() {
        // Cancels any earlier timer first, so calling this again replaces the poller instead of
        // adding a second one.
        stopLoggingApps();

        // polling is only needed when no accessibility service reports apps and the running tasks are still visible
        if (!AccessibilityService.isRunning() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            synchronized (_appTimerLock) {
                _appTimer = new Timer();
                TimerTask t = new TimerTask() {
                    @Override
                    public void run() {
                        // Asks only for the topmost task. An empty list is reported as a null
                        // package.
                        List<ActivityManager.RunningTaskInfo> list = _activityManager.getRunningTasks(1);
                        String packageName = null;
                        if (list.size() > 0){
                            packageName = list.get(0).topActivity.getPackageName();
                        }
                        _appMonitor.reportPackage(packageName);
                    }
                };
                // Runs first at once, then repeats every activeAppDetectionInterval milliseconds.
                _appTimer.schedule(t, 0, _settings.activeAppDetectionInterval.getValue());
            }
        }
    }

    public void stopLoggingApps() {
        synchronized (_appTimerLock) {
            if (_appTimer != null) {
                _appTimer.cancel();
                _appTimer.purge();
            }
        }
    }
}
